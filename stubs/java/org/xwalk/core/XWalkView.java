/*
 * Stand-in for the web runtime (a renderer, not served by any registry): a plain replacement that
 * hands page content, scripts and JavaScript interfaces on to an android.webkit.WebView.
 */
package org.xwalk.core;

import android.content.Context;
import android.content.Intent;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.FrameLayout;

/**
 * Unlike Crosswalk's XWalkView, the UI client set here is told only of page loads, never of key
 * events, console messages or file choosers.
 */
public class XWalkView extends FrameLayout {
    private WebView mWebView;
    private XWalkUIClient mUIClient;
    private XWalkResourceClient mResourceClient;
    private XWalkSettings mSettings;

    public XWalkView(Context context) {
        super(context);
        mWebView = new WebView(context);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mSettings = new XWalkSettings(mWebView.getSettings());
        addView(mWebView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setUIClient(XWalkUIClient client) {
        mUIClient = client;
    }

    public void setResourceClient(XWalkResourceClient client) {
        mResourceClient = client;
    }

    public void setDownloadListener(XWalkDownloadListener listener) {
        mWebView.setDownloadListener(listener::onDownloadStart);
    }

    public void setUserAgentString(String userAgent) {
        mWebView.getSettings().setUserAgentString(userAgent);
    }

    public String getXWalkVersion() {
        return "stand-in";
    }

    public XWalkSettings getSettings() {
        return mSettings;
    }

    public void addJavascriptInterface(Object object, String name) {
        mWebView.addJavascriptInterface(object, name);
    }

    /**
     * Loads content under the given base URL and reports the page load to the clients.
     */
    public void load(String url, String content) {
        // Crosswalk loads url itself when content is null, unlike here; both clients hear the load
        // finished before the asynchronous WebView load has.
        if (mUIClient != null) {
            mUIClient.onPageLoadStarted(this, url);
        }
        mWebView.loadDataWithBaseURL(url, content, "text/html", "UTF-8", null);
        if (mUIClient != null) {
            mUIClient.onPageLoadStopped(this, url, XWalkUIClient.LoadStatus.FINISHED);
        }
        if (mResourceClient != null) {
            mResourceClient.onLoadFinished(this, url);
        }
    }

    public void evaluateJavascript(String script, ValueCallback<String> callback) {
        mWebView.evaluateJavascript(script, callback);
    }

    public void clearFormData() {
        mWebView.clearFormData();
    }

    public void clearCache(boolean includeDiskFiles) {
        mWebView.clearCache(includeDiskFiles);
    }

    public void clearSslPreferences() {
        mWebView.clearSslPreferences();
    }

    public void pauseTimers() {
        mWebView.pauseTimers();
    }

    public void resumeTimers() {
        mWebView.resumeTimers();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onDestroy() {
        mWebView.destroy();
    }
}
