package com.galvera.Galvera.account;

/**
 * Told when the account logs out. Returning true unregisters the listener.
 */
public interface LogoutListener {
	boolean onLogout(Account account);
}
