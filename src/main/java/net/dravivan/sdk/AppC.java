/*
 * Connects an app Activity to push, item store, data store and recover features, with all state
 * held in static fields shared by every AppC instance. The constructor records the Activity, its
 * application context and the listener interfaces it implements. on() adds APIs to sAPIs, and
 * start() runs execInit, which creates a wrapper per enabled API, runs Init, then starts each API
 * once a token is stored. Each success callback removes its API from sAPIs, so the set doubles as
 * the pending list that a timer polls before callStarted reports. restored and reset wipe local
 * state, save a new token and rerun start-up; finish tears everything down.
 */
package net.dravivan.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Timer;
import java.util.TimerTask;

import net.dravivan.sdk.model.Data;
import net.dravivan.sdk.model.ItemActive;
import net.dravivan.sdk.model.ItemInfo;

/**
 * The main class 
 * 
 */
public final class AppC {
	
	// API group name
	public enum API {
		/* Push notification API */
		PUSH,
		/* Item store API */
		ITEM_STORE,
		/* Data store API */
		DATA_STORE
	}

	/**
	 * Started listeners SDK
	 * 
	 */
	public static interface OnStartedListener {
		
		/**
		 * SDK start up is completed 
		 * 
		 * @param isSucc (true:success false:failure)
		 */
		public void onStarted(boolean isSucc);
		
	}

	/**
	 * Replaces any listener taken from the Activity in the constructor; callStarted sends the
	 * result of the next start() here.
	 */
	public AppC setOnStartedListener(OnStartedListener listener) {
		onStartedListener = listener;
		return this;
	}
	
	/**
	 * View listener item store
	 * 
	 */
    public interface OnItemStoreViewListener {
        public void onClosedView();
    }

    /**
     * Reached through closedItemStoreView; a later constructor whose Activity implements this
     * interface replaces it.
     */
    public AppC setOnItemStoreViewListener(OnItemStoreViewListener listener) {
        onItemStoreViewListener = listener;
        return this;
    }
	  
    /**
     * Recover listener resetting and restore items
     * 
     */
    public interface OnRecoverListener {
        public void onRestored(boolean isSucc);
        public void onReset(boolean isSucc);
    }
    
    /**
     * callStarted, guided by _INIT_TYPE, sends the result of restored() to onRestored and the
     * result of reset() to onReset.
     */
    public AppC setOnRecoverListener(OnRecoverListener listener) {
        onRecoverListener = listener;
        return this;
    }
    
    /**
     * View listener setting and recover item
     * 
     */
    public interface OnRecoverViewListener {
        public void onClosedGenerateView();
        public void onClosedRestoreView();
    }

    /**
     * Reached through closedRecoverGenerate and closedRecoverRestore.
     */
    public AppC setOnRecoverViewListener(OnRecoverViewListener listener) {
        onRecoverViewListener = listener;
        return this;
    }

    /**
     * Internal listener for the start up of the SDK and each API
     * 
     */
    interface OnInitListener {
        /**
         * Any status other than SUCCESS leaves the reporting API pending in sAPIs.
         */
        void onStarted(Status status);
    }
    
	// App(self) activity
	private static Activity mActivity;
	// Application context
	private static Context sContext;
	
	/**
	 * These listeners are static, so the last one set by any AppC instance or constructor wins.
	 */
	private static OnStartedListener onStartedListener;
	private static OnItemStoreViewListener onItemStoreViewListener;
    private static OnRecoverListener onRecoverListener;
	private static OnRecoverViewListener onRecoverViewListener;
	
	/**
	 * Push notification API.
	 * 
	 */
	public static PUSH Push;
	/**
	 * Wrapper around Push; start and unregist create the inner object lazily through init().
	 */
	public static final class PUSH {
		private Push push;
		void init() {
			if (push == null) {
				push = new Push();
			}
		}
		
