/*
 * Wraps a notification JSON object so it can be shown as a system notification or as an alert in
 * the web view activity. Both paths delegate to the notification database.
 */
package com.talritia.customer.skeleton.events;

import android.content.Context;

import com.talritia.customer.skeleton.WebViewActivity;
import com.talritia.customer.skeleton.base.NotificationDatabase;

import org.json.JSONObject;
import org.xwalk.core.XWalkView;

public class HandleNotificationEvent extends WebViewEvent {

    /**
     * Builds the event with no web view, using the notification itself as the argument object
     * under a fixed name.
     */
    public HandleNotificationEvent(JSONObject notification) {
        super(null, "app:handleNotification", notification);
    }

    public HandleNotificationEvent(XWalkView webView, String name, JSONObject arguments) {
        super(webView, name, arguments);
    }

    public JSONObject getNotification() {
        return getArguments();
    }

    public void showNotification(Context context, NotificationDatabase notificationDatabase) {
        notificationDatabase.showNotification(context, getNotification());
    }

    public void showAlert(WebViewActivity webViewActivity, NotificationDatabase notificationDatabase) {
        notificationDatabase.showAlertNotification(webViewActivity, getNotification());
    }

}
