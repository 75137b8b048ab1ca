/*
 * Signals that the web view wants the app's stored notifications; it reads no arguments beyond the
 * base event.
 */
package com.talritia.customer.skeleton.events;

import org.json.JSONObject;
import org.xwalk.core.XWalkView;

public class GetNotificationsEvent extends WebViewEvent {

    /**
     * Request notifications from app.
     */
    public GetNotificationsEvent(XWalkView webView, String name, JSONObject arguments) {
        super(webView, name, arguments);
    }

}
