/*
 * Serves a one-shot location request. bindListener adds a SingleLocationHandler to the shared list
 * in StartUpdatingLocationEvent, and the handler subscribes to the location service and starts a
 * ten-second timer. The first location cancels the timer, unsubscribes and reports; if the timer
 * expires first, onDismiss unsubscribes and reports a denial error.
 */
package com.talritia.customer.skeleton.events;

import android.location.Location;
import android.os.CountDownTimer;

import com.talritia.customer.skeleton.location.LocationService;

import org.json.JSONObject;
import org.xwalk.core.XWalkView;

public class GetCurrentLocationEvent extends WebViewEvent {

    public class SingleLocationHandler extends StartUpdatingLocationEvent.LocationHandler {

        private Timer mTimeout;

        private class Timer extends CountDownTimer {

            public Timer(long millisInFuture, long countDownInterval) {
                super(millisInFuture, countDownInterval);
            }

            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                onDismiss();
            }
        }

        public SingleLocationHandler(String eventId, LocationService locationService, StartUpdatingLocationEvent.Callback callback) {
            super(eventId, locationService, callback);
            // Interval equals duration, so onTick has nothing between start and the single
            // onFinish after 10000 ms.
            mTimeout = new Timer(10000, 10000);
            mTimeout.start();
        }

        @Override
        public void onCurrentLocation(Location location) {
            mTimeout.cancel();
            unbind();
            super.onCurrentLocation(location);
        }

        @Override
        public void onDismiss() {
            unbind();
            super.onDismiss();
        }

    }

    public GetCurrentLocationEvent(XWalkView webView, String name, JSONObject arguments) {
        super(webView, name, arguments);
    }

    public void bindListener(LocationService locationService, StartUpdatingLocationEvent.Callback callback) {
        // The null event id means responses carry no eventId key, because org.json's put with a
        // null value removes the key.
        StartUpdatingLocationEvent.addHandler(new SingleLocationHandler(null, locationService, callback));
    }

}
