package com.talritia.customer.skeleton.events;

import org.json.JSONObject;
import org.xwalk.core.XWalkView;

/**
 * All four getters return an empty string, never null, for a missing key.
 */
public class StatsTrackEvent extends WebViewEvent {

    public StatsTrackEvent(XWalkView webView, String name, JSONObject arguments) {
        super(webView, name, arguments);
    }

    /**
     * Action to track.
     *
     * @return The action.
     */
    public String getAction() {
        return mArguments.optString("action");
    }

    /**
     * Campaign token.
     *
     * @return The campaign token.
     */
    public String getCampaign() {
        return mArguments.optString("campaign");
    }

    /**
     * Unique identifier.
     *
     * @return The identifier.
     */
    public String getUUID() {
        return mArguments.optString("uuid");
    }

    /**
     * Custom string.
     *
     * @return The custom.
     */
    public String getCustom() {
        return mArguments.optString("custom");
    }
}
