package com.galvera.Galvera.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user as /me gives it.
 */
public class UserProfile {
	private final String id;
	private final String name;

	public UserProfile(JSONObject json) {
		id = json.optString("id");
		name = json.optString("name");
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("id", id);
			json.put("name", name);
		} catch (JSONException e) {
			// Ignored, should never happen
		}
		return json;
	}
}