        /**
         * Push API start up.
         * 
         */
        void start(final OnInitListener listener) {
            init();
            // A device that is already registered reports SUCCESS at once, without calling
            // push.register.
            if (isRegist()) {
                listener.onStarted(Status.SUCCESS);
                return;
            }

            // Without a stored push key, registration cannot proceed and start reports FAILURE.
            String key = Preference.getPushKey(sContext);
            if (TextUtils.isEmpty(key)) {
                listener.onStarted(Status.FAILURE);
                return;
            }
            
            // Falls back to the class of the Activity passed to the latest constructor when
            // on(PUSH, cls, resource) stored none.
            String activityName = Preference.getGCMActivity(sContext);
            if (TextUtils.isEmpty(activityName)) {
                Preference.setGCMActivity(sContext, mActivity.getClass().getName());
            }
            
            // An icon id of 0 is treated as unset. The names ic_launcher and then app_icon are
            // tried through PushService.cnvIconId, and a nonzero result is saved for later starts.
            int iconId = Preference.getGCMIconId(sContext);
            if (iconId == 0) {
                iconId = PushService.cnvIconId(sContext, "ic_launcher");
                if (iconId == 0) {
                    iconId = PushService.cnvIconId(sContext, "app_icon");
                }
            }
            if (iconId != 0) {
            	Preference.setGCMIconId(sContext, iconId);
            }
            
            // Re-reads both preferences, so FAILURE is reported when no icon was found even after
            // the fallbacks.
            if (TextUtils.isEmpty(Preference.getGCMActivity(sContext)) || 
                    Preference.getGCMIconId(sContext) == 0) {
                listener.onStarted(Status.FAILURE);
                return;
            }
            
            // register receives the listener, so the final status arrives later from the push
            // side.
            push.register(sContext, key, listener);
        }
        
        /**
         * Receiving Information
         * 
         */
        public String getParam() {
            // Returns the stored parameter only once. It is cleared before decoding, so the next
            // call gets an empty string. A decode error also returns an empty string, with the
            // value already consumed.
            String res = "";
            try {
                String param = Preference.getPushParam(sContext);
                if (!TextUtils.isEmpty(param)) {
                    Preference.clearPushParam(sContext);
                    param = URLDecoder.decode(param, "utf-8");
                    res = param;
                }
            } catch (Exception e) {
            }
            return res;
        }
        
        /**
         * Exception push service
         * 
         */
        public void unregist() {
            // Works even before start because init() creates the Push object here. The key and
            // status are reset afterwards, so isRegist returns false.
            init();
            push.unregister(sContext);
            
            Preference.setPushKey(sContext, null);
            Preference.setGCMStatus(sContext, Const.GCM_STATUS_NOT_REGIST);
        }
        
        /**
         * Push service cancellation check
         * 
         */
        public boolean isRegist() {
            // Any stored status other than Const.GCM_STATUS_REGIST counts as unregistered.
            return Preference.getGCMStatus(sContext)
                    .equals(Const.GCM_STATUS_REGIST);
        }

		void finish() {
			// Clears the AppC.Push field rather than the inner push object, so execInit builds a
			// new PUSH the next time PUSH is enabled.
			Push = null;
		}
	}

	/**
	 * Data store API.
	 * 
	 */
	public static DATA_STORE DataStore;
	/**
	 * Wrapper around DataStore. The first call of any method creates the store and starts
	 * uploading rows left unsent by an earlier run.
	 */
	public static final class DATA_STORE {
		private DataStore dataStore;
		private void init() {
			if (dataStore == null) {
				dataStore = new DataStore();
				dataStore.sendDatas(sContext); // synchronize delayed issuance at the previous saved data
			}
		}
		
		void start(final OnInitListener listener) {
			init();
			// DataStore.init replays a status that is already set; otherwise it downloads from the
			// server on a background thread.
			dataStore.init(sContext, listener);
		}
		
