/*
 * Stand-in for the AppC SDK's backend and its web pages (recover and item store), which cannot be
 * had here; GalveraService adds the Galvera sign-in service to the same server. A small working
 * replacement on the JDK's HttpServer, bound to 127.0.0.1 on a free port, with its state in memory:
 * the known media keys, the store's catalogue and the ops given to a new user come from appc.json
 * beside it, and every answer is computed from the request and that state. Tests and examples
 * start it in-process with start(), which also points the SDKs at it through system properties.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StubServer {
	private static final SecureRandom RANDOM = new SecureRandom();
	private static HttpServer server;
	private static String base;
	private static JSONObject catalogue;
	private static final Map<String, User> users = new HashMap<String, User>();
	private static final Map<String, String> recoverCodes = new HashMap<String, String>();

	/** One install's account on the backend, found by its token. */
	static final class User {
		String mediaKey;
		String inquiryKey = code(10);
		final Map<String, JSONObject> datas = new LinkedHashMap<String, JSONObject>();	// key -> {key, value, ver}
		final Map<String, JSONObject> counts = new HashMap<String, JSONObject>();		// category id -> {currentCount, storeTime}
		final List<JSONObject> logs = new ArrayList<JSONObject>();
		JSONArray ops = new JSONArray();
		String pushDevice;
		boolean restored;
		int restoredChecks;
	}

	private StubServer() {
	}

	/** Starts the server once; returns its base URL and points the SDKs at it. */
	public static synchronized String start() {
		if (server == null) {
			try (InputStream in = StubServer.class.getResourceAsStream("appc.json")) {
				catalogue = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
				server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			server.createContext("/sdk/", StubServer::api);
			server.createContext("/page/sdk/recover/", StubServer::recoverPage);
			server.createContext("/store/", ex -> send(ex, 200, "text/html", "<html><body><h1>Item store</h1><div id=\"items\"></div>"
					+ "<script>var c=JSON.parse(SDK.getItems());c.forEach(function(g){g.items.forEach(function(i){var b=document.createElement('button');"
					+ "b.textContent=g.categoryName+': '+i.itemName+' '+i.price;b.onclick=function(){SDK.purchase(i.productID)};"
					+ "document.getElementById('items').appendChild(b)})});function onPurchased(id,paid){alert(paid?'Purchased':'Not paid')}</script><a href=\"appcsdk://close\">Close</a></body></html>"));
			GalveraService.register(server);
			server.start();
			base = "http://127.0.0.1:" + server.getAddress().getPort();
			System.setProperty("appc.api", base + "/sdk");
			System.setProperty("appc.web", base);
			System.setProperty("appc.store", base + "/store/");
			System.setProperty("galvera.url", base + "/galvera");
		}
		return base;
	}

	public static synchronized Map<String, String> datas(String token) {
		Map<String, String> values = new LinkedHashMap<String, String>();
		for (JSONObject data : users.get(token).datas.values()) {
			values.put(data.optString("key"), data.optString("value"));
		}
		return values;
	}

	public static synchronized Integer count(String token, String categoryId) {
		JSONObject count = users.get(token).counts.get(categoryId);
		return count == null ? null : count.optInt("currentCount");
	}

	public static synchronized List<JSONObject> logs(String token) {
		return new ArrayList<JSONObject>(users.get(token).logs);
	}

	public static synchronized int restoredChecks(String token) {
		return users.get(token).restoredChecks;
	}

	public static synchronized String pushDevice(String token) {
		return users.get(token).pushDevice;
	}

	/** The SDK's API: answers with a JSON object whose "result" tells success, failure or notExists. */
	private static void api(HttpExchange ex) throws IOException {
		JSONObject res = new JSONObject();
		try {
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			JSONObject req = body.isEmpty() ? new JSONObject() : new JSONObject(body);
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			String token = auth == null ? "" : auth.replace("Bearer ", "");
			String route = ex.getRequestMethod() + " " + ex.getRequestURI().getPath();
			synchronized (StubServer.class) {
				User user = users.get(token);
				if (route.equals("PUT /sdk/init/launch")) {
					JSONObject media = catalogue.getJSONObject("media").optJSONObject(req.optString("mediaKey"));
					if (media == null) {
						res.put("result", "failure");
					} else if (user == null && !token.isEmpty()) {
						notExists(res, req.optString("mediaKey"));
					} else {
						if (user == null) {
							token = UUID.randomUUID().toString();
							user = newUser(token, req.optString("mediaKey"));
							user.ops = newUserOps();
						}
						user.mediaKey = req.optString("mediaKey");
						res.put("result", "success").put("token", token).put("inquiryKey", user.inquiryKey)
								.put("pushKey", media.getString("pushKey"));
					}
				} else if (user == null) {
					notExists(res, null);
				} else {
					res.put("result", "success");
					switch (route) {
						case "GET /sdk/items":
							JSONArray categories = new JSONArray();
							JSONArray all = catalogue.getJSONArray("categories");
							for (int i = 0; i < all.length(); i++) {
								JSONObject category = new JSONObject(all.getJSONObject(i).toString());
								JSONObject count = user.counts.get(category.getString("id"));
								category.put("currentCount", count == null ? 0 : count.getInt("currentCount"));
								category.put("storeTime", count == null ? "" : count.getString("storeTime"));
								categories.put(category);
							}
							res.put("categories", categories).put("ops", user.ops)
									.put("isLicenseKey", catalogue.getJSONObject("media").getJSONObject(user.mediaKey).getBoolean("isLicenseKey"));
							user.ops = new JSONArray();	// ops are given once
							break;
						case "PUT /sdk/items/sync":
							JSONArray infos = req.getJSONArray("categoryInfos");
							JSONArray statuses = new JSONArray();
							for (int i = 0; i < infos.length(); i++) {
								JSONObject info = infos.getJSONObject(i);
								String id = info.getString("categoryID");
								boolean known = category(id) != null;
								JSONObject held = user.counts.get(id);
								// A sync older than the count held (uploads arrive in any order) doesn't replace it.
								if (known && (held == null || held.getString("storeTime").compareTo(info.getString("storeTime")) <= 0)) {
									user.counts.put(id, new JSONObject().put("currentCount", info.getInt("currentCount"))
											.put("storeTime", info.getString("storeTime")));
								}
								statuses.put(new JSONObject().put("id", id).put("result", known ? "success" : "failure"));
							}
							res.put("statuses", statuses);
							break;
						case "POST /sdk/items/log":
							user.logs.add(req.getJSONObject("itemLog"));
							break;
						case "GET /sdk/datas":
							res.put("datastores", new JSONArray(user.datas.values()));
							break;
						case "PUT /sdk/datas":
							// A value older than the stored one is refused, and then nothing is stored.
							JSONArray datas = req.getJSONArray("datastores");
							for (int i = 0; i < datas.length(); i++) {
								JSONObject stored = user.datas.get(datas.getJSONObject(i).getString("key"));
								if (stored != null && datas.getJSONObject(i).getInt("ver") < stored.getInt("ver")) {
									res.put("result", "failure");
								}
							}
							for (int i = 0; "success".equals(res.get("result")) && i < datas.length(); i++) {
								JSONObject data = datas.getJSONObject(i);
								user.datas.put(data.getString("key"), new JSONObject().put("key", data.getString("key"))
										.put("value", data.getString("value")).put("ver", Math.max(1, data.getInt("ver"))));
							}
							break;
						case "PUT /sdk/push/device":
							user.pushDevice = req.getString("registrationId");
							break;
						case "GET /sdk/recover/isRestored":
							user.restoredChecks++;
							res.put("isRestored", user.restored);
							break;
						default:
							send(ex, 404, "text/plain", "not found");
							return;
					}
				}
			}
		} catch (Exception e) {
			send(ex, 400, "text/plain", String.valueOf(e));
			return;
		}
		send(ex, 200, "application/json; charset=utf-8", res.toString());
	}

	/** Recover pages: generate gives this token a code; restore takes a code and links to its token. */
	private static void recoverPage(HttpExchange ex) throws IOException {
		Map<String, String> query = query(ex.getRequestURI().getRawQuery());
		String token = query.getOrDefault("token", "");
		String body;
		synchronized (StubServer.class) {
			if (ex.getRequestURI().getPath().endsWith("/generate/index.html")) {
				if (users.get(token) == null) {
					body = "<p>Unknown user.</p>";
				} else {
					String code = code(12);
					recoverCodes.put(code, token);
					body = "<p>Your recover code: <b id=\"code\">" + code + "</b></p>";
				}
			} else if (!query.containsKey("code")) {
				body = "<form method=\"get\"><input type=\"hidden\" name=\"token\" value=\"" + token + "\">"
						+ "<input name=\"code\"><button>Restore</button></form>";
			} else {
				String restored = recoverCodes.remove(query.get("code").trim().toUpperCase());
				if (restored == null) {
					body = "<p class=\"error\">Unknown recover code.</p>";
				} else {
					users.get(restored).restored = true;
					body = "<a id=\"restored\" href=\"appcsdk://restored?token=" + restored + "\">Restore</a>";
				}
			}
		}
		send(ex, 200, "text/html", "<html><body>" + body + "<a href=\"appcsdk://close\">Close</a></body></html>");
	}

	private static void notExists(JSONObject res, String mediaKey) throws Exception {
		String token = UUID.randomUUID().toString();
		newUser(token, mediaKey);
		res.put("result", "notExists").put("token", token);
	}

	private static User newUser(String token, String mediaKey) {
		User user = new User();
		user.mediaKey = mediaKey;
		users.put(token, user);
		return user;
	}

	private static JSONArray newUserOps() throws Exception {
		JSONArray ops = catalogue.getJSONArray("newUserOps");
		JSONArray given = new JSONArray();
		for (int i = 0; i < ops.length(); i++) {
			JSONObject op = new JSONObject(ops.getJSONObject(i).toString());
			for (int j = 0; j < catalogue.getJSONArray("categories").length(); j++) {
				JSONObject category = catalogue.getJSONArray("categories").getJSONObject(j);
				if (category.getString("categoryKey").equals(op.getString("categoryKey"))) {
					op.put("categoryID", category.getString("id"));
				}
			}
			given.put(op.put("storeTime", ""));
		}
		return given;
	}

	private static JSONObject category(String id) throws Exception {
		JSONArray categories = catalogue.getJSONArray("categories");
		for (int i = 0; i < categories.length(); i++) {
			if (categories.getJSONObject(i).getString("id").equals(id)) {
				return categories.getJSONObject(i);
			}
		}
		return null;
	}

	static String code(int length) {
		String chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++) {
			sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
		}
		return sb.toString();
	}

	static Map<String, String> query(String rawQuery) {
		Map<String, String> query = new HashMap<String, String>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				String[] kv = pair.split("=", 2);
				query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
						kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
		return query;
	}

	static void send(HttpExchange ex, int status, String contentType, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", contentType);
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
