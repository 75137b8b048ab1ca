/*
 * Marker event from the web view reporting logout; it reads no arguments beyond the base event.
 */
package com.talritia.customer.skeleton.events;

import org.json.JSONObject;
import org.xwalk.core.XWalkView;

public class UserLoggedOutEvent extends WebViewEvent {

    public UserLoggedOutEvent(XWalkView webView, String name, JSONObject arguments) {
        super(webView, name, arguments);
    }
}
