/*
 * Drives user login for a WebViewActivity by reacting to EventBus events and to Facebook login
 * results. The constructor initialises the Facebook SDK and registers for events. Login-required
 * events open either the target page or a login page, remembering where to return afterwards. A
 * Facebook login starts on RequireFBLoginEvent and reports back through callbackManager, which
 * needs the Activity's results forwarded to onActivityResult here; onSuccess then passes the
 * Facebook token to the page. UserLoggedInEvent and UserLoggedOutEvent update the shared
 * LoginToken and navigate.
 */
package com.talritia.customer.skeleton.login;

import android.content.Intent;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.talritia.customer.skeleton.WebViewActivity;
import com.talritia.customer.skeleton.events.OpenLinkEvent;
import com.talritia.customer.skeleton.events.RequireFBLoginEvent;
import com.talritia.customer.skeleton.events.RequireUserLoginEvent;
import com.talritia.customer.skeleton.events.UserLoggedInEvent;
import com.talritia.customer.skeleton.events.UserLoggedOutEvent;

import io.lanveno.android.sdk.stats.StatsHandler;

import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginHandler implements FacebookCallback<LoginResult> {
    private WebViewActivity activity;
    private CallbackManager callbackManager;
    private LoginToken loginToken;
    /**
     * Page to open after the next login; null sends the user to /user_authorization instead.
     */
    private String backUrl;
    /**
     * When true, backUrl opens outside the app with the session token appended as a query
     * parameter.
     */
    private boolean backUrlIsExternal;
    private LoginManager loginManager;

    public LoginHandler(final WebViewActivity activity) {
        FacebookSdk.sdkInitialize(activity.getApplicationContext());
        EventBus.getDefault().register(this);
        this.activity = activity;
        this.loginToken = LoginToken.inst();
        this.callbackManager = CallbackManager.Factory.create();
        this.loginManager = LoginManager.getInstance();
    }
    public LoginToken getLoginToken() {
        return this.loginToken;
    }
    public boolean isLoggedIn() {
        return this.loginToken.isLoggedIn();
    }

    // hooks for WebViewActivity

    public void showLogin(String loginUrl, String backUrl) {
        // Leaves backUrlIsExternal as it was set by the last RequireUserLoginEvent.
        this.backUrl = backUrl;
        this.activity.doOpenPage(loginUrl);
    }
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    // Events

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRequireUserLoginEvent(RequireUserLoginEvent e) {
        Log.i("LoginHandler", "onEventMainThread(RequireUserLoginEvent) "  + e.getArguments());
        if (isLoggedIn()) {
            if (e.isExternal()) {
                this.activity.doOpenExternalUrl(e.getBackUrl() + "&session_token=" + getLoginToken().getToken());
            }
            else {
                this.activity.doOpenPage(e.getBackUrl());
            }
        }
        else {
            this.backUrl = e.getBackUrl();
            this.backUrlIsExternal = e.isExternal();
            this.activity.doOpenPage(e.getUrl());
        }
    }
    /**
     * With no threadMode given, EventBus calls this on the posting thread.
     */
    @Subscribe
    public void onOpenLinkEvent(OpenLinkEvent e) {
        Log.i("LoginHandler", "BackURL: " + this.backUrl);
        Log.i("LoginHandler", "onEventMainThread(onEventMainThread) " + e.getArguments());
        // Following any link drops the pending destination, so a later login lands on
        // /user_authorization.
        this.backUrl = null;
    }
    @Subscribe
    public void onRequireFBLoginEvent(final RequireFBLoginEvent event) {
        this.activity.showLoadingScreen();
        // The outcome reaches onSuccess, onCancel or onError only after the Activity forwards its
        // result to onActivityResult here.
        this.loginManager.registerCallback(callbackManager, this);
        this.loginManager.logInWithReadPermissions(this.activity, Arrays.asList("public_profile", "email"));
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserLoggedInEvent(final UserLoggedInEvent event) {
        this.loginToken.setToken(event.getSessionToken().getToken());
        this.loginToken.setUser(event.getUser());
        this.loginToken.save();
        StatsHandler.setCustomDefault(event.getUser());
        this.activity.getManifest().clearOnlineCache();
        this.activity.hideLoadingScreen();
        // Pops the top back-stack entry immediately, before navigating to the next page.
        this.activity.getSupportFragmentManager().popBackStackImmediate();
        if (this.backUrl != null) {
            if (this.backUrlIsExternal) {
                this.activity.doOpenExternalUrl(this.backUrl + "&session_token=" + getLoginToken().getToken());
            }
            else {
                this.activity.doOpenPage(this.backUrl);
            }
        }
        else {
            this.activity.doOpenPage("/user_authorization");
        }
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserLoggedOutEvent(final UserLoggedOutEvent e) {
        // Saving null for both removes the stored session and user from preferences as well.
        this.loginToken.setToken(null);
        this.loginToken.setUser(null);
        this.loginToken.save();
        StatsHandler.clearCustomDefault();
        this.activity.getManifest().clearOnlineCache();
        this.activity.hideLoadingScreen();
        this.activity.getSupportFragmentManager().popBackStackImmediate();
        this.activity.doOpenPage("/user_authorization");
    }
    @Override
    public void onSuccess(LoginResult loginResult) {
        try {
            AccessToken token = loginResult.getAccessToken();
            JSONObject result = new JSONObject();
            result.put("id", token.getUserId());
            result.put("access_token", token.getToken());
            // The page receives the Facebook id and token; onSuccess doesn't hide the loading
            // screen, while onCancel, onError and onUserLoggedInEvent do.
            this.activity.fireEvent("app:FBLoggedIn", result);
        }
        catch (JSONException e) {
            Log.e("LoginHandler", "Failed to build json", e);
        }
    }
    @Override
    public void onCancel() {
        activity.hideLoadingScreen();
        Log.i("LoginHandler", "onCancel()");
    }
    @Override
    public void onError(FacebookException error) {
        activity.hideLoadingScreen();
        Log.i("LoginHandler", "onError(): " + error);
    }

}
