/*
 * Receives the outcome of connecting a service: onConnected on success, onConnectFailed with the
 * cause otherwise.
 */
package com.galvera.Galvera.account;

public interface ConnectCallback {
	void onConnected();

	void onConnectFailed(Exception e);
}