        /**
         * Get the data
         * 
         */
		public String get(String key) {
			init();
			Data entData = dataStore.getData(sContext, key);
			// A missing key reads as an empty string, so callers cannot tell it apart from a
			// stored empty value.
			if (entData == null) {
				return "";
			}
			return entData.value;
		}
		
        /**
         * Save the data
         * 
         */
        public boolean put(final String key, final String value) {
            init();
            boolean isSucc = true;
            // Lengths are counted in chars. A 101-char key or a 501-char value is refused, and
            // nothing is stored or sent.
            if (key.length() > 100 || value.length() > 500) {
                isSucc = false;
            } else {
                // The value is saved locally first, so it is kept even when the background upload
                // fails or no token exists yet.
                dataStore.setData(sContext, key, value);
                Utils.connThread(new Runnable() {
                    @Override
                    public void run() {
                        dataStore.sendDatas(sContext);
                    }
                });
            }
            return isSucc;
        }
        

		/**
		 * Only starts the upload of unsent rows and returns before it completes.
		 */
		public void sends() {
			init();
			dataStore.sendDatas(sContext);
		}

		public void removes() {
			init();
			dataStore.removeDatas(sContext);
		}
		
		void finish() {
			dataStore = null;
		}
	}

	/**
	 * Item store API.
	 * 
	 */
	public static ITEM_STORE ItemStore;
	/**
	 * Mirrors DATA_STORE: the inner store is created on first use, and unsent items are pushed
	 * right away.
	 */
	public static final class ITEM_STORE {
		private ItemStore itemStore;
		private void init() {
			if (itemStore == null) {
				itemStore = new ItemStore();

				itemStore.sendItems(sContext); // synchronize delayed issuance at the previous saved data
			}
		}
		
		void start(final OnInitListener listener) {
			init();
			itemStore.init(sContext, listener);
		}
		
		/**
		 * Set the active item.<br>
		 * <br>
		 * 화면에 띄움 아이템을 설정합니다.
		 * 
		 * @param key active item key
		 * @param ids active item ids
		 */
		public void setActiveItems(String key, String...ids) {
		    // init runs even when the arguments are then rejected, so the store is still created.
		    init();
		    if (TextUtils.isEmpty(key) || ids == null || ids.length == 0) {
		        return;
		    }
		    // Each id becomes its own ItemActive row under the same key.
		    for (String id : ids) {
		        ItemActive entActiveItem = new ItemActive(key, id);
		        itemStore.createActiveItem(sContext, entActiveItem);
		    }
		}
		
		
        /**
         * Item store screen call
         * 
         */
		public void openItemStore() {	
			init();
			// While the item store is still loading, the call is ignored and no screen opens.
			if (net.dravivan.sdk.ItemStore.sStatus == Status.LOADING) {
				return;
			}

		    // Launches from the Activity given to the latest constructor.
		    Intent intent = new Intent(mActivity, ItemStoreActivity.class);
			mActivity.startActivity(intent);
		}
		
		
		/**
		 * Add to the number of items
		 * 
		 */
		public int addItemCount(String key, int cnt) {
			init();
			return itemStore.addItemCount(sContext, key, cnt, true);
		}

		/**
		 * Set the number of items
		 * 
		 */
		public int setItemCount(String key, int cnt) {
			init();
			return itemStore.setItemCount(sContext, key, cnt, true);
		}

		/**
		 * Get a number of items
		 * 
		 */
		public int getItemCount(String key) {
			init();
			return itemStore.getItemCount(sContext, key);
		}

		public void sendItems() {
			init();
			itemStore.sendItems(sContext);
		}

		public void removeItems() {
			init();
			itemStore.removeItems(sContext);
		}
		
		/**
		 * Get an Item
		 * 
		 */
		public Item getItem(String key) {
			init();
			ItemInfo itemInfo = itemStore.getItem(sContext, key);
			// Never returns null. An unknown key gives an Item with empty key and name and a count
			// of 0.
			return itemInfo == null ? new Item() : new Item(itemInfo);
		}

