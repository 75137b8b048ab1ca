/*
 * Drives a timed Bluetooth LE scan cycle for a subclass that does the actual scanning. start
 * begins a scan and sets an alarm for the scan timeout. The stop broadcast posts AfterScanTask to
 * the handler thread, which stops the scan and asks the callback how long to wait. startLater then
 * sets the restart alarm, whose broadcast posts start again. A negative wait from the callback
 * ends the chain. enable must run before start, since it registers the receivers and start refuses
 * while disabled.
 */
package io.lanveno.android.sdk.services;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import io.lanveno.android.sdk.RangingRegion;
import io.lanveno.android.sdk.services.scanner.JellyBeanMR2Scanner;
import io.lanveno.android.sdk.services.scanner.LollipopScanner;

import java.util.List;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public abstract class BeaconScanner {

	public static final String INTENT_STOP_SCANNING = "io.lanveno.android.sdk.INTENT_STOP_SCANNING";
	public static final String INTENT_WAIT_UNTIL_NEXT_SCAN = "io.lanveno.android.sdk.WAIT_UNTIL_NEXT_SCAN";

	public static final String TAG = "BeaconScanner";

	protected ScanningCallback mCallback;
	protected boolean mIsScanning;
	protected BluetoothAdapter mAdapter;
	protected HandlerService mHandlerService;
	/**
	 * The elapsedRealtime at which a scheduled restart is due, or -1 when none is pending;
	 * checkAndForceScanning reads it.
	 */
	protected long mNextScanStartTime;
	protected List<RangingRegion> mRangingRegions;
	protected AlarmService mAlarmService;
	protected AfterScanTask mAfterScanTask = new AfterScanTask();
	protected boolean mEnabled = false;

	/**
	 * Picks the subclass by platform level: Lollipop and above first, then JellyBean MR2; older
	 * devices get a RuntimeException.
	 */
	public static BeaconScanner create(Context context, HandlerService handlerService, ScanningCallback callback, List<RangingRegion> rangingRegions) {
		final BeaconScanner scanner;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			scanner = new LollipopScanner(context, handlerService, callback, rangingRegions);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			scanner = new JellyBeanMR2Scanner(context, handlerService, callback, rangingRegions);
		} else {
			throw new RuntimeException("This device does not support bluetooth le");
		}
		return scanner;
	}

	protected BeaconScanner(Context context, HandlerService handlerService, ScanningCallback callback, List<RangingRegion> rangingRegions) {
		mHandlerService = handlerService;
		mCallback = callback;
		mRangingRegions = rangingRegions;
		final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		mAdapter = bluetoothManager.getAdapter();
		mAlarmService = new AlarmService(context);
	}

	public void enable() {
		mEnabled = true;
		mAlarmService.addBroadcastReceiver(INTENT_STOP_SCANNING, new ScanStopReceiver());
		mAlarmService.addBroadcastReceiver(INTENT_WAIT_UNTIL_NEXT_SCAN, new ScanRestartReceiver());
		mAlarmService.addBroadcastReceiver(BluetoothAdapter.ACTION_STATE_CHANGED, new BluetoothStateReceiver());
	}

	public void disable() {
		mEnabled = false;
		clearScanState();
		mAlarmService.removeBroadcastReceiver(INTENT_STOP_SCANNING);
		mAlarmService.removeBroadcastReceiver(INTENT_WAIT_UNTIL_NEXT_SCAN);
		mAlarmService.removeBroadcastReceiver(BluetoothAdapter.ACTION_STATE_CHANGED);
	}

	/**
	 * Returns true only when a scan actually began. The stop alarm uses the scan timeout the
	 * callback reports at this moment, so a later change to that value affects the next scan, not
	 * this one.
	 */
	public boolean start() {
		boolean started = false;
		Log.d("BeaconService", "Start scanning");

		if (!mEnabled) {
			Log.d("BeaconService", "Scanning is disabled.");
		} else if (mIsScanning) {
			Log.d("BeaconService", "Scanning process is already running.");
		} else if (mAdapter == null || !mAdapter.isEnabled()) {
			Log.d("BeaconService", "Bluetooth is disabled, not start scanning.");
		} else {
			mIsScanning = true;
			startScanning();
			mAlarmService.setAlarm(mCallback.getDefaultScanTimeout(), INTENT_STOP_SCANNING);
			started = true;
		}
		return started;
	}

	/**
	 * The due time is recorded even when wait is zero or negative; in that case the scan starts at
	 * once and its result is returned. Example: wait 5000 at elapsedRealtime 100000 records 105000
	 * and sets the restart alarm.
	 */
	public boolean startLater(long wait) {
		mNextScanStartTime = SystemClock.elapsedRealtime() + wait;
		boolean started = false;
		if (wait > 0) {
			mAlarmService.setAlarm(wait, INTENT_WAIT_UNTIL_NEXT_SCAN);
			started = true;
		} else {
			started = start();
		}
		return started;
	}

	/**
	 * Forces an early start only while a restart is pending, that is, when not scanning and the
	 * due time lies ahead. The pending restart alarm is pushed out first so it does not fire later
	 * as well.
	 */
	public void checkAndForceScanning() {
		if (!mIsScanning) {
			long now = SystemClock.elapsedRealtime();
			if (mNextScanStartTime > now) {
				mAlarmService.cancelAlarm(INTENT_WAIT_UNTIL_NEXT_SCAN);
				start();
			}
		}
	}

	public void stop() {
		Log.d("BeaconService", "Stop scanning");
		try {
			// The flag is cleared before stopScanning so it stays false even when the subclass
			// throws.
			mIsScanning = false;
			stopScanning();
		} catch (Exception e) {
			Log.wtf("BeaconService", "Failed to stop Bluetooth LE Scanning", e);
		} finally {
			clearScanState();
		}
	}

	public void destroy() {
		stop();
		disable();
	}

	public boolean isScanning() {
		return mIsScanning;
	}

	protected abstract void startScanning();

	protected abstract void stopScanning();

	/**
	 * Resets the due time, drops a queued AfterScanTask and pushes both alarms out, so no stop or
	 * restart left from the previous cycle runs after this.
	 */
	private void clearScanState() {
		mNextScanStartTime = -1;
		mHandlerService.removeCallbacks(mAfterScanTask);
		mAlarmService.cancelAlarm(INTENT_STOP_SCANNING);
		mAlarmService.cancelAlarm(INTENT_WAIT_UNTIL_NEXT_SCAN);
	}

	private class AfterScanTask implements Runnable {

		@Override
		public void run() {
			stop();
			// The return value is the wait before the next scan; a negative value leaves scanning
			// stopped.
			long defaultWaitTimeout = mCallback.onScanCycleCompleted();
			if (defaultWaitTimeout >= 0) {
				startLater(defaultWaitTimeout);
			}
		}

	}

	private class ScanStopReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Receivers registered without a handler run on the main thread, so the cycle step is
			// posted to the handler thread.
			mHandlerService.post(mAfterScanTask);
		}

	}

	private class ScanRestartReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			mHandlerService.post(new Runnable() {

				@Override
				public void run() {
					start();
				}

			});
		}

	}

	private class BluetoothStateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				// -1 is the default when the extra is missing and matches neither state, so such
				// broadcasts are ignored.
				final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
				if (state == BluetoothAdapter.STATE_OFF) {
					mHandlerService.post(new Runnable() {
						@Override
						public void run() {
							stop();
							// Completes the cycle so the callback can report what it collected.
							// The returned wait is ignored; scanning resumes on STATE_ON.
							mCallback.onScanCycleCompleted();
						}
					});
				} else if (state == BluetoothAdapter.STATE_ON) {
					mHandlerService.post(new Runnable() {
						@Override
						public void run() {
							Log.d("BeaconService", "Bluetooth connected, start scanning for LE devices");
							start();
						}
					});
				}
			}
		}

	}

	public interface ScanningCallback {

		void onScanResult(BluetoothDevice device, int rssi, byte[] scanRecord);

		long onScanCycleCompleted();

		long getDefaultScanTimeout();

		long getDefaultWaitTimeout();

	}

}
