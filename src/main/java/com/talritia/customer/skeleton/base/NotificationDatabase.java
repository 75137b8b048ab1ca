/*
 * Stores push notifications as JSON strings in the private "notifications" SharedPreferences file,
 * one entry per uuid, and shows them as system notifications or in-app dialogs. add fills in a
 * missing uuid, datetime, event and read flag before saving, while get, getNotifications,
 * markAsRead and remove read or change the stored entries. A tapped system notification opens
 * WebViewActivity with the uuid as an extra. The dialog's confirm button goes through
 * handleNotification, which marks the entry read and hands its event to the activity.
 */
package com.talritia.customer.skeleton.base;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.TextView;

import com.talritia.customer.skeleton.CustomerApplication;
import com.talritia.customer.skeleton.R;
import com.talritia.customer.skeleton.WebViewActivity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationDatabase {
    /**
     * Static, so every instance shares one counter, which serves as both the PendingIntent request
     * code and the notification id; each shown notification increments it.
     */
    private static int sNotificationId = 0;
    /**
     * SimpleDateFormat keeps internal state, so this shared instance is used from add only; the
     * time is formatted in the device's default time zone.
     */
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

    private SharedPreferences mPreferences;
    private Config mConfig;

    public NotificationDatabase(Context context, Config config) {
        mConfig = config;
        mPreferences = context.getSharedPreferences("notifications", Context.MODE_PRIVATE);
    }

    /**
     * Returns an empty object both for an unknown uuid and for a stored value that is not valid
     * JSON, so callers cannot tell the two apart.
     */
    public JSONObject get(String uuid) {
        try {
            return new JSONObject(mPreferences.getString(uuid, "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /**
     * Changes the passed object in place. A notification that already has a uuid replaces any
     * stored entry with the same uuid instead of adding a duplicate.
     */
    public void add(JSONObject notification) {
        String uuid;

        if (!hasValue(notification, "uuid")) {
            uuid = UUID.randomUUID().toString();
            putString(notification, "uuid", uuid);
        } else {
            uuid = notification.optString("uuid");
        }

        if (!hasValue(notification, "datetime")) {
            putString(notification, "datetime", DATE_FORMAT.format(new Date()));
        }

        // An existing event is kept. For example, a relative url such as "/page" has a null host
        // and becomes app:openLink, and a host equal to the baseURI host or ending in one of the
        // pattern's suffixes also becomes app:openLink. Any other host becomes app:openExternal.
        if (!hasValue(notification, "event") && hasValue(notification, "url")) {
            Pattern regExp = Pattern.compile("(mo-bro\\.com|mobile-brownie\\.com|\\.mobi)$", Pattern.CASE_INSENSITIVE);
            Uri appUrl = Uri.parse(mConfig.get("baseURI"));
            Uri url = Uri.parse(notification.optString("url"));
            String host = url.getHost();

            if (host == null || host.equals(appUrl.getHost()) || regExp.matcher(host).find()) {
                putString(notification, "event", "app:openLink");
            } else {
                putString(notification, "event", "app:openExternal");
            }
        }

        // Only a missing or null flag is defaulted, so a stored true survives being added again.
        if (!notification.has("read") || notification.isNull("read")) {
            putBoolean(notification, "read", false);
        }

        // commit writes synchronously, so the entry is on disk before add returns.
        mPreferences.edit().putString(uuid, notification.toString()).commit();
    }

    /**
     * Does nothing, and fires no event, for a uuid that is not stored. Otherwise the activity
     * receives the updated object with read set to true.
     */
    public void markAsRead(WebViewActivity activity, String uuid) {
        try {
            if (mPreferences.contains(uuid)) {
                JSONObject notification = new JSONObject(mPreferences.getString(uuid, "{}"));
                notification.put("read", true);
                mPreferences.edit().putString(uuid, notification.toString()).commit();
                activity.fireEvent("webview:notificationRead", notification);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void remove(String uuid) {
        mPreferences.edit().remove(uuid).commit();
    }

    /**
     * Entry order follows the map returned by getAll, not insertion or datetime. Values that fail
     * to parse are logged and left out.
     */
    public JSONArray getNotifications() {
        JSONArray result = new JSONArray();

        for (Object object : mPreferences.getAll().values()) {
            try {
                result.put(new JSONObject(object.toString()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    public void showNotification(Context context, JSONObject notification) {
        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        String message = notification.optString("message");
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // The notification's uuid is passed along so the activity can load and handle it when the
        // user taps it.
        intent.putExtra("notification", notification.optString("uuid"));

        // getIdentifier returns 0 when the app has no drawable with that name, which triggers the
        // fallback icon.
        int smallIcon = context.getResources().getIdentifier("appicon_monochrome", "drawable", context.getPackageName());
        if (smallIcon == 0) {
            smallIcon = R.drawable.ic_stat_social_notifications_on;
        }

        // Extras are not part of intent matching, so each notification gets its own request code;
        // otherwise FLAG_CANCEL_CURRENT would cancel the intent of the one shown before.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
            .setSmallIcon(smallIcon)
            .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.appicon))
            .setAutoCancel(true)
            .setGroup(context.getString(R.string.app_name))
            .setContentTitle(CustomerApplication.getInstance().getConfig().get("title"))
            .setContentText(message)
            .setTicker(message)
            .setDefaults(NotificationCompat.DEFAULT_VIBRATE)
            .setLights(Color.WHITE, 500, 5000)
            .setContentIntent(PendingIntent.getActivity(context, sNotificationId, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT));

        // With the sound flag on, the app's raw resource "push" is played; otherwise the system's
        // default notification sound is used.
        if (mConfig.getBoolean("sound", false)) {
            builder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/raw/push"));
        } else {
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }

        manager.notify(sNotificationId++, builder.build());
    }

    public void showAlertNotification(final WebViewActivity activity, final JSONObject notification) {
        // Converts 5 dp to pixels for the current screen, e.g. 10 px at density 2.0.
        int padding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, activity.getResources().getDisplayMetrics());
        TextView title = new TextView(activity);
        title.setText(notification.optString("message"));
        title.setPadding(padding, padding, padding, padding);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
            .setCustomTitle(title);

        // With an event or url, the dialog offers a choice. OK marks the entry read and dispatches
        // it, while the negative button only closes the dialog and leaves the entry unread.
        if (hasAction(notification)) {
            builder.setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handleNotification(activity, notification);
                }
            }).setNegativeButton(activity.getString(R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        } else {
            builder.setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    markAsRead(activity, notification.optString("uuid"));
                    dialog.dismiss();
                }
            });
        }

        builder.create().show();
    }

    /**
     * Events starting with "webview:" go to fireEvent and all others to handleEvent. An entry with
     * only a url still has an event here if it went through add.
     */
    private void handleNotification(WebViewActivity webView, JSONObject notification) {
        markAsRead(webView, notification.optString("uuid"));
        String event = notification.optString("event");

        if (event.startsWith("webview:")) {
            webView.fireEvent(event, notification);
        } else {
            webView.handleEvent(event, notification);
        }
    }

    private boolean hasAction(JSONObject notification) {
        return hasValue(notification, "event") || hasValue(notification, "url");
    }

    private boolean hasValue(JSONObject notification, String key) {
        // A value counts only if its key is present, not JSON null, and its string form is
        // non-empty, so "" is treated like a missing key.
        return notification.has(key) && !notification.isNull(key) && !TextUtils.isEmpty(notification.optString(key));
    }

    /**
     * A failed put is logged and leaves the object unchanged, so add continues with the remaining
     * fields.
     */
    private void putString(JSONObject notification, String key, String value) {
        try {
            notification.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void putBoolean(JSONObject notification, String key, boolean value) {
        try {
            notification.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
