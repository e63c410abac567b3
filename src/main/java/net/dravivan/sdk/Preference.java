/*
 * Keeps the SDK's settings in one private SharedPreferences file, as strings except the
 * notification icon id (int) and the license flag (boolean). Each accessor opens the file by name
 * and reads or writes a single key. Writes use commit(), so they are on disk when the setter
 * returns. Unset string keys read as an empty string, except the GCM status, which falls back to
 * Const.GCM_STATUS_NOT_REGIST.
 */
package net.dravivan.sdk;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's values kept across restarts, in one SharedPreferences file.
 */
final class Preference {
	/**
	 * The file name; renaming it or any key below leaves values already saved on devices
	 * unreadable by this code.
	 */
	private static final String _NAME = "net.dravivan.sdk";
	private static final String _TOKEN = "token";
	private static final String _USER_ID = "userId";
	private static final String _INQUIRY_KEY = "inquiryKey";
	private static final String _MEDIA_KEY = "mediaKey";
	private static final String _APP_VER = "appVer";
	private static final String _PUSH_KEY = "pushKey";
	private static final String _GCM_STATUS = "gcmStatus";
	private static final String _GCM_ACTIVITY = "gcmActivity";
	private static final String _GCM_ICON_ID = "gcmIconId";
	private static final String _PUSH_PARAM = "pushParam";
	private static final String _LICENSE_KEY = "licenseKey";

	private Preference() {
	}

	/**
	 * Android caches the instance per file name, so fetching it on every call is cheap and all
	 * accessors share one in-memory copy.
	 */
	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(_NAME, Context.MODE_PRIVATE);
	}

	private static String get(Context context, String key, String def) {
		return prefs(context).getString(key, def);
	}

	private static void set(Context context, String key, String value) {
		// commit() writes synchronously and blocks the calling thread on disk I/O; its success
		// result is ignored.
		prefs(context).edit().putString(key, value).commit();
	}

	/**
	 * The token is put into the item store page URL and reads "" until one has been saved.
	 */
	static String getToken(Context context) { return get(context, _TOKEN, ""); }
	static void setToken(Context context, String token) { set(context, _TOKEN, token); }

	static String getUserId(Context context) { return get(context, _USER_ID, ""); }
	static void setUserId(Context context, String userId) { set(context, _USER_ID, userId); }

	static String getInquiryKey(Context context) { return get(context, _INQUIRY_KEY, ""); }
	static void setInquiryKey(Context context, String inquiryKey) { set(context, _INQUIRY_KEY, inquiryKey); }

	static String getMediaKey(Context context) { return get(context, _MEDIA_KEY, ""); }
	static void setMediaKey(Context context, String mediaKey) { set(context, _MEDIA_KEY, mediaKey); }

	static String getAppVer(Context context) { return get(context, _APP_VER, ""); }
	static void setAppVer(Context context, String appVer) { set(context, _APP_VER, appVer); }

	static String getPushKey(Context context) { return get(context, _PUSH_KEY, ""); }
	static void setPushKey(Context context, String pushKey) { set(context, _PUSH_KEY, pushKey); }

	static String getGCMStatus(Context context) { return get(context, _GCM_STATUS, Const.GCM_STATUS_NOT_REGIST); }
	static void setGCMStatus(Context context, String status) { set(context, _GCM_STATUS, status); }

	static String getGCMActivity(Context context) { return get(context, _GCM_ACTIVITY, ""); }
	static void setGCMActivity(Context context, String activityName) { set(context, _GCM_ACTIVITY, activityName); }

	/**
	 * 0 when never set; 0 is never a valid resource id, and PushService uses this value as the
	 * notification's small icon.
	 */
	static int getGCMIconId(Context context) { return prefs(context).getInt(_GCM_ICON_ID, 0); }
	static void setGCMIconId(Context context, int iconId) { prefs(context).edit().putInt(_GCM_ICON_ID, iconId).commit(); }

	static String getPushParam(Context context) { return get(context, _PUSH_PARAM, ""); }
	static void setPushParam(Context context, String param) { set(context, _PUSH_PARAM, param); }
	/**
	 * Removes the key instead of writing an empty value; getPushParam reads "" afterwards either
	 * way.
	 */
	static void clearPushParam(Context context) { prefs(context).edit().remove(_PUSH_PARAM).commit(); }

	static void setLicenseKey(Context context, boolean isLicenseKey) { prefs(context).edit().putBoolean(_LICENSE_KEY, isLicenseKey).commit(); }
}
