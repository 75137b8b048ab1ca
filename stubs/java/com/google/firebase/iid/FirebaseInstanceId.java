/*
 * Stand-in for the Firebase push service (the versions with FirebaseInstanceIdService are not
 * served): a plain replacement that lets the app's services run in their host.
 */
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static FirebaseInstanceId sInstance;
    private final String mToken = UUID.randomUUID().toString();

    public static synchronized FirebaseInstanceId getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseInstanceId();
        }
        return sInstance;
    }

    /**
     * This install's push token.
     */
    public String getToken() {
        return mToken;
    }
}
