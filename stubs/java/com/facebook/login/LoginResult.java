/*
 * Stand-in for the Facebook sign-in service (a sign-in service is not rebuilt): a plain
 * replacement that starts a sign-in activity for result and turns its answer into the callbacks.
 */
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginResult {
    private AccessToken mAccessToken;

    public LoginResult(AccessToken accessToken) {
        mAccessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return mAccessToken;
    }
}
