package com.talritia.customer.skeleton.base;

import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.talritia.customer.skeleton.CustomerApplication;
import com.talritia.customer.skeleton.http.HttpWrapper;

import java.util.UUID;

/**
 * Class to send statistics per http to the server
 */
public final class Statistic {

    /**
     * Method to track statistic to host
     *
     * @param url      Current page url from webview
     * @param type     Action type of app like open
     * @param group    Can we all events like EXIT as navigation
     */
    public static void track(String url, String type, String group) {
        track(url, type, group, "");
    }

    /**
     * Method to track statistic to host
     *
     * @param url      Current page url from webview
     * @param type     Action type of app like open
     * @param group    Can we all events like EXIT as navigation
     * @param custom   Custom value
     */
    public static void track(String url, String type, String group, String custom) {
        track(url, type, "", group, custom);
    }

    /**
     * Method to track statistic to host
     *
     * @param url      Current page url from webview
     * @param type     Action type of app like open
     * @param campaign Option value of campaign
     * @param group    Can we all events like EXIT as navigation
     */
    public static void track(String url, final String type, String campaign, final String group, String custom) {
        // The request is posted asynchronously to baseURI + "/" + stats.trackingScriptSubURI; the
        // response body is ignored and only the sent params are logged.
        Config config = CustomerApplication.getInstance().getConfig();

        final HttpWrapper.Params params = new HttpWrapper.Params();
        params.add("type", "app");
        params.add("campaign", campaign);
        // The same install id goes with every event, so events can be grouped per device.
        params.add("uuid", getUUID(CustomerApplication.getInstance()));
        params.add("action", type);
        params.add("action_group", group);
        params.add("custom", custom);
        params.add("os", "Android/" + Build.VERSION.RELEASE);
        params.add("referrer", url);

        HttpWrapper.POST(config.get("baseURI") + "/" + config.get("stats.trackingScriptSubURI"), params).asyncExecute(new HttpWrapper.StringHandler() {
            @Override
            public void onResponse(HttpWrapper.Response response, String content) {
                Log.d("Statistic", "Stats: " + params);
            }
        });
    }

    /**
     * Hold unique id to identify same user
     */
    private static String getUUID(CustomerApplication application) {
        // The id persists in the app properties. It is stored wrapped in double quotes, and the
        // first and last characters are cut off on return, e.g. "\"ab-12\"" gives "ab-12".
        SharedPreferences prefs = application.getProperties();
        String identifier = prefs.getString("uuid", null);

        if (identifier == null || identifier.isEmpty()) {
            identifier = "\"" + UUID.randomUUID().toString() + "\"";

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("uuid", identifier);
            editor.commit();
        }

        return identifier.substring(1, identifier.length() - 1);
    }
}
