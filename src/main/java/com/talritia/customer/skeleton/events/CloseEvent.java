/*
 * Marker event for a close request from the web view; it adds no accessors to the base event.
 */
package com.talritia.customer.skeleton.events;

import org.json.JSONObject;
import org.xwalk.core.XWalkView;

public class CloseEvent extends WebViewEvent {

    public CloseEvent(XWalkView webView, String name, JSONObject arguments) {
        super(webView, name, arguments);
    }
}
