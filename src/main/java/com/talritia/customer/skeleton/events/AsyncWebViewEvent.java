/*
 * Base for web view requests that expect an answer, which is delivered by running JavaScript in
 * the originating view.
 */
package com.talritia.customer.skeleton.events;

import org.json.JSONObject;
import org.xwalk.core.XWalkView;

public class AsyncWebViewEvent extends WebViewEvent {

    public AsyncWebViewEvent(XWalkView webView, String name, JSONObject arguments) {
        super(webView, name, arguments);
    }

    /**
     * Return response of the action back to the WebView.
     */
    public void response(JSONObject response) {
        // Fires "async#<eventId>" with the response JSON as its payload. A missing eventId reads
        // as 0, so eventId 7 fires "async#7".
        mWebView.evaluateJavascript("window.Titanium.App.fireEvent('async#" + mArguments.optInt("eventId") + "', " + response.toString() + ", false);", null);
    }

}
