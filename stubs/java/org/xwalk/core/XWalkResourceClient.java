/*
 * Stand-in for the web runtime (a renderer, not served by any registry): a plain replacement that
 * hands page content, scripts and JavaScript interfaces on to an android.webkit.WebView.
 */
package org.xwalk.core;

public class XWalkResourceClient {
    public XWalkResourceClient(XWalkView view) {
    }

    public void onLoadFinished(XWalkView view, String url) {
    }
}
