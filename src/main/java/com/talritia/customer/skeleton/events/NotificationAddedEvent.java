package com.talritia.customer.skeleton.events;

import android.content.Context;

import com.talritia.customer.skeleton.WebViewActivity;
import com.talritia.customer.skeleton.base.NotificationDatabase;

import org.json.JSONObject;

/**
 * Plain EventBus event, not a WebViewEvent. BeaconEventListener posts it after storing the
 * notification.
 */
public class NotificationAddedEvent {

    /**
     * Notification data.
     */
    private JSONObject mNotification;

    /**
     * Create event.
     *
     * @param notification The notification data.
     */
    public NotificationAddedEvent(JSONObject notification) {
        mNotification = notification;
    }

    /**
     * Get notification data.
     *
     * @return Notification data.
     */
    public JSONObject getNotification() {
        return mNotification;
    }

    /**
     * Show the notification as system notification.
     *
     * @param context              Context.
     * @param notificationDatabase Notification database.
     */
    public void showNotification(Context context, NotificationDatabase notificationDatabase) {
        // Either display path can be used. The event itself never triggers one, so a subscriber
        // must call it.
        notificationDatabase.showNotification(context, mNotification);
    }

    /**
     * Shows the notification as popup notification.
     *
     * @param webViewActivity      Webview activity.
     * @param notificationDatabase Notification database.
     */
    public void showAlert(WebViewActivity webViewActivity, NotificationDatabase notificationDatabase) {
        notificationDatabase.showAlertNotification(webViewActivity, mNotification);
    }
}
