/*
 * Joins a base URL with a fixed path chosen by key. The base is read from the galvera.url property
 * on every call, so a later change to that property takes effect.
 */
package com.galvera.Galvera.config;

import java.util.HashMap;
import java.util.Map;

/**
 * The service's URLs, all under one base URL taken from the system property galvera.url.
 */
public final class ServerUrls {
	private static final String DEFAULT_URL = "https://galvera.example";
	private static final Map<String, String> PATHS = new HashMap<String, String>();

	static {
		PATHS.put("kGalveraAPIURLKey", "/api");
		PATHS.put("kGalveraAppAPIURLKey", "/api/app");
		PATHS.put("kGalveraAccessTokenURLKey", "/oauth/token");
		PATHS.put("kGalveraAuthURLKey", "/oauth/authorize");
		PATHS.put("kGalveraAddConnectionURLKey", "/connections/add");
	}

	private ServerUrls() {
	}

	public static String getUrl(String key) {
		// For example, base B with kGalveraAuthURLKey gives B/oauth/authorize; an unknown key has
		// no path, so "null" is appended.
		return System.getProperty("galvera.url", DEFAULT_URL) + PATHS.get(key);
	}
}
