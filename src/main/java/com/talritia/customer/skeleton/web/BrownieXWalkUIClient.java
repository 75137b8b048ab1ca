/*
 * Customizes an XWalk view's UI callbacks. The back key is kept from the page, console output goes
 * to the Android log, and file-chooser requests first ask for storage permissions. Page load start
 * and stop are each posted as a "load" event on the default EventBus. Events travel both ways
 * through the stored view: fireEvent runs JavaScript in the page, while handleEvent wraps a name
 * and JSON data in a WebViewEvent for native subscribers.
 */
package com.talritia.customer.skeleton.web;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.ValueCallback;

import com.talritia.customer.skeleton.WebViewActivity;
import com.talritia.customer.skeleton.events.WebViewEvent;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.xwalk.core.XWalkUIClient;
import org.xwalk.core.XWalkView;

public class BrownieXWalkUIClient extends XWalkUIClient {
    /**
     * Suffix removed from incoming event names, so "load.NOT_PROVIDED" is posted as "load".
     */
    public static final String EVENT_HASH = "NOT_PROVIDED";
    public static final String TAG = "BrownieXWalkUIClient";
    private XWalkView mWebView;

    public BrownieXWalkUIClient(XWalkView view) {
        super(view);
        mWebView = view;
    }

    @Override
    public boolean shouldOverrideKeyEvent(XWalkView view, KeyEvent event) {
        // The back key is always taken away from the web view
        return ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) || super.shouldOverrideKeyEvent(view, event));
    }

    @Override
    public boolean onConsoleMessage(XWalkView view, String message, int lineNumber,
            String sourceId, ConsoleMessageType messageType)
    {
        Log.i("WebView", "[" + messageType.name() + "] " + message + " on " + sourceId + " at line " + lineNumber);

        return true;
    }

    @Override
    public void onPageLoadStarted(XWalkView view, String url) {
        super.onPageLoadStarted(view, url);
        // Posts the same "load" name as onPageLoadStopped, so subscribers cannot tell start from
        // stop by name alone.
        handleEvent("load", new JSONObject());
    }

    @Override
    public void onPageLoadStopped(XWalkView view, String url, LoadStatus status) {
        super.onPageLoadStopped(view, url, status);
        handleEvent("load", new JSONObject());
    }

    @Override
    public void openFileChooser(XWalkView view, ValueCallback<Uri> uploadFile, String acceptType, String capture) {
        Log.i(TAG, "openFileChooser() " + view + " " + uploadFile + " " + acceptType + " " + capture);

        // Runtime permission checks only run from API 16 up; on older versions the chooser opens
        // without them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            int authorizationResult = ActivityCompat.checkSelfPermission(view.getContext(),
                    android.Manifest.permission.READ_EXTERNAL_STORAGE);
            int writeAuthorizationResult = ActivityCompat.checkSelfPermission(view.getContext(),
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

            // If either storage permission is missing, both are requested together under
            // WebViewActivity.REQUEST_EXTERNAL_STORAGE. The view's context must be an Activity, or
            // the cast throws.
            if ((authorizationResult != PackageManager.PERMISSION_GRANTED)
                || (writeAuthorizationResult != PackageManager.PERMISSION_GRANTED))
            {
                ActivityCompat.requestPermissions((Activity) (view.getContext()),
                        new String[] {
                                android.Manifest.permission.READ_EXTERNAL_STORAGE,
                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                        }, WebViewActivity.REQUEST_EXTERNAL_STORAGE
                );
            }
        }

        // The chooser opens right away, without waiting for the permission result.
        super.openFileChooser(view, uploadFile, acceptType, capture);
    }

    public void fireEvent(String eventName, JSONObject data) {
        // The name goes inside single quotes as-is and the JSON text becomes the data argument, so
        // ("load", {}) runs window.Titanium.App.fireEvent('load', {}, false); no result is passed
        // back.
        mWebView.evaluateJavascript("window.Titanium.App.fireEvent('" + eventName + "', " + data.toString() + ", false);", null);
    }

    public void handleEvent(String eventName, JSONObject data) {
        // Every ".NOT_PROVIDED" in the name is removed before lookup, so "tap.NOT_PROVIDED"
        // becomes "tap".
        EventBus.getDefault().post(WebViewEvent.getEventForName(mWebView, eventName.replace("." + EVENT_HASH, ""), data));
    }
}
