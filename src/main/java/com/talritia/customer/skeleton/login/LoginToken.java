/*
 * Holds the session token and user JSON and persists both in the private "login" preferences. It
 * reads claims from the token's first dot-separated segment, which setToken decodes as URL-safe
 * Base64 and parses as JSON into payload. The getters read uid, bid and exp from that payload.
 */
package com.talritia.customer.skeleton.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import com.talritia.customer.skeleton.CustomerApplication;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginToken {
    private String token = null;
    private JSONObject user;
    private JSONObject payload;
    private SharedPreferences preferences;
    /**
     * The shared instance is held by CustomerApplication.
     */
    public static LoginToken inst() {
        return CustomerApplication.getLoginToken();}
    public LoginToken(Context context) {
        this(context, null);
    }
    public LoginToken(Context context, String initialToken) {
        this(context, initialToken, null);
    }
    public LoginToken(Context context, String initialToken, JSONObject initialUser) {
        this.preferences = context.getSharedPreferences("login", Context.MODE_PRIVATE);
        // Explicit arguments win; stored values fill in only what is passed as null.
        this.setToken(initialToken != null ? initialToken : this.preferences.getString("session_token", null));
        if (initialUser != null) {
            this.setUser(initialUser);
        }
        else {
            String user = this.preferences.getString("user", null);
            if (user != null) {
                try {
                    initialUser = new JSONObject(user);
                }
                catch (JSONException e) {
                    // a malformed stored user leaves the user unset
                }
            }
            this.setUser(initialUser);
        }
    }
    public void setToken(String token) {
        this.token = token;
        // Cleared first so that claims never outlive a token change; a parse failure leaves it
        // null.
        this.payload = null;
        if (token != null) {
            try {
                this.payload = new JSONObject(
                    new String(Base64.decode(token.substring(0, token.indexOf('.')).getBytes(), Base64.URL_SAFE))
                );
            }
            catch (JSONException e) {
                Log.w("LoginToken", "Failed to parse json", e);
            }
        }
    }
    public void setUser(JSONObject user) {
        this.user = user;
    }
    public boolean isLoggedIn() {
        return this.token != null && !isExpired();
    }
    public void save() {
        // A null value removes the key, and commit writes synchronously.
        this.preferences.edit()
                .putString("session_token", this.token)
                .putString("user", this.user != null ? this.user.toString() : null)
                .commit();
    }
    public boolean isExpired() {
        // Compares exp, in seconds, with the current time: an exp of 1000 is expired once the
        // clock passes 1000 s. A missing exp reads as 0 and so counts as expired, while a null
        // payload counts as not expired.
        return this.payload != null && this.payload.optInt("exp") < new Date().getTime() / 1000;
    }
    public int getUserId() {
        return this.payload != null ? this.payload.optInt("uid", -1) : -1;
    }
    public JSONObject getUser() {
        return this.user;
    }
    public String getBusinessCardId() {
        // optString gives an empty string when bid is absent; the result is null only when there
        // is no payload.
        return this.payload != null ? this.payload.optString("bid") : null;
    }
    public String getToken() {
        return this.token;
    }
}
