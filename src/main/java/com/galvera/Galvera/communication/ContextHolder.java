package com.galvera.Galvera.communication;

import android.content.Context;

/**
 * Keeps the context that the library's caller hands in, for preferences and starting activities.
 */
public final class ContextHolder {
	private static Context context;

	private ContextHolder() {
	}

	public static Context getContext() {
		return context;
	}

	public static void setContext(Context c) {
		context = c;
	}
}
