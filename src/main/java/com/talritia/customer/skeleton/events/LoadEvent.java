/*
 * Marker event from the web view that reads no arguments beyond what the base event holds.
 */
package com.talritia.customer.skeleton.events;

import org.json.JSONObject;
import org.xwalk.core.XWalkView;

public class LoadEvent extends WebViewEvent {

    public LoadEvent(XWalkView webView, String name, JSONObject arguments) {
        super(webView, name, arguments);
    }
}
