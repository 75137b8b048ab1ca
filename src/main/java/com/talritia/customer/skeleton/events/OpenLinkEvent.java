package com.talritia.customer.skeleton.events;

import org.json.JSONObject;
import org.xwalk.core.XWalkView;

public class OpenLinkEvent extends WebViewEvent {

    public OpenLinkEvent(XWalkView webView, String name, JSONObject arguments) {
        super(webView, name, arguments);
    }

    /**
     * Internal url.
     *
     * @return The internal url.
     */
    public String getUrl() {
        // Read from "url"; an absent key yields an empty string. An absolute URL (a link on the
        // app's own host) gives its path and query.
        return mArguments.optString("url").replaceFirst("^[a-zA-Z][a-zA-Z0-9+.-]*://[^/]*", "");
    }
}
