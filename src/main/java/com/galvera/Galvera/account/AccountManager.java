/*
 * Keeps one signed-in account in static state, stores it as JSON in private shared preferences,
 * and reports login results to registered listeners. An account is obtained either from the device
 * identifier (ensureLogin into checkAccountStatus) or from an auth activity (login). The
 * identifier path may create a user and then exchange a server-issued token for an access token.
 * Both paths fetch /me and finish in setAccount, which notifies and then saves. Listener callbacks
 * return true to unregister, so one-shot waiters remove themselves. connectService requires a
 * login, then checks /me/connections before it launches the add-connection activity.
 */
package com.galvera.Galvera.account;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.webkit.CookieManager;

import com.galvera.Galvera.communication.AuthCallback;
import com.galvera.Galvera.communication.ContextHolder;
import com.galvera.Galvera.communication.http.ApiClient;
import com.galvera.Galvera.communication.http.ArrayResponseHandler;
import com.galvera.Galvera.communication.http.ObjectResponseHandler;
import com.galvera.Galvera.communication.http.VoidResponseHandler;
import com.galvera.Galvera.config.ClientConfig;
import com.galvera.Galvera.config.ServerUrls;
import com.galvera.Galvera.device.DeviceInfo;
import com.galvera.Galvera.model.UserProfile;
import com.galvera.Galvera.view.ActivityLauncher;
import com.galvera.Galvera.view.ActivityLauncher.LaunchTarget;

