/*
 * Marker event from the web view; it adds no accessors to the base event.
 */
package com.talritia.customer.skeleton.events;

import org.json.JSONObject;
import org.xwalk.core.XWalkView;

public class UnblockUIEvent extends WebViewEvent {

    public UnblockUIEvent(XWalkView webView, String name, JSONObject arguments) {
        super(webView, name, arguments);
    }
}
