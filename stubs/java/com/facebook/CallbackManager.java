/*
 * Stand-in for the Facebook sign-in service (a sign-in service is not rebuilt): a plain
 * replacement that starts a sign-in activity for result and turns its answer into the callbacks.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.HashMap;
import java.util.Map;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new Impl();
        }
    }

    class Impl implements CallbackManager {
        private Map<Integer, FacebookCallback<LoginResult>> mCallbacks = new HashMap<>();

        public void registerCallback(int requestCode, FacebookCallback<LoginResult> callback) {
            mCallbacks.put(requestCode, callback);
        }

        @Override
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            FacebookCallback<LoginResult> callback = mCallbacks.get(requestCode);
            if (callback == null) {
                return false;
            }
            // This stub reads the token and user id from plain intent extras, whereas the Facebook
            // SDK unpacks a login result that its own sign-in activity parcels into the returned
            // intent.
            String token = data != null ? data.getStringExtra(LoginManager.EXTRA_ACCESS_TOKEN) : null;
            String userId = data != null ? data.getStringExtra(LoginManager.EXTRA_USER_ID) : null;
            if (resultCode == Activity.RESULT_OK && token != null && userId != null) {
                callback.onSuccess(new LoginResult(new AccessToken(token, userId)));
            } else if (resultCode == Activity.RESULT_CANCELED) {
                callback.onCancel();
            } else {
                callback.onError(new FacebookException("Sign-in failed"));
            }
            return true;
        }
    }
}
