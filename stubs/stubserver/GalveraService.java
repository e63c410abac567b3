/*
 * Stand-in for the Galvera sign-in service (its API, token URL, sign-in page and add-connection
 * page), which cannot be had here. Added by StubServer under /galvera, with its state in memory;
 * every answer is computed from the request and that state. The one known client is CLIENT_ID
 * with CLIENT_SECRET.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GalveraService {
	public static final String CLIENT_ID = "sumoroll";
	public static final String CLIENT_SECRET = "sumoroll-secret";
	private static final Map<String, JSONObject> users = new HashMap<String, JSONObject>();		// user id -> {id, name}
	private static final Map<String, List<String>> connections = new HashMap<String, List<String>>();	// user id -> services
	private static final Map<String, Device> devices = new HashMap<String, Device>();			// identifier -> device
	private static final Map<String, String> codes = new HashMap<String, String>();				// code -> user id
	private static final Map<String, String> tokens = new HashMap<String, String>();			// access token -> user id
	private static final Map<String, Integer> checks = new HashMap<String, Integer>();			// identifier -> times asked

	/** A device's login; a password grant with its token marks it verified, and reset clears that. */
	static final class Device {
		String user;
		String token = UUID.randomUUID().toString();
		boolean verified;
	}

	private GalveraService() {
	}

	public static void register(HttpServer server) {
		server.createContext("/galvera/", GalveraService::handle);
	}

	/** Whether a password grant used the device's token since its last reset. */
	public static synchronized boolean verified(String identifier) {
		return devices.get(identifier).verified;
	}

	/** How often the device's status was asked for. */
	public static synchronized int checks(String identifier) {
		return checks.getOrDefault(identifier, 0);
	}

	private static synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath().substring("/galvera".length());
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Map<String, String> q = StubServer.query(ex.getRequestURI().getRawQuery());
		try {
			JSONObject req = body.startsWith("{") ? new JSONObject(body) : new JSONObject(StubServer.query(body.isEmpty() ? null : body));
			String user = tokens.get(q.containsKey("access_token") ? q.get("access_token")
					: String.valueOf(ex.getRequestHeaders().getFirst("Authorization")).replace("Bearer ", ""));
			Device device = devices.get(q.get("identifier"));
			String redirect = q.getOrDefault("redirect_uri", req.optString("redirect_uri"));
			switch (ex.getRequestMethod() + " " + path) {
				case "GET /api/app/verified":
					checks.merge(q.get("identifier"), 1, Integer::sum);
					JSONObject status = new JSONObject().put("found", device != null).put("verified", device != null && device.verified);
					json(ex, 200, device == null ? status : status.put("token", device.token));
					return;
				case "GET /api/app/connect/verify/reset":
					if (device == null) {
						json(ex, 404, new JSONObject().put("error", "unknown device"));
						return;
					}
					device.verified = false;
					json(ex, 200, new JSONObject());
					return;
				case "POST /api/users":
					if (req.optString("identifier").isEmpty()) {
						json(ex, 400, new JSONObject().put("error", "identifier missing"));
						return;
					}
					Device created = new Device();
					created.user = newUser("Player " + (users.size() + 1));
					devices.put(req.getString("identifier"), created);
					json(ex, 201, users.get(created.user));
					return;
				case "POST /oauth/token":
					if (!CLIENT_ID.equals(req.optString("client_id")) || !CLIENT_SECRET.equals(req.optString("client_secret"))) {
						json(ex, 401, new JSONObject().put("error", "invalid_client"));
						return;
					}
					String granted = null;
					if ("password".equals(req.optString("grant_type"))) {
						Device login = devices.get(req.optString("username"));
						if (login != null && login.token.equals(req.optString("password"))) {
							login.verified = true;
							granted = login.user;
						}
					} else if ("authorization_code".equals(req.optString("grant_type"))) {
						granted = codes.remove(req.optString("code"));
					}
					if (granted == null) {
						json(ex, 400, new JSONObject().put("error", "invalid_grant"));
						return;
					}
					String token = UUID.randomUUID().toString();
					tokens.put(token, granted);
					json(ex, 200, new JSONObject().put("access_token", token).put("token_type", "bearer").put("scope", "profile,connections"));
					return;
				case "GET /api/me":
				case "GET /api/me/connections":
					if (user == null) {
						json(ex, 401, new JSONObject().put("error", "invalid_token"));
					} else if (path.endsWith("/me")) {
						json(ex, 200, users.get(user));
					} else {
						JSONArray list = new JSONArray();
						for (String service : connections.get(user)) {
							list.put(new JSONObject().put("service", service));
						}
						send(ex, 200, list.toString());
					}
					return;
				case "GET /oauth/authorize":
					if (!CLIENT_ID.equals(q.get("client_id"))) {
						redirect(ex, redirect, "error=unauthorized_client");
						return;
					}
					StubServer.send(ex, 200, "text/html", "<html><body><form method=\"post\" action=\"/galvera/oauth/authorize\">"
							+ "<input type=\"hidden\" name=\"client_id\" value=\"" + esc(q.get("client_id")) + "\">"
							+ "<input type=\"hidden\" name=\"redirect_uri\" value=\"" + esc(redirect) + "\">"
							+ "Name <input name=\"username\"><button>Sign in</button></form></body></html>");
					return;
				case "POST /oauth/authorize":
					// Signs in the user of that name, who is made on first sign-in.
					if (!CLIENT_ID.equals(req.optString("client_id"))) {
						redirect(ex, redirect, "error=unauthorized_client");
						return;
					}
					String signedIn = null;
					for (JSONObject known : users.values()) {
						if (known.getString("name").equals(req.getString("username"))) {
							signedIn = known.getString("id");
						}
					}
					String code = StubServer.code(16);
					codes.put(code, signedIn == null ? newUser(req.getString("username")) : signedIn);
					redirect(ex, redirect, "code=" + code);
					return;
				case "GET /connections/add":
					if (user == null) {
						redirect(ex, redirect, "error=access_denied");
						return;
					}
					if (!connections.get(user).contains(q.get("service"))) {
						connections.get(user).add(q.get("service"));
					}
					redirect(ex, redirect, "service=" + q.get("service"));
					return;
				default:
					StubServer.send(ex, 404, "text/plain", "not found");
			}
		} catch (Exception e) {
			StubServer.send(ex, 400, "text/plain", String.valueOf(e));
		}
	}

	private static String newUser(String name) throws Exception {
		String id = "u" + (users.size() + 1);
		users.put(id, new JSONObject().put("id", id).put("name", name));
		connections.put(id, new ArrayList<String>());
		return id;
	}

	private static void json(HttpExchange ex, int status, JSONObject json) throws IOException {
		send(ex, status, json.toString());
	}

	private static void send(HttpExchange ex, int status, String json) throws IOException {
		StubServer.send(ex, status, "application/json; charset=utf-8", json);
	}

	private static void redirect(HttpExchange ex, String uri, String query) throws IOException {
		ex.getResponseHeaders().set("Location", uri + "?" + query);
		ex.sendResponseHeaders(302, -1);
		ex.close();
	}

	private static String esc(String value) {
		return value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
	}
}
