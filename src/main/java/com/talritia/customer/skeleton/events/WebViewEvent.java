/*
 * Turns an event name coming from a web view into an event object, together with the view that
 * raised it and its JSON arguments. getEventForName looks for a class named after the event and
 * builds it by reflection. If that class cannot be found or built, it falls back to a plain
 * WebViewEvent, so callers always get a non-null event.
 */
package com.talritia.customer.skeleton.events;

import android.util.Log;

import org.json.JSONObject;
import org.xwalk.core.XWalkView;

public class WebViewEvent {

    public static WebViewEvent getEventForName(XWalkView webView, String name, JSONObject arguments) {
        WebViewEvent event;
        try {
            // Every "app:" is removed and the rest is split on dots, with the first letter of each
            // part upper-cased; for example "app:webView.ready" gives "WebViewReady", so the class
            // looked up is WebViewReadyEvent. An empty part, as in "a..b", makes substring throw,
            // and a null name throws too; both end in the fallback below.
            String[] nameParts = name.replace("app:", "").split("\\.");
            StringBuilder className = new StringBuilder();
            for (String word : nameParts) {
                className.append(word.substring(0, 1).toUpperCase());
                className.append(word.substring(1));
            }
            Log.d("WebViewEvent", "Look for: 'com.talritia.customer.skeleton.events." + className.toString() + "Event'");
            Class<?> eventClass = Class.forName("com.talritia.customer.skeleton.events." + className.toString() + "Event");
            // getConstructor only finds public constructors, so a subclass needs a public
            // (XWalkView, String, JSONObject) constructor. A class found that is not a
            // WebViewEvent fails the cast, and that also goes to the fallback.
            event = (WebViewEvent) eventClass.getConstructor(XWalkView.class, String.class, JSONObject.class).newInstance(webView, name, arguments);

        } catch (Exception e) {
            Log.e("WebViewEvent", "No event class for '" + name + "' using WebViewEvent instead.", e);
            event = new WebViewEvent(webView, name, arguments);
        }

        return event;
    }
    protected XWalkView mWebView;
    protected String name;
    protected JSONObject mArguments;

    protected WebViewEvent(XWalkView webView, String name, JSONObject arguments) {
        this.mWebView = webView;
        this.name = name;
        this.mArguments = arguments;
    }

    public XWalkView getWebView() {
        return mWebView;
    }

    public String getName() {
        return name;
    }

    public JSONObject getArguments() {
        return mArguments;
    }
}
