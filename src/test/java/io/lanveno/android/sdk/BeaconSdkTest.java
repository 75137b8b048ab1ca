/*
 * Robolectric tests of the SDK's public flow, checked where it meets BeaconService: lifecycle
 * events and manager calls become intents started for the service, which nextServiceIntent reads.
 * Ranging tests use startRanging, which sets short timeouts, starts ranging, marks the app as
 * foreground and hands the queued intents to the service through BeaconDevice. advertise and
 * fireStopScanAlarm then play one scan cycle, and Recorder collects the listener events as
 * strings. The statistics test also reads the posts that reached the server.
 */
package io.lanveno.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import io.lanveno.android.sdk.services.BeaconService;
import io.lanveno.android.sdk.stats.AppIDDetector;
import io.lanveno.android.sdk.stats.StatsHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BeaconSdkTest extends BeaconSdkTestCase {

    /**
     * Waits for the next started service that is BeaconService, discarding intents for other
     * components along the way, then takes it off the queue. peek keeps a matching intent queued
     * until the wait ends.
     */
    private Intent nextServiceIntent() throws InterruptedException {
        BeaconDevice.waitFor("a service intent", () -> {
            Intent next = shadowOf(application).peekNextStartedService();
            if (next != null && !next.getComponent().getClassName().equals(BeaconService.class.getName())) {
                shadowOf(application).getNextStartedService();
                return false;
            }
            return next != null;
        });
        return shadowOf(application).getNextStartedService();
    }

    @Test
    public void initCreatesTheManagerWithTheFirstActivityAndStopsWithTheLast() throws Exception {
        List<String> calls = new ArrayList<>();
        // Records init and stop in order; init must have happened by the time the first activity
        // resumes, and stop only once the last activity is destroyed.
        LanveNo.init(application, new LanveNo.Listener() {
            @Override
            public void onBeaconsInit(LanveNoBeaconManager beaconManager) {
                calls.add("init");
            }

            @Override
            public void onBeaconsStop(LanveNoBeaconManager beaconManager) {
                calls.add("stop");
            }
        });

        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).create().start().resume();
        assertEquals(Arrays.asList("init"), calls);
        assertTrue(LanveNo.isAppInForeground());
        // Going to the foreground reaches the service as MARK_AS_FOREGROUND.
        assertEquals(BeaconService.MARK_AS_FOREGROUND, nextServiceIntent().getAction());

        // a dialog activity opens over it and closes, so it resumes again without a stop
        activity.pause();
        ActivityController<Activity> dialog = Robolectric.buildActivity(Activity.class).create().start().resume();
        dialog.pause();
        activity.resume();
        dialog.stop().destroy();

        // Stopping the only activity marks the app as background; destroying it then stops the
        // manager and the service.
        activity.pause().stop();
        assertFalse(LanveNo.isAppInForeground());
        assertEquals(BeaconService.MARK_AS_BACKGROUND, nextServiceIntent().getAction());

        activity.destroy();
        assertEquals(Arrays.asList("init", "stop"), calls);
        assertEquals(BeaconService.class.getName(), shadowOf(application).getNextStoppedService().getComponent().getClassName());

        // opened again while the process lives
        Robolectric.buildActivity(Activity.class).create();
        // An activity created again in the same process initialises once more, so init can run
        // more than once.
        assertEquals(Arrays.asList("init", "stop", "init"), calls);
    }

    @Test
    public void rangingStartsOnTheServersUuidsWithTheFiltersAndTimeouts() throws Exception {
        // Filters set on the manager travel to the service as a Bundle extra, here "floor" mapped
        // to "1".
        LanveNoBeaconManager manager = new LanveNoBeaconManager(application).addFilter("floor", "1");
        LanveNoBeaconManager.Builder builder = manager.build().listener(new Recorder()).start();

        Intent start = nextServiceIntent();
        assertEquals(BeaconService.START_RANGING, start.getAction());
        // The regions come from the server's UUIDs, which here are just UUID_STORE.
        ArrayList<RangingRegion> regions = start.getParcelableArrayListExtra("regions");
        assertEquals(Arrays.asList(new RangingRegion(BeaconDevice.UUID_STORE)), regions);
        assertEquals("1", start.getBundleExtra("filter").getString("floor"));
        // With no timeout set, the default foreground scanning timeout is sent.
        assertEquals(LanveNoBeaconManager.DEFAULT_FOREGROUND_SCANNING_TIMEOUT, start.getLongExtra("foregroundScanningTimeout", 0));

        builder.stop();
        Intent stop = nextServiceIntent();
        assertEquals(BeaconService.STOP_RANGING, stop.getAction());
        // Stopping sends the same regions that were started.
        assertEquals(regions, stop.getParcelableArrayListExtra("regions"));

        // once(2000) sends a single ranging request with "once" set and 2000 ms as
        // backgroundScanningTimeout; this region is built with an extra value of 1.
        manager.build().add(new RangingRegion(BeaconDevice.UUID_STORE, 1)).once(2000);
        Intent once = nextServiceIntent();
        assertTrue(once.getBooleanExtra("once", false));
        assertEquals(2000, once.getLongExtra("backgroundScanningTimeout", 0));

        manager.cleanCache();
        assertEquals(BeaconService.CLEAN_CACHE, nextServiceIntent().getAction());
    }

    private Recorder startRanging(LanveNoBeaconManager manager) throws Exception {
        Recorder recorder = new Recorder();
        // Short timeouts, 1200 ms for the region and 1000 ms for kept beacons, let the exit check
        // get by with a 1300 ms sleep.
        manager.setBeaconRegionTimeout(1200).setKeepBeaconsTimeout(1000);
        manager.build().add(new RangingRegion(BeaconDevice.UUID_STORE)).listener(recorder).start();
        // markAsForeground queues its own intent, and deliverServiceIntents then hands every
        // queued intent to the service in order.
        manager.markAsForeground();
        device.deliverServiceIntents();
        return recorder;
    }

    @Test
    public void aScanCycleResolvesTheBeaconsAndReportsRegionsAndActions() throws Exception {
        Recorder recorder = startRanging(new LanveNoBeaconManager(application));

        // Two beacons, (1,1) at -60 and (1,2) at -80, are seen in one cycle, which the stop alarm
        // ends.
        device.advertise(1, 1, -60);
        device.advertise(1, 2, -80);
        device.fireStopScanAlarm();
        BeaconDevice.waitFor("the first cycle", () -> recorder.events.contains("found 2"));
        assertTrue(recorder.events.toString(), recorder.events.containsAll(Arrays.asList(
                "entered Store store-enter", "entered Shoes shoes-enter", "ranged Entrance entrance-near NEAR")));
        // Exactly four events: the three listed plus "found 2".
        assertEquals(4, recorder.events.size());

        // seen again at once: the regions are still active and the action cools down
        recorder.events.clear();
        device.advertise(1, 1, -60);
        device.fireStopScanAlarm();
        BeaconDevice.waitFor("the second cycle", () -> !recorder.events.isEmpty());
        // Within the timeouts only "found" events may arrive; no enter or ranged action repeats.
        assertTrue(recorder.events.toString(), recorder.events.stream().allMatch(event -> event.startsWith("found")));

        // not seen for longer than the region timeout
        recorder.events.clear();
        // Sleeping 1300 ms passes the 1200 ms region timeout, so the next cycle, with nothing
        // seen, reports the exit before "none found".
        Thread.sleep(1300);
        device.fireStopScanAlarm();
        BeaconDevice.waitFor("the third cycle", () -> recorder.events.contains("none found"));
        assertEquals(Arrays.asList("exited Store store-exit", "none found"), recorder.events);
    }

    @Test
    public void onceHandsTheFoundBeaconsToItsListener() throws Exception {
        Recorder recorder = new Recorder();
        LanveNoBeaconManager manager = new LanveNoBeaconManager(application);
        // once() is used without start or markAsForeground; the service still gets the request,
        // and one advertised beacon comes back as "found 1".
        manager.build().add(new RangingRegion(BeaconDevice.UUID_STORE)).listener(recorder).once(2000);
        device.deliverServiceIntents();

        device.advertise(1, 1, -60);
        device.fireStopScanAlarm();
        BeaconDevice.waitFor("the found beacons", () -> recorder.events.contains("found 1"));
    }

    @Test
    public void statisticsPostTheEventsWithTheUserIdAndTheCustomDefaults() throws Exception {
        LanveNoBeaconManager manager = new LanveNoBeaconManager(application);
        // The posted stats must carry the user id from this detector and the custom default set on
        // the next lines.
        AppIDDetector detector = new AppIDDetector("stats_user");
        manager.enableStatistics(detector);
        StatsHandler.setCustomDefault(new JSONObject().put("group", "vip"));
        startRanging(manager);

        device.advertise(1, 1, -60);
        device.fireStopScanAlarm();
        // One beacon produces two posts, the ranged beacon action and the region enter action.
        BeaconDevice.waitFor("two stats posts", () -> server.stats.size() == 2);

        JSONObject ranged = server.stats.stream().filter(s -> s.has("beaconID")).findFirst().get();
        assertEquals("entrance", ranged.getString("beaconID"));
        assertEquals("entrance-near", ranged.getString("actionID"));
        assertEquals(detector.getUserID(application), ranged.getString("uuid"));
        assertEquals("vip", ranged.getJSONObject("custom_default").getString("group"));
        assertEquals(application.getPackageName(), ranged.getString("appIdentifier"));
        assertTrue(server.stats.stream().anyMatch(s -> "store-enter".equals(s.optString("actionID")) && s.optInt("regionID") == 1));
        // The custom default is static, so it is cleared here to keep it out of later tests.
        StatsHandler.clearCustomDefault();
    }
}
