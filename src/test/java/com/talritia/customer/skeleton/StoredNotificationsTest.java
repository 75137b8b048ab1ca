/*
 * Tests of notifications kept in NotificationDatabase and of the getNotifications,
 * removeNotification and handleNotification messages. store adds a parsed JSON object and returns
 * that same object, on which the tests then read uuid and event, so adding fills those in.
 * handleAndConfirm sends the notification, checks that the dialog title equals its message,
 * presses the positive button and idles so the resulting action runs. After confirming, each test
 * checks that the notification is marked read and what the page received.
 */
package com.talritia.customer.skeleton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.TextView;

import com.talritia.customer.skeleton.base.NotificationDatabase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StoredNotificationsTest extends AppTestCase {
    private WebViewActivity activity;
    private NotificationDatabase database;

    @Before
    public void start() throws Exception {
        activity = openHome();
        database = app().getNotificationDatabase();
    }

    /**
     * Returns the object given to add, so values the database writes into it, such as uuid and
     * event, can be read from it.
     */
    private JSONObject store(String json) throws Exception {
        JSONObject notification = new JSONObject(json);
        database.add(notification);
        return notification;
    }

    private void handleAndConfirm(JSONObject notification) throws Exception {
        send(activity, "app:handleNotification", notification.toString());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(notification.getString("message"), ((TextView) shadowOf(dialog).getCustomTitleView()).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void thePageGetsAndRemovesTheStoredNotifications() throws Exception {
        JSONObject offer = store("{\"message\": \"Offer\", \"event\": \"webview:showOffer\"}");
        store("{\"message\": \"Hello\"}");

        send(activity, "app:getNotifications", "{}");
        JSONArray notifications = fired(activity, "app:notifications").getJSONArray("notifications");
        assertEquals(2, notifications.length());
        // A newly stored notification reports read as false.
        assertEquals(false, notifications.getJSONObject(0).getBoolean("read"));

        // Removing by uuid leaves only the other notification.
        send(activity, "app:removeNotification", new JSONObject().put("uuid", offer.getString("uuid")).toString());
        assertEquals(1, database.getNotifications().length());
    }

    @Test
    public void confirmingANotificationMarksItReadAndRunsItsEventOrLink() throws Exception {
        JSONObject offer = store("{\"message\": \"Offer\", \"event\": \"webview:showOffer\"}");
        handleAndConfirm(offer);
        assertTrue(database.get(offer.getString("uuid")).getBoolean("read"));
        // With an explicit webview event, confirming fires that event on the page.
        assertTrue(lastScript(activity), lastScript(activity).startsWith("window.Titanium.App.fireEvent('webview:showOffer', "));

        JSONObject news = store("{\"message\": \"News\", \"event\": \"app:openLink\", \"url\": \"/offline\"}");
        handleAndConfirm(news);
        assertTrue(database.get(news.getString("uuid")).getBoolean("read"));
        // app:openLink with a path navigates the activity to it.
        assertEquals("/offline", activity.getUrl());

        JSONObject hello = store("{\"message\": \"Hello\"}");
        handleAndConfirm(hello);
        assertTrue(database.get(hello.getString("uuid")).getBoolean("read"));
        // With no event and no url, confirming fires webview:notificationRead.
        assertTrue(lastScript(activity).startsWith("window.Titanium.App.fireEvent('webview:notificationRead', "));
    }

    @Test
    public void confirmingALinkOnTheAppsHostOrAPathOpensThatPage() throws Exception {
        // A full link on the configured baseURI opens only its path, while the stored url stays
        // the full link.
        String url = app().getConfig().get("baseURI") + "/offline";
        JSONObject own = store("{\"message\": \"Own\", \"url\": \"" + url + "\"}");
        handleAndConfirm(own);
        assertEquals("/offline", activity.getUrl());
        assertEquals(url, database.get(own.getString("uuid")).getString("url"));

        handleAndConfirm(store("{\"message\": \"Path\", \"url\": \"/login\"}"));
        assertEquals("/login", activity.getUrl());
    }

    @Test
    public void aStoredNotificationGetsItsEventFromItsUrlsHost() throws Exception {
        // Links on the baseURI and on the second listed host get app:openLink, other hosts get
        // app:openExternal, and an explicit event is kept unchanged.
        assertEquals("app:openLink", store("{\"message\": \"a\", \"url\": \"" + app().getConfig().get("baseURI") + "/news\"}").getString("event"));
        assertEquals("app:openLink", store("{\"message\": \"b\", \"url\": \"https://news.mo-bro.com/x\"}").getString("event"));
        assertEquals("app:openExternal", store("{\"message\": \"c\", \"url\": \"https://example.org/x\"}").getString("event"));
        assertEquals("webview:keep", store("{\"message\": \"d\", \"url\": \"https://example.org/x\", \"event\": \"webview:keep\"}").getString("event"));
    }
}
