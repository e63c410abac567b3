/*
 * Holds a user profile, an access token and scopes, and converts them to JSON and back. toJson
 * writes the keys profile, access_token and scopes, and the JSONObject constructor reads the same
 * keys, throwing JSONException when one is missing. ApiClient sends the token as a Bearer header,
 * and AuthActivity puts it in the add-connection page URL.
 */
package com.galvera.Galvera.account;

import com.galvera.Galvera.model.UserProfile;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A logged-in user with the access token its calls carry.
 */
public class Account {
	private final UserProfile profile;
	private final String accessToken;
	private final ArrayList<String> scopes;

	public Account(UserProfile profile, String accessToken, ArrayList<String> scopes) {
		this.profile = profile;
		this.accessToken = accessToken;
		this.scopes = scopes;
	}

	/**
	 * Reads what toJson wrote.
	 */
	public Account(JSONObject json) throws JSONException {
		profile = new UserProfile(json.getJSONObject("profile"));
		accessToken = json.getString("access_token");
		scopes = new ArrayList<String>();
		JSONArray array = json.getJSONArray("scopes");
		for (int i = 0; i < array.length(); i++) {
			scopes.add(array.getString(i));
		}
	}

	public String getAccessToken() {
		return accessToken;
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("profile", profile.toJson());
			json.put("access_token", accessToken);
			json.put("scopes", new JSONArray(scopes));
		} catch (JSONException e) {
			// Ignored, should never happen
		}
		return json;
	}
}
