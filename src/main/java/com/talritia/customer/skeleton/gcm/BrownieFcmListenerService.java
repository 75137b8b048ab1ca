/*
 * Turns incoming Firebase data messages into stored notifications. A message is handled only when
 * its "title" and "data" entries are both non-empty. "data" is parsed as JSON, and its url, event
 * and custom fields are copied beside the title into a new object. That object is added to the
 * application's notification database and then posted as a NotificationAddedEvent on the default
 * EventBus.
 */
package com.talritia.customer.skeleton.gcm;

import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.talritia.customer.skeleton.CustomerApplication;
import com.talritia.customer.skeleton.events.NotificationAddedEvent;

import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class BrownieFcmListenerService extends FirebaseMessagingService {

    public static final String TAG = "FCM";

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        String title = data.get("title");
        String jsonString = data.get("data");

        if(!TextUtils.isEmpty(title) && !TextUtils.isEmpty(jsonString)) {
            try {
                JSONObject serverJson = new JSONObject(jsonString);
                JSONObject dataJson = new JSONObject();
                dataJson.put("message", title);
                dataJson.put("url", serverJson.optString("url"));
                dataJson.put("event", serverJson.optString("event"));
                // A missing or non-object "custom" yields null, and put with a null value leaves
                // the key out of dataJson.
                dataJson.put("custom", serverJson.optJSONObject("custom"));

                CustomerApplication.getInstance().getNotificationDatabase().add(dataJson);
                EventBus.getDefault().post(new NotificationAddedEvent(dataJson));

            } catch(JSONException jsonException) {
                // Malformed JSON is only logged; nothing is stored or posted.
                jsonException.printStackTrace();
            }
        }
    }
}
