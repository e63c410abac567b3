/*
 * Handles GCM's two c2dm broadcasts: a REGISTRATION answer goes to Push.registered, and a RECEIVE
 * message stores its param and posts a notification. The notification opens the activity whose
 * class name Preference holds and shows the icon id it holds, and cnvIconId turns an icon name
 * into such an id.
 */
package net.dravivan.sdk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Receives GCM's broadcasts: the answer to a registration, and push messages.
 */
public class PushService extends BroadcastReceiver {
	// Constants
	private static final String _ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	private static final String _ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	/**
	 * Channel id used on Android 8.0 and later, where every notification must belong to a channel.
	 */
	private static final String _CHANNEL_ID = "appc_push";
	/**
	 * A single fixed id, so each new push replaces the previous notification instead of stacking
	 * another one.
	 */
	private static final int _NOTIFICATION_ID = 1;

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (_ACTION_REGISTRATION.equals(action)) {
			// An "error" extra comes without "registration_id", so a missing id is the error.
			Push.registered(context, intent.getStringExtra("registration_id"));
		} else if (_ACTION_RECEIVE.equals(action)) {
			// Kept URL-encoded; PUSH.getParam() decodes it.
			Preference.setPushParam(context, intent.getStringExtra("param"));
			// The param is saved before the notification is posted, so it is already stored when
			// the opened activity asks for it.
			notify(context, intent.getStringExtra("message"));
		}
	}

	/**
	 * Posts the notification that opens the stored activity.
	 */
	private static void notify(Context context, String message) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		CharSequence title = context.getApplicationInfo().loadLabel(context.getPackageManager());

		Intent open = new Intent();
		// The class name saved through Preference.setGCMActivity. NEW_TASK is needed because the
		// start comes from a receiver context, not from an activity.
		open.setClassName(context, Preference.getGCMActivity(context));
		open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Request code 0 and an equal Intent each time mean one PendingIntent is reused, and
		// UPDATE_CURRENT refreshes it. Apps targeting Android 12 or later must state mutability,
		// and FLAG_IMMUTABLE exists from 6.0.
		int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			flags |= PendingIntent.FLAG_IMMUTABLE;
		}
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, open, flags);

		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Creating a channel that already exists does no harm, so it is done on each push; the
			// app label is its name.
			manager.createNotificationChannel(new NotificationChannel(_CHANNEL_ID, title, NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, _CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}
		builder.setSmallIcon(Preference.getGCMIconId(context))
				.setContentTitle(title)
				.setContentIntent(contentIntent)
				.setAutoCancel(true);
		// Without a message, the notification shows only the app label as its title.
		if (message != null) {
			builder.setContentText(message);
		}
		manager.notify(_NOTIFICATION_ID, builder.build());
	}

	/**
	 * The resource id of a drawable, or else a mipmap, with the given name; 0 when there is none.
	 */
	static int cnvIconId(Context context, String iconName) {
		int iconId = 0;
		try {
			// getIdentifier returns 0 when nothing matches, so the mipmap lookup runs only if no
			// drawable is found; a name that exists only as a mipmap resolves on the second try.
			iconId = context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
		} catch (Exception e) {
		}
		if (iconId == 0) {
			try {
				iconId = context.getResources().getIdentifier(iconName, "mipmap", context.getPackageName());
			} catch (Exception e) {
			}
		}
		return iconId;
	}
}
