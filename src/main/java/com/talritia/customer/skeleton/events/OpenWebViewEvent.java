/*
 * Carries a request to open a URL in a web view. getUrl returns the "url" argument as given, or
 * empty if absent.
 */
package com.talritia.customer.skeleton.events;

import org.json.JSONObject;
import org.xwalk.core.XWalkView;

public class OpenWebViewEvent extends WebViewEvent {

    public OpenWebViewEvent(XWalkView webView, String name, JSONObject arguments) {
        super(webView, name, arguments);
    }

    /**
     * Get url.
     *
     * @return The url.
     */
    public String getUrl() {
        return mArguments.optString("url");
    }
}
