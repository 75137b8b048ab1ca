/*
 * Handles continuous location requests from the web view. Each bindListener call creates a
 * LocationHandler that subscribes to the location service and is kept in a static list shared with
 * GetCurrentLocationEvent. Each location update becomes a JSON response passed to the caller's
 * callback. Updates keep arriving until clearListener unsubscribes every stored handler and
 * empties the list.
 */
package com.talritia.customer.skeleton.events;

import android.location.Location;
import android.os.Build;

import com.talritia.customer.skeleton.location.LocationService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.xwalk.core.XWalkView;

public class StartUpdatingLocationEvent extends WebViewEvent {

    /**
     * Receives every response a handler builds, successes and errors alike.
     */
    public interface Callback {
        void onLocationResult(JSONObject response);
    }

    public static class LocationHandler implements LocationService.OnLocation {

        private LocationService mLocationService;
        private String mEventId;
        private Callback mCallback;

        public LocationHandler(String eventId, LocationService locationService, Callback callback) {
            mEventId = eventId;
            mCallback = callback;
            mLocationService = locationService;
            // Subscribes in the constructor, so a handler gets updates as soon as it exists; only
            // unbind stops them.
            mLocationService.addListener(this);
        }

        public void unbind() {
            mLocationService.removeListener(this);
        }

        @Override
        public void onCurrentLocation(Location location) {
            if (location != null) {
                try {
                    // The English locale fixes day and month names regardless of device language;
                    // the offset comes from the default time zone.
                    SimpleDateFormat format = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.ENGLISH);

                    JSONObject result = new JSONObject();
                    result.put("timestamp", format.format(new Date(location.getTime())));
                    result.put("latitude", location.getLatitude());
                    result.put("longitude", location.getLongitude());
                    result.put("accuracy_horizontal", location.getAccuracy());
                    result.put("altitude", location.getAltitude());
                    // Vertical accuracy needs API 26 and a fix that reports it; otherwise the
                    // horizontal accuracy is reused.
                    result.put("accuracy_vertical", Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && location.hasVerticalAccuracy() ? location.getVerticalAccuracyMeters() : location.getAccuracy());

                    JSONObject response = new JSONObject();
                    response.put("eventId", mEventId);
                    response.put("result", result);
                    mCallback.onLocationResult(response);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    JSONObject response = new JSONObject();
                    response.put("eventId", mEventId);
                    response.put("error", "Empty response");
                    // org.json's put with a null value removes the key, so "result" is absent here
                    // rather than null.
                    response.put("result", null);
                    mCallback.onLocationResult(response);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onDismiss() {
            // Reports a denial in the same shape as the empty-location case; this base handler
            // stays subscribed.
            try {
                JSONObject response = new JSONObject();
                response.put("eventId", mEventId);
                response.put("error", "Location request denied");
                response.put("result", null);
                mCallback.onLocationResult(response);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Static and shared by every instance. Single-shot handlers that already unsubscribed also
     * remain here until clearListener.
     */
    private static List<LocationHandler> sHandlers;

    static {
        sHandlers = new LinkedList<>();
    }

    public StartUpdatingLocationEvent(XWalkView webView, String name, JSONObject arguments) {
        super(webView, name, arguments);
    }

    /**
     * AsyncWebViewEvent identifier.
     *
     * @return Action identifier value.
     */
    public String getEventId() {
        return mArguments.optString("eventId");
    }

    public void bindListener(LocationService locationService, Callback callback) {
        // Each call adds another subscribed handler, so binding twice delivers every update to the
        // callback twice.
        sHandlers.add(new LocationHandler(getEventId(), locationService, callback));
    }

    public static void addHandler(LocationHandler locationHandler) {
        sHandlers.add(locationHandler);
    }

    /**
     * Unbinds each handler before clearing, so no dropped handler keeps receiving updates.
     */
    public static void clearListener() {
        for (LocationHandler handler : sHandlers) {
            handler.unbind();
        }
        sHandlers.clear();
    }
}
