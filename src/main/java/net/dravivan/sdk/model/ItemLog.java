/*
 * Records one item event, pairing a price and currency with an action and a store time, plus a
 * send status taken from the SEND_STATUS constants.
 */
package net.dravivan.sdk.model;

import org.json.JSONObject;

public class ItemLog {
	public static final String SEND_STATUS_INIT 	= "init";		// ログ新規追加時
	public static final String SEND_STATUS_NO		= "no";			// 同期前リセット時
	public static final String SEND_STATUS_FAILURE 	= "failue";		// アイテム消費時と同期失敗時
	public static final String SEND_STATUS_SUCCESS	= "success";	// 同期成功時
	public String id;
	public String price;
	public String currency;
	public String action;
	public String storeTime;
	public String sendStatus;
	
	public ItemLog(){
		
	}
	
	public ItemLog(String id, String price, String currency, String action, String storeTime, String sendStatus){
		this.id = id;
		this.price = price;
		this.currency = currency;
		this.action = action;
		this.storeTime = storeTime;
		this.sendStatus = sendStatus;
	}

	public static JSONObject toJson(ItemLog itemLog){
		JSONObject json = new JSONObject();
		// sendStatus is left out, so the JSON carries only the event fields; a null itemLog gives
		// a null result.
		try {
			json.put("id", itemLog.id);
			json.put("price", itemLog.price);
			json.put("currency", itemLog.currency);
			json.put("action", itemLog.action);
			json.put("storeTime", itemLog.storeTime);
		} catch (Exception e) {
			json = null;
		}
		return json;
	}
}
