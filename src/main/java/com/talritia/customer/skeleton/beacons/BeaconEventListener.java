/*
 * Turns beacon and region actions from the SDK listener base into stored notifications. Region
 * entry, region exit and beacon ranging each log and then pass their action to createNotification.
 * createNotification copies the action's message, url, event name and custom data into a
 * JSONObject. It adds that object to the application's notification database and then posts a
 * NotificationAddedEvent on the default EventBus. The found and no-beacons callbacks call the base
 * implementation and then only log.
 */
package com.talritia.customer.skeleton.beacons;

import android.util.Log;

import com.talritia.customer.skeleton.CustomerApplication;
import com.talritia.customer.skeleton.events.NotificationAddedEvent;

import io.lanveno.android.sdk.events.BeaconListener;
import io.lanveno.android.sdk.models.LanveNoAction;
import io.lanveno.android.sdk.models.LanveNoBeacon;
import io.lanveno.android.sdk.models.LanveNoBeaconAction;
import io.lanveno.android.sdk.models.LanveNoRegion;
import io.lanveno.android.sdk.models.LanveNoRegionAction;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class BeaconEventListener extends BeaconListener {
    /**
     * Application whose notification database receives every created notification; set once by the
     * constructor.
     */
    private CustomerApplication mApplication;

    public BeaconEventListener(CustomerApplication application) {
        mApplication = application;
    }

    @Override
    public void onRegionEntered(LanveNoRegion region, LanveNoBeacon beacon, LanveNoRegionAction action) {
        Log.i("BeaconEventListener", "onRegionEntered() " + region + " " + action);
        createNotification(action);
    }

    @Override
    public void onRegionExited(LanveNoRegion region, LanveNoRegionAction action) {
        Log.i("BeaconEventListener", "onRegionExited() " + region + " " + action);
        createNotification(action);
    }

    @Override
    public void onRangeBeacon(LanveNoBeacon beacon, LanveNoBeaconAction action) {
        Log.i("BeaconEventListener", "onRangeBeacon() " + beacon + " " + action);
        createNotification(action);
    }

    @Override
    public void onBeaconsFound(List<LanveNoBeacon> beacons) {
        super.onBeaconsFound(beacons);
        Log.i("BeaconEventListener", "Found Beacons: " + beacons);
    }

    @Override
    public void onNoBeaconsFound() {
        super.onNoBeaconsFound();
        Log.i("BeaconEventListener", "No beacons found!");
    }


    /**
     * The entry is added to the database before subscribers are notified. A JSONException from any
     * put skips both the store and the post, so nothing is half-recorded.
     */
    private void createNotification(LanveNoAction action) {
        try {
            JSONObject notification = new JSONObject();
            notification.put("message", action.getMessage());
            notification.put("url", action.getUrl());
            notification.put("event", action.getEventName());
            notification.put("custom", action.getCustom());

            mApplication.getNotificationDatabase().add(notification);
            EventBus.getDefault().post(new NotificationAddedEvent(notification));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
