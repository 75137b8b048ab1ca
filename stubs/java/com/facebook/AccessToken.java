/*
 * Stand-in for the Facebook sign-in service (a sign-in service is not rebuilt): a plain
 * replacement that starts a sign-in activity for result and turns its answer into the callbacks.
 */
package com.facebook;

public class AccessToken {
    private String mToken;
    private String mUserId;

    public AccessToken(String token, String userId) {
        mToken = token;
        mUserId = userId;
    }

    public String getToken() {
        return mToken;
    }

    public String getUserId() {
        return mUserId;
    }
}
