/*
 * Carries the web view's request to go home and reads no arguments beyond the base event.
 */
package com.talritia.customer.skeleton.events;

import org.json.JSONObject;
import org.xwalk.core.XWalkView;

/**
 * Navigate home.
 */
public class GoHomeEvent extends WebViewEvent {

    public GoHomeEvent(XWalkView webView, String name, JSONObject arguments) {
        super(webView, name, arguments);
    }

}
