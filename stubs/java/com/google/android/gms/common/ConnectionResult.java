/*
 * Small replacement for the Google Play services location client (the real one needs the Play
 * services app, which the host lacks): it hands on to android.location.LocationManager.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

public class ConnectionResult {
    private int mErrorCode;

    public ConnectionResult(int errorCode) {
        mErrorCode = errorCode;
    }

    /**
     * The location manager needs no app to be installed or updated, so nothing can be resolved.
     */
    public boolean hasResolution() {
        return false;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        throw new IntentSender.SendIntentException("No resolution");
    }

    @Override
    public String toString() {
        return "ConnectionResult {errorCode: " + mErrorCode + "}";
    }
}
