/*
 * Carries login data from the web view: the "user" object, its numeric id, and a token built from
 * "session_token" with the view's context.
 */
package com.talritia.customer.skeleton.events;

import com.talritia.customer.skeleton.login.LoginToken;

import org.json.JSONObject;
import org.xwalk.core.XWalkView;

public class UserLoggedInEvent extends WebViewEvent {

    public UserLoggedInEvent(XWalkView webView, String name, JSONObject arguments) {
        super(webView, name, arguments);
    }

    public int getUserId() {
        // Requires a "user" object; without one, optJSONObject returns null and the chained call
        // throws NullPointerException. A missing id gives 0.
        return mArguments.optJSONObject("user").optInt("id");
    }

    public JSONObject getUser() {
        return mArguments.optJSONObject("user");
    }

    public LoginToken getSessionToken() {
        return new LoginToken(mWebView.getContext(), mArguments.optString("session_token"));
    }
}
