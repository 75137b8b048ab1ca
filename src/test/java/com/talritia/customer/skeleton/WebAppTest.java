/*
 * Robolectric tests that drive WebViewActivity end to end against the backend from the base test
 * case. They cover the first download and unpack of the web app, the offline and error dialogs,
 * incremental updates on return to the foreground, routing pages between the cache and the
 * backend, history, properties and stats. Each test either starts the activity cold, so it
 * downloads the app, or calls unpackWebApp first, so the cached copy is used. Messages go to the
 * page through send as an event name plus a JSON string, and outgoing events are read back with
 * fired. Downloads and backend calls finish off the test thread, so waitFor polls for their
 * results.
 */
package com.talritia.customer.skeleton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.talritia.customer.skeleton.base.Manifest;
import com.talritia.customer.skeleton.http.HttpWrapper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class WebAppTest extends AppTestCase {
    /**
     * Holds double quotes and a backslash so the tests can check that the value is escaped when it
     * is written into page JSON; JSONObject.quote gives the expected form, with each quote written
     * as \" and the backslash as \\.
     */
    private static final String QUOTED = "say \"hi\" C:\\bar";

    /**
     * Waits until the home page has loaded, then sends app:webViewReady as the page would, so
     * later steps start from a finished launch. The controller is passed in so the caller can keep
     * driving the activity's lifecycle afterwards.
     */
    private WebViewActivity downloadAndStart(ActivityController<WebViewActivity> controller) throws Exception {
        WebViewActivity activity = controller.get();
        waitFor("the home page", () -> page(activity) != null);
        send(activity, "app:webViewReady", "{}");
        return activity;
    }

    @Test
    public void startDownloadsAndUnpacksTheWebAppThenShowsHome() throws Exception {
        // With folderEntries switched off, the test still expects css/app.css to be written after
        // unpacking.
        backend.folderEntries = false;
        WebViewActivity activity = downloadAndStart(startActivity());

        File folder = app().getConfig().getCacheFolder();
        assertTrue(new File(folder, "css/app.css").exists());
        // Manifest hash keys are paths with a leading slash, such as "/index.html".
        assertTrue(app().getManifest().getHashes().has("/index.html"));
        // The home page has the URL "/", and the fragment shown for it is tagged with the same
        // URL.
        assertEquals("/", activity.getUrl());
        assertTrue(page(activity).contains("<title>Home</title>"));
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("/").isVisible());
    }

    @Test
    public void startWithoutWebAppOrConnectionShowsTheOfflineDialog() throws Exception {
        // Clearing the active network info makes the device look offline; with no unpacked web app
        // the activity can only show the offline dialog.
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);

        startActivity();

        assertEquals(app().getString(R.string.offline), dialogMessage());
    }

    @Test
    public void aFailedDownloadShowsTheErrorBox() throws Exception {
        // Stopping the backend before the start makes the download fail; the error dialog appears
        // later, so the test waits for it before reading its title.
        backend.stop();

        startActivity();

        waitFor("the error box", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(app().getString(R.string.download_error),
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
    }

    @Test
    public void aFailedRequestIsReportedOnceOnTheMainThread() throws Exception {
        backend.stop();
        // Records, for each onError call, whether it ran on the main looper; the list is
        // synchronized because it is read from the test thread.
        List<Boolean> onMainThread = Collections.synchronizedList(new ArrayList<>());

        HttpWrapper.GET(app().getConfig().get("baseURI") + "/stats", null).asyncExecute(new HttpWrapper.StringHandler() {
            @Override
            public void onResponse(HttpWrapper.Response response, String content) {
            }

            @Override
            public void onError(Exception e) {
                onMainThread.add(Looper.myLooper() == Looper.getMainLooper());
            }
        });

        // The test waits only for a true entry, then compares the whole list, so a call on a
        // background thread or a second call would both fail the assertion.
        waitFor("the error", () -> onMainThread.contains(true));
        assertEquals(Arrays.asList(true), onMainThread);
    }

    @Test
    public void comingBackToTheForegroundUpdatesTheWebAppIncrementally() throws Exception {
        ActivityController<WebViewActivity> controller = startActivity();
        downloadAndStart(controller);
        // The backend's css file is rewritten with a modification time one minute ahead so that it
        // looks newer than the cached copy, and js/app.js is deleted so the update must remove it
        // locally.
        Path css = backend.root.resolve("css/app.css");
        Files.write(css, "body { color: #000000; }".getBytes());
        Files.setLastModifiedTime(css, FileTime.fromMillis(System.currentTimeMillis() + 60000));
        Files.delete(backend.root.resolve("js/app.js"));

        // Sending the activity through pause and stop, then restart and resume, takes it to the
        // background and back, which brings up the update question.
        controller.pause().stop();
        controller.restart().resume();
        waitFor("the update dialog", () -> app().getString(R.string.do_you_want_to_download).equals(dialogMessage()));
        // Accepting the dialog starts the incremental update; the test waits for the deleted file
        // to disappear before it checks the changed css and the untouched index.html.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        File folder = app().getConfig().getCacheFolder();
        waitFor("the unused file to go", () -> !new File(folder, "js/app.js").exists());
        assertEquals("body { color: #000000; }", new String(Files.readAllBytes(new File(folder, "css/app.css").toPath())));
        assertTrue(new File(folder, "index.html").exists());
        assertFalse(app().getManifest().getHashes().has("/js/app.js"));
        waitFor("home again", () -> page(controller.get()) != null);
    }

    @Test
    public void pagesOpenOfflineFromTheCacheAndOnlineFromTheBackend() throws Exception {
        unpackWebApp();
        // commit writes the property synchronously, so it is stored before the activity starts.
        app().getProperties().edit().putString("name", QUOTED).commit();
        WebViewActivity activity = startActivity().get();

        // The relative url "offline" resolves to "/offline" and opens from the cache at once, so
        // no wait is needed; "/news" comes from the backend and is waited for.
        send(activity, "app:openLink", "{\"url\": \"offline\"}");
        assertEquals("/offline", activity.getUrl());
        assertTrue(page(activity).contains("<title>Offline</title>"));
        assertTrue(page(activity).contains("\"name\":" + JSONObject.quote(QUOTED)));

        send(activity, "app:openLink", "{\"url\": \"/news\"}");
        waitFor("the online page", () -> page(activity) != null);
        assertTrue(page(activity).contains("<title>News </title>"));
        assertTrue(page(activity).contains("\"name\":" + JSONObject.quote(QUOTED)));

        send(activity, "app:openLink", "{\"url\": \"/news/42\"}");
        waitFor("the sub-page", () -> page(activity) != null);
        // The title shows that "/news/42" is served by the backend's news page with "/42" as the
        // remaining path.
        assertTrue(page(activity).contains("<title>News /42</title>"));
    }

    @Test
    public void withoutConnectionAFallbackPageOpensAndAnUnknownPageIsNotFound() throws Exception {
        unpackWebApp();
        WebViewActivity activity = startActivity().get();
        // The network is removed only after the start, so the cached web app is in place but no
        // backend page can load.
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);

        send(activity, "app:openLink", "{\"url\": \"/news\"}");
        assertTrue(page(activity).contains("<title>Offline</title>"));

        // "/news" could still show its fallback page, but "/missing" has none and brings up the
        // not-found dialog; the manifest reports sub-paths of /news as FALLBACK.
        send(activity, "app:openLink", "{\"url\": \"/missing\"}");
        assertEquals(app().getString(R.string.not_found), dialogMessage());
        assertEquals(Manifest.Status.FALLBACK, app().getManifest().getStatus("/news/1"));
    }

    @Test
    public void backReturnsToThePreviousPageAndHomeClearsTheHistory() throws Exception {
        unpackWebApp();
        // The "url" extra opens the activity on "login", which is shown as "/login".
        Intent intent = new Intent(app(), WebViewActivity.class).putExtra("url", "login");
        WebViewActivity activity = startActivity(intent).get();
        assertEquals("/login", activity.getUrl());
        send(activity, "app:webViewReady", "{}");
        send(activity, "app:openLink", "{\"url\": \"/offline\"}");
        send(activity, "app:webViewReady", "{}");

        // goBack removes the /offline fragment entirely and leaves /login visible again.
        send(activity, "app:goBack", "{}");
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("/login").isVisible());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("/offline"));
        assertEquals("/login", activity.getUrl());
        // The app:notifications event is expected after app:getNotifications, which shows that the
        // restored page still exchanges messages with the activity.
        send(activity, "app:getNotifications", "{}");
        fired(activity, "app:notifications");

        // goHome empties the back stack, so one back press then finishes the activity.
        send(activity, "app:goHome", "{}");
        send(activity, "app:webViewReady", "{}");
        assertEquals("/", activity.getUrl());
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aSetPropertyIsStoredAndThePageIsTold() throws Exception {
        unpackWebApp();
        WebViewActivity activity = startActivity().get();

        // Building the message with JSONObject escapes QUOTED correctly.
        send(activity, "app:setProperty", new JSONObject().put("name", "city").put("value", QUOTED).toString());

        assertEquals(QUOTED, app().getProperties().getString("city", null));
        // The event carries the properties as a JSON string, which is parsed again to read "city".
        String properties = fired(activity, "app:updateProperties").getString("properties");
        assertEquals(QUOTED, new JSONObject(properties).getString("city"));
    }

    @Test
    public void trackedStatsReachTheBackend() throws Exception {
        unpackWebApp();
        WebViewActivity activity = startActivity().get();

        send(activity, "app:stats.track", "{\"action\": \"video\", \"campaign\": \"spring\", \"custom\": \"intro\"}");

        waitFor("the stats post", () -> backend.stats.stream().anyMatch(s -> "video".equals(s.get("action"))));
        java.util.Map<String, String> stat = backend.stats.stream().filter(s -> "video".equals(s.get("action"))).findFirst().get();
        assertEquals("spring", stat.get("campaign"));
        assertEquals("intro", stat.get("custom"));
        // The referrer is the current page "/", and the type is "app".
        assertEquals("/", stat.get("referrer"));
        assertEquals("app", stat.get("type"));
        // Besides the tracked event, a "start" stat with referrer "/", a non-empty action_group
        // and an empty custom field must also reach the backend.
        assertTrue(backend.stats.stream().anyMatch(s -> "start".equals(s.get("action")) && "/".equals(s.get("referrer"))
                && !s.get("action_group").isEmpty() && s.get("custom").isEmpty()));
    }
}
