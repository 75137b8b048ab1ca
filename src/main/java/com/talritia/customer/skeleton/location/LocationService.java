/*
 * Keeps one shared fused-location client that delivers device locations to registered OnLocation
 * listeners on behalf of an Activity. create builds or re-targets the single instance. connect()
 * starts the Google API client, and onConnected then runs requestLocationUpdate, which checks
 * runtime permissions and asks the settings API to verify location settings. onResult either calls
 * checkLocation, which hands out the last known location and subscribes to updates passed on by
 * onLocationChanged, or it opens a settings dialog. The hosting Activity must forward its activity
 * and permission results through the static handle methods so the flow can resume or dismiss
 * listeners.
 */
package com.talritia.customer.skeleton.location;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class LocationService implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener, ResultCallback<LocationSettingsResult> {
    /**
     * Request codes tell apart which dialog produced a result coming back through
     * handleOnActivityResult or handleOnRequestPermissionsResult; codes not listed here make those
     * methods return false.
     */
    public static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;
    public static final int LOCATION_REQUEST = 46031;
    public static final int LOCATION_PERMISSION_REQUEST = 63;
    /**
     * Update cadence in milliseconds: about one update every 8 s, and never faster than one every
     * 1 s.
     */
    public static final long INTERVAL = 8000L;
    public static final long FASTEST_INTERVAL = 1000L;
    private static final String TAG = "LocationService";
    private static LocationService sInstance = null;
    private static String[] sPermissions = new String[]{
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    };
    /**
     * Static, so it outlives any Activity passed to create. Once the user cancels the settings
     * dialog it becomes true, and nothing in this class clears it, so every later
     * requestLocationUpdate only calls onDismiss.
     */
    private static boolean sCanceled = false;
    /**
     * Iterations happen in methods synchronized on this instance, the same lock that addListener
     * and removeListener take.
     */
    private Set<OnLocation> mOnLocation = Collections.synchronizedSet(new HashSet<OnLocation>());
    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    /**
     * Replaced by create on each call after the first, so dialogs and permission requests start
     * from the most recently supplied Activity.
     */
    private Activity mContext;


    public interface OnLocation {
        public void onCurrentLocation(Location location);
        public void onDismiss();
    }

    /**
     * Builds the instance on the first call; later calls only swap in the new Activity and keep
     * the existing client, request and listeners.
     */
    public static LocationService create(Activity initContext) {
        if (sInstance == null) {
            sInstance = new LocationService(initContext);
        } else {
            sInstance.mContext = initContext;
        }
        return sInstance;
    }

    public static boolean hasInstance() {
        return sInstance != null;
    }

    /**
     * Returns false when no instance exists or the request code isn't one of this class's, so the
     * caller can try other handlers.
     */
    public static boolean handleOnActivityResult(int requestCode, int responseCode, Intent data) {
        return sInstance != null && sInstance.onActivityResult(requestCode, responseCode, data);
    }

    public static boolean handleOnRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        return sInstance != null && sInstance.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private LocationService(Activity context) {
        Log.d(TAG, "Start");
        mContext = context;
        // The client is built but not connected here; nothing happens until connect() is called
        // and onConnected fires.
        mGoogleApiClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();

        mLocationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
                .setInterval(INTERVAL)
                .setFastestInterval(FASTEST_INTERVAL);
    }

    // custom logic

    public synchronized void addListener(OnLocation callback) {
        mOnLocation.add(callback);
        // Does nothing until the client is connected; a listener added before that is served when
        // onConnected runs the same method.
        requestLocationUpdate();
    }

    public synchronized void removeListener(OnLocation callback) {
        mOnLocation.remove(callback);
        // Updates stop once the last listener leaves, but the client stays connected; disconnect()
        // is what tears it down.
        if (mOnLocation.isEmpty()) {
            if (isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            }
        }
    }

    public LocationRequest getLocationRequest() {
        return mLocationRequest;
    }

    protected synchronized void requestLocationUpdate() {
        // Every call starts a fresh settings check, so each addListener made while connected can
        // bring up the settings dialog again.
        if (isConnected() && !mOnLocation.isEmpty()) {
            if (!sCanceled) {
                if (checkPermissions()) {
                    PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(
                            mGoogleApiClient,
                            new LocationSettingsRequest.Builder()
                                    .addLocationRequest(mLocationRequest)
                                    .setAlwaysShow(true)
                                    .build()
                    );
                    result.setResultCallback(this);
                }
                else {
                    // The answer arrives in the Activity and returns here through
                    // handleOnRequestPermissionsResult.
                    requestPermissions();
                }
            }
            else {
                for (OnLocation callback: mOnLocation) {
                    callback.onDismiss();
                }
            }
        }
    }

    protected boolean checkPermissions() {
        // Both coarse and fine location must be granted; the first permission found missing
        // returns false.
        for (String permission: sPermissions) {
            if (ActivityCompat.checkSelfPermission(mContext, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    protected void requestPermissions() {
        ActivityCompat.requestPermissions(mContext, sPermissions, LOCATION_PERMISSION_REQUEST);
    }

    protected synchronized boolean onActivityResult(int requestCode, int responseCode, Intent data) {
        if (requestCode == CONNECTION_FAILURE_RESOLUTION_REQUEST && responseCode == Activity.RESULT_OK) {
            connect();
            return true;
        }
        // An OK from the settings dialog resumes directly, or through onConnected after
        // reconnecting; any other response code falls through to false.
        if (requestCode == LOCATION_REQUEST && mOnLocation != null) {
            switch (responseCode) {
                case Activity.RESULT_OK:
                    if (isConnected()) {
                        checkLocation();
                    }
                    else {
                        connect();
                    }
                    return true;
                case Activity.RESULT_CANCELED:
                    sCanceled = true;
                    for (OnLocation callback: mOnLocation) {
                        callback.onDismiss();
                    }
                    return true;
            }
        }
        return false;
    }

    protected synchronized boolean onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == LOCATION_PERMISSION_REQUEST) {
            // an interrupted permission request delivers empty results
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (isConnected()) {
                    requestLocationUpdate();
                }
                else {
                    connect();
                }
            }
            else {
                // A refusal dismisses all listeners without setting sCanceled, so a later
                // addListener asks for permission again.
                for (OnLocation callback: mOnLocation) {
                    callback.onDismiss();
                }
            }
            return true;
        }
        return false;
    }

    // Google api

    public void connect() {
        mGoogleApiClient.connect();
    }
    public void disconnect() {
        // Updates are removed before the client disconnects; a client that isn't connected skips
        // both steps.
        if (mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            mGoogleApiClient.disconnect();
        }
    }
    public boolean isConnected() {
        return mGoogleApiClient.isConnected();
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        Log.d(TAG, "Connected: " + connectionHint);
        requestLocationUpdate();
    }

    @Override
    public void onResult(@NonNull LocationSettingsResult locationSettingsResult) {
        Status status = locationSettingsResult.getStatus();
        Log.i(TAG, "Status: " + status);
        switch (status.getStatusCode()) {
            case LocationSettingsStatusCodes.SUCCESS:
                checkLocation();
                break;
            // The dialog's outcome comes back to onActivityResult with LOCATION_REQUEST as its
            // request code.
            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                try {
                    status.startResolutionForResult(mContext, LOCATION_REQUEST);
                }
                catch (IntentSender.SendIntentException e) {
                    e.printStackTrace();
                }
                break;
            // Only logged: in this case listeners get neither a location nor onDismiss.
            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                Log.i(TAG, "SETTINGS_CHANGE_UNAVAILABLE");
                break;
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.e(TAG, "Connection suspended: " + cause);
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult result) {
        Log.e(TAG, "Connection failed: " + result);
        // A resolvable failure opens the system resolution screen, and an OK there reconnects in
        // onActivityResult; otherwise the client tries to connect again at once.
        if (result.hasResolution()) {
            try {
                result.startResolutionForResult(mContext, CONNECTION_FAILURE_RESOLUTION_REQUEST);
            }
            catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        }
        else {
            mGoogleApiClient.connect();
        }
    }

    @Override
    public synchronized void onLocationChanged(Location location) {
        for (OnLocation callback: mOnLocation) {
            callback.onCurrentLocation(location);
        }
    }

    /**
     * Permissions are checked at runtime by checkPermissions, which lint cannot see, hence the
     * suppression.
     */
    @SuppressWarnings({"MissingPermission"})
    private synchronized void checkLocation() {
        if (checkPermissions()) {
            Location location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            // The cached last location, when one exists, reaches listeners before any live update;
            // null means there is no fix yet and is skipped.
            if (location != null) {
                for (OnLocation callback: mOnLocation) {
                    callback.onCurrentLocation(location);
                }
            }
            // Live updates are requested only while listeners remain; they arrive through
            // onLocationChanged.
            if (!mOnLocation.isEmpty()) {
                LocationServices.FusedLocationApi.requestLocationUpdates(
                        mGoogleApiClient, mLocationRequest, this);
            }
        }
        else {
            requestPermissions();
        }
    }
}