		/**
		 * Get all items
		 * 
		 */
        public ArrayList<Item> getItems() {
            init();
            ArrayList<Item> items = new ArrayList<Item>();
            ArrayList<ItemInfo> itemInfos = itemStore.getItems(sContext);
            for (ItemInfo itemInfo : itemInfos) {
                items.add(new Item(itemInfo));
            }
            return items;
        }
        		
		/**
		 * Snapshot of one ItemInfo; later count changes in the store do not update it.
		 */
		public class Item {
			private String key = "";
			private String name = "";
			private int count = 0;
			Item() {
			}
			Item(ItemInfo itemInfo) {
				key = itemInfo.key;
				name = itemInfo.name;
				count = itemInfo.count;
			}
			public String getKey() {
				return key;
			}
			public String getName() {
				return name;
			}
			public int getCount() {
				return count;
			}
		}

		public static long duration;
		public static int percent;
		
		
		void finish() {
			// Drops only the inner store. The wrapper stays in AppC.ItemStore and recreates the
			// store on its next call.
			itemStore = null;
		}
		
		
	}
	
	public static RECOVER Recover;
	/**
	 * Opens the recover screens and, on a connection thread, flushes pending items and data so the
	 * server copy is current.
	 */
	public static final class RECOVER {
        public void openGenerate() {
            Intent intent = new Intent(mActivity, RecoverGenerateActivity.class);
            mActivity.startActivity(intent);
            
            Utils.connThread(new Runnable() {
                
                @Override
                public void run() {
                    sync();
                }
                
            });
        }
        
        public void openRestore() {
            Intent intent = new Intent(mActivity, RecoverRestoreActivity.class);
            mActivity.startActivity(intent);
            
            Utils.connThread(new Runnable() {
                
                @Override
                public void run() {
                    sync();
                }
                
            });
        }
        
        public void confirmRestored() {
            // The response and any error are ignored.
            Utils.connThread(new Runnable() {
                @Override
                public void run() {
                    // API_RECOVER_IS_RESTORED
                    try {
                        Http.get(Const.API_RECOVER_IS_RESTORED);
                    } catch (Exception e) {
                    }
                }
            });
        }
	}
	
	/**
	 * _LOCK serialises session, activity/context and init-type changes across the constructor,
	 * start, restored, reset and finish.
	 */
	private static final Object _LOCK = new Object();
	/**
	 * Chooses which listener callStarted notifies.
	 */
	private enum InitType {
		NORMAL,
		RESTORE,
		RESET,
	}
	private static InitType _INIT_TYPE = InitType.NORMAL;
	// Counts the AppC objects made, so that finish() clears only the session it ends.
	private static int sSession;
	
	/**
	 * Create an object
	 * 
	 */
	public AppC(Activity act) {
		try {
			// Each listener interface the Activity implements replaces the one set earlier;
			// listeners for interfaces it does not implement stay as they were.
			if (act instanceof OnStartedListener) {
				onStartedListener = (OnStartedListener) act;
			}
			if (act instanceof OnRecoverListener) {
			    onRecoverListener = (OnRecoverListener) act;
			}
			if (act instanceof OnItemStoreViewListener) {
	            onItemStoreViewListener = (OnItemStoreViewListener) act;
	        }
			if (act instanceof OnRecoverViewListener) {
			    onRecoverViewListener = (OnRecoverViewListener) act;
			}

			init(act);
		} catch (Exception e) {
			// init still runs when listener setup throws.
			init(act);
			
		}
	}
	
	private void init(Activity act) {
		synchronized (_LOCK) {
			// Incrementing under the lock lets a pending finish() detect that a newer instance
			// exists.
			sSession++;
			mActivity = act;
			sContext = act.getApplicationContext();
			// finish() sets sAPIs to null, so an instance made after finish needs a new empty set.
			if (sAPIs == null) {
				sAPIs = EnumSet.noneOf(API.class);
			}
		}
	}
	
