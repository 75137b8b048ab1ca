package io.lanveno.android.sdk.events;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import io.lanveno.android.sdk.models.LanveNoBeacon;
import io.lanveno.android.sdk.models.LanveNoBeaconAction;
import io.lanveno.android.sdk.models.LanveNoRegion;
import io.lanveno.android.sdk.models.LanveNoRegionAction;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class of app specific beacon listeners
 * <p>
 * To receive events from the BeaconService derive from this class.
 */
public abstract class BeaconListener extends BroadcastReceiver {

	/**
	 * Broadcast Intent action; the events are passed as an ArrayList of Bundles in the "events" extra.
	 */
	public final static String INTENT_BEACON_DISCOVERED = "io.lanveno.android.sdk.services.BeaconService.BEACON_DISCOVERED";

	/**
	 * The "type" values that BeaconNotificationHandler writes into each bundle.
	 */
	public static final String BEACONS_FOUND = "didBeaconsFound";
	public static final String ENTERED_REGION = "didEnteredRegion";
	public static final String EXITED_REGION = "digExitedRegion";
	public static final String RANGED_BEACON = "didRangeBeacon";
	public static final String RANGED_BEACONS = "didRangeBeacons";
	public static final String NO_BEACONS_FOUND = "noBeaconsFound";

	@Override
	public void onReceive(Context context, Intent intent) {
		// One broadcast carries every event from a scan pass, in queue order: region entries,
		// beacon ranging, region exits, per-region ranging, then found or none found.
		List<Bundle> bundles = intent.getParcelableArrayListExtra("events");
		for (Bundle bundle : bundles) {
			// Bundles with no type or an unknown type are skipped.
			String eventType = bundle.getString("type");

			if (eventType != null) {
				switch (eventType) {
					case ENTERED_REGION:
						// For a parent region entered through a child, the beacon passed is the
						// one seen in the child region.
						onRegionEntered((LanveNoRegion)bundle.getParcelable("region"),
							(LanveNoBeacon)bundle.getParcelable("beacon"),
							(LanveNoRegionAction)bundle.getParcelable("action"));
						break;
					case RANGED_BEACON:
						onRangeBeacon((LanveNoBeacon)bundle.getParcelable("beacon"),
							(LanveNoBeaconAction)bundle.getParcelable("action"));
						break;
					case RANGED_BEACONS:
						// Unchecked list: it holds LanveNoBeacon only because the handler puts
						// those there.
						List beacons = bundle.getParcelableArrayList("beacons");
						onRangeBeacons((LanveNoRegion)bundle.getParcelable("region"), beacons);
						break;
					case BEACONS_FOUND:
						onBeaconsFound(bundle.getParcelableArrayList("beacons"));
						break;
					case NO_BEACONS_FOUND:
						onNoBeaconsFound();
						break;
					// The handler always sends a null beacon with exit events, so none is read
					// here.
					case EXITED_REGION:
						onRegionExited((LanveNoRegion)bundle.getParcelable("region"),
							(LanveNoRegionAction)bundle.getParcelable("action"));
						break;
				}
			}
		}
	}

	/**
	 * Subscribe to enter region events
	 *
	 * @param region The entered region
	 * @param action The action to handle
	 */
	public void onRegionEntered(LanveNoRegion region, LanveNoBeacon beacon, LanveNoRegionAction action) {
	}

	/**
	 * Subscribe to exit region events
	 *
	 * @param region The exited region
	 * @param action The action to handle
	 */
	public void onRegionExited(LanveNoRegion region, LanveNoRegionAction action) {
	}

	/**
	 * Subscribe to beacon proximity changes
	 *
	 * @param beacon The seen beacon
	 * @param action The action to handle
	 */
	public void onRangeBeacon(LanveNoBeacon beacon, LanveNoBeaconAction action) {
	}

	/**
	 * Subscribe to beacon proximity changes
	 *
	 * @param region Region
	 * @param beacons Beacons seen in this region
	 */
	public void onRangeBeacons(LanveNoRegion region, List<LanveNoBeacon> beacons) {
	}

	/**
	 * Called when beacons are found
	 *
	 * @param beacons The seen beacons
	 */
	public void onBeaconsFound(List<LanveNoBeacon> beacons) {
	}

	/**
	 * Called when no beacons are found
	 */
	public void onNoBeaconsFound() {
	}

}
