/*
 * Stand-in for the web runtime (a renderer, not served by any registry): a plain replacement that
 * hands page content, scripts and JavaScript interfaces on to an android.webkit.WebView.
 */
package org.xwalk.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class XWalkInitializer {
    public interface XWalkInitListener {
        void onXWalkInitStarted();
        void onXWalkInitCancelled();
        void onXWalkInitFailed();
        void onXWalkInitCompleted();
    }

    private XWalkInitListener mListener;

    public XWalkInitializer(XWalkInitListener listener, Context context) {
        mListener = listener;
    }

    /**
     * The runtime is the platform's web view, so it is ready at once: completion is reported on
     * the main thread.
     */
    public boolean initAsync() {
        mListener.onXWalkInitStarted();
        new Handler(Looper.getMainLooper()).post(mListener::onXWalkInitCompleted);
        return true;
    }
}
