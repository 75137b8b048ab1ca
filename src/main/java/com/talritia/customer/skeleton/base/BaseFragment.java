package com.talritia.customer.skeleton.base;

import android.support.v4.app.Fragment;

import com.talritia.customer.skeleton.WebViewActivity;

import org.json.JSONObject;

public abstract class BaseFragment extends Fragment {
    protected WebViewActivity mWebViewActivity;

    public WebViewActivity getWebViewActivity() {
        return mWebViewActivity;
    }

    /**
     * Sends an event to the page.
     */
    public abstract void fireEvent(String name, JSONObject json);

    /**
     * Handles an event that the page sent.
     */
    public abstract void handleEvent(String name, JSONObject json);
}
