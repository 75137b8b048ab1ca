/*
 * Schedules one-shot broadcasts through AlarmManager, keyed by an action string, and keeps the
 * receivers registered for those actions. Each action gets one cached PendingIntent, created on
 * its first setAlarm. Later setAlarm and cancelAlarm calls for the same action reuse that
 * PendingIntent, so each replaces the alarm set before it. Receivers are registered on the given
 * context and tracked by action, so they can be unregistered by name.
 */
package io.lanveno.android.sdk.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

public class AlarmService {

	private Context context;
	private AlarmManager alarmManager;
	private Map<String, BroadcastReceiver> receivers = new HashMap<>();
	private Map<String, PendingIntent> pendingIntents = new HashMap<>();

	public AlarmService(Context context){
		this.context = context;
		alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	}

	public void addBroadcastReceiver(String intentName, BroadcastReceiver receiver) {
		receivers.put(intentName, receiver);
		IntentFilter intentFilter = new IntentFilter(intentName);
		context.registerReceiver(receiver, intentFilter);
	}

	public void removeBroadcastReceiver(String intentName) {
		BroadcastReceiver receiver = receivers.get(intentName);
		if (receiver != null) {
			try {
				// If unregistering throws, the entry stays in the map.
				context.unregisterReceiver(receiver);
				receivers.remove(intentName);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The delay is relative: time is added to elapsedRealtime, so 30000 fires about 30 seconds
	 * from now and wakes the device if needed.
	 */
	public void setAlarm(long time, String intentName) {
		PendingIntent intent = pendingIntents.get(intentName);
		if (intent == null) {
			intent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, new Intent(intentName), 0);
			pendingIntents.put(intentName, intent);
		}
		alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + time, intent);
	}

	public void cancelAlarm(String intentName) {
		PendingIntent intent = pendingIntents.get(intentName);
		if (intent != null) {
			// pushes the alarm to the far future instead of removing it
			alarmManager.set(AlarmManager.RTC_WAKEUP, Long.MAX_VALUE, intent);
		}
	}

	public void realCancelAlarm(String intentName) {
		PendingIntent intent = pendingIntents.get(intentName);
		if (intent != null) {
			try {
				alarmManager.cancel(intent);
				pendingIntents.remove(intentName);
			} catch (Exception e) {
				// ignore
			}
		}
	}

}
