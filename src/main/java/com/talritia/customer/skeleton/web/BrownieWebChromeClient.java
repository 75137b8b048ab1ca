/*
 * Logs each file-chooser request from a standard WebView, then returns whatever the base
 * WebChromeClient decides; the nested interface declares a hook for passing the file-path callback
 * to a picker.
 */
package com.talritia.customer.skeleton.web;

import android.net.Uri;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class BrownieWebChromeClient extends WebChromeClient {
    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
            FileChooserParams fileChooserParams)
    {
        Log.i("BrownieWebChromeClient", "File chooser!");

        return super.onShowFileChooser(webView, filePathCallback, fileChooserParams);
    }

    public interface WebViewFileUploadCallback {
        void pickFile(ValueCallback<Uri[]> filePathCallback);
    }
}
