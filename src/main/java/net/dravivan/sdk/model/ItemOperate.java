/*
 * Parses a JSON array of item operations, each naming a category, an action such as ACTION_ADD or
 * ACTION_SET, an item count and a store time.
 */
package net.dravivan.sdk.model;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemOperate {
	public static final String ACTION_ADD 	= "add";
	public static final String ACTION_SET 	= "set";
	public String categoryId;
	public String categoryKey;
	public String action;
	public int itemCount;
	public String storeTime;

	public static ArrayList<ItemOperate> toEntities(JSONArray jsons){
		ArrayList<ItemOperate> ops = null;
		try {
			ops = new ArrayList<ItemOperate>();
			int len = jsons.length();
			for(int i=0; i<len; i++){
				JSONObject json = jsons.getJSONObject(i);
				ops.add(toEntity(json));
			}
		} catch (JSONException e) {
			Log.e("appc", "ops", e);
			ops = null;
		}
		return ops;
	}
	
	public static ItemOperate toEntity(JSONObject json){
		ItemOperate op = new ItemOperate();
		try {
			// The id key is spelled "categoryID"; a missing field stops parsing silently, leaving
			// that field and the ones after it null or 0.
			op.categoryId = json.getString("categoryID");
			op.categoryKey = json.getString("categoryKey");
			op.action = json.getString("action");
			op.itemCount = json.getInt("itemCount");
			op.storeTime = json.getString("storeTime");
		} catch (Exception e) {}
		return op;
	}
}
