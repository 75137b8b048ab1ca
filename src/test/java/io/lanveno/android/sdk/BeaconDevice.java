/*
 * Test helper that plays the device side of the beacon SDK under Robolectric.
 * deliverServiceIntents turns each intent started for BeaconService into an onStartCommand call on
 * a single service instance, which it builds on demand, using rising start ids. advertise waits
 * until the SDK has registered a scan callback on the shadow LE scanner, then feeds it a result
 * parsed from advertisement. fireStopScanAlarm finds the scheduled stop-scanning alarm and sends
 * it, ending the cycle. Tests must enable Bluetooth LE and deliver the service intents before they
 * advertise, because advertise blocks until a scan is registered.
 */
package io.lanveno.android.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import io.lanveno.android.sdk.services.BeaconScanner;
import io.lanveno.android.sdk.services.BeaconService;

import java.nio.ByteBuffer;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Plays the device under the beacon SDK: Bluetooth LE, the started BeaconService, the scanner's
 * advertisements and the alarms.
 */
public class BeaconDevice {
    /**
     * Put into every advertisement and used as the ranging region throughout the tests.
     */
    public static final UUID UUID_STORE = UUID.fromString("2a06adf3-1181-4a9b-8aed-5e51513d0077");

    private final Application application;
    /**
     * Null until the first BeaconService intent is delivered.
     */
    private ServiceController<BeaconService> service;
    /**
     * Counts onStartCommand calls over the helper's lifetime; the first delivery gets id 1.
     */
    private int startId = 0;

    public BeaconDevice(Application application) {
        this.application = application;
    }

    /**
     * Bluetooth LE as a feature, and the adapter on.
     */
    public static void enableBluetoothLE(Application application) {
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /**
     * Does nothing when no service was ever created.
     */
    public void destroyService() {
        if (service != null) {
            service.destroy();
        }
    }

    /**
     * Hands the intents that were started for the BeaconService on to it, creating it first.
     */
    public void deliverServiceIntents() throws InterruptedException {
        Intent intent;
        // Drains every started-service intent; intents for other components are taken off the
        // queue and dropped.
        while ((intent = shadowOf(application).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(BeaconService.class.getName())) {
                if (service == null) {
                    service = Robolectric.buildService(BeaconService.class).create();
                }
                // The pre-increment gives each delivery a fresh id, 1, 2, 3 and so on, as the
                // system does.
                service.get().onStartCommand(intent, 0, ++startId);
            }
        }
    }

    /**
     * Returns the first callback registered with the shadow LE scanner, or null when there is no
     * scanner or no scan yet.
     */
    private ScanCallback scanCallback() {
        BluetoothAdapter adapter = application.getSystemService(BluetoothManager.class).getAdapter();
        return adapter.getBluetoothLeScanner() == null ? null
                : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().stream().findFirst().orElse(null);
    }

    public void waitForScan() throws InterruptedException {
        waitFor("a scan", () -> scanCallback() != null);
    }

    /**
     * An iBeacon advertisement: the flags, then Apple's manufacturer data with the beacon.
     */
    public static byte[] advertisement(UUID uuid, int major, int minor, int power) {
        // 30 bytes: a 9-byte header, the 16-byte UUID, two 2-byte values and one power byte (9 +
        // 16 + 4 + 1). ByteBuffer is big-endian by default, so the UUID's high 64 bits come first.
        ByteBuffer data = ByteBuffer.allocate(30);
        data.put(new byte[]{0x02, 0x01, 0x06, 0x1a, (byte) 0xff, 0x4c, 0x00, 0x02, 0x15});
        data.putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits());
        // The casts keep only the low 16 bits of major and minor and the low 8 bits of power, so
        // larger values wrap.
        data.putShort((short) major).putShort((short) minor).put((byte) power);
        return data.array();
    }

    /**
     * Only major, minor and rssi vary per call; the remote device and the advertised power stay
     * fixed.
     */
    public void advertise(int major, int minor, int rssi) throws InterruptedException {
        waitForScan();
        BluetoothAdapter adapter = application.getSystemService(BluetoothManager.class).getAdapter();
        scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"),
                ScanRecord.parseFromBytes(advertisement(UUID_STORE, major, minor, -59)), rssi, 0));
    }

    /**
     * Fires the alarm that ends the running scan, which completes the scan cycle.
     */
    public void fireStopScanAlarm() throws Exception {
        waitFor("the stop-scan alarm", () -> stopScanAlarm() != null);
        // Sending the PendingIntent broadcasts it; idling the main looper then runs the receiver
        // and whatever it posts.
        stopScanAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ShadowAlarmManager.ScheduledAlarm stopScanAlarm() {
        ShadowAlarmManager alarms = shadowOf(application.getSystemService(AlarmManager.class));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            // Only a stop-scanning alarm with a real trigger time counts; one set to
            // Long.MAX_VALUE is treated as not scheduled.
            if (BeaconScanner.INTENT_STOP_SCANNING.equals(intent.getAction()) && alarm.getTriggerAtMs() < Long.MAX_VALUE) {
                return alarm;
            }
        }
        return null;
    }

    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Ten-second deadline. Each pass idles the main looper so posted work runs, then sleeps 5
        // ms to let background threads progress.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // A final idle runs any main-thread work queued by the step that made the condition true.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
