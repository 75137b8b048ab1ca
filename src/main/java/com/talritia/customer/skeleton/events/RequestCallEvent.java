/*
 * Carries a call request whose "url" argument holds the phone number. getUrl returns it unchanged,
 * or empty if absent.
 */
package com.talritia.customer.skeleton.events;

import org.json.JSONObject;
import org.xwalk.core.XWalkView;

public class RequestCallEvent extends WebViewEvent {

    public RequestCallEvent(XWalkView webView, String name, JSONObject arguments) {
        super(webView, name, arguments);
    }

    /**
     * Phone number.
     *
     * @return The phone number.
     */
    public String getUrl() {
        return mArguments.optString("url");
    }
}
