/*
 * Exposes methods to page JavaScript through the XWalk bridge. Console-style calls go to the
 * Android log under a tag for each level. Named events arrive with JSON text, are parsed, and are
 * handed to the shared UI client, which posts them on the event bus.
 */
package com.talritia.customer.skeleton.web;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;
import org.xwalk.core.JavascriptInterface;

public class BrownieJavaScriptInterface {
    private BrownieXWalkUIClient mClient;

    public BrownieJavaScriptInterface(BrownieXWalkUIClient client) {
        mClient = client;
    }

    @JavascriptInterface
    public void log(String message) {
        Log.i("console.log", message);
    }

    @JavascriptInterface
    public void info(String message) {
        Log.i("console.info", message);
    }

    @JavascriptInterface
    public void debug(String message) {
        Log.d("console.debug", message);
    }

    @JavascriptInterface
    public void warn(String message) {
        Log.w("console.warn", message);
    }

    @JavascriptInterface
    public void error(String message) {
        Log.e("console.error", message);
    }

    @JavascriptInterface
    public void handleEvent(String eventName, String rawData) {
        try {
            // Blank-like text, including the literal strings "undefined" and "null" that
            // JavaScript may pass, yields an empty object instead of a parse error.
            JSONObject data = (!isEmpty(rawData)) ? new JSONObject(rawData) : new JSONObject();

            mClient.handleEvent(eventName, data);
        } catch (JSONException e) {
            Log.e("BrownieJSInterface", "Failed to parse JSON " + rawData);
            // On malformed JSON the event still reaches the client, with empty data.
            mClient.handleEvent(eventName, new JSONObject());
        }
    }

    protected boolean isEmpty(String arg) {
        return (arg == null || arg.isEmpty() || arg.equals("undefined") || arg.equals("null"));
    }
}
