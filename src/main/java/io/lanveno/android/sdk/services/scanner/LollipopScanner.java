/*
 * Scans for beacon advertisements with BluetoothLeScanner in low-latency mode and without filters,
 * as the platform side of BeaconScanner's start and stop calls. Each start creates a fresh
 * listener, and each stop ends the scan for that listener and then drops it. Single and batched
 * results are posted to the handler service. They reach the scanning callback as device, signal
 * strength and raw advertisement bytes.
 */
package io.lanveno.android.sdk.services.scanner;

import android.annotation.TargetApi;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import io.lanveno.android.sdk.RangingRegion;
import io.lanveno.android.sdk.services.BeaconScanner;
import io.lanveno.android.sdk.services.HandlerService;

import java.util.List;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class LollipopScanner extends BeaconScanner {
	private BluetoothLeScanner scanner;
	private ScanResultListener scanListener;

	public LollipopScanner(Context context, HandlerService handlerService, ScanningCallback callback, List<RangingRegion> regions) {
		super(context, handlerService, callback, regions);
	}

	// Lazily obtains the LE scanner from the adapter
	private BluetoothLeScanner getScanner() {
		// A null scanner is not cached, so the next call asks the adapter again.
		if (scanner == null) {
			scanner = mAdapter.getBluetoothLeScanner();
			if (scanner == null) Log.w(TAG, "Failed to initialize scanner");
		}
		return scanner;
	}

	// No filters: all advertisements are reported
	private List<ScanFilter> getScanFilters() {
		return null;
	}

	private ScanSettings getScanSettings() {
		return new ScanSettings.Builder()
				.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
				.build();
	}

	@Override
	protected void startScanning() {
		// stopScanning must be given this same instance, so it is kept in the field.
		scanListener = new ScanResultListener();
		// Without an LE scanner (Bluetooth going off) this cycle scans nothing.
		if (getScanner() != null)
			getScanner().startScan(getScanFilters(), getScanSettings(), scanListener);
	}

	@Override
	protected void stopScanning() {
		// Any exception thrown while stopping is only logged, so callers never see it.
		try {
			// A null listener means nothing was started since the last stop, so a repeated stop
			// call does nothing.
			if (getScanner() != null && scanListener != null) {
				getScanner().stopScan(scanListener);
				scanListener = null;
			}
		} catch (Exception error) {
			Log.w(TAG, "Failed to stop beacon scanning", error);
		}
	}

	private class ScanResultListener extends ScanCallback {
		@Override
		public void onScanResult(final int callbackType, final ScanResult result) {
			mHandlerService.post(new Runnable() {
				@Override
				public void run() {
		            // A missing scan record is passed on as null bytes.
		            ScanRecord scanRecord = result.getScanRecord();
					mCallback.onScanResult(result.getDevice(), result.getRssi(), scanRecord != null ? scanRecord.getBytes() : null);
				}
			});
		}

		@Override
		public void onBatchScanResults(final List<ScanResult> results) {
			mHandlerService.post(new Runnable() {
				@Override
				public void run() {
					// The whole batch is delivered inside one posted task, in list order.
					for (ScanResult result: results) {
			            ScanRecord scanRecord = result.getScanRecord();
						mCallback.onScanResult(result.getDevice(), result.getRssi(), scanRecord != null ? scanRecord.getBytes() : null);
					}
				}
			});
		}

		@Override
		public void onScanFailed(int errorCode) {
			// Failure is only logged here: the scanning callback is not told and no retry is made.
			Log.e(TAG, "Scan failed: " + errorCode);
		}
	}
}
