package com.talritia.customer.skeleton.events;

import org.json.JSONObject;
import org.xwalk.core.XWalkView;

/**
 * Navigate a step back in history
 */
public class GoBackEvent extends WebViewEvent {

    /**
     * Carries no data; the type alone requests navigation back.
     */
    public GoBackEvent(XWalkView webView, String name, JSONObject arguments) {
        super(webView, name, arguments);
    }
}
