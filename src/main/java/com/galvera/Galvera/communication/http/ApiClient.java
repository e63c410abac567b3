/*
 * Builds URLs and runs HTTP requests off the main thread, delivering results to a ResponseHandler
 * on the main looper. sendJsonRequest wraps a JSONObject in a JSON StringEntity and calls
 * sendRequest. sendRequest resolves relative URLs against the API base and picks the Bearer token
 * on the calling thread, then does all network work on a new thread. A request with a body reports
 * onProgress after sending it, then either onSuccess or onFailure.
 */
package com.galvera.Galvera.communication.http;

import android.os.Handler;
import android.os.Looper;

import com.galvera.Galvera.account.AccountManager;
import com.galvera.Galvera.config.ServerUrls;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 * Sends requests on a thread of their own and hands the answer to the handler on the main thread.
 */
public final class ApiClient {
	public enum HttpMethod {
		GET, POST, PUT, DELETE
	}

	private static final int TIMEOUT = 60000;

	private ApiClient() {
	}

	public static String appendPath(String url, String path) {
		if (url.endsWith("/")) {
			url = url.substring(0, url.length() - 1);
		}
		if (path.startsWith("/")) {
			path = path.substring(1);
		}
		return url + "/" + path;
	}

	/**
	 * Adds name=value, both URL-encoded, after ? or & as the url needs.
	 */
	public static String addQueryParameter(String url, String name, String value) {
		try {
			// The separator depends on whether a '?' is already present: ("a?x=1", "n", "a b")
			// gives "a?x=1&n=a+b", and ("a", "n", "v") gives "a?n=v".
			return url + (url.indexOf('?') < 0 ? "?" : "&") + URLEncoder.encode(name, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported, so this only satisfies the checked exception.
			throw new RuntimeException(e);
		}
	}

	public static void sendJsonRequest(HttpMethod method, String url, JSONObject json, ResponseHandler handler) {
		sendRequest(method, url, new StringEntity(json.toString(), ContentType.APPLICATION_JSON), handler);
	}

	/**
	 * A url starting with / goes to the API base. While an account is logged in, a call whose url
	 * carries no access_token sends the account's token as a Bearer header.
	 */
	public static void sendRequest(final HttpMethod method, String url, final HttpEntity entity, final ResponseHandler handler) {
		// For example, "/me" becomes the kGalveraAPIURLKey URL plus "/me", which is the base
		// followed by "/api/me".
		if (url.startsWith("/")) {
			url = appendPath(ServerUrls.getUrl("kGalveraAPIURLKey"), url);
		}
		final String target = url;
		// The token is read here, before the thread starts, so the request uses the login state at
		// call time. A URL that already carries access_token=, such as AuthActivity's
		// add-connection URL, gets no header.
		final String accessToken = (AccountManager.isLoggedIn() && url.indexOf("access_token=") < 0)
				? AccountManager.getAccount().getAccessToken() : null;

		new Thread(new Runnable() {
			public void run() {
				HttpURLConnection conn = null;
				try {
					conn = (HttpURLConnection) new URL(target).openConnection();
					conn.setRequestMethod(method.name());
					conn.setConnectTimeout(TIMEOUT);
					conn.setReadTimeout(TIMEOUT);
					if (accessToken != null) {
						conn.setRequestProperty("Authorization", "Bearer " + accessToken);
					}
					if (entity != null) {
						if (entity.getContentType() != null) {
							conn.setRequestProperty("Content-Type", entity.getContentType().getValue());
						}
						conn.setDoOutput(true);
						OutputStream out = conn.getOutputStream();
						entity.writeTo(out);
						out.close();
						final long written = entity.getContentLength();
						mainThread(new Runnable() {
							public void run() {
								handler.onProgress(written);
							}
						});
					}

					int code = conn.getResponseCode();
					// Codes of 400 and above are read from the error stream, which may be null;
					// read then returns "" for the message.
					String body = read(code < 400 ? conn.getInputStream() : conn.getErrorStream());
					// Any code outside 200–299 becomes an IOException carrying the code and body,
					// which the catch turns into onFailure, for example "HTTP 401 {...}".
					if (code / 100 != 2) {
						throw new IOException("HTTP " + code + " " + body);
					}
					// Parsing runs on the worker thread and inside the try, so malformed JSON also
					// reaches onFailure instead of onSuccess.
					final Object data = handler.parse(body);
					mainThread(new Runnable() {
						public void run() {
							handler.onSuccess(data);
						}
					});
				} catch (final Exception e) {
					mainThread(new Runnable() {
						public void run() {
							handler.onFailure(e);
						}
					});
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
			}
		}).start();
	}

	private static void mainThread(Runnable runnable) {
		// Every post goes to the main looper, so handler methods run there in the order they were
		// posted.
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	private static String read(InputStream in) throws IOException {
		if (in == null) {
			return "";
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) != -1) {
			bytes.write(buffer, 0, n);
		}
		in.close();
		// The collected bytes are decoded as UTF-8 only after the whole stream is read, so
		// multi-byte characters split across buffers stay intact.
		return bytes.toString("UTF-8");
	}
}
