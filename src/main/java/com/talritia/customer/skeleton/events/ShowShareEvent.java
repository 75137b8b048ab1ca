package com.talritia.customer.skeleton.events;

import org.json.JSONObject;
import org.xwalk.core.XWalkView;

public class ShowShareEvent extends WebViewEvent {

    public ShowShareEvent(XWalkView webView, String name, JSONObject arguments) {
        super(webView, name, arguments);
    }

    /**
     * Share title.
     *
     * @return The title.
     */
    public String getTitle() {
        // Title and url each return an empty string, never null, when absent.
        return mArguments.optString("title");
    }

    /**
     * URL to share.
     *
     * @return The url.
     */
    public String getUrl() {
        return mArguments.optString("url");
    }
}
