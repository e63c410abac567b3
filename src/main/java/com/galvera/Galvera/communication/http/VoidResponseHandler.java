package com.galvera.Galvera.communication.http;

/**
 * The body is not read: onSuccess gets null.
 */
public abstract class VoidResponseHandler extends ResponseHandler {
	@Override
	Object parse(String body) {
		return null;
	}
}
