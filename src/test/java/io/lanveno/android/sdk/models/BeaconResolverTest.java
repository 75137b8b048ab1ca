/*
 * Tests of BeaconResolver's lookup and caching. seen builds a one-beacon list by parsing an
 * advertisement, and server.lookups counts the server requests. Known and unknown beacons are both
 * kept in the local database, so a repeat query asks the server nothing until lastEdited is more
 * than a day old. A beacon missed while the server is down is asked for again once it is back.
 */
package io.lanveno.android.sdk.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.lanveno.android.sdk.BeaconDevice;
import io.lanveno.android.sdk.BeaconSdkTestCase;
import io.lanveno.android.sdk.LanveNo;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class BeaconResolverTest extends BeaconSdkTestCase {

    private static List<Beacon> seen(int major, int minor) {
        return Collections.singletonList(Beacon.parseLEResponse(BeaconDevice.advertisement(BeaconDevice.UUID_STORE, major, minor, -59), -60));
    }

    @Test
    public void resolvedBeaconsAreCachedForADayAndUnknownOnesStoredAsIgnored() {
        BeaconResolver resolver = new BeaconResolver(application);

        assertEquals("entrance", resolver.findBeacons(seen(1, 1)).get(0).getId());
        assertEquals("Entrance", resolver.findBeacons(seen(1, 1)).get(0).getName());
        // The second findBeacons is answered from the cache: two calls, one lookup.
        assertEquals(1, server.lookups.size());

        assertTrue(resolver.findBeacons(seen(9, 9)).isEmpty());
        // The unknown beacon (9,9) is stored with the ignored flag, and writing it back with
        // update keeps the flag.
        LanveNoBeacon unknown = resolver.getDatabase().queryOne(LanveNoBeacon.class, "\"major\" = ?", new String[]{"9"});
        assertTrue(unknown.isIgnored());
        unknown.update(resolver.getDatabase());
        assertTrue(resolver.getDatabase().queryOne(LanveNoBeacon.class, "\"major\" = ?", new String[]{"9"}).isIgnored());
        assertTrue(resolver.findBeacons(seen(9, 9)).isEmpty());
        // Only one more lookup for the unknown beacon; the repeated query is answered locally.
        assertEquals(2, server.lookups.size());

        // lastEdited is in seconds; setting every row to two days ago (2 * 86400) makes the cache
        // stale, so (1,1) is looked up again with the same request as the first time.
        resolver.getDatabase().getWritableDatabase().execSQL("UPDATE \"LanveNoBeacon\" SET \"lastEdited\" = ?",
                new Object[]{System.currentTimeMillis() / 1000 - 2 * 86400});
        resolver.findBeacons(seen(1, 1));
        assertEquals(3, server.lookups.size());
        assertEquals(server.lookups.get(0), server.lookups.get(2));
        resolver.destroy();
    }

    @Test
    public void beaconsMissedWhileTheServerIsDownAreAskedForAgain() throws Exception {
        BeaconResolver resolver = new BeaconResolver(application);
        server.stop();

        assertTrue(resolver.findBeacons(seen(1, 2)).isEmpty());

        // Assigning the restarted server to the field lets the shared teardown stop it.
        server = ContentServer.start(API_URL, LanveNo.getApiVersion(), KEY, SECRET);
        assertEquals("shoes", resolver.findBeacons(seen(1, 2)).get(0).getId());
        resolver.destroy();
    }
}
