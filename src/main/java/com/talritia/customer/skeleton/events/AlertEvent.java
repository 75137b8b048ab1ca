/*
 * Carries an alert request from the web view; getMessage reads the "message" argument and gives an
 * empty string when it is absent.
 */
package com.talritia.customer.skeleton.events;

import org.json.JSONObject;
import org.xwalk.core.XWalkView;

public class AlertEvent extends WebViewEvent {
    public AlertEvent(XWalkView webView, String name, JSONObject arguments) {
        super(webView, name, arguments);
    }

    /**
     * Message read.
     *
     * @return The message.
     */
    public String getMessage() {
        return mArguments.optString("message");
    }

}
