package com.galvera.Galvera.config;

/**
 * The app's client credentials at the sign-in service, set by the library's caller.
 */
public final class ClientConfig {
	public static String clientId;
	public static String clientSecret;
	public static String redirectUri;

	private ClientConfig() {
	}
}