	/**
	 * NONE means not started and LOADING means a start is in progress. Each store's sStatus uses
	 * these values.
	 */
	enum Status {
		NONE,
		SUCCESS,
		FAILURE,
		LOADING,
	}
	
	static void closedItemStoreView() {
	    // The listener comes from the constructor or setOnItemStoreViewListener. With none, no one
	    // is told.
	    if (onItemStoreViewListener != null) {
	        onItemStoreViewListener.onClosedView();
	    }
	}
	
	static void closedRecoverGenerate() {
	    if (onRecoverViewListener != null) {
	        onRecoverViewListener.onClosedGenerateView();
	    }
	}
	
	static void closedRecoverRestore() {
	    if (onRecoverViewListener != null) {
	        onRecoverViewListener.onClosedRestoreView();
	    }
	}
	
	static void restored(String token) {
	    synchronized (_LOCK) {
	        // sync runs first so unsent items and data go out with the old token before clear
	        // wipes the token and local rows. The lock is held for the whole sequence, including
	        // sync's 2-second wait.
	        sync();
	        clear();
	        // RESTORE routes the start-up result to onRestored.
	        _INIT_TYPE = InitType.RESTORE;	        
	        Preference.setToken(sContext, token);               
            execInit();	        
        }
	}
	
    static void reset(String token) {
        synchronized (_LOCK) {          
            sync();         
            clear();                   
            // RESET routes the result to onReset; the other steps match restored.
            _INIT_TYPE = InitType.RESET;        
            Preference.setToken(sContext, token);               
            execInit();                        
        }
    }
	   
    private static void execInit() {      
        // new Handler() binds to the looper of the thread that first runs execInit, so that thread
        // needs a Looper. Every later timer check runs on it.
        if (sAPIsExecHandler == null) {			
            sAPIsExecHandler = new Handler();
        }
        
        Recover = new RECOVER();
        // Only enabled APIs get an object. Existing objects are kept. clear() sets Push to null,
        // so PUSH is recreated after a restore or reset.
        if (sAPIs.contains(API.PUSH) && Push == null) {					
            Push = new PUSH();
        }
        if (sAPIs.contains(API.DATA_STORE) && DataStore == null) {			
            DataStore = new DATA_STORE();
        }
        if (sAPIs.contains(API.ITEM_STORE) && ItemStore == null) {			
            ItemStore = new ITEM_STORE();
        }
        
        // Init must succeed before any API starts; startAPIs(300) delays the first pending-set
        // check by 300 ms.
        new Init().exec(sContext, new OnInitListener() {			
            @Override
            public void onStarted(Status status) {				
                if (status == Status.SUCCESS) {					
                    startAPIs(300);
                } else {
                    callStarted(false);
                }
            }
            
        });
    }
         
	
	/**
	 * Enable an API.
	 * 
	 */
	public AppC on(API api) {
        if (!sAPIs.contains(api)) {             
            // the item store API also needs the data store API
            if (api == API.ITEM_STORE && !sAPIs.contains(API.DATA_STORE)) {
                sAPIs.add(API.DATA_STORE);
            }

            sAPIs.add(api);
        }
	    return this;
	}
	public AppC on(API api, Class<? extends android.app.Activity> cls, int resource) {
		// For PUSH, the given Activity class and icon resource replace the fallbacks in
		// PUSH.start. Other APIs ignore cls and resource.
		if (api == API.PUSH) {
			Preference.setGCMActivity(sContext, cls.getName());
			Preference.setGCMIconId(sContext, resource);
		}
		return on(api);
	}
    
    /**
     * Set the media key
     * 
     */
    public AppC setMediaKey(String mediaKey) {
        // A null or empty key leaves any stored media key unchanged.
        if (!TextUtils.isEmpty(mediaKey)) {
            Preference.setMediaKey(sContext, mediaKey);
        }
        return this;
    }
	    
