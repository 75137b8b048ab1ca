/*
 * Marker event with no accessors; handlers act on its type and base fields alone.
 */
package com.talritia.customer.skeleton.events;

import org.json.JSONObject;
import org.xwalk.core.XWalkView;

public class RequireFBLoginEvent extends WebViewEvent {

    public RequireFBLoginEvent(XWalkView webView, String name, JSONObject arguments) {
        super(webView, name, arguments);
    }
}
