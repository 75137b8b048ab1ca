/*
 * Robolectric tests for the location messages a page sends to WebViewActivity. Each test sends a
 * location request through the bridge and feeds fixes through the shadow LocationManager. It then
 * advances the main looper's clock and reads the answer posted back as app:onCurrentLocation.
 * Setup before each test turns GPS on and the network provider off, so only GPS fixes matter.
 * start either grants both location permissions up front or leaves them ungranted, so the request
 * goes through the activity's permission prompt. Looper time drives the ten-second timeout and the
 * LocationService.INTERVAL spacing between updates.
 */
package com.talritia.customer.skeleton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import com.talritia.customer.skeleton.location.LocationService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class LocationTest extends AppTestCase {
    /**
     * Expected error text for every denial path here: a timeout, a refused permission and a
     * cancelled settings screen.
     */
    private static final String DENIED = "Location request denied";
    /**
     * Shadow of the app's LocationManager, set in setup and used to seed a last known fix and to
     * simulate new ones.
     */
    private ShadowLocationManager locations;

    @Before
    public void enableLocation() {
        locations = shadowOf(app().getSystemService(LocationManager.class));
        // GPS on and network off gives a known provider state; the settings test later turns GPS
        // off too, leaving no enabled provider.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
    }

    /**
     * Permissions are granted before openHome so they are already in place when the page asks;
     * with permitted false, a location message makes the activity request them.
     */
    private WebViewActivity start(boolean permitted) throws Exception {
        if (permitted) {
            shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        }
        return openHome();
    }

    /**
     * Builds a GPS fix with horizontal accuracy 12 and vertical accuracy 3, which the first test
     * expects back as accuracy_horizontal and accuracy_vertical; both time fields carry the
     * current clock values.
     */
    private static Location location(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(12);
        location.setVerticalAccuracyMeters(3);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /**
     * The latest app:onCurrentLocation payload, read through fired.
     */
    private static JSONObject answer(WebViewActivity activity) throws Exception {
        return fired(activity, "app:onCurrentLocation");
    }

    @Test
    public void theCurrentLocationIsAnsweredOnce() throws Exception {
        // Seeding a last known fix lets getCurrentLocation answer at once, without a simulated
        // fix.
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, location(52.5, 13.4));
        WebViewActivity activity = start(true);

        send(activity, "app:getCurrentLocation", "{}");

        JSONObject result = answer(activity).getJSONObject("result");
        assertEquals(52.5, result.getDouble("latitude"), 0.0001);
        assertEquals(13.4, result.getDouble("longitude"), 0.0001);
        assertEquals(12, result.getDouble("accuracy_horizontal"), 0.0001);
        assertEquals(3, result.getDouble("accuracy_vertical"), 0.0001);
        // The script is captured after the answer, and then 11 seconds pass, beyond the ten-second
        // limit; if the timeout still fired, a denial would replace the last script and the
        // comparison would fail.
        String answered = lastScript(activity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(answered, lastScript(activity));
    }

    @Test
    public void withoutALocationWithinTenSecondsTheRequestIsDenied() throws Exception {
        WebViewActivity activity = start(true);

        send(activity, "app:getCurrentLocation", "{}");
        // At 9 seconds no answer may exist yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertFalse(lastScript(activity).contains("app:onCurrentLocation"));

        // Two more seconds bring the total to 11, past ten, so the denial must now be posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(DENIED, answer(activity).getString("error"));
    }

    @Test
    public void updatesStreamWithTheirEventIdUntilStopped() throws Exception {
        WebViewActivity activity = start(true);

        // The eventId "5" must come back with every streamed update.
        send(activity, "app:startUpdatingLocation", "{\"eventId\": \"5\"}");
        locations.simulateLocation(location(48.1, 11.6));
        idle();
        assertEquals("5", answer(activity).getString("eventId"));
        assertEquals(48.1, answer(activity).getJSONObject("result").getDouble("latitude"), 0.0001);
        // The second fix is simulated a full LocationService.INTERVAL after the first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LocationService.INTERVAL));
        locations.simulateLocation(location(48.2, 11.6));
        idle();
        assertEquals(48.2, answer(activity).getJSONObject("result").getDouble("latitude"), 0.0001);

        // After stopping and another interval, the 48.3 fix must not be answered, so the latest
        // answer stays at 48.2.
        send(activity, "app:stopUpdatingLocation", "{}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LocationService.INTERVAL));
        locations.simulateLocation(location(48.3, 11.6));
        idle();
        assertEquals(48.2, answer(activity).getJSONObject("result").getDouble("latitude"), 0.0001);
    }

    @Test
    public void eachFixArrivesOnce() throws Exception {
        WebViewActivity activity = start(true);
        List<Location> fixes = new ArrayList<>();
        // A listener added straight to the service counts callbacks; one simulated fix must give
        // exactly one, and a size above one means the same fix was delivered more than once.
        LocationService.create(activity).addListener(new LocationService.OnLocation() {
            @Override
            public void onCurrentLocation(Location location) {
                fixes.add(location);
            }

            @Override
            public void onDismiss() {
            }
        });
        // Idling lets any work posted while the listener is added run before the fix arrives.
        idle();

        locations.simulateLocation(location(48.1, 11.6));
        idle();
        assertEquals(1, fixes.size());
    }

    @Test
    public void aRefusedPermissionIsADenial() throws Exception {
        WebViewActivity activity = start(false);

        send(activity, "app:startUpdatingLocation", "{\"eventId\": \"6\"}");
        // The answer reuses the permissions the activity actually asked for, with
        // LocationService.LOCATION_PERMISSION_REQUEST as the code; the results hold two entries
        // for the two permissions this test expects.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        activity.onRequestPermissionsResult(LocationService.LOCATION_PERMISSION_REQUEST, asked,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});

        assertEquals(DENIED, answer(activity).getString("error"));
        assertEquals("6", answer(activity).getString("eventId"));
    }

    @Test
    public void aGrantedPermissionStartsTheUpdates() throws Exception {
        WebViewActivity activity = start(false);

        send(activity, "app:startUpdatingLocation", "{\"eventId\": \"7\"}");
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        // Calling onRequestPermissionsResult does not change the shadow's grants, so the
        // permissions are granted here first for any later permission check to pass.
        shadowOf(app()).grantPermissions(asked);
        activity.onRequestPermissionsResult(LocationService.LOCATION_PERMISSION_REQUEST, asked,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        locations.simulateLocation(location(48.1, 11.6));
        idle();

        assertEquals(48.1, answer(activity).getJSONObject("result").getDouble("latitude"), 0.0001);
    }

    @Test
    public void aRecreatedScreenAsksForThePermission() throws Exception {
        // Recreating before the page reports ready means the permission request must come from the
        // new activity instance, not from the destroyed one.
        unpackWebApp();
        ActivityController<WebViewActivity> controller = startActivity();
        controller.recreate();
        idle();
        WebViewActivity activity = controller.get();
        send(activity, "app:webViewReady", "{}");

        send(activity, "app:startUpdatingLocation", "{\"eventId\": \"8\"}");

        assertNotNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void aCancelledLocationSettingsResolutionIsADenial() throws Exception {
        // With GPS now off and network already off, no provider is enabled, so the request opens
        // the location source settings for a result; cancelling that screen must end in a denial.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        WebViewActivity activity = start(true);

        send(activity, "app:getCurrentLocation", "{}");
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);

        assertEquals(DENIED, answer(activity).getString("error"));
    }
}
