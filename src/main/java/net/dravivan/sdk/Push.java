package net.dravivan.sdk;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import org.json.JSONObject;

/**
 * Registers the device with GCM through its c2dm intents and sends the registration id to the
 * server. GCM answers with a REGISTRATION broadcast, which PushService hands to registered().
 */
final class Push {
	// Constants
	private static final String _GSF_PACKAGE = "com.google.android.gsf";
	private static final String _ACTION_REGISTER = "com.google.android.c2dm.intent.REGISTER";
	private static final String _ACTION_UNREGISTER = "com.google.android.c2dm.intent.UNREGISTER";

	// Variables
	static AppC.Status sStatus = AppC.Status.NONE;
	/**
	 * The listener of the last register(), waiting for GCM's answer. It is static because the
	 * answer arrives in PushService, not in this object.
	 */
	private static AppC.OnInitListener sListener;

	void register(final Context context, final String key, final AppC.OnInitListener listener) {
		sListener = listener;
		sStatus = AppC.Status.LOADING;

		// The push key is the GCM sender id
		Intent intent = new Intent(_ACTION_REGISTER);
		intent.setPackage(_GSF_PACKAGE);
		intent.putExtra("app", appIntent(context));
		intent.putExtra("sender", key);
		context.startService(intent);
	}

	void unregister(final Context context) {
		Intent intent = new Intent(_ACTION_UNREGISTER);
		intent.setPackage(_GSF_PACKAGE);
		intent.putExtra("app", appIntent(context));
		context.startService(intent);
	}

	/**
	 * GCM's answer to register(). An empty id (GCM sent an error) fails at once; otherwise the id
	 * is sent to the server on the connection thread.
	 */
	static void registered(final Context context, final String registrationId) {
		final AppC.OnInitListener listener = sListener;
		sListener = null;

		if (TextUtils.isEmpty(registrationId)) {
			sStatus = AppC.Status.FAILURE;
			// GCM also sends REGISTRATION unasked (after an unregister), with no listener waiting.
			if (listener != null) {
				listener.onStarted(sStatus);
			}
			return;
		}

		Utils.connThread(new Runnable() {
			@Override
			public void run() {
				boolean isSucc = false;
				try {
					JSONObject req = new JSONObject();
					req.put("registrationId", registrationId);
					JSONObject res = Http.put(Const.API_PUSH_DEVICE, req);
					isSucc = res != null && "success".equals(res.getString("result"));
				} catch (Exception e) {
				}

				if (isSucc) {
					Preference.setGCMStatus(context, Const.GCM_STATUS_REGIST);
					sStatus = AppC.Status.SUCCESS;
				} else {
					sStatus = AppC.Status.FAILURE;
				}
				if (listener != null) {
					listener.onStarted(sStatus);
				}
			}
		});
	}

	/**
	 * Tells GCM which app is asking.
	 */
	private static PendingIntent appIntent(Context context) {
		int flags = 0;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			flags = PendingIntent.FLAG_IMMUTABLE;
		}
		return PendingIntent.getBroadcast(context, 0, new Intent(), flags);
	}
}