    /**
     * SDK initialization
     * 
     */
	public AppC start() {
		synchronized (_LOCK) {			
			// NORMAL makes callStarted report to onStartedListener.
			_INIT_TYPE = InitType.NORMAL;			
			execInit();
		}
		return this;
	}
	
	/**
	 * Finishs.
	 * 
	 */
	public void finish() {
		// The session is read now, on the calling thread, so a constructor call made while the
		// background work runs is detected.
		final int session = sSession;
		try {
			Utils.connThread(new Runnable() {
				@Override
				public void run() {
					try {
						cancelAPIs();
						// The uploads read the token through sContext, so they are waited for
						// before it is cleared below.
						sync();
						synchronized (_LOCK) {
							// A new AppC made since finish() keeps its state.
							if (session != sSession) {
								return;
							}
							// Resetting each store's status to NONE lets a later start run its
							// init again instead of replaying the old status.
							if (Push != null) {
								Push.finish();
								net.dravivan.sdk.Push.sStatus = Status.NONE;
							}
							if (DataStore != null) {
								DataStore.finish();
								net.dravivan.sdk.DataStore.sStatus = Status.NONE;
							}
							if (ItemStore != null) {
								ItemStore.finish();
								net.dravivan.sdk.ItemStore.sStatus = Status.NONE;
							}
							if (sAPIs != null) {
								sAPIs.clear();
								sAPIs = null;
							}
							// From here on, getToken returns an empty string.
							mActivity = null;
							sContext = null;
							Init.sStatus = Status.NONE;
						}
					} catch (Exception e) { }
				}
			});
		} catch (Exception e) { }
	}
	
	
	/**
	 * Wipes the local session: Init status, token, user id and inquiry key, then each present
	 * API's registration or local rows.
	 */
	private static void clear() {
		try {
			Init.sStatus = Status.NONE;
			Preference.setToken(sContext, "");
			Preference.setUserId(sContext, "");
			Preference.setInquiryKey(sContext, "");
			if (Push != null) {
				net.dravivan.sdk.Push.sStatus = Status.NONE;
				// unregist must run before finish, because finish sets AppC.Push to null.
				Push.unregist();
				Push.finish();
				
				sAPIs.add(API.PUSH);	// push API is set to enabled again
			}
			if (ItemStore != null) {
				// ITEM_STORE.finish keeps the wrapper, so execInit reuses it and the inner store
				// is rebuilt on its next call.
				ItemStore.removeItems();
				ItemStore.finish();
				net.dravivan.sdk.ItemStore.sStatus = Status.NONE;
				
				// Re-adding to sAPIs makes execAPIs start the API again, since its earlier success
				// had removed it.
				sAPIs.add(API.ITEM_STORE);
			}
			if (DataStore != null) {
				DataStore.removes();
				DataStore.finish();
				net.dravivan.sdk.DataStore.sStatus = Status.NONE;
				
				sAPIs.add(API.DATA_STORE);
			}
		} catch (Exception e) { }
	}
	
	/**
	 * Synchronization are the delayed data, and then return.
	 * 
	 */
	static void sync() {
	    // An interrupt during the sleep ends the wait early without an error.
	    try {
	        if (ItemStore != null) {
	            ItemStore.sendItems();
	        }
	        if (DataStore != null) {
	            DataStore.sends();
	        }
	        // Synchronization is performed asynchronously, the processing wait
	        Thread.sleep(2000);
	    } catch (Exception e) {
	    }
	}

	public static String getInquiryKey() {
		// Reads through the context saved by the latest constructor.
		return Preference.getInquiryKey(sContext);
	}

