/*
 * Base for the SDK tests. Before each test it points the SDK's API url and credentials at a local
 * ContentServer started with the same url, version, key and secret, creates a BeaconDevice and
 * enables Bluetooth LE. After each test it destroys any service, stops the server and resets
 * LocalBroadcastManager's static instance. Recorder turns listener callbacks into short strings
 * that the tests compare.
 */
package io.lanveno.android.sdk;

import android.app.Application;
import android.support.v4.content.LocalBroadcastManager;

import io.lanveno.android.sdk.events.BeaconListener;
import io.lanveno.android.sdk.models.LanveNoBeacon;
import io.lanveno.android.sdk.models.LanveNoBeaconAction;
import io.lanveno.android.sdk.models.LanveNoRegion;
import io.lanveno.android.sdk.models.LanveNoRegionAction;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import stubs.ContentServer;

/**
 * Starts the content-server stand-in and points the SDK at it, as the SDK's caller does.
 */
public abstract class BeaconSdkTestCase {
    /**
     * The server is started on this same url, so the client and the server agree on host, port and
     * path.
     */
    public static final String API_URL = "http://127.0.0.1:18081/api";
    public static final String KEY = "sdk-key";
    public static final String SECRET = "sdk-secret";

    protected Application application;
    protected ContentServer server;
    protected BeaconDevice device;

    /**
     * Writes down the events a listener gets.
     */
    public static class Recorder extends BeaconListener {
        /**
         * Synchronized because callbacks may add events while the test thread reads or clears the
         * list.
         */
        public final List<String> events = Collections.synchronizedList(new ArrayList<>());

        @Override
        public void onRegionEntered(LanveNoRegion region, LanveNoBeacon beacon, LanveNoRegionAction action) {
            events.add("entered " + region.getName() + " " + action.getId());
        }

        @Override
        public void onRegionExited(LanveNoRegion region, LanveNoRegionAction action) {
            events.add("exited " + region.getName() + " " + action.getId());
        }

        @Override
        public void onRangeBeacon(LanveNoBeacon beacon, LanveNoBeaconAction action) {
            // Ranged events end with the beacon's proximity, for example "ranged Entrance
            // entrance-near NEAR".
            events.add("ranged " + beacon.getName() + " " + action.getId() + " " + beacon.getProximity());
        }

        @Override
        public void onBeaconsFound(List<LanveNoBeacon> beacons) {
            events.add("found " + beacons.size());
        }

        @Override
        public void onNoBeaconsFound() {
            events.add("none found");
        }
    }

    @Before
    public void startContentServer() throws Exception {
        application = RuntimeEnvironment.getApplication();
        LanveNo.setApiUrl(API_URL);
        LanveNo.setApiCredentials(KEY, SECRET);
        // Started after the SDK's credentials are set and with the same key and secret, so
        // requests made with them are accepted.
        server = ContentServer.start(API_URL, LanveNo.getApiVersion(), KEY, SECRET);
        device = new BeaconDevice(application);
        BeaconDevice.enableBluetoothLE(application);
    }

    @After
    public void stopContentServer() throws Exception {
        device.destroyService();
        server.stop();
        // Clears LocalBroadcastManager's static instance by reflection, so the next test gets a
        // fresh manager with none of this test's receivers.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}
