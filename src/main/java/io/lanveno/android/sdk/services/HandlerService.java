/*
 * Wraps a started HandlerThread and a Handler on its looper, so posted work runs in order on one
 * background thread; after quit, post and removeCallbacks do nothing.
 */
package io.lanveno.android.sdk.services;

import android.os.Handler;
import android.os.HandlerThread;

public class HandlerService {

	private HandlerThread thread;
	private Handler handler;

	public HandlerService(String threadName, int threadPriority) {
		thread = new HandlerThread(threadName, threadPriority);
		thread.start();
		handler = new Handler(thread.getLooper());
	}

	public void post(Runnable runnable) {
		if (handler != null) {
			handler.post(runnable);
		}
	}

	public void removeCallbacks(Runnable runnable) {
		if (handler != null) {
			handler.removeCallbacks(runnable);
		}
	}

	public void quit() {
		thread.quit();
		handler = null;
	}

}
