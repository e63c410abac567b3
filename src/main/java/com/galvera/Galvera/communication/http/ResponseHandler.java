package com.galvera.Galvera.communication.http;

import org.json.JSONException;

/**
 * Gets the answer of an ApiClient call on the main thread. onFailure gets network errors and
 * answers outside 2xx.
 */
public abstract class ResponseHandler {
	public abstract void onSuccess(Object data);

	public abstract void onFailure(Exception exception);

	/**
	 * Called once the request body has been sent, with its length.
	 */
	public abstract void onProgress(long bytesWritten);

	/**
	 * Turns the response body into what onSuccess gets.
	 */
	abstract Object parse(String body) throws JSONException;
}
