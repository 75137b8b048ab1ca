package com.talritia.customer.skeleton;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.talritia.customer.skeleton.base.Config;
import com.talritia.customer.skeleton.location.LocationService;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import io.lanveno.android.sdk.BeaconDevice;
import io.lanveno.android.sdk.stats.StatsHandler;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;
import org.xwalk.core.XWalkView;

import stubs.BackendServer;

/**
 * Starts the backend stand-in for each test and clears the state that the app keeps in static
 * fields, which outlives a test in Robolectric's sandbox.
 */
public abstract class AppTestCase {
    protected BackendServer backend;

    @Before
    public void startBackend() throws Exception {
        // no browser with custom tabs is installed
        shadowOf(app()).declareActionUnbindable("android.support.customtabs.action.CustomTabsService");
        Config config = app().getConfig();
        backend = BackendServer.start(config.get("baseURI"), config.get("cache.archiveResourceSubURI"),
                config.get("stats.trackingScriptSubURI"));
    }

    @After
    public void stopBackend() throws Exception {
        backend.stop();
        setStatic(EventBus.class, "defaultInstance", null);
        setStatic(LocationService.class, "sInstance", null);
        setStatic(LocationService.class, "sCanceled", false);
        setStatic(LocalBroadcastManager.class, "mInstance", null);
        StatsHandler.clearCustomDefault();
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected static CustomerApplication app() {
        return CustomerApplication.getInstance();
    }

    /**
     * Puts the sample web app into the cache folder, as an earlier download would have.
     */
    protected void unpackWebApp() throws Exception {
        File folder = app().getConfig().getCacheFolder();
        try (Stream<Path> files = Files.walk(backend.root)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path target = folder.toPath().resolve(backend.root.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(file, target);
                }
            }
        }
        app().getManifest(true);
    }

    protected static ActivityController<WebViewActivity> startActivity() {
        return startActivity(null);
    }

    /**
     * Starts the activity with the given intent (null: the launcher's) and lets it settle.
     */
    protected static ActivityController<WebViewActivity> startActivity(Intent intent) {
        ActivityController<WebViewActivity> controller = Robolectric.buildActivity(WebViewActivity.class, intent).setup();
        idle();
        return controller;
    }

    /**
     * Plays an installed app whose activity answers the intent.
     */
    protected static void installApp(Intent intent, String packageName, String activityName) {
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = packageName;
        app.activityInfo.name = activityName;
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(intent, app);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds, while background tasks go on.
     */
    protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        BeaconDevice.waitFor(what, condition);
    }

    /**
     * The web view of the page that the activity has open, or null before it is there.
     */
    protected static WebView webView(WebViewActivity activity) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(activity.getUrl());
        if (fragment == null || fragment.getView() == null) {
            return null;
        }
        ViewGroup container = fragment.getView().findViewById(R.id.web_view_fragment);
        return (WebView) ((XWalkView) container.getChildAt(0)).getChildAt(0);
    }

    /**
     * The content loaded into the open page's web view, or null.
     */
    protected static String page(WebViewActivity activity) {
        WebView webView = webView(activity);
        ShadowWebView.LoadDataWithBaseURL data = webView != null ? shadowOf(webView).getLastLoadDataWithBaseURL() : null;
        return data != null ? data.data : null;
    }

    protected static String lastScript(WebViewActivity activity) {
        return shadowOf(webView(activity)).getLastEvaluatedJavascript();
    }

    /**
     * The arguments of the event that the app fired last into the page, which must be the named
     * one.
     */
    protected static JSONObject fired(WebViewActivity activity, String event) throws Exception {
        String script = lastScript(activity);
        assertTrue(script, script.startsWith("window.Titanium.App.fireEvent('" + event + "', "));
        return new JSONObject(script.substring(script.indexOf(", ") + 2, script.lastIndexOf(", false);")));
    }

    /**
     * Starts on the unpacked web app with its home page shown.
     */
    protected WebViewActivity openHome() throws Exception {
        unpackWebApp();
        WebViewActivity activity = startActivity().get();
        send(activity, "app:webViewReady", "{}");
        return activity;
    }

    /**
     * Sends an event as the page's JavaScript bridge does.
     */
    protected static void send(WebViewActivity activity, String name, String json) throws Exception {
        activity.handleEvent(name, new JSONObject(json));
        idle();
    }

    protected static String dialogMessage() {
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }
}
