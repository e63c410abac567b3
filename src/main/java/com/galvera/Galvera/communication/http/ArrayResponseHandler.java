package com.galvera.Galvera.communication.http;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * onSuccess gets the body as a JSONArray.
 */
public abstract class ArrayResponseHandler extends ResponseHandler {
	@Override
	Object parse(String body) throws JSONException {
		return new JSONArray(body);
	}
}
