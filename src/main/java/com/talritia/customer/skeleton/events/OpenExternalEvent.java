/*
 * Carries an external-link request. getUrl returns the "url" argument unchanged, or an empty
 * string when the key is missing.
 */
package com.talritia.customer.skeleton.events;

import org.json.JSONObject;
import org.xwalk.core.XWalkView;

public class OpenExternalEvent extends WebViewEvent {

    public OpenExternalEvent(XWalkView webView, String name, JSONObject arguments) {
        super(webView, name, arguments);
    }

    /**
     * External url.
     *
     * @return The external url.
     */
    public String getUrl() {
        return mArguments.optString("url");
    }
}
