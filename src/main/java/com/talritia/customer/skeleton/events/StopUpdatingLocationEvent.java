/*
 * Stops location updates by clearing every handler in StartUpdatingLocationEvent's shared list,
 * single-shot handlers included.
 */
package com.talritia.customer.skeleton.events;

import org.json.JSONObject;
import org.xwalk.core.XWalkView;

public class StopUpdatingLocationEvent extends WebViewEvent {
    public StopUpdatingLocationEvent(XWalkView webView, String name, JSONObject arguments) {
        super(webView, name, arguments);
    }

    public void stop() {
        StartUpdatingLocationEvent.clearListener();
    }

}