import java.util.ArrayList;
import java.util.ListIterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AccountManager {
	/**
	 * A null value means logged out; isLoggedIn, saveAccount, ensureLogin and login test it
	 * directly, and loadSavedAccount, setAccount, logout and both profile callbacks write it.
	 */
	static Account currentAccount;

	/**
	 * A listener stays registered until one of its callbacks returns true; notifyListeners and
	 * logout then drop it through the iterator during the pass.
	 */
	private static ArrayList<LoginListener> loginListeners = new ArrayList<LoginListener>();
	private static ArrayList<LogoutListener> logoutListeners = new ArrayList<LogoutListener>();


	public static void addLoginListener(LoginListener l) {
		loginListeners.add(l);
	}

	public static void addLogoutListener(LogoutListener l) {
		logoutListeners.add(l);
	}

	public static void removeLoginListener(LoginListener l) {
		loginListeners.remove(l);
	}

	public static void removeLogoutListener(LogoutListener l) {
		logoutListeners.remove(l);
	}

	/**
	 * An empty stored string, which is both the default and what saveAccount writes when logged
	 * out, leaves currentAccount as it is; a parse failure sets it to null without notifying
	 * anyone.
	 */
	public static void loadSavedAccount() {
		Context context = ContextHolder.getContext();
        SharedPreferences sharedPref = context.getSharedPreferences("EpAccountPrefsFile", Context.MODE_PRIVATE);
        String savedDataString = sharedPref.getString("data", "");
        if (savedDataString != null && savedDataString.length() != 0) {
        	try {
				JSONObject savedData = new JSONObject(savedDataString);
				currentAccount = new Account(savedData);
				// Notifies but does not save, since the data has just been read from storage.
				notifyListeners(null);
			} catch (JSONException e) {
				currentAccount = null;
			}
        }
	}

	/**
	 * Writing an empty string when logged out makes a later loadSavedAccount skip the restore;
	 * commit() writes synchronously before returning.
	 */
	public static void saveAccount() {
		// Save to shared prefs file
		String savedData = "";

		if(isLoggedIn()) {
			savedData = currentAccount.toJson().toString();
		}

		Context context = ContextHolder.getContext();
        SharedPreferences sharedPref = context.getSharedPreferences("EpAccountPrefsFile", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = sharedPref.edit();
		prefsEditor.putString("data", savedData);
		prefsEditor.commit();
	}

	/**
	 * Listeners hear onLogin before the account is persisted; passing null makes them receive
	 * onLogin(null) and clears the stored data.
	 */
	public static void setAccount(Account account) {
		currentAccount = account;
		notifyListeners(null);
		saveAccount();
	}

	public static Account getAccount() {
		return currentAccount;
	}

	public static boolean isLoggedIn() {
		return (currentAccount != null);
	}

	/**
	 * Asks the server whether the identifier is verified and whether it is found, treating missing
	 * keys as false, and then chooses among three branches. Neither, with createNew set, creates a
	 * user. Found but not verified runs a password grant. Anything else (verified, or neither
	 * without createNew) notifies onLogin with the current account, which may be null.
	 */
	private static void checkAccountStatus(final String identifier, final boolean createNew) {
		String url = ApiClient.appendPath(ServerUrls.getUrl("kGalveraAppAPIURLKey"), "verified");
		url = ApiClient.addQueryParameter(url, "identifier", identifier);

		ObjectResponseHandler handler = new ObjectResponseHandler() {
			@Override
			public final void onSuccess(Object data) {
				JSONObject json = (JSONObject) data;
				try {
					boolean tokenVerified = false;
					boolean deviceFound = false;
					if(json.has("verified") && json.getBoolean("verified")) {
						tokenVerified = true;
					}
					if(json.has("found") && json.getBoolean("found")) {
						deviceFound = true;
					}

					// Example: a reply of {"found":false} with createNew true takes this branch,
					// while the same reply with createNew false falls through to the final else.
					if(tokenVerified == false && deviceFound == false && createNew) {
						JSONObject deviceParams = new JSONObject();
						try {
							deviceParams.put("identifier", identifier);
						} catch (JSONException e) {
							// Ignored, should never happen
						}
						// Only the identifier is posted. On success the check repeats with
						// createNew false, so a second not-found reply ends in the else branch
						// instead of creating another user.
						ApiClient.sendJsonRequest(ApiClient.HttpMethod.POST, "/users", deviceParams, new ObjectResponseHandler() {
							@Override
							public final void onSuccess(Object data) {

								// When new user is created, restart this method to do logging in
								checkAccountStatus(identifier, false);

							}

							@Override
							public final void onFailure(Exception exception) {
								notifyListeners(exception);
							}

							@Override
							public void onProgress(long bytesWritten) {
								// Progress
							}
						});

					} else if(deviceFound && tokenVerified == false) {
						// If the reply has no token, getString throws, and the outer catch reports
						// that error to the listeners.
						String token = json.getString("token");

						JSONObject deviceParams = new JSONObject();
						try {
							deviceParams.put("grant_type", "password");
							deviceParams.put("username", identifier);
							deviceParams.put("password", token);
							deviceParams.put("client_id", ClientConfig.clientId);
							deviceParams.put("client_secret", ClientConfig.clientSecret);
						} catch (JSONException e) {
							// Ignored, should never happen
						}

						// Password grant: the identifier is the username and the token from the
						// status reply is the password, sent with the client credentials.
						ApiClient.sendJsonRequest(ApiClient.HttpMethod.POST, ServerUrls.getUrl("kGalveraAccessTokenURLKey"), deviceParams, new ObjectResponseHandler() {
							@Override
							public final void onSuccess(Object data) {
								JSONObject json = (JSONObject) data;
								try {
									final String access_token = json.getString("access_token");
									String scope_string = json.getString("scope");
									// Example: "read,write" gives ["read","write"]; parts are not
									// trimmed, so "read, write" yields " write".
									String[] scopes_array = scope_string.split(",");
									ArrayList<String> scopes = new ArrayList<String>();

									for( String scope : scopes_array ){
										scopes.add(scope);
									}

									// The access token goes to /me as a query parameter; the
									// profile reply builds the Account, which setAccount then
									// announces and saves.
									String url = ApiClient.addQueryParameter("/me", "access_token", access_token);
									ApiClient.sendRequest(ApiClient.HttpMethod.GET, url, null, new ObjectResponseHandler() {
										@Override
										public final void onSuccess(Object data) {
											JSONObject json = (JSONObject) data;
											currentAccount = new Account(new UserProfile(json), access_token, scopes);
											setAccount(currentAccount);
										}

										@Override
										public void onFailure(Exception exception) {
											notifyListeners(exception);
										}

										@Override
										public void onProgress(long bytesWritten) {
											// Progress
										}

									});
								} catch (Exception e) {
									// Catches a token reply that lacks access_token or scope, and
									// reports it as an error.
									notifyListeners(e);
								}
							}

							@Override
							public void onFailure(Exception exception) {
								notifyListeners(exception);
							}

							@Override
							public void onProgress(long bytesWritten) {
								// Progress
							}

						});
					} else {
						// Nothing to log in with, report the current account state
						notifyListeners(null);
					}
				} catch (Exception e) {
					notifyListeners(e);
				}
			}

			@Override
			public void onFailure(Exception exception) {
				notifyListeners(exception);
			}

			@Override
			public void onProgress(long bytesWritten) {
				// Progress
			}
		};

		ApiClient.sendRequest(ApiClient.HttpMethod.GET, url, null, handler);

	}

	/**
	 * A non-null error goes to every listener's onError; otherwise each listener gets onLogin with
	 * currentAccount. Any callback returning true removes that listener, and the list is locked
	 * for the whole pass.
	 */
	private static void notifyListeners(Exception error) {
		synchronized (loginListeners) {
			ListIterator<LoginListener> listeners = loginListeners.listIterator();

			while(listeners.hasNext()) {
				LoginListener listener = listeners.next();
				if(error != null) {
					if(listener.onError(error)) {
						listeners.remove();
					}
				} else {
					if(listener.onLogin(currentAccount)){
						listeners.remove();
					}
				}
			}
		}
	}

	/**
	 * Sends the request and discards both the result and any failure; no listener or account state
	 * is touched.
	 */
	public static void resetDeviceVerification() {
		// Ask the server to reset the verification of this device
		String deviceId = DeviceInfo.getDeviceId();

		String url = ApiClient.appendPath(ServerUrls.getUrl("kGalveraAppAPIURLKey"), "connect/verify/reset");
		url = ApiClient.addQueryParameter(url, "identifier", deviceId);

		ApiClient.sendRequest(ApiClient.HttpMethod.GET, url, null, new VoidResponseHandler() {
			@Override
			public final void onSuccess(Object data) {
				// Do nothing
			}

			@Override
			public void onFailure(Exception exception) {
				// Ignored

			}

			@Override
			public void onProgress(long bytesWritten) {
				// Progress
			}
		});

	}

	/**
	 * Uses the same endpoint and parameter as checkAccountStatus, but it changes no state and
	 * notifies nobody.
	 */
	public static void checkDeviceVerified() {
		// Request the verification status of this device, the response is ignored
		String deviceId = DeviceInfo.getDeviceId();

		String url = ApiClient.appendPath(ServerUrls.getUrl("kGalveraAppAPIURLKey"), "verified");
		url = ApiClient.addQueryParameter(url, "identifier", deviceId);

		ApiClient.sendRequest(ApiClient.HttpMethod.GET, url, null, new ObjectResponseHandler() {
			@Override
			public final void onSuccess(Object data) {
				// Do nothing
			}

			@Override
			public void onFailure(Exception exception) {
				// Ignored
			}

			@Override
			public void onProgress(long bytesWritten) {
				// Progress
			}
		});
	}

	/**
	 * If already logged in, onLogin is called directly, the listener is never registered, and its
	 * return value is ignored. Otherwise the listener is registered before the device-identifier
	 * flow starts, so it hears the outcome through notifyListeners.
	 */
	public static void ensureLogin(boolean createNew, LoginListener l) {
		if(AccountManager.currentAccount != null) {
			l.onLogin(AccountManager.currentAccount);
		} else {
			addLoginListener(l);
			checkAccountStatus(DeviceInfo.getDeviceId(), createNew);
		}
	}

	/**
	 * Follows the same immediate shortcut as ensureLogin; otherwise it registers the listener and
	 * opens the AUTH activity with the client id, secret and redirect uri. Result code 2 carries
	 * the token JSON in the "data" extra, 1 means failure and 0 means cancel.
	 */
	public static void login(final LoginListener loginListener) {
		if(AccountManager.currentAccount != null) {
			loginListener.onLogin(AccountManager.currentAccount);
		} else {

		addLoginListener(loginListener);

		Intent authIntent = ActivityLauncher.createIntent(LaunchTarget.AUTH);
		authIntent.putExtra("client_secret", ClientConfig.clientSecret);
		authIntent.putExtra("client_id", ClientConfig.clientId);
		authIntent.putExtra("redirect_uri", ClientConfig.redirectUri);

		ActivityLauncher.launch(authIntent, new AuthCallback() {

			@Override
			public void onResult(int result, Intent intent, Bundle data) {
				switch(result) {
				case 2:
					// Success
					String token_string = data.getString("data");
					try {
						// Expects the same shape as the password-grant reply, with access_token
						// and a comma-separated scope; any parse error is printed and passed to
						// the listeners.
						JSONObject json = new JSONObject(token_string);
						final String access_token = json.getString("access_token");
						String scope_string = json.getString("scope");
						String[] scopes_array = scope_string.split(",");
						ArrayList<String> scopes = new ArrayList<String>();

						for( String scope : scopes_array ){
							scopes.add(scope);
						}

						String url = ApiClient.addQueryParameter("/me", "access_token", access_token);
						ApiClient.sendRequest(ApiClient.HttpMethod.GET, url, null, new ObjectResponseHandler() {
							@Override
							public final void onSuccess(Object data) {
								JSONObject json = (JSONObject) data;
								currentAccount = new Account(new UserProfile(json), access_token, scopes);
								setAccount(currentAccount);
							}

							@Override
							public void onFailure(Exception exception) {
								notifyListeners(exception);
							}

							@Override
							public void onProgress(long bytesWritten) {
								// Progress
							}

						});
					} catch (Exception e) {
						e.printStackTrace();
						notifyListeners(e);
					}

					break;
				case 1:
					// Failed
					notifyListeners(new Exception("Auth failed, invalid clientId/secret/redirectUri?"));
					break;
				case 0:
					// Canceled
					notifyListeners(new Exception("Auth canceled"));
					break;
				}
			}


		});
		}

	}

	/**
	 * Captures the account first, so logout listeners receive the account that was just cleared
	 * (null if none). Saving after the reset stores an empty string. Login listeners are not
	 * notified.
	 */
	public static void logout() {
		// Clear the stored account and the authentication cookies of the web view
		Account loggedOutAccount = currentAccount;
		currentAccount = null;
		saveAccount();
		CookieManager.getInstance().removeAllCookie();

		synchronized (logoutListeners) {
			ListIterator<LogoutListener> listeners = logoutListeners.listIterator();

			while(listeners.hasNext()) {
				LogoutListener listener = listeners.next();
				// Uses the same rule as login listeners: returning true unregisters the listener.
				if(listener.onLogout(loggedOutAccount)) {
					listeners.remove();
				}
			}
		}

	}

	/**
	 * When logged out, this starts the interactive login with a one-shot listener that re-enters
	 * connectService once an account exists. A login error goes to onConnectFailed instead. Both
	 * callbacks return true so the listener is removed.
	 */
	public static void connectService(String serviceId, final ConnectCallback callback) {
		if(!isLoggedIn()) {
			login(new LoginListener() {
				@Override
				public final boolean onLogin(Account loggedInAccount) {
					// Account Logged in, can connect
					connectService(serviceId, callback);
					return true;
				}

				@Override
				public final boolean onError(Exception e) {
					// Failed to login when tried to add connection
					callback.onConnectFailed(e);
					return true;
				}
			});
			return;
		}

		// Get user connections
		ApiClient.sendRequest(ApiClient.HttpMethod.GET, "/me/connections", null, new ArrayResponseHandler() {

			// Scans the connections for a "service" string equal to serviceId ignoring case,
			// skipping entries that are not objects or lack the key. Example: serviceId "abc"
			// matches {"service":"ABC"} and stops the loop.
			@Override
			public final void onSuccess(Object data) {
				JSONArray connections = (JSONArray) data;
				boolean serviceConnected = false;

				for(int i=0; i<connections.length(); i++) {
					JSONObject connection = connections.optJSONObject(i);
					if(connection != null && connection.has("service")) {
						try {
							if(connection.getString("service").equalsIgnoreCase(serviceId)) {
								serviceConnected = true;
								break;
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}

				if(serviceConnected) {
					callback.onConnected();
				} else {
					// Not connected yet: opens the ADD_CONNECTION activity with a fixed redirect
					// uri. Result 2 reports connected, 1 and 0 report failure, and any other code
					// is reported with its number.
					Intent authIntent = ActivityLauncher.createIntent(LaunchTarget.ADD_CONNECTION);
					authIntent.putExtra("service", serviceId);
					authIntent.putExtra("redirect_uri", "x-galvera://connection");

					ActivityLauncher.launch(authIntent, new AuthCallback() {

						@Override
						public void onResult(int result, Intent intent, Bundle data) {
							switch(result) {
							case 2:
								// Success
								callback.onConnected();
								break;
							case 1:
								// Failed
								callback.onConnectFailed(new Exception("Add service failed, invalid credentials?"));
								break;
							case 0:
								// Canceled
								callback.onConnectFailed(new Exception("Add service canceled"));
								break;
							default:
								// Example: a result of 5 yields the message "Add service returned
								// unknown result code: 5".
								callback.onConnectFailed(new Exception(String.format("Add service returned unknown result code: %d", result)));
							}
						}
					});

				}

			}

			@Override
			public void onFailure(Exception exception) {
				callback.onConnectFailed(exception);
			}

			@Override
			public void onProgress(long bytesWritten) {
				// Progress
			}

		});

	}

}
