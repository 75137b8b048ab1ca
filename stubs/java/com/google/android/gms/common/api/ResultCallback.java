/*
 * Small replacement for the Google Play services location client (the real one needs the Play
 * services app, which the host lacks): it hands on to android.location.LocationManager.
 */
package com.google.android.gms.common.api;

public interface ResultCallback<R> {
    void onResult(R result);
}
