/*
 * Carries a login requirement with a target "url", a "backURL" and an "isExternal" flag. Absent
 * keys read as empty strings or false.
 */
package com.talritia.customer.skeleton.events;

import org.json.JSONObject;
import org.xwalk.core.XWalkView;

public class RequireUserLoginEvent extends WebViewEvent {

    public RequireUserLoginEvent(XWalkView webView, String name, JSONObject arguments) {
        super(webView, name, arguments);
    }

    public boolean isExternal() {
        return mArguments.optBoolean("isExternal");
    }

    public String getUrl() {
        return mArguments.optString("url");
    }

    public String getBackUrl() {
        return mArguments.optString("backURL");
    }
}
