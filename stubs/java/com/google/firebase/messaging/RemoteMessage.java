/*
 * Stand-in for the Firebase push service (the versions with FirebaseInstanceIdService are not
 * served): a plain replacement that lets the app's services run in their host.
 */
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {
    private Map<String, String> mData;

    public RemoteMessage(Map<String, String> data) {
        mData = data;
    }

    public Map<String, String> getData() {
        return mData;
    }
}
