/*
 * Sets up the process-wide objects once at startup: the config, the login token and the
 * notification database. It registers for EventBus events, starts the push registration service
 * and initialises the LanveNo beacon SDK, whose callbacks start and stop beacon ranging.
 * Activities report each start and stop here, and the resulting count decides two things: whether
 * a new notification becomes a system notification, and whether a start counts as a return from
 * the background. The manifest is built lazily and can be rebuilt on request.
 */
package com.talritia.customer.skeleton;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.talritia.customer.skeleton.base.Config;
import com.talritia.customer.skeleton.base.Manifest;
import com.talritia.customer.skeleton.base.NotificationDatabase;
import com.talritia.customer.skeleton.beacons.BeaconEventListener;
import com.talritia.customer.skeleton.events.NotificationAddedEvent;
import com.talritia.customer.skeleton.gcm.BrownieFcmRegistrationIntentService;
import com.talritia.customer.skeleton.login.LoginToken;

import io.lanveno.android.sdk.LanveNo;
import io.lanveno.android.sdk.LanveNoBeaconManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CustomerApplication extends Application {
    /**
     * Assigned in onCreate, so getInstance() returns null before the application has been created.
     */
    private static CustomerApplication sInstance;
    private static LoginToken sLoginToken;

    private Config mConfig;
    private Manifest mManifest;
    private NotificationDatabase mNotificationDatabase;
    /**
     * Holds the builder returned by start() so onBeaconsStop can stop it; it is null until
     * onBeaconsInit has run, hence the null check there.
     */
    private LanveNoBeaconManager.Builder mRanging;
    /**
     * Number of activities between onStart and onStop; 0 means none is visible.
     */
    private int mStartedActivities = 0;
    /**
     * Set when the count drops to 0 and cleared on the next start; it is false at launch, so the
     * very first start is not reported as a resume.
     */
    private boolean mWasInBackground = false;

    public static CustomerApplication getInstance() {
        return sInstance;
    }

    public static LoginToken getLoginToken() {
        return sLoginToken;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the remaining setup so getInstance() is already non-null while it runs.
        sInstance = this;
        mConfig = new Config(this);
        sLoginToken = new LoginToken(this);
        // Takes mConfig, so the Config has to be built first.
        mNotificationDatabase = new NotificationDatabase(this, mConfig);
        // Delivers NotificationAddedEvent to onNotificationAdded on the main thread, the same
        // thread the activity callbacks run on, so mStartedActivities is read without locking.
        EventBus.getDefault().register(this);

        // the service itself decides whether the push token has to be sent again
        startService(new Intent(this, BrownieFcmRegistrationIntentService.class));

        // Dotted keys are looked up through nested objects in config.json; a missing key yields
        // null.
        LanveNo.setApiUrl(mConfig.get("lanveno.apiUrl"));
        LanveNo.setApiCredentials(mConfig.get("lanveno.apiKey"), mConfig.get("lanveno.apiSecret"));
        LanveNo.init(this, new LanveNo.Listener() {
            @Override
            public void onBeaconsInit(LanveNoBeaconManager beaconManager) {
                beaconManager.enableStatistics("lanveno_user_id");
                mRanging = beaconManager.build().listener(new BeaconEventListener(CustomerApplication.this)).start();
            }

            @Override
            public void onBeaconsStop(LanveNoBeaconManager beaconManager) {
                if (mRanging != null) {
                    mRanging.stop();
                }
            }
        });
    }

    /**
     * A notification that arrives while no activity is in the foreground shows as a system
     * notification; the foreground activity shows it as a dialog itself.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNotificationAdded(NotificationAddedEvent event) {
        // A count of 0 means no activity is started, so nothing on screen could show the dialog.
        if (mStartedActivities == 0) {
            event.showNotification(this, mNotificationDatabase);
        }
    }

    /**
     * Returns true when the app comes back to the foreground, not at its first start.
     */
    public boolean onActivityStarted() {
        // Compares the count before incrementing it. At launch the count is 0 and the flag is
        // false, so the result is false and the count becomes 1. After every activity stops, the
        // flag is true, so the next start returns true. Opening a second activity over a running
        // one sees a count of 1 and returns false.
        boolean resumed = mStartedActivities++ == 0 && mWasInBackground;
        mWasInBackground = false;
        return resumed;
    }

    public void onActivityStopped() {
        // Pre-decrement, so the flag is set when the last started activity stops.
        if (--mStartedActivities == 0) {
            mWasInBackground = true;
        }
    }

    public Config getConfig() {
        return mConfig;
    }

    public SharedPreferences getProperties() {
        // Opens the private "properties" preferences file by name on every call.
        return getSharedPreferences("properties", Context.MODE_PRIVATE);
    }

    public NotificationDatabase getNotificationDatabase() {
        return mNotificationDatabase;
    }

    public String getPlayStoreURL() {
        return "https://play.google.com/store/apps/details?id=" + getPackageName();
    }

    public String getVersion() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // The package lookup's checked exception is rethrown as unchecked.
            throw new RuntimeException("Could not get package name", e);
        }
    }

    public Manifest getManifest() {
        return getManifest(false);
    }

    /**
     * Synchronized so that concurrent callers share one instance; reload=true builds a new
     * Manifest that rereads manifest.json from the cache folder.
     */
    public synchronized Manifest getManifest(boolean reload) {
        if (mManifest == null || reload) {
            mManifest = new Manifest(mConfig);
        }
        return mManifest;
    }
}
