/*
 * Carries a notification to remove. The constructor stores it as the argument object, and
 * getNotification returns that same object.
 */
package com.talritia.customer.skeleton.events;

import org.json.JSONObject;
import org.xwalk.core.XWalkView;

public class RemoveNotificationEvent extends WebViewEvent {

    public RemoveNotificationEvent(XWalkView webView, String name, JSONObject notification) {
        super(webView, name, notification);
    }

    public JSONObject getNotification() {
        return getArguments();
    }
}
