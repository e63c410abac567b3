package com.galvera.Galvera.view;

import android.content.Intent;
import android.os.Bundle;

import com.galvera.Galvera.communication.AuthCallback;
import com.galvera.Galvera.communication.ContextHolder;

/**
 * Opens AuthActivity from the held context and keeps the callback until the activity ends.
 */
public final class ActivityLauncher {
	public enum LaunchTarget {
		AUTH, ADD_CONNECTION
	}

	private static AuthCallback callback;

	private ActivityLauncher() {
	}

	public static Intent createIntent(LaunchTarget target) {
		Intent intent = new Intent(ContextHolder.getContext(), AuthActivity.class);
		intent.putExtra("target", target.name());
		return intent;
	}

	public static void launch(Intent intent, AuthCallback authCallback) {
		callback = authCallback;
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ContextHolder.getContext().startActivity(intent);
	}

	/**
	 * Called by AuthActivity when it ends; the callback is called once.
	 */
	static void finished(int result, Intent intent, Bundle data) {
		AuthCallback authCallback = callback;
		callback = null;
		if (authCallback != null) {
			authCallback.onResult(result, intent, data);
		}
	}
}