	/**
	 * timer in order to wait for the completion of AppC API is started
	 * 
	 */
	static final class StartTimerTask extends TimerTask {
		/**
		 * After a 300 ms delay, a check runs every 500 ms. The 31st run, at 300 + 30 × 500 = 15300
		 * ms, reports failure if any API is still pending.
		 */
		private static final int CHECK_MAX_COUNT = 30;
		private int checkCount = 0;
		@Override
		public void run() {
			// Runs on the timer thread and posts to sAPIsExecHandler, so the checks and
			// callStarted run on the thread that created the handler.
			sAPIsExecHandler.post(new Runnable() {
				@Override
				public void run() {
					try {
						if (sAPIs.isEmpty()) {	// complete all APIs start up
							cancelAPIs();
							
							callStarted(true);
							
						} else if (checkCount >= CHECK_MAX_COUNT) {
						    cancelAPIs();

							callStarted(false);
							
						} else {
							checkCount++;
						}
					} catch (Exception e) {
					    // Any exception during a check stops the timer and reports failure.
					    cancelAPIs();
					    
						callStarted(false);
						
					}
				}
			});
		}
	}
	private static Timer sAPIsTimer;
	private static StartTimerTask sAPIsExecTask;
	private static Handler sAPIsExecHandler;
	/**
	 * Holds enabled APIs until each one starts successfully; an empty set means all have started.
	 */
	private static EnumSet<API> sAPIs = EnumSet.noneOf(API.class);
	private static void startAPIs(long beginTime) {
		// Only one timer runs at a time. A call while one is running does nothing, including
		// execAPIs.
		if (sAPIsTimer == null) {
			sAPIsExecTask = new StartTimerTask();
			
			sAPIsTimer = new Timer(true);
			sAPIsTimer.schedule(sAPIsExecTask, beginTime, 500);
			// APIs start right away; the timer only watches for them to finish.
			execAPIs();
		}
	}
	private static void cancelAPIs() {
		if (sAPIsTimer != null) {
			// Nulling the fields lets startAPIs create a new timer and turns a second cancel into
			// a no-op.
			sAPIsTimer.cancel();
			sAPIsTimer = null;
			sAPIsExecTask.cancel();
			sAPIsExecTask = null;
		}
	}
	private static void execAPIs() {
		try {
			// Without a token no API starts, so sAPIs stays non-empty and the timer ends in
			// failure.
			if (!TextUtils.isEmpty(Preference.getToken(sContext))) {
				if (sAPIs.contains(API.PUSH)) {					
					Push.start(new OnInitListener() {
						@Override
						public void onStarted(Status status) {							
							// Only SUCCESS removes the API. FAILURE or LOADING leaves it pending
							// until the timer gives up.
							if (status == Status.SUCCESS) {
								sAPIs.remove(API.PUSH);
							}
						}
					});					
				}
				if (sAPIs.contains(API.DATA_STORE)) {
					DataStore.start(new OnInitListener() {
						@Override
						public void onStarted(Status status) {
							if (status == Status.SUCCESS) {
								sAPIs.remove(API.DATA_STORE);
							}
						}
					});
				}
				if (sAPIs.contains(API.ITEM_STORE)) {
					ItemStore.start(new OnInitListener() {
						@Override
						public void onStarted(Status status) {
							if (status == Status.SUCCESS) {
								sAPIs.remove(API.ITEM_STORE);
							}
						}
					});
				}
			}
		} catch (Exception e) { }
	}
	
	static String getToken() {
		// Returns an empty string once finish has cleared sContext.
		return sContext == null ? "" : Preference.getToken(sContext);
	}
	
	
	private static void callStarted(boolean isSucc) {				
		// The result goes to the listener that matches the last start(), restored() or reset(). A
		// listener that was never set is not called.
		switch (_INIT_TYPE) {
		    case NORMAL:			    	
		        if (onStartedListener != null) {
		            onStartedListener.onStarted(isSucc);
		        }
		        break;
		    case RESTORE:
		        if (onRecoverListener != null) {
		            onRecoverListener.onRestored(isSucc);
		        }
		        break;
		    case RESET:			    	
		        if (onRecoverListener != null) {
		            onRecoverListener.onReset(isSucc);
		        }
		        break;
		    default:
		        break;
		}
	}
}
