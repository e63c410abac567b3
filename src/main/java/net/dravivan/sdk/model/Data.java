/*
 * Holds one key/value entry with a version and a write state, and converts it to and from JSON for
 * the server. toData marks every entry it reads from JSON as synced, while the constructors that
 * take no state start at STATE_INIT. toJson writes only key, value and ver, so state never leaves
 * the object.
 */
package net.dravivan.sdk.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/************************************************
 * サーバーとの通信に使用するデータクラス (1データセット)
 */
public class Data {

	public static final int VER_INIT = 0;	// データ初期値
	public static final int VER_SYNCED = 1;	// 同期未使用

	public static final int STATE_INIT = 0;		// 同期（書き込み）初期値
	public static final int STATE_SYNCED = 1;	// 同期済み（再書き込み不要）

	public String key;		// キー
	public String value;	// バリュー
	public int ver;			// バージョン
	public int state;		// 同期（書き込み）
	
	// 通常データ
	public Data(){
		this.state = STATE_INIT;
	}
	
	// 簡易データ
	public Data(String key, String value){
		this(key,value,VER_INIT,STATE_INIT);
	}
	
	// 詳細データ
	public Data(String key, String value, int ver, int state){
		this.key = key;
		this.value = value;
		this.ver = ver;
		this.state = state;
	}

	public static ArrayList<Data> toDatas(JSONArray jsons){
		// Returns null if jsons is null or an element is not an object; an element that is an
		// object but lacks a field adds a null entry instead, since toData catches its own errors.
		ArrayList<Data> datas = null;
		try {
			datas = new ArrayList<Data>();
			int len = jsons.length();
			
			for (int i=0 ; i<len ; i++) {
				JSONObject json = jsons.getJSONObject(i);
				datas.add(toData(json));
			}
			
		} catch (Exception e) {
			datas = null;
		}
		return datas;
	}
	
	public static Data toData(JSONObject json){
		// A missing or non-numeric field makes the whole result null, never a partly filled Data.
		Data data = new Data();
		try {
			data.key = json.getString("key");
			data.value = json.getString("value");
			data.ver = json.getInt("ver");
			data.state = STATE_SYNCED;			// サーバーから取得したデータは同期済み
		} catch (Exception e) {
			data = null;
		}
		return data;
	}
	
	public static JSONArray toJsons(ArrayList<Data> datas){
		JSONArray jsons = new JSONArray();
		for (Data data : datas) {
			jsons.put(toJson(data));
		}
		return jsons;
	}
	
	public static JSONObject toJson(Data data){
		JSONObject json = new JSONObject();
		try {
			json.put("key", data.key);
			json.put("value", data.value);
			json.put("ver", data.ver);
		} catch (JSONException e) {
			json = null;
		}
		return json;
	}
	
	@Override
	public String toString() {
		return "Data [key=" + key + ", value=" + value + ", ver=" + ver
				+ ", state=" + state + "]";
	}
}
