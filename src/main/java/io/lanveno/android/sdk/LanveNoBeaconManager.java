package io.lanveno.android.sdk;

import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import io.lanveno.android.sdk.contentserver.ContentServerClient;
import io.lanveno.android.sdk.contentserver.HttpWrapper;
import io.lanveno.android.sdk.events.BeaconListener;
import io.lanveno.android.sdk.events.BeaconListenerWrapper;
import io.lanveno.android.sdk.services.BeaconService;
import io.lanveno.android.sdk.stats.StatsHandler;
import io.lanveno.android.sdk.stats.UniqueUserDetector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class that provides methods
 * to manage beacons ranging process;
 * to manage beacons ranging service;
 * to receive events for ranging process.
 *
 */
public class LanveNoBeaconManager {

    /**
     * Sdk version
     */
    public static final String VERSION = "1.0.12.1";

    /**
     * Available beacons uuids load callable
     */
    public interface AvailableUUIDS {

        /**
         * Called when available uuids are retrieved
         *
         * @param uuids collection of available uuids
         */
        void onAvailableUUIDsFound(List<UUID> uuids);

    }

    /**
     * Default timeout to scan bluetooth when app is in background
     */
    public static final long DEFAULT_BACKGROUND_SCANNING_TIMEOUT = 10000;

    /**
     * Default timeout to wait before the next scan cycle
     * when app is in background
     */
    public static final long DEFAULT_BACKGROUND_WAIT_TIMEOUT = 60000;

    /**
     * Default timeout to scan bluetooth when app is in foreground
     */
    public static final long DEFAULT_FOREGROUND_SCANNING_TIMEOUT = 1100;

    /**
     * Default timeout to wait before the next scan cycle
     * when app is in foreground
     */
    public static final long DEFAULT_FOREGROUND_WAIT_TIMEOUT = 0;

    /**
     * Default timeout to keep last saved beacon signals
     */
    public static final long DEFAULT_KEEP_BEACONS_TIMEOUT = 5000;

    /**
     * Default timeout to keep beacons actual
     */
    public static final long DEFAULT_BEACON_REGION_TIMEOUT = 30000;

    /**
     * Ranging builder
     */
    public class Builder {

        /**
         * The Builder is an inner class, so its timeout setters and ranging calls act on the
         * enclosing manager's fields. Only the region list and the listener belong to the builder.
         */
        private ArrayList<RangingRegion> regions = new ArrayList<>();
        private BeaconListener listener;

        /**
         * Add ranging regions to builder
         *
         * @param regions ranging regions
         * @return builder
         */
        public Builder add (RangingRegion ...regions) {
            // Regions are appended in call order. Duplicates are kept, and repeated add calls
            // accumulate.
            Collections.addAll(this.regions, regions);
            return this;
        }

        /**
         * Set scan timeout for both states - foreground and background
         *
         * @param foreground timeout when app is in foreground in milliseconds
         * @param background timeout when app is in background in milliseconds
         */
        public Builder scanTimeout(long foreground, long background) {
            // This writes the manager's fields right away, so the new values go into every later
            // intent the manager sends, not only this builder's.
            setForegroundScanningTimeout(foreground);
            setBackgroundScanningTimeout(background);
            return this;
        }

        /**
         * Set wait timeout for both states - foreground and background
         *
         * @param foreground timeout when app is in foreground in milliseconds
         * @param background timeout when app is in background in milliseconds
         */
        public Builder waitTimeout(long foreground, long background) {
            setForegroundWaitTimeout(foreground);
            setBackgroundWaitTimeout(background);
            return this;
        }

