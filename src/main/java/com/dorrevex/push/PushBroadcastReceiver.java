/*
 * Turns a pushed message into a system notification. onReceive parses the "payload" string extra
 * as JSON and hands it to showNotification, which does nothing for null. On API 26 and above it
 * first registers the "push" channel. It titles the notification with the payload's "title" or,
 * failing that, the app label, and uses "alert" as the text.
 */
package com.dorrevex.push;

import org.json.JSONException;
import org.json.JSONObject;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/** Shows pushed messages as notifications. */
public class PushBroadcastReceiver extends BroadcastReceiver {
	public static final String CHANNEL_ID = "push";
	/**
	 * A static counter shared by every receiver instance in the process. It is pre-incremented
	 * before each notify, so ids start at 1 and each message gets a new notification instead of
	 * replacing the last one.
	 */
	private static int notificationId;

	/** Shows the intent's "payload" extra: JSON with "alert" and an optional "title". */
	@Override
	public void onReceive(Context context, Intent intent) {
		JSONObject payload = null;
		try {
			// A missing extra or text that is not a JSON object leaves payload null.
			payload = new JSONObject(intent.getStringExtra("payload"));
		} catch (JSONException | NullPointerException e) {
		}
		showNotification(context, payload);
	}

	public void showNotification(Context context, JSONObject payload) {
		if (payload == null)
			return;
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= 26) {
			// Calling this for every message is harmless, because re-creating an existing channel
			// id adds no second channel.
			manager.createNotificationChannel(
					new NotificationChannel(CHANNEL_ID, "Push", NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}
		String label = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
		builder.setSmallIcon(android.R.drawable.stat_notify_chat)
				.setContentTitle(payload.optString("title", label))
				.setContentText(payload.optString("alert"))
				.setAutoCancel(true);
		manager.notify(++notificationId, builder.build());
	}
}
