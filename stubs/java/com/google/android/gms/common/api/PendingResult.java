/*
 * Small replacement for the Google Play services location client (the real one needs the Play
 * services app, which the host lacks): it hands on to android.location.LocationManager.
 */
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

/**
 * A result that is known already; like the real client, the callback gets it on the main thread
 * after the call returns.
 */
public class PendingResult<R> {
    private R mResult;

    public PendingResult(R result) {
        mResult = result;
    }

    public void setResultCallback(final ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onResult(mResult));
    }
}
