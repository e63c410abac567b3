/*
 * Sends JSON requests to the server over HttpURLConnection and returns the parsed JSON reply, or
 * null when the call fails. get and exec share one flow: read the token from AppC, attach it as a
 * Bearer header when it is non-empty, apply the timeouts, connect, and read the body only on HTTP
 * 200. post and put both go through exec, which also writes the request object as the body. After
 * a 200 reply whose result is notExists, the token carried in that reply is passed to AppC.reset
 * before the reply is returned.
 */
package net.dravivan.sdk;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public final class Http {
	// Variables
	private static final String _RESULT_NOT_EXISTS = "notExists"; // Server result when the token is unknown; the token gets reset.
	/**
	 * Milliseconds, applied separately to the connect phase and the read phase, so one call can
	 * wait up to 60 seconds for each.
	 */
	private static final int TIMEOUT = 60000;
	private static final String _GET = "GET";
	private static final String _POST = "POST";
	private static final String _PUT = "PUT";
	private static final String _PATCH = "PATCH";

	/**
	 * Private constructor
	 */
	private Http() {
	}

	/**
	 * Execute http.
	 *
	 * @param  urlStr	    Url
	 * @return JSONObject   Server response
	 */
	static JSONObject get(final String urlStr) {
		// Variables
		final String token = AppC.getToken();
		HttpURLConnection conn = null;
		JSONObject res = null;

		try {
			// URL
			URL url = new URL(urlStr);
			conn = (HttpURLConnection) url.openConnection();

			// Header
			if (!token.isEmpty()) {
				conn.setRequestProperty("Authorization", "Bearer " + token);
			}
			conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");

			// Method
			conn.setRequestMethod(_GET);

			// Time out
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);

			conn.connect();

			// Any other status leaves res null, so the caller gets null just as it does when an
			// exception is caught.
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
				String line;
				StringBuilder sb = new StringBuilder();
				// readLine drops line breaks, so a multi-line body is joined into one string
				// before it is parsed.
				while ((line = br.readLine()) != null) {
					sb.append(line);
				}
				br.close();

				// result
				res = new JSONObject(sb.toString());

				// getString throws when the reply has no result key, and the catch below then
				// turns even a 200 reply into null.
				if (_RESULT_NOT_EXISTS.equals(res.getString("result"))) {
					// Token does not match the server, reset it
					String newToken = res.getString("token");
					AppC.reset(newToken);
				}
			}
		} catch (Exception e) {
			return null;
		} finally {
			if (conn != null) {
				try {
					conn.disconnect();
				} catch (Exception ex) {
				}
			}
		}

		return res;
	}

	public static JSONObject post(final String url, final JSONObject json) {
		// A null body is replaced by an empty object, so the server receives {} rather than
		// nothing.
		return exec(_POST, url, (json == null) ? new JSONObject() : json);
	}

	static JSONObject put(final String url, final JSONObject json) {
		return exec(_PUT, url, (json == null) ? new JSONObject() : json);
	}

	private static JSONObject exec(final String method, final String urlStr, final JSONObject req) {
		// Variables
		final String token = AppC.getToken();
		HttpURLConnection conn = null;
		JSONObject res = null;

		try {
			// URL
			URL url = new URL(urlStr);
			conn = (HttpURLConnection) url.openConnection();

			// Header
			if (!token.isEmpty()) {
				conn.setRequestProperty("Authorization", "Bearer " + token);
			}
			conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");

			// Method
			conn.setRequestMethod(method);

			// Time out
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);

			// Post body
			conn.setDoOutput(true);

			// setDoOutput has to be set before connect for the connection to accept a body, and
			// the body is written only after connecting.
			conn.connect();

			// Send
			PrintStream ps = new PrintStream(conn.getOutputStream());
			ps.print(req.toString());
			ps.close();

			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
				String line;
				StringBuilder sb = new StringBuilder();
				while ((line = br.readLine()) != null) {
					sb.append(line);
				}
				br.close();

				// result
				res = new JSONObject(sb.toString());

				if (_RESULT_NOT_EXISTS.equals(res.getString("result"))) {
					// Token does not match the server, reset it
					String newToken = res.getString("token");
					AppC.reset(newToken);
				}
			}
		} catch (Exception e) {
			return null;
		} finally {
			if (conn != null) {
				try {
					conn.disconnect();
				} catch (Exception ex) {
				}
			}
		}

		return res;
	}
}