        /**
         * Set beacon listener
         * @param listener listener
         */
        public Builder listener(BeaconListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * With regions already added, the runnable runs synchronously. Otherwise it runs only
         * after the asynchronous UUID lookup responds, so start() and once() can return before
         * ranging is requested.
         */
        private void runWithRegions(final Runnable runnable) {
            if (regions.size() > 0) {
                runnable.run();
            } else {
                getAvailableUUIDs(new AvailableUUIDS() {
                    @Override
                    public void onAvailableUUIDsFound(List<UUID> uuids) {
                        for (UUID uuid : uuids) {
                            // Fetched UUIDs are appended to the builder's list, so a later
                            // start(), once() or stop() on the same builder reuses them without
                            // another lookup.
                            add(new RangingRegion(uuid));
                        }
                        if (regions.size() > 0) {
                            runnable.run();
                        } else {
                            // This is thrown inside the response callback, not to the caller of
                            // start() or once().
                            throw new RuntimeException("No ranging regions are available");
                        }
                    }
                });
            }
        }

        /**
         * Start ranging once.
         * Stop ranging after one cycle finished.
         *
         * @param scanTimeout scan timeout in milliseconds
         *
         * @return builder
         */
        public Builder once(final long scanTimeout) {
            runWithRegions(new Runnable() {
                @Override
                public void run() {
                    // The current scan timeouts are captured before they are overridden, so the
                    // wrapper can restore them after the first broadcast.
                    final long oldBack = backgroundScanningTimeout;
                    final long oldFor = foregroundScanningTimeout;
                    setForegroundScanningTimeout(scanTimeout);
                    setBackgroundScanningTimeout(scanTimeout);
                    // On the first discovery broadcast the wrapper unregisters itself, restores
                    // the timeouts and stops the service before forwarding. The listener therefore
                    // sees only one delivery from this run.
                    addListener(new BeaconListenerWrapper(listener) {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            removeListener(this);
                            setForegroundScanningTimeout(oldFor);
                            setBackgroundScanningTimeout(oldBack);
                            stopService();
                            super.onReceive(context, intent);
                        }
                    });
                    // This is called after the override, so the intent carries scanTimeout for
                    // both states; startServiceWithConfig reads the fields when it sends.
                    startRanging(regions, true);
                }
            });
            return this;
        }

        /**
         * Start ranging
         *
         * @return builder
         */
        public Builder start() {
            runWithRegions(new Runnable() {
                @Override
                public void run() {
                    // A null listener is skipped by addListener, so ranging still starts.
                    addListener(listener);
                    startRanging(regions, false);
                }
            });
            return this;
        }

        /**
         * Stop ranging
         *
         * @return builder
         */
        public Builder stop() {
            // The builder's current regions are used. If no region was ever added or fetched, an
            // empty list is sent, because stopRanging does not reject empty input.
            stopRanging(regions);
            removeListener(listener);
            return this;
        }

    }

