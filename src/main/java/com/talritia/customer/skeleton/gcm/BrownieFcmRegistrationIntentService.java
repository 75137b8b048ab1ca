/*
 * Registers this device's FCM token with the backend and records, in the private "gcm"
 * preferences, which token, app version and user it was last registered under. onHandleIntent
 * loads the config and preferences, reads the current token and compares it with the stored id.
 * getRegistrationId reports no id when the stored one is empty or was saved under another
 * versionCode or user. On a mismatch, sendToServer posts the token and the topics are then
 * subscribed. The token is stored only after a 200 reply whose JSON has "success" true; the
 * handled failures store null, so the next run sends again.
 */
package com.talritia.customer.skeleton.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.talritia.customer.skeleton.CustomerApplication;
import com.talritia.customer.skeleton.base.Config;
import com.talritia.customer.skeleton.http.HttpErrorException;
import com.talritia.customer.skeleton.http.HttpWrapper;
import com.talritia.customer.skeleton.login.LoginToken;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class BrownieFcmRegistrationIntentService extends IntentService {

    private static final String TAG = "FcmRegistration";
    private static final String PROPERTY_USER_ID = "userId";
    private static final String PROPERTY_VERSION = "appVersion";
    private static final String PROPERTY_REG_ID = "regId";
    /**
     * Each topic here is subscribed after every send attempt, whether or not the server accepted
     * the token.
     */
    private static final String[] TOPICS = {"global"};

    private SharedPreferences mSharedPreferences;

    private Config mConfig;

    public BrownieFcmRegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        mConfig = CustomerApplication.getInstance().getConfig();
        // Both fields are first assigned here, and the helper methods read them, so the helpers
        // can only run after this point.
        mSharedPreferences = getSharedPreferences("gcm", Context.MODE_PRIVATE);

        try {
            String fcmToken = FirebaseInstanceId.getInstance().getToken();

            String registrationId = getRegistrationId();
            Log.i(TAG, "Fetched token");

            // E.g. stored id "A" and fresh token "B" sends B with old_token A; a null stored id
            // always sends, even when the token itself is also null.
            if (registrationId == null || !TextUtils.equals(registrationId, fcmToken)) {
                sendToServer(fcmToken, registrationId);
                subscribeTopics();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Subscribe to any FCM topics of interest, as defined by the TOPICS constant.
     */
    private void subscribeTopics() throws IOException {
        FirebaseMessaging pubSub = FirebaseMessaging.getInstance();
        for (String topic : TOPICS) {
            pubSub.subscribeToTopic(topic);
        }
    }

    private void sendToServer(String fcmToken, String old_token) {
        HttpWrapper.Response response;

        HttpWrapper.Params data = new HttpWrapper.Params();
        data.add("token", fcmToken);
        data.add("old_token", old_token);
        data.add("session_token", LoginToken.inst().getToken());

        try {
            response = HttpWrapper.POST(mConfig.get("baseURI") + "/gcm", data).execute();
            if(response.getStatusCode() == 200) {
                JSONObject json = response.getJSON();
                Log.d(TAG, "Json: " + json.toString());

                // optBoolean returns false when "success" is missing, which is handled the same as
                // an explicit rejection.
                if(json.optBoolean("success")) {
                    saveRegistrationId(fcmToken);
                } else {
                    saveRegistrationId(null);
                }
            } else {
                Log.e(TAG, "GCM Registration failed");
                saveRegistrationId(null);
            }
        } catch(JSONException e) {
            Log.d(TAG, "Failure parse json", e);
            saveRegistrationId(null);
        } catch(NullPointerException | HttpErrorException e) {
            Log.d(TAG, "Failed to register gcm", e);
            saveRegistrationId(null);
        }
    }

    /**
     * Returns the stored id only while it is non-empty and both the saved versionCode and user id
     * match the current ones; the MIN_VALUE defaults make a missing entry count as a change.
     */
    private String getRegistrationId() {
        String registrationId = mSharedPreferences.getString(PROPERTY_REG_ID, "");
        // Putting a null string removes the key, so an id saved as null reads back as the ""
        // default and ends here.
        if (registrationId.isEmpty())
            return null;

        // App version has changed
        int registeredVersion = mSharedPreferences.getInt(PROPERTY_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion();
        if (registeredVersion != currentVersion)
            return null;

        // User has changed
        int registeredUserId = mSharedPreferences.getInt(PROPERTY_USER_ID, Integer.MIN_VALUE);
        if (registeredUserId != LoginToken.inst().getUserId())
            return null;

        return registrationId;
    }

    /**
     * The current user id and versionCode are stamped even when the id is null; commit writes to
     * storage before returning, on the IntentService worker thread.
     */
    private void saveRegistrationId(String registrationId) {
        mSharedPreferences.edit()
                .putInt(PROPERTY_USER_ID, LoginToken.inst().getUserId())
                .putString(PROPERTY_REG_ID, registrationId)
                .putInt(PROPERTY_VERSION, getAppVersion())
                .commit();
    }

    /**
     * Reads versionCode of this app's own package; the checked lookup failure is rethrown
     * unchecked.
     */
    private int getAppVersion() {
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name", e);
        }
    }
}
