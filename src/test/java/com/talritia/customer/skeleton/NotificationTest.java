/*
 * Tests of notifications that come from beacon actions and push messages. An application subclass
 * turns on Bluetooth LE before the app's own onCreate, and a ContentServer runs per test with the
 * configured API url, key and secret and the SDK's API version. startAndRange waits until the
 * ranging service has been started and then hands the recorded service intents to the
 * BeaconDevice. passTheEntrance advertises a beacon, ends the scan and waits for two stored
 * notifications. Whether the activity is in the foreground or stopped decides whether a dialog or
 * a system notification results.
 */
package com.talritia.customer.skeleton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.TextView;

import com.talritia.customer.skeleton.base.Config;
import com.talritia.customer.skeleton.gcm.BrownieFcmListenerService;

import io.lanveno.android.sdk.BeaconDevice;
import io.lanveno.android.sdk.LanveNo;
import io.lanveno.android.sdk.services.BeaconService;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.ContentServer;

/**
 * Notifications that arrive from a beacon action or a push message, on a device with Bluetooth LE.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = NotificationTest.BluetoothDeviceApplication.class)
public class NotificationTest extends AppTestCase {
    /**
     * Started in setup and stopped in teardown, so each test gets its own server.
     */
    private ContentServer server;
    /**
     * Created in setup after the server starts; its service is destroyed in teardown before the
     * server stops.
     */
    private BeaconDevice device;

    public static class BluetoothDeviceApplication extends CustomerApplication {
        @Override
        public void onCreate() {
            // Enabled before super.onCreate so the app's startup already sees a device with
            // Bluetooth LE.
            BeaconDevice.enableBluetoothLE(this);
            super.onCreate();
        }
    }

    @Before
    public void startContentServer() throws Exception {
        Config config = app().getConfig();
        server = ContentServer.start(config.get("lanveno.apiUrl"), LanveNo.getApiVersion(),
                config.get("lanveno.apiKey"), config.get("lanveno.apiSecret"));
        device = new BeaconDevice(app());
    }

    @After
    public void stopContentServer() {
        device.destroyService();
        server.stop();
    }

    private ActivityController<WebViewActivity> startAndRange() throws Exception {
        unpackWebApp();
        ActivityController<WebViewActivity> controller = startActivity();
        send(controller.get(), "app:webViewReady", "{}");
        // Polls until a started service intent carries BeaconService.START_RANGING; delivering
        // service intents before that point would miss the ranging start.
        waitFor("ranging", () -> shadowOf(app()).getAllStartedServices().stream()
                .anyMatch(intent -> BeaconService.START_RANGING.equals(intent.getAction())));
        device.deliverServiceIntents();
        return controller;
    }

    private void passTheEntrance() throws Exception {
        // One advertisement, then the stop-scan alarm ends the scan so its results are processed;
        // the wait succeeds only once the database holds exactly two notifications.
        device.advertise(1, 1, -60);
        device.fireStopScanAlarm();
        waitFor("two notifications", () -> app().getNotificationDatabase().getNotifications().length() == 2);
    }

    private static String dialogTitle() {
        // The alert uses a custom title view, read here as a TextView.
        return ((TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getCustomTitleView()).getText().toString();
    }

    @Test
    public void inTheForegroundABeaconNotificationGoesToThePageAndADialog() throws Exception {
        WebViewActivity activity = startAndRange().get();

        passTheEntrance();

        waitFor("the dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Today's news", dialogTitle());
        // In the foreground, the page gets a notificationAdded event and an openLink action, and
        // no system notification may be posted.
        assertTrue(lastScript(activity).startsWith("window.Titanium.App.fireEvent('webview:notificationAdded'"));
        assertTrue(lastScript(activity).contains("app:openLink"));
        assertEquals(0, shadowOf(app().getSystemService(NotificationManager.class)).size());
    }

    @Test
    public void inTheBackgroundASystemNotificationShowsAndTappingItOpensTheApp() throws Exception {
        // Pausing and stopping puts the activity in the background before the beacon pass.
        startAndRange().pause().stop();

        passTheEntrance();

        List<Notification> shown = shadowOf(app().getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(2, shown.size());
        // the first one still opens, although another was shown after it
        Notification first = shown.get(0);
        assertFalse(shadowOf(first.contentIntent).isCanceled());
        // The saved intent must target WebViewActivity; starting it and reporting ready must show
        // a dialog titled with the notification's text and fire notificationAdded carrying it.
        Intent tapped = shadowOf(first.contentIntent).getSavedIntent();
        assertEquals(WebViewActivity.class.getName(), tapped.getComponent().getClassName());
        WebViewActivity activity = startActivity(tapped).get();
        send(activity, "app:webViewReady", "{}");
        String text = first.extras.getString(Notification.EXTRA_TEXT);
        assertEquals(text, dialogTitle());
        assertTrue(lastScript(activity).startsWith("window.Titanium.App.fireEvent('webview:notificationAdded'"));
        assertTrue(lastScript(activity).contains(text));
    }

    @Test
    public void aPushMessageWithATitleIsStoredAndShownOneWithoutIsDropped() throws Exception {
        WebViewActivity activity = openHome();

        // A push with data but no title must store nothing.
        Robolectric.buildService(BrownieFcmListenerService.class, new Intent().putExtra("data", "{\"url\": \"/news\"}"))
                .create().startCommand(0, 1);
        assertEquals(0, app().getNotificationDatabase().getNotifications().length());

        Robolectric.buildService(BrownieFcmListenerService.class,
                new Intent().putExtra("title", "Sale today").putExtra("data", "{\"event\": \"app:openLink\", \"url\": \"/news\"}"))
                .create().startCommand(0, 2);
        // Idling runs the work the second push posted before its results are checked.
        idle();
        assertEquals(1, app().getNotificationDatabase().getNotifications().length());
        assertEquals("Sale today", dialogTitle());
        assertTrue(lastScript(activity).contains("Sale today"));
    }
}
