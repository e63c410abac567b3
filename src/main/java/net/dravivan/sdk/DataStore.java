/*
 * Keeps key/value data in a local DB in step with the server. Local writes are uploaded with a
 * PUT, and a GET download merges in rows whose server version is newer. init runs the first
 * download once per status cycle, guarded by the static sStatus, which AppC resets to NONE in
 * finish and clear. Uploads and the start-up download run on connection threads, while syncDatas
 * itself blocks its caller.
 */
package net.dravivan.sdk;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;

import net.dravivan.sdk.model.Data;

import org.json.JSONArray;
import org.json.JSONObject;

final class DataStore {
	
	private static final Object _LOCK = new Object();
	/**
	 * volatile because a background thread writes it while other threads read it.
	 */
	static volatile AppC.Status sStatus = AppC.Status.NONE;
	
	void init(final Context context, final AppC.OnInitListener listener) {
		synchronized (_LOCK) {
			// LOADING, SUCCESS or FAILURE is replayed to the new listener. AppC removes the API
			// only on SUCCESS, so a call during LOADING leaves it pending.
			if (sStatus != AppC.Status.NONE) {
				listener.onStarted(sStatus);
				return;
			}
	
			sStatus = AppC.Status.LOADING;
			try {
				Utils.connThread(new Runnable() {
					@Override
					public void run() {
						boolean isSucc = syncDatas(context);
						if (isSucc) {
							sStatus = AppC.Status.SUCCESS;
							listener.onStarted(sStatus);
							
						} else {
							sStatus = AppC.Status.FAILURE;				
							listener.onStarted(sStatus);
						}
					}
				});
			} catch (Exception e) {
				// If the thread cannot be started, FAILURE is set and reported synchronously.
				sStatus = AppC.Status.FAILURE;				
				listener.onStarted(sStatus);
			}
		}
	}
	
	Data getData(Context context, String key) {
		DB db = new DB(context);
		return db.findDataByKey(key);
	}
	
	ArrayList<Data> getDatas(Context context) {
		DB db = new DB(context);
		return db.getDatas();
	}
	
	void setData(Context context, String key, String value) {
		DB db = new DB(context);
		Data entData = db.findDataByKey(key);
		// New keys use the two-argument Data constructor. Existing rows keep their version and are
		// marked unsynced so the next upload includes them.
		if (entData == null) {
			entData = new Data(key, value);
			db.createData(entData);
		} else {
			entData.value = value;
			entData.state = Data.STATE_INIT;	// no sync
			db.storeData(entData);
		}
	}
	
	void sendDatas(final Context context) {
		sendDatas(context, false);
	}
	
	void sendDatas(final Context context, final boolean isRetry) {
		final DB db = new DB(context);
		final ArrayList<Data> datas = db.getDatasByNotSync();
		// Returns quietly when nothing is pending or no token is stored; the rows stay unsynced
		// for a later call.
		if (datas == null || datas.isEmpty()) {
			return;
		}
		
		String token = Preference.getToken(context);
		if (TextUtils.isEmpty(token)) {
			return;
		}
		
		Utils.connThread(new Runnable() {
			@Override
			public void run() {
				JSONObject jsonReq = new JSONObject();
				try {
					// If building the JSON fails, an empty request object is still sent.
					JSONArray jsonDatas = Data.toJsons(datas);
					jsonReq.put("datastores", jsonDatas);
				} catch (Exception e) { }
				JSONObject jsonRes = null;
				try {
					jsonRes = Http.put(Const.API_DATAS_PUTS, jsonReq);
				} catch (Exception e) { }
				// Re-sync from the server when the upload fails
				if (jsonRes != null) {
					try {
						String result = jsonRes.getString("result");
						switch (result) {
							case "success":			
								for (Data data : datas) {							
									// Version 0 becomes 1 after the first successful upload.
									// Higher versions are kept. A row changed since it was read
									// keeps its new value and is left unsynced.
									db.storeDataSent(data);
								}
								break;
							case "failure":
	                            // Pulls the server copy, so newer server versions overwrite local
	                            // values. Rows the server does not supersede stay unsynced.
	                            syncDatas(context);
								break;
							// Any other result, like a null response, leaves the rows unsynced for
							// a later upload.
							default: break;
						}
					} catch (Exception e) { }
				}
			}
		});
	}
	
	/**
	 * Blocks on the GET. Returns false for no response, a non-success result or a parse error, but
	 * rows merged before an error stay written.
	 */
	boolean syncDatas(Context context) {
		boolean isSucc = true;
		JSONObject jsonRes = null;
		try {
			jsonRes = Http.get(Const.API_DATAS_GETS);
		} catch (Exception e) { }
		if (jsonRes != null) {
			try {
				String result = jsonRes.getString("result");
				if (result.equals("success")) {				
					JSONArray jsonDatas = jsonRes.getJSONArray("datastores");
					ArrayList<Data> resGotDatas = Data.toDatas(jsonDatas);
					
					DB db = new DB(context);					
					for (Data resGotData : resGotDatas) {
						Data localData = db.findDataByKey(resGotData.key);						
						if (localData == null) {
							// Server-only keys are created as already synced, with the server's
							// version.
							localData = new Data(resGotData.key, resGotData.value, resGotData.ver, Data.STATE_SYNCED);
							db.createData(localData);
						} else {
							// Example: a local row at version 2 takes the server value at version
							// 3. A server version of 2 or lower leaves the local row untouched,
							// even if it is unsent.
							if (resGotData.ver > localData.ver) {	// the server has a newer version
								localData.value = resGotData.value;						
								localData.ver = resGotData.ver;	
	                            localData.state = Data.STATE_SYNCED;	// sync
								db.storeData(localData);
							}							
						}
					}
				} else {
					isSucc = false;
				}
			} catch (Exception e) {
				isSucc = false;
			}
		} else {
			isSucc = false;
		}
		return isSucc;
	}
	
	void removeDatas(Context context) {
		DB db = new DB(context);
		// Deletes every local row, synced or not.
		db.removeDatas();
	}
}