    /**
     * Check if BluetoothLE is supported
     *
     * @return true if BluetoothLE is supported
     */
    public static boolean canUseBluetoothLE(Context context) {
        // BLE scanning APIs need API 18 (JELLY_BEAN_MR2). The && skips the feature query on older
        // releases.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 &&
                context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * Check if BluetoothAdapter is enabled
     *
     * @return true if BluetoothAdapter is enabled
     */
    public static boolean isBluetoothEnabled() {
        // getDefaultAdapter returns null on hardware without Bluetooth, which counts as disabled.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    //==============
    // private fields
    //==============
    private Context context;
    // timeouts
    private long backgroundScanningTimeout = DEFAULT_BACKGROUND_SCANNING_TIMEOUT,
            backgroundWaitTimeout = DEFAULT_BACKGROUND_WAIT_TIMEOUT,
            foregroundScanningTimeout = DEFAULT_FOREGROUND_SCANNING_TIMEOUT,
            foregroundWaitTimeout = DEFAULT_FOREGROUND_WAIT_TIMEOUT,
            keepBeaconsTimeout = DEFAULT_KEEP_BEACONS_TIMEOUT,
            beaconRegionTimeout = DEFAULT_BEACON_REGION_TIMEOUT;
    // filters
    private Map<String, String> filters = new HashMap<>();
    // foreground states count
    private int foregroundCount = 0;
    // statistic handler
    private StatsHandler statsHandler = null;

    //==============
    // initialization
    //==============
    /**
     * Constructor
     *
     * @param context context
     */
    public LanveNoBeaconManager(Context context) {
        this.context = context;
    }

    /**
     * Constructor
     *
     * @param context context
     * @param backgroundScanningTimeout timeout to scan bluetooth when app is in background
     * @param backgroundWaitTimeout timeout to wait before the next scan cycle
     *                              when app is in background
     * @param foregroundScanningTimeout timeout to scan bluetooth when app is in foreground
     * @param foregroundWaitTimeout timeout to wait before the next scan cycle
     *                              when app is in foreground
     *
     * @see #DEFAULT_BACKGROUND_SCANNING_TIMEOUT
     * @see #DEFAULT_BACKGROUND_WAIT_TIMEOUT
     * @see #DEFAULT_FOREGROUND_SCANNING_TIMEOUT
     * @see #DEFAULT_FOREGROUND_WAIT_TIMEOUT
     */
    public LanveNoBeaconManager(Context context,
                                   long backgroundScanningTimeout, long backgroundWaitTimeout,
                                   long foregroundScanningTimeout, long foregroundWaitTimeout) {
        // keepBeaconsTimeout and beaconRegionTimeout keep their defaults here; only the setters
        // change them.
        this.context = context;
        this.backgroundScanningTimeout = backgroundScanningTimeout;
        this.backgroundWaitTimeout = backgroundWaitTimeout;
        this.foregroundScanningTimeout = foregroundScanningTimeout;
        this.foregroundWaitTimeout = foregroundWaitTimeout;
    }

    /**
     * Check if BluetoothLE is supported
     *
     * @return true if BluetoothLE is supported
     */
    public boolean canUseBluetoothLE() {
        return canUseBluetoothLE(context);
    }

    /**
     * Check if BluetoothAdapter is enabled
     *
     * @return true if BluetoothAdapter is enabled
     */
    public boolean isEnabled() {
        return isBluetoothEnabled();
    }

    public Builder build() {
        return new Builder();
    }

    /**
     * Get available beacon uuids
     *
     * @param callable called when uuids are found
     */
    public void getAvailableUUIDs(final AvailableUUIDS callable) {
        // The callback runs only when a response arrives, so callers must not expect the list
        // synchronously.
        LanveNo.client(context).GETAsync("/beacons/available_uuids", null, new ContentServerClient.OnResponse() {
            @Override
            public void onResponse(HttpWrapper.Response response, JSONObject data) {
                JSONArray items = data.optJSONArray("items");
                List<UUID> uuids = new ArrayList<>();
                for (int i = 0, l = items.length(); i < l; ++i) {
                    // UUID.fromString throws IllegalArgumentException on a malformed string. A
                    // single bad entry then aborts the loop, and the callable is not invoked.
                    uuids.add(UUID.fromString(items.optJSONObject(i).optString("uuid")));
                }
                callable.onAvailableUUIDsFound(uuids);
            }
        });
    }

    //==============
    // service management
    //==============
    /**
     * Start beacon service.
     * Beacons are not ranged after the start.
     *
     * @return manager
     */
    public LanveNoBeaconManager startService() {
        // Id 0 with a null notification means no notification extras are attached.
        return startService(0, null);
    }

    /**
     * Start beacon service.
     * Beacons are not ranged after the start.
     *
     * @param forceForegroundServiceNotificationId Notification id that will be used
     *                                             to display notification of the background service
     *                                             that beacons are scanned.
     * @param forceForegroundServiceNotification Notification that will be used
     *                                           to display notification of the background service
     *                                           that beacons are scanned.
     *
     * @return manager
     */
    public LanveNoBeaconManager startService(int forceForegroundServiceNotificationId,
                                                Notification forceForegroundServiceNotification) {
        Log.d("BeaconManager", "startService()");
        Intent intent = new Intent(context, BeaconService.class);
        // The id is sent only together with a notification; without one the id is dropped.
        if (forceForegroundServiceNotification != null) {
            intent.putExtra("notificationId", forceForegroundServiceNotificationId);
            intent.putExtra("notification", forceForegroundServiceNotification);
        }
        intent.setAction(BeaconService.START_SERVICE);
        // Like every config-carrying action, this is silently skipped when BLE is unsupported.
        startServiceWithConfig(intent);
        return this;
    }

    //==============
    // manage ranging
    //==============
    /**
     * Start beacon ranging
     *
     * @param regions regions to range
     *
     * @return manager
     */
    public LanveNoBeaconManager startRanging(RangingRegion...regions) {
        // Empty varargs give an empty list, which startRanging rejects with a RuntimeException.
        return startRanging(Arrays.asList(regions), false);
    }

    /**
     * Start beacon ranging.
     * If service is not started, it will be created.
     * Make one ranging cycle and finish
     *
     * @param regions regions to range
     *
     * @return manager
     */
    public LanveNoBeaconManager startRangingOnce(RangingRegion...regions) {
        return startRanging(Arrays.asList(regions), true);
    }

    /**
     * Start beacon ranging
     *
     * @param regions regions to range
     * @param once need to range once
     *
     * @return manager
     */
    public LanveNoBeaconManager startRanging(Collection<RangingRegion> regions, boolean once) {
        Log.d("BeaconManager", "startRanging(" + regions + ", " + once + ")");
        // Null or empty input is rejected before any intent is built, so the service never gets a
        // ranging request without regions.
        if (regions == null || regions.isEmpty()) {
            throw new RuntimeException("Region list should not be empty.");
        }
        Intent intent = new Intent(context, BeaconService.class);
        intent.setAction(BeaconService.START_RANGING);
        intent.putExtra("once", once);
        // putParcelableArrayListExtra needs an ArrayList of Parcelable, so the collection is
        // copied. This requires RangingRegion to be Parcelable.
        intent.putParcelableArrayListExtra("regions", new ArrayList<Parcelable>(regions));
        startServiceWithConfig(intent);
        return this;
    }

    /**
     * Stop ranging for specified regions
     *
     * @param regions regions
     *
     * @return manager
     */
    public LanveNoBeaconManager stopRanging(RangingRegion...regions) {
        return stopRanging(Arrays.asList(regions));
    }

    /**
     * Stop ranging for specified regions
     *
     * @param regions regions
     *
     * @return manager
     */
    public LanveNoBeaconManager stopRanging(Collection<RangingRegion> regions) {
        Log.d("BeaconManager", "stopRanging(" + regions + ")");
        Intent intent = new Intent(context, BeaconService.class);
        intent.setAction(BeaconService.STOP_RANGING);
        // Unlike startRanging, an empty list is sent as-is, and a null collection fails in the
        // ArrayList constructor.
        intent.putParcelableArrayListExtra("regions", new ArrayList<Parcelable>(regions));
        startServiceWithConfig(intent);
        return this;
    }

    /**
     * Mark current service state as foreground.
     * This method support counting of performed calls.
     * If markAsForeground is called more times than markAsBackground,
     * service will work as in foreground.
     *
     * @see #markAsBackground()
     * @return manager
     */
    public LanveNoBeaconManager markAsForeground() {
        // Only the 0 to 1 transition sends an intent. Example: foreground, foreground, background
        // leaves the count at 1, so one foreground intent is sent and no background intent.
        foregroundCount++;
        if (foregroundCount == 1)
            sendMarkAsForeground();
        return this;
    }

    /**
     * Mark current service state as background.
     * This method support counting of performed calls.
     *
     * @see #markAsForeground()
     * @return manager
     */
    public LanveNoBeaconManager markAsBackground() {
        // Only the return to 0 sends the background intent.
        foregroundCount--;
        if (foregroundCount == 0)
            sendMarkAsBackground();
        else if (foregroundCount < 0) {
            // The count is reset before throwing, so the next markAsForeground again starts from 0
            // and sends its intent.
            foregroundCount = 0;
            throw new RuntimeException("markAsBackground() was called " +
                    "but the service was not in foreground before.");
        }
        return this;
    }

    private void sendMarkAsForeground() {
        Log.d("BeaconManager", "markAsForeground()");
        Intent intent = new Intent(context, BeaconService.class);
        intent.setAction(BeaconService.MARK_AS_FOREGROUND);
        startServiceWithConfig(intent);
    }

    private void sendMarkAsBackground() {
        Log.d("BeaconManager", "markAsBackground()");
        Intent intent = new Intent(context, BeaconService.class);
        intent.setAction(BeaconService.MARK_AS_BACKGROUND);
        startServiceWithConfig(intent);
    }

    public LanveNoBeaconManager cleanCache () {
        Log.d("BeaconManager", "cleanCache()");
        // clean cache
        Intent intent = new Intent(context, BeaconService.class);
        intent.setAction(BeaconService.CLEAN_CACHE);
        // This calls context.startService directly, so it goes out even without BLE support and
        // carries no timeouts or filters.
        context.startService(intent);
        return this;
    }

    /**
     * Stop service
     *
     * @return manager
     */
    public LanveNoBeaconManager stopService() {
        Log.d("BeaconManager", "stopService()");
        // This does not reset foregroundCount or unregister listeners; those keep their state
        // across a restart.
        context.stopService(new Intent(context, BeaconService.class));
        return this;
    }

    /**
     * Every field is read at send time, so setter changes affect only later intents. When BLE is
     * unsupported the intent is dropped without error.
     */
    private void startServiceWithConfig(Intent intent) {
        if (canUseBluetoothLE()) {
            intent.putExtra("backgroundScanningTimeout", backgroundScanningTimeout);
            intent.putExtra("backgroundWaitTimeout", backgroundWaitTimeout);
            intent.putExtra("foregroundScanningTimeout", foregroundScanningTimeout);
            intent.putExtra("foregroundWaitTimeout", foregroundWaitTimeout);
            intent.putExtra("keepBeaconsTimeout", keepBeaconsTimeout);
            intent.putExtra("beaconRegionTimeout", beaconRegionTimeout);
            // Filters are copied into a new Bundle on every send, so later addFilter/removeFilter
            // calls do not alter intents already sent.
            Bundle filter = new Bundle();
            for (Map.Entry<String, String> entry : filters.entrySet()) {
                filter.putString(entry.getKey(), entry.getValue());
            }
            intent.putExtra("filter", filter);
            context.startService(intent);
        }
    }

    /**
     * Add ranging listener
     *
     * @param listener listener
     * @return manager
     */
    public LanveNoBeaconManager addListener(BeaconListener listener) {
        if (listener != null) {
            // Registration is with LocalBroadcastManager, so the listener receives only in-process
            // discovery broadcasts from the service.
            LocalBroadcastManager.getInstance(context).registerReceiver(listener,
                    new IntentFilter(BeaconListener.INTENT_BEACON_DISCOVERED));
        }
        return this;
    }

    /**
     * Remove ranging listener
     *
     * @param listener listener
     * @return manager
     */
    public LanveNoBeaconManager removeListener(BeaconListener listener) {
        if (listener != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(listener);
        }
        return this;
    }

    /**
     * Get statistic enabled flag.
     * It shows if statistic handler is set.
     *
     * @return true if statistic handler is set
     */
    public boolean isStatisticEnabled() {
        return statsHandler != null;
    }

    /**
     * Enable to collect distinct users statistic.
     * If distinct users are not need
     * use enableStatistics(final String uuid) instead.
     *
     * @param uniqueUserDetector object to detect uuid of the user
     *
     * @return manager
     */
    public LanveNoBeaconManager enableStatistics(UniqueUserDetector uniqueUserDetector) {
        // Only one statistics handler may exist. A second enable throws until disableStatistics
        // clears it.
        if (statsHandler == null) {
            statsHandler = new StatsHandler(this, uniqueUserDetector);
            return addListener(statsHandler);
        }
        else {
            throw new RuntimeException("Statistic is already enabled.");
        }
    }

    /**
     * Enable to collect statistic but do not track distinct users.
     * If distinct users support must be enabled
     * enableStatistics(final UniqueUserDetector uniqueUserDetector) should be used.
     *
     * @return manager
     */
    public LanveNoBeaconManager enableStatistics(String uuidFilename) {
        if (statsHandler == null) {
            statsHandler = new StatsHandler(this, uuidFilename);
            return addListener(statsHandler);
        }
        else {
            throw new RuntimeException("Statistic is already enabled.");
        }
    }

    /**
     * Disable to collect statistic
     *
     * @return manager
     */
    public LanveNoBeaconManager disableStatistics() {
        if (statsHandler != null) {
            // The handler is unregistered before the field is cleared; clearing first would lose
            // the reference needed to unregister.
            removeListener(statsHandler);
            statsHandler = null;
        }
        return this;
    }

    //==============
    // configuration
    //==============
    /**
     * Set context
     *
     * @param context context
     * @return manager
     */
    public LanveNoBeaconManager setContext(Context context) {
        // Listeners already registered stay with the LocalBroadcastManager obtained from the
        // previous context.
        this.context = context;
        return this;
    }

    /**
     * Set timeout to scan bluetooth when app is in background in milliseconds
     *
     * @param time new value
     * @return manager
     */
    public LanveNoBeaconManager setBackgroundScanningTimeout(long time) {
        backgroundScanningTimeout = time;
        return this;
    }

    /**
     * Set timeout to wait before the next scan cycle
     * when app is in background in milliseconds
     *
     * @param time new value
     * @return manager
     */
    public LanveNoBeaconManager setBackgroundWaitTimeout(long time) {
        backgroundWaitTimeout = time;
        return this;
    }

    /**
     * Set timeout to scan bluetooth when app is in foreground in milliseconds
     *
     * @param time new value
     * @return manager
     */
    public LanveNoBeaconManager setForegroundScanningTimeout(long time) {
        foregroundScanningTimeout = time;
        return this;
    }

    /**
     * Set timeout to wait before the next scan cycle
     * when app is in foreground in milliseconds
     *
     * @param time new value
     * @return manager
     */
    public LanveNoBeaconManager setForegroundWaitTimeout(long time) {
        foregroundWaitTimeout = time;
        return this;
    }

    /**
     * Set timeout to keep last saved beacon signal
     * in milliseconds
     *
     * @param time new value
     * @return manager
     */
    public LanveNoBeaconManager setKeepBeaconsTimeout(long time) {
        keepBeaconsTimeout = time;
        return this;
    }

    /**
     * Set timeout to keep beacons actual
     * in milliseconds
     *
     * @param time new value
     * @return manager
     */
    public LanveNoBeaconManager setBeaconRegionTimeout(long time) {
        beaconRegionTimeout = time;
        return this;
    }

    /**
     * Add filter passed to the beacon service
     * @param key filter key
     * @param regexp filter value
     * @return manager
     */
    public LanveNoBeaconManager addFilter(String key, String regexp) {
        // HashMap semantics apply: adding an existing key replaces its pattern.
        filters.put(key, regexp);
        return this;
    }

    /**
     * Remove filter by filter key
     * @param key filter key
     * @return manager
     */
    public LanveNoBeaconManager removeFilter(String key) {
        filters.remove(key);
        return this;
    }

    /**
     * Get context
     *
     * @return context
     */
    public Context getContext() {
        return context;
    }

}
