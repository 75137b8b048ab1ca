/*
 * Stand-in for the web runtime (a renderer, not served by any registry): a plain replacement that
 * hands page content, scripts and JavaScript interfaces on to an android.webkit.WebView.
 */
package org.xwalk.core;

import android.app.Activity;

public class XWalkUpdater {
    public interface XWalkUpdateListener {
        void onXWalkUpdateCancelled();
    }

    private XWalkUpdateListener mListener;

    public XWalkUpdater(XWalkUpdateListener listener, Activity activity) {
        mListener = listener;
    }

    /**
     * There is no runtime to download here: the update is reported as cancelled.
     */
    public boolean updateXWalkRuntime() {
        mListener.onXWalkUpdateCancelled();
        return false;
    }
}
