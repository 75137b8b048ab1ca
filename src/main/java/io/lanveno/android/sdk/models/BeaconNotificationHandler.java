/*
 * Turns one scan's resolved beacons into listener events. It refreshes the active deadline of each
 * beacon's region and all its ancestors, and records executed ENTERED, RANGED_BEACON and EXITED
 * actions in the database. It queues one Bundle per event and sends the whole queue as a single
 * local broadcast, which BeaconListener.onReceive unpacks in queue order. pendingEvents and
 * regionsSeen are scratch state for one handleNotifications call and are cleared before it
 * returns.
 */
package io.lanveno.android.sdk.models;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import io.lanveno.android.sdk.events.BeaconListener;
import io.lanveno.android.sdk.services.BeaconService;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BeaconNotificationHandler {

	private BeaconService service;
	private DatabaseHelper database;
	private ArrayList<Bundle> pendingEvents = new ArrayList<>();
	private List<LanveNoRegion> regionsSeen = new ArrayList<>();

	public BeaconNotificationHandler(BeaconService service, DatabaseHelper database) {
		this.service = service;
		this.database = database;
	}

	// Logging is disabled
	private void log(String level, String msg) {
	}

	/**
	 * Events are queued in this order: ENTERED during grouping, then RANGED_BEACON, EXITED, one
	 * RANGED_BEACONS per region, and last BEACONS_FOUND or NO_BEACONS_FOUND. Beacons whose region
	 * is null are grouped under a null map key and still produce a RANGED_BEACONS event with a
	 * null region.
	 */
	public void handleNotifications(List<LanveNoBeacon> beacons) {
		Map<LanveNoRegion, List<LanveNoBeacon>> regions = new HashMap<>();

		for (LanveNoBeacon beacon : beacons) {
			if (beacon.isIgnored()) {
				continue;
			}

			LanveNoRegion region = beacon.getRegion(database);
			List<LanveNoBeacon> beaconsSeen = regions.get(region);

			markRegionEntered(region, beacon);

			if (beaconsSeen == null) {
				beaconsSeen = new ArrayList<>();
				regions.put(region, beaconsSeen);
			}

			beaconsSeen.add(beacon);
		}

		// Doing ranging in this second pass puts every ENTERED event ahead of every RANGED_BEACON
		// event.
		for (LanveNoBeacon beacon : beacons) {
			if (beacon.isIgnored()) {
				continue;
			}

			rangeBeacon(beacon);
		}

		// Matches regions whose active deadline has passed. Regions reached in this pass are
		// skipped through regionsSeen. The rest are set to -1, so later queries no longer match
		// them and EXITED fires only once per timeout.
		for (LanveNoRegion region : database.query(
			LanveNoRegion.class, "\"active\" > -1 AND \"active\" < ?",
			new String[]{System.currentTimeMillis() + ""})) {

			if (regionsSeen.contains(region)) {
				continue;
			}

			region.setActive(-1L);
			region.update(database);

			for (LanveNoRegionAction action : region.getActions(database)) {
				if (action.canHandleAction(LanveNoRegionAction.EventType.EXITED)) {
					action.setLastExecuted(new GregorianCalendar());
					action.update(database);
					queueRegionEvent(BeaconListener.EXITED_REGION, region, null, action);
				}
			}
		}

		for (Map.Entry<LanveNoRegion, List<LanveNoBeacon>> entry : regions.entrySet()) {
			queueRangeBeacons(BeaconListener.RANGED_BEACONS, entry.getKey(), entry.getValue());
		}

		// A non-empty list whose beacons are all ignored still yields BEACONS_FOUND, not
		// NO_BEACONS_FOUND.
		if (beacons.isEmpty()) {
			queueEvent(BeaconListener.NO_BEACONS_FOUND);
		} else {
			queueBeaconsFound(BeaconListener.BEACONS_FOUND, new ArrayList<>(beacons));
		}

		if (!pendingEvents.isEmpty()) {
			broadcastEvents();
			pendingEvents.clear();
		}

		regionsSeen.clear();
	}

	private void markRegionEntered(LanveNoRegion region, LanveNoBeacon beacon) {
		if (region == null) {
			return;
		}

		regionsSeen.add(region);
		boolean wasActive = region.isActive();

		// Each sighting pushes the deadline forward: at time T, a timeout of 30000 keeps the
		// region active until T+30000. The timeout must be in milliseconds to match the
		// currentTimeMillis comparison in handleNotifications.
		region.setActive(System.currentTimeMillis() + service.getBeaconRegionTimeout());
		region.update(database);

		// ENTERED actions fire only when the region changes from inactive to active, not on every
		// sighting.
		if (!wasActive) {
			for (LanveNoRegionAction action : region.getActions(database)) {
				if (action.canHandleAction(LanveNoRegionAction.EventType.ENTERED)) {
					action.setLastExecuted(new GregorianCalendar());
					action.update(database);
					queueRegionEvent(BeaconListener.ENTERED_REGION, region, beacon, action);
				}
			}
		}

		// Recursing up the parent chain marks every ancestor as seen and refreshes its deadline;
		// the recursion ends when getParent returns null.
		markRegionEntered(region.getParent(database), beacon);
	}

	private void rangeBeacon(LanveNoBeacon beacon) {
		log("i", "Beacon: " + beacon + " Actions: " + beacon.getActions(database));
		for (LanveNoBeaconAction action : beacon.getActions(database)) {
			log("d", "Action: " + action + " Applicable: " + action.canHandleAction(beacon));
			if (action.canHandleAction(beacon)) {
				action.setLastExecuted(new GregorianCalendar());
				action.update(database);
				queueBeaconEvent(BeaconListener.RANGED_BEACON, beacon, action);
			}
		}
	}

	private void queueRangeBeacons(String eventType, LanveNoRegion region, List<LanveNoBeacon> beacons) {
		log("d", "<" + eventType + "> " + region + " " + beacons);
		Bundle bundle = new Bundle();
		bundle.putString("type", eventType);
		bundle.putParcelable("region", region);
		// putParcelableArrayList takes an ArrayList, so the grouped list is copied into one.
		bundle.putParcelableArrayList("beacons", new ArrayList<>(beacons));
		pendingEvents.add(bundle);
	}

	private void queueRegionEvent(String eventType, LanveNoRegion region, LanveNoBeacon beacon, LanveNoRegionAction action) {
		log("d", "<" + eventType + "> " + region + " " + action);
		Bundle bundle = new Bundle();
		bundle.putString("type", eventType);
		bundle.putParcelable("beacon", beacon);
		bundle.putParcelable("region", region);
		bundle.putParcelable("action", action);
		pendingEvents.add(bundle);
	}

	private void queueBeaconEvent(String eventType, LanveNoBeacon beacon, LanveNoBeaconAction action) {
		log("d", "<" + eventType + "> " + beacon + " " + action);
		Bundle bundle = new Bundle();
		bundle.putString("type", eventType);
		bundle.putParcelable("beacon", beacon);
		bundle.putParcelable("action", action);
		pendingEvents.add(bundle);
	}

	private void queueEvent(String eventType) {
		log("d", "<" + eventType + ">");
		Bundle bundle = new Bundle();
		bundle.putString("type", eventType);
		pendingEvents.add(bundle);
	}

	private void queueBeaconsFound(String eventType, ArrayList<LanveNoBeacon> beacons) {
		log("d", "<" + eventType + ">");
		Bundle bundle = new Bundle();
		bundle.putString("type", eventType);
		bundle.putParcelableArrayList("beacons", beacons);
		pendingEvents.add(bundle);
	}

	private void broadcastEvents() {
		Intent intent = new Intent(BeaconListener.INTENT_BEACON_DISCOVERED);
		// The list is copied because handleNotifications clears pendingEvents right after this
		// returns, while LocalBroadcastManager delivers the intent later, and only to receivers
		// registered with it in this process.
		intent.putParcelableArrayListExtra("events", new ArrayList<>(pendingEvents));
		LocalBroadcastManager.getInstance(service).sendBroadcast(intent);
	}
}
