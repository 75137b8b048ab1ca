package io.lanveno.android.sdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

/**
 * Class that provides application lifecycle callbacks
 * for beacon ranging management.
 *
 */
@TargetApi (Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class LanveNoLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

    private Context context;
    private LanveNo.Listener listener;
    private LanveNoBeaconManager beaconManager;
    private Activity currentActivity;
    // startedCount is started minus stopped, and createdCount is created minus destroyed; both are
    // per-process activity counts.
    private int startedCount = 0, createdCount = 0;

    /**
     * Create LanveNoLifecycleCallbacks
     *
     * @param context context
     * @param listener callback listener for beacon ranging management
     */
    public LanveNoLifecycleCallbacks(Context context, LanveNo.Listener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Check if application is in foreground
     *
     * @return application foreground state
     */
    public boolean isInForeground() {
        return startedCount > 0;
    }

    /**
     * Start ranging
     */
    public void startLanveNoRanging() {
        // The manager is created once until ranging stops. onBeaconsInit runs only when BLE is
        // usable, but the manager is kept either way, so init is not retried.
        if (listener != null && beaconManager == null) {
            beaconManager = new LanveNoBeaconManager(context);
            // only if smartBeacon manager can start ranging
            if (beaconManager.canUseBluetoothLE()) {
                listener.onBeaconsInit(beaconManager);
            }
        }
    }

    /**
     * Stop ranging
     */
    public void stopLanveNoRanging() {
        // beaconManager is cleared here, so a later onActivityCreated creates a new manager and
        // calls onBeaconsInit again.
        if (beaconManager != null) {
            if (listener != null) {
                listener.onBeaconsStop(beaconManager);
            }
            beaconManager.stopService();
            beaconManager = null;
        }
    }

    //==============
    // Application.ActivityLifecycleCallbacks
    //==============
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        createdCount++;
        // This is true after every increment from a non-negative count; repeated calls rely on the
        // guard in startLanveNoRanging.
        if (createdCount >= 1) {
            startLanveNoRanging();
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Start is paired with stop, so markAsForeground/markAsBackground calls stay balanced for
        // the manager's counter, also when an activity resumes again without stopping.
        startedCount++;
        if (beaconManager != null) {
            beaconManager.markAsForeground();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedCount--;
        // Another activity may already have resumed and become current, so the field is cleared
        // only when the stopped activity is the current one.
        if (currentActivity == activity) {
            currentActivity = null;
        }
        if (beaconManager != null) {
            beaconManager.markAsBackground();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        createdCount--;
        // Ranging stops once the last created activity is destroyed; <= 0 also covers an
        // unbalanced count.
        if (createdCount <= 0) {
            stopLanveNoRanging();
        }
    }

}
