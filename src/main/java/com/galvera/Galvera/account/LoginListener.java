package com.galvera.Galvera.account;

/**
 * Told about the outcome of a login. Returning true unregisters the listener.
 */
public interface LoginListener {
	boolean onLogin(Account account);

	boolean onError(Exception e);
}
