/*
 * Runs beacon scanning through the older adapter-level LE scan call for the base BeaconScanner to
 * start and stop. Each advertisement is handed to the scanning callback by posting it to the
 * handler service.
 */
package io.lanveno.android.sdk.services.scanner;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;

import io.lanveno.android.sdk.RangingRegion;
import io.lanveno.android.sdk.services.BeaconScanner;
import io.lanveno.android.sdk.services.HandlerService;

import java.util.List;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class JellyBeanMR2Scanner extends BeaconScanner {
	/**
	 * One listener is kept for the object's whole life because stopLeScan must receive the same
	 * callback instance that startLeScan was given.
	 */
	private LeScanListener leScanListener = new LeScanListener();

	public JellyBeanMR2Scanner(Context context, HandlerService handlerService, ScanningCallback callback, List<RangingRegion> regions) {
		super(context, handlerService, callback, regions);
	}

	@Override
	protected void startScanning() {
		mAdapter.startLeScan(leScanListener);
	}

	@Override
	protected void stopScanning() {
		mAdapter.stopLeScan(leScanListener);
	}

	private class LeScanListener implements BluetoothAdapter.LeScanCallback {
		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
			// Posting moves callback delivery off the thread that reported the scan and onto the
			// handler service.
			mHandlerService.post(new Runnable() {
				@Override
				public void run() {
					mCallback.onScanResult(device, rssi, scanRecord);
				}
			});
		}
	}
}
