/*
 * Robolectric tests that fix the SDK's beacon rules. They cover parsing of advertisement bytes
 * made by BeaconDevice.advertisement, proximity bands from signal strength, and when an action's
 * conditions let it run. They also check that actions with only an id and cool-down keep their
 * defaults through the database and a Parcel, and how a RangingRegion matches a beacon. Inputs are
 * built from JSON strings or generated advertisements; only the storage test needs Robolectric's
 * application context.
 */
package io.lanveno.android.sdk.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import io.lanveno.android.sdk.BeaconDevice;
import io.lanveno.android.sdk.RangingRegion;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.UUID;

import android.os.Parcel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BeaconRulesTest {
    private static final UUID UUID_STORE = BeaconDevice.UUID_STORE;

    /**
     * Always advertises measured power -59, so callers vary only major, minor and the received
     * signal strength.
     */
    private static Beacon beacon(int major, int minor, int rssi) {
        return Beacon.parseLEResponse(BeaconDevice.advertisement(UUID_STORE, major, minor, -59), rssi);
    }

    @Test
    public void advertisementsParseOnlyAsIBeaconsWithTheHeaderAtOffsetsTwoToFive() {
        // 0xffff is the largest major, 65535, and 258 is 0x0102, so both bytes of each field must
        // be read.
        Beacon flagsFirst = beacon(0xffff, 258, -60);
        assertEquals(UUID_STORE, flagsFirst.getProximityUUID());
        assertEquals(65535, flagsFirst.getMajor());
        assertEquals(258, flagsFirst.getMinor());
        assertEquals(-59, flagsFirst.getMeasuredPower());

        // Cutting the first three bytes moves the header from offset five to offset two, and the
        // 27 bytes left must still parse.
        byte[] headerAtTwo = Arrays.copyOfRange(BeaconDevice.advertisement(UUID_STORE, 1, 2, -59), 3, 30);
        assertEquals(2, Beacon.parseLEResponse(headerAtTwo, -60).getMinor());

        byte[] headerAtSix = new byte[31];
        // Shifting the whole advertisement one byte right puts the header at offset six, past the
        // accepted range, so parsing gives null.
        System.arraycopy(BeaconDevice.advertisement(UUID_STORE, 1, 2, -59), 0, headerAtSix, 1, 30);
        assertNull(Beacon.parseLEResponse(headerAtSix, -60));

        byte[] otherType = BeaconDevice.advertisement(UUID_STORE, 1, 2, -59);
        otherType[8] = 0x16;
        assertNull(Beacon.parseLEResponse(otherType, -60));

        // One byte short of the 27-byte form at offset two, so parsing gives null.
        assertNull(Beacon.parseLEResponse(Arrays.copyOf(headerAtTwo, 26), -60));
    }

    @Test
    public void proximityFollowsTheAccuracyThresholds() {
        // With measured power at -59, an equal signal gives NEAR, a stronger one (-45) IMMEDIATE
        // and a weaker one (-75) FAR; a signal of 0 gives UNKNOWN.
        assertEquals(Beacon.Proximity.UNKNOWN, beacon(1, 1, 0).getProximity());
        assertEquals(Beacon.Proximity.IMMEDIATE, beacon(1, 1, -45).getProximity());
        assertEquals(Beacon.Proximity.NEAR, beacon(1, 1, -59).getProximity());
        assertEquals(Beacon.Proximity.FAR, beacon(1, 1, -75).getProximity());
    }

    /**
     * The conditions text is spliced in raw, so callers pass a JSON object literal; every action
     * here has a cool-down of 600.
     */
    private static LanveNoBeaconAction action(String conditions) throws Exception {
        return new LanveNoBeaconAction(new JSONObject("{\"id\": \"a\", \"coolDown\": 600, \"type\": \"message\","
                + " \"data\": {\"message\": \"hi\"}, \"conditions\": " + conditions + "}"));
    }

    @Test
    public void actionConditionsCoolDownWeekdaysAndDates() throws Exception {
        LanveNoBeaconAction action = action("{\"proximity\": \"near\"}");
        assertTrue(action.canHandleAction());
        // Marking it executed just now puts it inside its cool-down, so the next check refuses it.
        action.setLastExecuted(new GregorianCalendar());
        assertFalse(action.canHandleAction());

        // DAY_OF_WEEK runs from 1 (Sunday) to 7, so today's bit is 1 << (day - 1), e.g. Wednesday,
        // 4, gives 8; 127 sets all seven bits, so 127 & ~today allows every day but today.
        int today = 1 << (new GregorianCalendar().get(Calendar.DAY_OF_WEEK) - 1);
        assertTrue(action("{\"weekDays\": " + today + "}").canHandleAction());
        assertFalse(action("{\"weekDays\": " + (127 & ~today) + "}").canHandleAction());

        // Dates are whole seconds since the epoch: a window an hour either side of now passes, one
        // opening an hour ahead or closing an hour ago fails.
        long now = System.currentTimeMillis() / 1000;
        assertTrue(action("{\"dateFrom\": " + (now - 3600) + ", \"dateUntil\": " + (now + 3600) + "}").canHandleAction());
        assertFalse(action("{\"dateFrom\": " + (now + 3600) + "}").canHandleAction());
        assertFalse(action("{\"dateUntil\": " + (now - 3600) + "}").canHandleAction());

        // an hour's window within the day that is not now
        Calendar clock = new GregorianCalendar();
        int second = clock.get(Calendar.HOUR_OF_DAY) * 3600 + clock.get(Calendar.MINUTE) * 60 + clock.get(Calendar.SECOND);
        // Seconds since midnight: at 08:00 (28800) the window is 09:00 to 10:00, at 15:00 (54000)
        // it is 13:00 to 14:00; neither case crosses midnight or contains now.
        int from = second < 43200 ? second + 3600 : second - 7200;
        assertFalse(action("{\"timeFrom\": " + from + ", \"timeUntil\": " + (from + 3600) + "}").canHandleAction());

        LanveNoBeacon entrance = new LanveNoBeacon(new JSONObject("{\"id\": \"b\", \"name\": \"B\", \"uuid\": \"" + UUID_STORE
                + "\", \"major\": 1, \"minor\": 1, \"regionID\": 1}"));
        // A signal of -75 gave FAR above, so a near condition fails here and a far one passes.
        entrance.setBeacon(beacon(1, 1, -75));
        assertFalse(action("{\"proximity\": \"near\"}").canHandleAction(entrance));
        assertTrue(action("{\"proximity\": \"far\"}").canHandleAction(entrance));

        LanveNoBeacon powered = new LanveNoBeacon(new JSONObject("{\"id\": \"p\", \"name\": \"P\", \"uuid\": \"" + UUID_STORE
                + "\", \"major\": 1, \"minor\": 1, \"regionID\": 1, \"power\": 60}"));
        // Before setBeacon there is no proximity to report.
        assertTrue(powered.toString().contains("proximity: null"));
        powered.setBeacon(beacon(1, 1, -75));
        // The test expects 10^4.5, about 31622.78, within 0.01, for a stored power of 60 and a
        // signal of -75.
        assertEquals(Math.pow(10, 4.5), powered.getAccuracy(), 0.01);
    }

    @Test
    public void actionsWithoutTypeDataOrConditionsAreStoredAndParcelled() throws Exception {
        // Only id and coolDown are given; the test expects the defaults MESSAGE, UNKNOWN and
        // EXITED both after a database round trip and after a Parcel round trip.
        JSONObject bare = new JSONObject("{\"id\": \"bare\", \"coolDown\": 0}");
        DatabaseHelper database = new DatabaseHelper(RuntimeEnvironment.getApplication());
        new LanveNoBeaconAction(bare).insert(database);
        new LanveNoRegionAction(bare).insert(database);

        LanveNoBeaconAction stored = database.queryOne(LanveNoBeaconAction.class, "\"id\" = ?", new String[]{"bare"});
        assertEquals(LanveNoAction.Type.MESSAGE, stored.getType());
        assertEquals(Beacon.Proximity.UNKNOWN, stored.getProximity());
        assertEquals(LanveNoRegionAction.EventType.EXITED,
                database.queryOne(LanveNoRegionAction.class, "\"id\" = ?", new String[]{"bare"}).getEventType());
        // Closed before the Parcel checks, which need no database.
        database.close();

        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(new LanveNoBeaconAction(bare), 0);
        parcel.writeParcelable(new LanveNoRegionAction(bare), 0);
        // Reading starts where writing left off, so the position is rewound; the two objects come
        // back in the order they were written.
        parcel.setDataPosition(0);
        // readParcelable uses this loader to find the SDK classes' CREATOR fields.
        ClassLoader loader = getClass().getClassLoader();
        assertEquals(Beacon.Proximity.UNKNOWN, parcel.<LanveNoBeaconAction>readParcelable(loader).getProximity());
        assertEquals(LanveNoRegionAction.EventType.EXITED, parcel.<LanveNoRegionAction>readParcelable(loader).getEventType());
        parcel.recycle();
    }

    @Test
    public void aRegionAppliesByUuidThenMajorThenMinor() {
        // Each region adds a field that must match: UUID alone matches any major and minor, while
        // a wrong major fails even without a minor.
        Beacon beacon = beacon(1, 2, -60);
        assertTrue(new RangingRegion(UUID_STORE).isApplicable(beacon));
        assertTrue(new RangingRegion(UUID_STORE, 1).isApplicable(beacon));
        assertTrue(new RangingRegion(UUID_STORE, 1, 2).isApplicable(beacon));
        assertFalse(new RangingRegion(UUID_STORE, 1, 3).isApplicable(beacon));
        assertFalse(new RangingRegion(UUID_STORE, 2).isApplicable(beacon));
        assertFalse(new RangingRegion(UUID.randomUUID()).isApplicable(beacon));
    }
}
