/*
 * Event picked by getEventForName for names that resolve to "WebViewReady", such as
 * "app:webView.ready".
 */
package com.talritia.customer.skeleton.events;

import org.json.JSONObject;
import org.xwalk.core.XWalkView;

public class WebViewReadyEvent extends WebViewEvent {
    public WebViewReadyEvent(XWalkView webView, String name, JSONObject arguments) {
        super(webView, name, arguments);
    }
}
