/*
 * Runs the SDK start-up call: when a media key is stored, it sends app, device and SDK details to
 * the init endpoint, saves the returned token, inquiry key, app version and push key, and reports
 * the outcome through the listener. An earlier success or a missing media key is reported on the
 * calling thread. The request itself runs inside Utils.connThread, and _LOCK guards only the
 * status check and that hand-off.
 */
package net.dravivan.sdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import java.util.Locale;

import org.json.JSONObject;

final class Init {
	// Constants
	private static final Object _LOCK = new Object();

	// Variables
	static AppC.Status sStatus = AppC.Status.NONE;	// Initize result

	Init() {
	}

	void exec(final Context context, final AppC.OnInitListener listener) {
		synchronized (_LOCK) {
			if (AppC.Status.SUCCESS == sStatus) {
				// Return status immidiate.
				listener.onStarted(sStatus);
				return;
			} else {
				// Media key
				final String mediaKey = Preference.getMediaKey(context);
				if (TextUtils.isEmpty(mediaKey)) {
					listener.onStarted(AppC.Status.FAILURE);
					return;
				} else {
					Utils.connThread(new Runnable() {
						public void run() {

							try {
								// Request
								boolean versionChangeFlg = false;
								JSONObject req = new JSONObject();
								req.put("mediaKey", mediaKey);
								req.put("package", context.getPackageName());
								req.put("os", Const.PLATFORM);
								req.put("osVer", Build.VERSION.RELEASE);
								req.put("sdkVer", Const.SDK_VERSION);
								String appVer = "";
								try {
									// When the package lookup fails, appVer stays empty, and that
									// empty string is still sent and compared against the stored
									// version.
									appVer = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
								} catch (PackageManager.NameNotFoundException e) {}
								req.put("appVer", appVer);
								req.put("userID", Preference.getUserId(context));
								req.put("inquiryKey", Preference.getInquiryKey(context));
								req.put("device", Build.MODEL);
							    req.put("mode", "product");
								req.put("locale", Locale.getDefault().getLanguage());

								// Response
								JSONObject res = null;
								try {
									res = Http.put(Const.API_INIT, req);
								} catch (Exception e) {
								}
								// Http.put returns null on a network error, a non-200 status or an
								// unparsable reply, and each of these reports FAILURE.
								if (res == null) {
									listener.onStarted(AppC.Status.FAILURE);
								} else {
									// result
									String result = res.getString("result");
									if (!"success".equals(result)) {
										listener.onStarted(AppC.Status.FAILURE);
									} else {
										// Token
										Preference.setToken(context, res.getString("token"));
										// Inquiry key
										Preference.setInquiryKey(context, res.getString("inquiryKey"));

										// App version
										String localAppVersion = Preference.getAppVer(context);
										if (!appVer.equals(localAppVersion)) {
											versionChangeFlg = true;
										}
										// Example: a stored version of 1.2 and a current version
										// of 1.3 set the flag and store 1.3. When the reply
										// carries a push key, the flag also resets push
										// registration below even if the key is unchanged.
										if (versionChangeFlg) {
											Preference.setAppVer(context, appVer);
										}

										String pushKey = res.getString("pushKey");
										// An empty push key from the server leaves both the stored
										// key and the GCM status as they were.
										if (!TextUtils.isEmpty(pushKey)) {
											String localPushAPIKey = Preference.getPushKey(context);
											if (!pushKey.equals(localPushAPIKey) || versionChangeFlg) {
												Preference.setPushKey(context, pushKey);
												// A new key or a new app version sets the GCM status
												// back to not registered.
												Preference.setGCMStatus(context, Const.GCM_STATUS_NOT_REGIST);
											}
										}

										// if init api success proc
										listener.onStarted(AppC.Status.SUCCESS);
									}
								}
							} catch (Exception e) {
								listener.onStarted(AppC.Status.FAILURE);
							}
						}
					});
				}
			}
		}
	}
}
