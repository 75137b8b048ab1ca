/*
 * Stand-in for the web runtime (a renderer, not served by any registry): a plain replacement that
 * hands page content, scripts and JavaScript interfaces on to an android.webkit.WebView.
 */
package org.xwalk.core;

import android.content.Context;

public abstract class XWalkDownloadListener {
    public XWalkDownloadListener(Context context) {
    }

    public abstract void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType,
            long contentLength);
}
