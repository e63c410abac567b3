package com.galvera.Galvera.communication.http;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * onSuccess gets the body as a JSONObject.
 */
public abstract class ObjectResponseHandler extends ResponseHandler {
	@Override
	Object parse(String body) throws JSONException {
		return new JSONObject(body);
	}
}
