/*
 * Listens for region entry, region exit and beacon ranging events and reports each one as a JSON
 * object posted asynchronously to /stats through LanveNo's client. Each handler builds its
 * event-specific fields. postStats then adds the SDK and app versions, the package name, a device
 * description, the detector's user identifier and any custom defaults. The custom defaults live in
 * one static map shared by all instances, so setting them affects every later post.
 */
package io.lanveno.android.sdk.stats;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import io.lanveno.android.sdk.LanveNo;
import io.lanveno.android.sdk.LanveNoBeaconManager;
import io.lanveno.android.sdk.contentserver.ContentServerClient;
import io.lanveno.android.sdk.contentserver.HttpWrapper;
import io.lanveno.android.sdk.events.BeaconListener;
import io.lanveno.android.sdk.models.LanveNoBeacon;
import io.lanveno.android.sdk.models.LanveNoBeaconAction;
import io.lanveno.android.sdk.models.LanveNoRegion;
import io.lanveno.android.sdk.models.LanveNoRegionAction;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StatsHandler extends BeaconListener {
    private UniqueUserDetector userDetector;
    private LanveNoBeaconManager beaconManager;
    /**
     * Shared by every StatsHandler; setting a key again overwrites its earlier value.
     */
    private static Map<String, Object> customDefaults;


    static {
        customDefaults = new LinkedHashMap<>();
    }

    public static void clearCustomDefault() {
        customDefaults.clear();
    }

    public static void setCustomDefault(JSONObject entries) {
        Iterator<String> it = entries.keys();
        while (it.hasNext()) {
            String key = it.next();
            // Each value is stored in its string form through optString, so numbers and nested
            // objects arrive as text.
            customDefaults.put(key, entries.optString(key));
        }
    }

    public static void setCustomDefault(Map<String, Object> entries) {
        // Replaces the shared map with the caller's own map instead of merging, so later set and
        // clear calls change the caller's map.
        customDefaults = entries;
    }

    public static void setCustomDefault(String key, String value) {
        customDefaults.put(key, value);
    }

    public static void setCustomDefault(String key, int value) {
        customDefaults.put(key, value);
    }

    public static void setCustomDefault(String key, long value) {
        customDefaults.put(key, value);
    }

    public static void setCustomDefault(String key, float value) {
        customDefaults.put(key, value);
    }

    public static void setCustomDefault(String key, double value) {
        customDefaults.put(key, value);
    }

    public static void setCustomDefault(String key, boolean value) {
        customDefaults.put(key, value);
    }

    public static void setCustomDefault(String key, JSONObject value) {
        customDefaults.put(key, value);
    }

    public StatsHandler(LanveNoBeaconManager beaconManager) {
        this.beaconManager = beaconManager;
        // Without a detector or file name, no user identifier is attached.
        this.userDetector = new NullIDDetector();
    }

    public StatsHandler(LanveNoBeaconManager beaconManager, String userIdFilename) {
        this.beaconManager = beaconManager;
        // The identifier lives in the named file in the app's private files directory.
        this.userDetector = new AppIDDetector(userIdFilename);
    }

    public StatsHandler(LanveNoBeaconManager beaconManager, UniqueUserDetector userDetector) {
        this.beaconManager = beaconManager;
        this.userDetector = userDetector;
    }

    @Override
    public void onRegionEntered(LanveNoRegion region, LanveNoBeacon beacon, LanveNoRegionAction action) {
        try {
            JSONObject json = new JSONObject();
            json.put("beacon", beacon.getId());
            json.put("regionID", region.getId());
            json.put("actionID", action.getId());

            postStats(json);
        } catch (JSONException ex) {
            // A JSON error drops only this event after a debug log; later events still post.
            Log.d("StatsHandler", "Cannot handle json", ex);
        }
    }

    @Override
    public void onRegionExited(LanveNoRegion region, LanveNoRegionAction action) {
        try {
            // No beacon is available on exit, so only the region and action IDs are sent.
            JSONObject json = new JSONObject();
            json.put("regionID", region.getId());
            json.put("actionID", action.getId());

            postStats(json);
        } catch (JSONException ex) {
            Log.d("StatsHandler", "Cannot handle json", ex);
        }
    }

    @Override
    public void onRangeBeacon(LanveNoBeacon beacon, LanveNoBeaconAction action) {
        try {
            JSONObject json = new JSONObject();
            json.put("beaconID", beacon.getId());
            json.put("actionID", action.getId());

            postStats(json);
        } catch (JSONException ex) {
            Log.d("StatsHandler", "Cannot handle json", ex);
        }
    }

    private void postStats(JSONObject json) throws JSONException {
        Context ctx = beaconManager.getContext();

        json.put("sdkVersion", LanveNoBeaconManager.VERSION);
        json.put("appIdentifier", ctx.getPackageName());

        try {
            json.put("appVersion", ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // In org.json, putting null removes the key, so this post carries no appVersion.
            json.put("appVersion", null);
        }

        // With release 14 and device name x, this gives "Android/14 x".
        json.put("deviceType", "Android/" + Build.VERSION.RELEASE + " " + Build.DEVICE);
        // A null from the detector, as NullIDDetector returns, likewise leaves uuid out.
        json.put("uuid", userDetector.getUserID(ctx));

        // Empty defaults add no custom_default key at all.
        if (customDefaults.size() > 0) {
            json.put("custom_default", new JSONObject(customDefaults));
        }

        // The server reply is only logged, pretty-printed with a four-space indent; nothing is
        // returned to the event handlers.
        LanveNo.client(beaconManager.getContext()).POSTAsync("/stats", null, json, new ContentServerClient.OnResponse() {
            @Override
            public void onResponse(HttpWrapper.Response response, JSONObject json) {
                try {
                    Log.d("StatsHandler", "Response: " + json.toString(4));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
