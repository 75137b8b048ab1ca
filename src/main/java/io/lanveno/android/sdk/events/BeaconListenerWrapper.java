/*
 * Forwards every listener callback unchanged to a wrapped BeaconListener. The inherited onReceive
 * still unpacks the broadcast bundles here, and only the resulting callbacks are delegated.
 */
package io.lanveno.android.sdk.events;

import io.lanveno.android.sdk.models.LanveNoBeacon;
import io.lanveno.android.sdk.models.LanveNoBeaconAction;
import io.lanveno.android.sdk.models.LanveNoRegion;
import io.lanveno.android.sdk.models.LanveNoRegionAction;

import java.util.List;

/**
 * LanveNo parent wrapper of app specific beacon listeners
 * <p>
 * Forwards the events to the inner listener.
 */
public class BeaconListenerWrapper extends BeaconListener {
	/**
	 * Must be non-null: every callback dereferences it, so a null inner throws
	 * NullPointerException on the first event received.
	 */
	protected BeaconListener inner;

	public BeaconListenerWrapper(BeaconListener inner) {
		this.inner = inner;
	}

	@Override
	public void onRegionEntered(LanveNoRegion region, LanveNoBeacon beacon, LanveNoRegionAction action) {
		inner.onRegionEntered(region, beacon, action);
	}

	@Override
	public void onRegionExited(LanveNoRegion region, LanveNoRegionAction action) {
		inner.onRegionExited(region, action);
	}

	@Override
	public void onRangeBeacon(LanveNoBeacon beacon, LanveNoBeaconAction action) {
		inner.onRangeBeacon(beacon, action);
	}

	@Override
	public void onRangeBeacons(LanveNoRegion region, List<LanveNoBeacon> beacons) {
		inner.onRangeBeacons(region, beacons);
	}

	@Override
	public void onBeaconsFound(List<LanveNoBeacon> beacons) {
		inner.onBeaconsFound(beacons);
	}

	@Override
	public void onNoBeaconsFound() {
		inner.onNoBeaconsFound();
	}
}
