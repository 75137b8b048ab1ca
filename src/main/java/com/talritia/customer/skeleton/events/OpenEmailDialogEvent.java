/*
 * Carries an e-mail dialog request. getUrl returns the raw "url" argument, or an empty string when
 * the key is absent.
 */
package com.talritia.customer.skeleton.events;

import org.json.JSONObject;
import org.xwalk.core.XWalkView;

public class OpenEmailDialogEvent extends WebViewEvent {

    public OpenEmailDialogEvent(XWalkView webView, String name, JSONObject arguments) {
        super(webView, name, arguments);
    }

    /**
     * E-Mail address.
     *
     * @return The e-mail address.
     */
    public String getUrl() {
        return mArguments.optString("url");
    }
}
