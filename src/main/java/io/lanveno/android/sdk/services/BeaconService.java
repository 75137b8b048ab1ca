/*
 * Runs beacon ranging as an Android service that callers control through start intents.
 * onStartCommand copies timing, filter and single-scan settings from extras, then posts region and
 * cache work to its own handler thread. The BeaconScanner calls back into this service with each
 * LE advertisement and at the end of each scan cycle. Results are collected into a set, stale
 * entries are pruned, and the rest are resolved and passed to the notification handler. The
 * returned wait decides when the next scan starts, and foreground state chooses between the
 * foreground and background timeouts.
 */
package io.lanveno.android.sdk.services;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;
import android.util.Log;

import io.lanveno.android.sdk.LanveNoBeaconManager;
import io.lanveno.android.sdk.RangingRegion;
import io.lanveno.android.sdk.models.Beacon;
import io.lanveno.android.sdk.models.BeaconNotificationHandler;
import io.lanveno.android.sdk.models.BeaconResolver;
import io.lanveno.android.sdk.models.LanveNoBeacon;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BeaconService extends Service implements BeaconScanner.ScanningCallback {

	public static final String START_SERVICE = "io.lanveno.android.sdk.services.BeaconService.START";
	public static final String CLEAN_CACHE = "io.lanveno.android.sdk.services.BeaconService.CLEAN_CACHE";
	public static final String MARK_AS_FOREGROUND = "io.lanveno.android.sdk.services.BeaconService.MARK_AS_FOREGROUND";
	public static final String MARK_AS_BACKGROUND = "io.lanveno.android.sdk.services.BeaconService.MARK_AS_BACKGROUND";
	public static final String START_RANGING = "io.lanveno.android.sdk.services.BeaconService.START_RANGING";
	public static final String STOP_RANGING = "io.lanveno.android.sdk.services.BeaconService.STOP_RANGING";

	private BeaconScanner beaconScanner;
	private BeaconResolver beaconResolver;
	private HandlerService handlerService;
	/**
	 * Holds beacons seen in matching regions. Each equal beacon is kept once, as its newest
	 * instance, and entries older than keepBeaconsTimeout are dropped at the end of each cycle.
	 */
	private Set<Beacon> beacons = new HashSet<>();
	/**
	 * The same list instance is handed to the scanner, so additions and removals here are visible
	 * to it.
	 */
	private List<RangingRegion> rangingRegions = new ArrayList<>();
	private BeaconNotificationHandler notificationHandler;
	private boolean inForeground = false;
	private int notificationId = 0;
	/**
	 * Set by the once extra and cleared when a cycle finishes without needing a retry.
	 */
	private boolean scanOnce = false;
	private long backgroundScanningTimeout = LanveNoBeaconManager.DEFAULT_BACKGROUND_SCANNING_TIMEOUT;
	private long backgroundWaitTimeout = LanveNoBeaconManager.DEFAULT_BACKGROUND_WAIT_TIMEOUT;
	private long foregroundScanningTimeout = LanveNoBeaconManager.DEFAULT_FOREGROUND_SCANNING_TIMEOUT;
	private long foregroundWaitTimeout = LanveNoBeaconManager.DEFAULT_FOREGROUND_WAIT_TIMEOUT;
	private long keepBeaconsTimeout = LanveNoBeaconManager.DEFAULT_KEEP_BEACONS_TIMEOUT;
	private long beaconRegionTimeout = LanveNoBeaconManager.DEFAULT_BEACON_REGION_TIMEOUT;

	@Override
	public void onCreate() {
		super.onCreate();
		beaconResolver = new BeaconResolver(this);
		notificationHandler = new BeaconNotificationHandler(this, beaconResolver.getDatabase());
		handlerService = new HandlerService("BeaconService", Process.THREAD_PRIORITY_BACKGROUND);
		beaconScanner = BeaconScanner.create(this, handlerService, this, rangingRegions);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A nonzero id came with a notification extra; this removes the foreground state and its
		// notification.
		if (notificationId != 0) {
			stopForeground(true);
			notificationId = 0;
		}

		// The scanner is destroyed first, so its queued task is removed while the handler still
		// exists; the resolver goes last.
		beaconScanner.destroy();
		handlerService.quit();
		beaconResolver.destroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A sticky restart can deliver a null intent, which is skipped and leaves the current
		// settings in place.
		if (intent != null) {

			final String action = intent.getAction();
			Log.d("BeaconService", "onStartCommand: " + intent + " " + action);
			if (intent.hasExtra("notification")) {
				Notification notification = intent.getParcelableExtra("notification");
				notificationId = intent.getIntExtra("notificationId", 0);
				if (notification != null) {
					startForeground(notificationId, notification);
				}
			}

			// Each timeout is replaced only when its extra is present, so a later intent can
			// change one value and keep the rest.
			if (intent.hasExtra("backgroundScanningTimeout")) {
				backgroundScanningTimeout = intent.getLongExtra("backgroundScanningTimeout", LanveNoBeaconManager.DEFAULT_BACKGROUND_SCANNING_TIMEOUT);
			}

			if (intent.hasExtra("backgroundWaitTimeout")) {
				backgroundWaitTimeout = intent.getLongExtra("backgroundWaitTimeout", LanveNoBeaconManager.DEFAULT_BACKGROUND_WAIT_TIMEOUT);
			}

			if (intent.hasExtra("foregroundScanningTimeout")) {
				foregroundScanningTimeout = intent.getLongExtra("foregroundScanningTimeout", LanveNoBeaconManager.DEFAULT_FOREGROUND_SCANNING_TIMEOUT);
			}

			if (intent.hasExtra("foregroundWaitTimeout")) {
				foregroundWaitTimeout = intent.getLongExtra("foregroundWaitTimeout", LanveNoBeaconManager.DEFAULT_FOREGROUND_WAIT_TIMEOUT);
			}

			if (intent.hasExtra("keepBeaconsTimeout")) {
				keepBeaconsTimeout = intent.getLongExtra("keepBeaconsTimeout", LanveNoBeaconManager.DEFAULT_KEEP_BEACONS_TIMEOUT);
			}

			if (intent.hasExtra("beaconRegionTimeout")) {
				beaconRegionTimeout = intent.getLongExtra("beaconRegionTimeout", LanveNoBeaconManager.DEFAULT_BEACON_REGION_TIMEOUT);
			}

			if (intent.hasExtra("filter")) {
				Bundle bundle = intent.getBundleExtra("filter");
				// A filter extra replaces the whole filter: it is cleared first, then each bundle
				// key is added with its string value.
				beaconResolver.clearFilter();
				for (String key : bundle.keySet()) {
					beaconResolver.addFilter(key, bundle.getString(key));
				}
			}

			// This only turns single-scan mode on; a false or missing extra does not turn off a
			// mode set earlier.
			if (intent.hasExtra("once") && intent.getBooleanExtra("once", false)) {
				this.scanOnce = true;
			}

			switch (action) {
				case START_SERVICE:
				case START_RANGING:
					if (!intent.hasExtra("regions")) {
						throw new RuntimeException("Parameter 'regions' is required for START_RANGING");
					} else {
						final ArrayList<RangingRegion> regions = intent.getParcelableArrayListExtra("regions");

						// Region changes run on the handler thread, in the order the intents
						// arrived.
						handlerService.post(new Runnable() {
							@Override
							public void run() {
								startRanging(regions);
							}
						});

					}
					break;
				case STOP_RANGING:
					if (!intent.hasExtra("regions")) {
						throw new RuntimeException("Parameter 'regions' is required for STOP_RANGING");
					} else {
						final ArrayList<RangingRegion> regions = intent.getParcelableArrayListExtra("regions");

						handlerService.post(new Runnable() {
							@Override
							public void run() {
								stopRanging(regions);
							}
						});
					}
					break;
				case CLEAN_CACHE:
					handlerService.post(new Runnable() {
						@Override
						public void run() {
							clearBeaconCache();
						}
					});
					break;
				case MARK_AS_FOREGROUND:
					inForeground = true;
					// Runs on the caller's thread. A pending restart is brought forward, so the
					// next scan uses the foreground timeouts sooner.
					resumeScanning();
					break;
				case MARK_AS_BACKGROUND:
					inForeground = false;
					break;
			}

		}

		return START_STICKY;
	}

	private void startRanging(List<RangingRegion> regions) {
		Log.d("BeaconService", "startRanging(" + regions + ")");
		// Nothing changes when every region is already tracked; otherwise all given regions are
		// appended and scanning is enabled and started.
		if (!rangingRegions.containsAll(regions)) {
			rangingRegions.addAll(regions);
			this.beaconScanner.enable();
			this.beaconScanner.start();
		}
	}

	private void stopRanging(List<RangingRegion> regions) {
		Log.d("BeaconService", "stopRanging(" + regions + ")");
		// A null list removes all regions; once none remain, scanning stops and its receivers are
		// unregistered.
		if (regions == null) {
			rangingRegions.clear();
		} else {
			rangingRegions.removeAll(regions);
		}

		if (rangingRegions.isEmpty()) {
			this.beaconScanner.stop();
			this.beaconScanner.disable();
		}
	}

	private void resumeScanning() {
		beaconScanner.checkAndForceScanning();
	}

	private void clearBeaconCache() {
		beaconResolver.cleanCache();
		beacons.clear();
	}
	
	@Override
	public void onScanResult(BluetoothDevice device, int rssi, byte[] data) {
		Beacon beacon = Beacon.parseLEResponse(data, rssi);
		if (beacon != null && matchesRegion(beacon)) {
			// HashSet.add keeps an existing equal element, so that element is removed first and
			// the new instance is stored with its current signal and time.
			beacons.remove(beacon);
			beacons.add(beacon);
		}
	}

	@Override
	public long onScanCycleCompleted() {
		long nextWaitTimeout = getDefaultWaitTimeout();
		boolean retry = false;
		// Pruning happens before the emptiness check, so a set holding only stale beacons counts
		// as empty.
		List<Beacon> recentBeacons = collectRecentBeacons();
		if (!beacons.isEmpty()) {
			final List<LanveNoBeacon> beaconsList = beaconResolver.findBeacons(recentBeacons);
			if (beaconsList != null) {
				notificationHandler.handleNotifications(beaconsList);
			} else {
				// A null result from the resolver leads to an immediate rescan with wait 0 and
				// keeps single-scan mode alive.
				nextWaitTimeout = 0;
				retry = true;
			}

		} else {
			// With no beacons, an empty list is still handed over each cycle.
			notificationHandler.handleNotifications(new ArrayList<LanveNoBeacon>());
		}

		if (scanOnce) {
			// Single-scan mode ends unless the lookup returned null and is retried at once; the
			// default wait can be 0 too.
			if (!retry) {
				scanOnce = false;
				rangingRegions.clear();
				beacons.clear();
				beaconScanner.disable();
				// -1 tells the scanner's AfterScanTask not to schedule another scan.
				nextWaitTimeout = -1;
			}
		}

		return nextWaitTimeout;
	}

	public boolean appIsRunning() {
		return this.inForeground;
	}

	@Override
	public long getDefaultScanTimeout() {
		return appIsRunning() ? foregroundScanningTimeout : backgroundScanningTimeout;
	}

	@Override
	public long getDefaultWaitTimeout() {
		return appIsRunning() ? foregroundWaitTimeout : backgroundWaitTimeout;
	}

	public long getBeaconRegionTimeout() {
		return beaconRegionTimeout;
	}

	/**
	 * A beacon matches when any tracked region accepts it; with no regions, nothing matches.
	 */
	private boolean matchesRegion(Beacon beacon) {
		boolean result = false;
		for (RangingRegion region : rangingRegions) {
			if (region.isApplicable(beacon)) {
				result = true;
				break;
			}
		}
		return result;
	}

	private List<Beacon> collectRecentBeacons() {
		// Example: keepBeaconsTimeout 60000 at currentTimeMillis 1000000 gives 940000; a beacon
		// last seen at 939999 is removed from the set, and one seen at 940000 is kept.
		long oldestValidTime = System.currentTimeMillis() - keepBeaconsTimeout;
		List<Beacon> recentBeacons = new ArrayList<>();
		Iterator<Beacon> it = this.beacons.iterator();
		while (it.hasNext()) {
			Beacon beacon = it.next();
			if (oldestValidTime <= beacon.getLastSeen()) {
				recentBeacons.add(beacon);
			} else {
				it.remove();
			}
		}
		return recentBeacons;
	}

}
