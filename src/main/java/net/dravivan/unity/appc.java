/*
 * Bridges Unity script calls to the AppC SDK and reports SDK events back to a named Unity object
 * through UnitySendMessage. InitAppC builds the AppC instance on the activity's UI thread, wires
 * its listeners, enables the requested APIs and starts it. Every other method uses the appC field
 * that InitAppC creates, so they only work once that posted runnable has run.
 */
package net.dravivan.unity;

import android.content.Context;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import net.dravivan.sdk.AppC;

public class appc {
	
	public appc(){
		
	}
	
	/**
	 * Assigned on the UI thread inside InitAppC, so it stays null until that runnable runs.
	 */
	private AppC appC;
	
	/**
	 * apis holds codes: 0 for the item store, 1 for push and 2 for the data store, and any other
	 * code is skipped. activityName and iconName matter only for code 1.
	 */
	public void InitAppC(final String gameObjName,final int[] apis,final String mediaKey,final String activityName,final String iconName){
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
        	@Override
            public void run() {
                appC = new AppC(UnityPlayer.currentActivity);
                appC.setOnStartedListener(new AppC.OnStartedListener() {
                    @Override
                    public void onStarted(boolean isSucc) {
                    	String ex = "";
                    	try {
                    		ex = appC.Push.getParam();
                    	}catch(Exception e){}
                    	
                    	// The message is the success flag, the literal "%INIT%" and the push
                    	// parameter, e.g. "false%INIT%" when getParam throws.
                    	UnityPlayer.UnitySendMessage(gameObjName, "OnCallBack",isSucc ? "true" + "%INIT%" +ex : "false" + "%INIT%" +ex);
                    }
                });

                appC.setOnRecoverListener(new AppC.OnRecoverListener() {
                    @Override
                    public void onRestored(boolean isSucc) {
                    	// The isSucc flag is not passed on; Unity only learns which event fired.
                    	UnityPlayer.UnitySendMessage(gameObjName, "OnCallBackRecoverRestored","");
                    }

                    @Override
                    public void onReset(boolean isSucc) {
                    	UnityPlayer.UnitySendMessage(gameObjName, "OnCallBackRecoverReset","");
                    }
                });

                appC.setOnItemStoreViewListener(new AppC.OnItemStoreViewListener() {
                    @Override
                    public void onClosedView() {
                    	UnityPlayer.UnitySendMessage(gameObjName, "OnCallBackClosedItemstoreView","");
                    }
                });

                appC.setOnRecoverViewListener(new AppC.OnRecoverViewListener() {
                    @Override
                    public void onClosedGenerateView() {

                    }

                    @Override
                    public void onClosedRestoreView() {

                    }
                });

        		for(int id : apis){
        			switch (id) {
        			case 0:
        				appC.on(AppC.API.ITEM_STORE);
        				Log.d("appc", "plugin itemstore ON");
        				break;
        			case 1:
        				Class<?> activityClass = null;
        				try {
        					activityClass = Class.forName(activityName);
        					
        					// An icon found in neither resource folder gives id 0, which is still
        					// passed on.
        					int iconId = cnvIconId(UnityPlayer.currentActivity,iconName);
        					appC.on(AppC.API.PUSH, (Class<? extends android.app.Activity>) activityClass, iconId);
        					Log.d("appc", "plugin push ON");
        				} catch (ClassNotFoundException e) {
        					// Push stays off here and only an error is logged.
        					Log.e("appc","error not icon",e);
        				}
        				break;
        			case 2:
        				appC.on(AppC.API.DATA_STORE);
        				Log.d("appc", "plugin datastore ON");
        				break;
        			}
        		}
        		
        		// The key is set and the APIs are turned on before start, all in the same
        		// runnable.
        		appC.setMediaKey(mediaKey);
        		appC.start();
            }
        });
	}

	public void Finish(){
		appC.finish();
	}
	
	// ItemStore
	public void OpenItemStore(){
		appC.ItemStore.openItemStore();
	}
	
	public String GetGroupName(String classCode){
		return appC.ItemStore.getItem(classCode).getName();
	}
	
	public int GetItemCount(String classCode){
		return appC.ItemStore.getItemCount(classCode);
	}
	
	public void SetItemCount(String classCode,int setCount){
		appC.ItemStore.setItemCount(classCode, setCount);
	}
	
	public void AddItemCount(String classCode, int addCount){
		appC.ItemStore.addItemCount(classCode, addCount);
	}
	
	public String GetInquiryKey(){
		return appC.getInquiryKey();
	}
	
	// DataStore
	public boolean PutDataStore(String key,String value){
		return appC.DataStore.put(key, value);
	}
	
	public String GetDataStore(String key){
		return appC.DataStore.get(key);
	}
	
	// Recover
	public void OpenGenerate(){
		appC.Recover.openGenerate();
	}
	
	public void OpenRestore(){
		appC.Recover.openRestore();
	}
	
	public void ConfirmRestored(){
		appC.Recover.confirmRestored();
	}
    
    // drawable、なければmipmapからアイコンのリソースIDを取得
    static int cnvIconId(Context c,String iconName){
        int iconId = 0;
        
        try
        {
            iconId = c.getResources().getIdentifier(iconName, "drawable", c.getPackageName());
        }
        catch(Exception ex){}
        
        // getIdentifier returns 0 when no resource matches, and a throwing call also leaves 0, so
        // either case sends the lookup on to mipmap.
        if(iconId == 0)
        {
            try
            {
            	iconId = c.getResources().getIdentifier(iconName, "mipmap", c.getPackageName());
            }
            catch(Exception ex){}
        }
        
        // Still 0 when neither folder has the name.
        return iconId;
    }
}
