/*
 * Keeps the local item store in step with the server. init loads categories and items from the
 * items endpoint, merges them into the local DB, applies server-side add and set operations, and
 * then uploads the rows that are waiting to be sent. Local counts change through addItemCount and
 * setItemCount, which mark the row with sendStatus "no" and a new store time. sendItems uploads
 * those rows and records each id the server reports as success as sent. Static sStatus makes init
 * load only once, and static resetFlg makes the first createActiveItem call wipe the stored active
 * items. Purchase logs are posted without reading the reply.
 */
package net.dravivan.sdk;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;

import net.dravivan.sdk.model.ItemActive;
import net.dravivan.sdk.model.ItemCategory;
import net.dravivan.sdk.model.ItemInfo;
import net.dravivan.sdk.model.ItemLog;
import net.dravivan.sdk.model.ItemOperate;
import net.dravivan.sdk.model.ItemPurchase;

import org.json.JSONArray;
import org.json.JSONObject;

final class ItemStore {
    // Constants
    private static final Object _LOCK = new Object();
    static final String ACTION_CLICK = "click";
    static final String ACTION_ORDER = "order";
    static final String ACTION_PURCHASE = "purchase";

    // Variables
    static volatile AppC.Status sStatus = AppC.Status.NONE;
    static boolean resetFlg = false;    // For active item reset

    /**
     * Walks every stored category info and gathers the purchase items stored under its key into
     * one flat list. An empty info table gives an empty list.
     */
    ArrayList<ItemPurchase> findItemInfoAll(Context context) {
        DB db = new DB(context);
        ArrayList<ItemInfo> itemInfos = db.findItemInfoAll();

        ArrayList<ItemPurchase> itemPurchases = new ArrayList<>();
        for (ItemInfo itemInfo : itemInfos) {
            itemPurchases.addAll(db.findItemPurchaseByKey(itemInfo.key));
        }
        return itemPurchases;
    }

    void init(final Context context, final AppC.OnInitListener listener) {
        synchronized (_LOCK) {
            // Only NONE starts a load. A caller that arrives while LOADING, or after SUCCESS or
            // FAILURE, gets that status straight away and no new request is made.
            if (sStatus != AppC.Status.NONE) {
                listener.onStarted(sStatus);
                return;
            } else {
                // Setting LOADING inside the lock, before the worker starts, keeps two concurrent
                // callers from both starting a load.
                sStatus = AppC.Status.LOADING;

                Utils.connThread(new Runnable() {
                    public void run() {
                        JSONObject jsonRes = null;
                        try {
                            jsonRes = Http.get(Const.API_ITEMS_INIT);
                        } catch (Exception e) {}
                        try {
                            // A null reply (network error, non-200 status or unparsable body) and
                            // any result other than success are both reported as FAILURE.
                            if (jsonRes == null || !jsonRes.getString("result").equals("success")) {
                                sStatus = AppC.Status.FAILURE;
                                listener.onStarted(sStatus);
                                return;
                            } else {
                                JSONArray jsons = jsonRes.getJSONArray("categories");
                                ArrayList<ItemCategory> itemCategories = ItemCategory.toEntities(jsons);

                                DB db = new DB(context);
                                for (ItemCategory itemCategory : itemCategories) {
                                    ItemCategory localItemCategory = db.findItemCategoryByKey(itemCategory.categoryKey);
                                    // A category that is new to this device is inserted together
                                    // with all its items, exactly as the server sent them.
                                    if (localItemCategory == null) {
                                        // Category
                                        db.createItemCategory(itemCategory);

                                        // Item
                                        for (ItemPurchase item : itemCategory.items) {
                                            db.createItemPurchase(item);
                                        }
                                    } else {
                                        // Category
                                        localItemCategory.categoryName = itemCategory.categoryName;
                                        // The server count replaces the local one only when the
                                        // local category has never stored a time, so counts
                                        // changed on the device are kept.
                                        if (TextUtils.isEmpty(localItemCategory.storeTime)) {
                                            localItemCategory.currentCount = itemCategory.currentCount;
                                        }
                                        db.storeItemCategory(localItemCategory);

                                        // Item
                                        for (ItemPurchase item : itemCategory.items) {
                                            ItemPurchase localItem = db.findItemPurchaseByProductId(item.productId);
                                            if (localItem == null) {
                                                db.createItemPurchase(item);
                                            } else {
                                                // Existing items take the server's data but keep the
                                                // price that is stored locally.
                                                item.price = localItem.price;
                                                db.storeItemPurchase(item);
                                            }
                                        }
                                    }

                                    // ItemInfo is the per-category count row that addItemCount,
                                    // setItemCount and sendItems use. A new row starts with the
                                    // server count, an empty store time and the send status init.
                                    ItemInfo itemInfo = db.findItemInfoByKey(itemCategory.categoryKey);
                                    if (itemInfo == null) {
                                        db.createItemInfo(new ItemInfo(
                                                itemCategory.id,
                                                itemCategory.categoryKey,
                                                itemCategory.categoryName,
                                                itemCategory.currentCount,
                                                "",
                                                "init"
                                        ));
                                    } else {
                                        itemInfo.name = itemCategory.categoryName;
                                        // The server count wins when the local row has no store
                                        // time or when its time string sorts before the server's.
                                        // With strings of the same format, an earlier local time
                                        // takes the server count and a later one keeps the local
                                        // count.
                                        if (TextUtils.isEmpty(itemInfo.storeTime) || itemInfo.storeTime.compareTo(itemCategory.storeTime) < 0) {
                                            itemInfo.count = itemCategory.currentCount;
                                        }
                                        db.storeItemInfo(itemInfo);
                                    }
                                }

                                JSONArray opsJson = jsonRes.getJSONArray("ops");
                                ArrayList<ItemOperate> itemStoreOps = ItemOperate.toEntities(opsJson);
                                // Operations run with sendFlg false so that each one does not
                                // start its own upload; the single sendItems call below sends
                                // every row they marked.
                                if (itemStoreOps != null && !itemStoreOps.isEmpty()) {
                                    for (ItemOperate op : itemStoreOps) {
                                        if (ItemOperate.ACTION_ADD.equals(op.action)) {
                                            addItemCount(context, op.categoryKey, op.itemCount, false);
                                        } else if (ItemOperate.ACTION_SET.equals(op.action)){
                                            setItemCount(context, op.categoryKey, op.itemCount, false);
                                        }
                                    }
                                }

                                sendItems(context);

                                // getBoolean throws when isLicenseKey is absent, which turns the
                                // whole load into FAILURE even though the DB has already been
                                // updated.
                                Boolean isLicenseKey = jsonRes.getBoolean("isLicenseKey");
                                Preference.setLicenseKey(context, isLicenseKey);

                                sStatus = AppC.Status.SUCCESS;
                                listener.onStarted(sStatus);
                            }
                        } catch (Exception e) {
                            sStatus = AppC.Status.FAILURE;
                            listener.onStarted(sStatus);
                        }
                    };
                });
            }
        }
    }

    ItemPurchase getItemPurchase(Context context, String productId) {
        DB db = new DB(context);
        return db.findItemPurchaseByProductId(productId);
    }

    /**
     * Add
     */
    int addItemCount(Context context, String key, int num, boolean sendFlg) {
        DB db = new DB(context);
        ItemInfo itemInfo = db.findItemInfoByKey(key);
        int count;
        // Adds num, which may be negative, to the stored count and floors the result at 0: a count
        // of 3 with num -5 gives 0, not -2. An unknown key stores nothing and returns 0.
        if (itemInfo == null) {
            count = 0;
        } else {
            count = itemInfo.count + num;
            if (count < 0) {
                count = 0;
            }
            itemInfo.count = count;
            // The "no" status queues the row for sendItems, and the fresh store time is what init
            // compares against the server's time.
            itemInfo.sendStatus = "no";
            itemInfo.storeTime = Utils.getDatetime();
            db.storeItemInfo(itemInfo);
            if (sendFlg) sendItems(context);
        }

        return count;
    }

    /**
     * Unlike addItemCount, the value is stored as given with no floor at 0. An unknown key stores
     * nothing and returns 0 instead of num.
     */
    int setItemCount(Context context, String key, int num, boolean sendFlg) {
        DB db = new DB(context);
        ItemInfo itemInfo = db.findItemInfoByKey(key);
        if (itemInfo == null) {
            num = 0;
        } else {
            itemInfo.count = num;
            itemInfo.sendStatus = "no";
            itemInfo.storeTime = Utils.getDatetime();
            db.storeItemInfo(itemInfo);
            if (sendFlg) sendItems(context);
        }
        return num;
    }

    /**
     * Get
     */
    int getItemCount(Context context, String key) {
        // Get local item count.
        DB db = new DB(context);
        ItemInfo itemInfo = db.findItemInfoByKey(key);
        // Reads only the local DB with no network call; an unknown key reads as 0.
        return (itemInfo != null) ? itemInfo.count : 0;
    }

    ItemInfo getItem(Context context, String key) {
        DB db = new DB(context);
        return db.findItemInfoByKey(key);
    }

    ArrayList<ItemInfo> getItems(Context context) {
        DB db = new DB(context);
        return db.findItemInfoAll();
    }

    void sendItems(Context context) {
        // Get items.
        DB db = new DB(context);
        // Collects every row still marked "no" and hands it to the overload that does the upload.
        ArrayList<ItemInfo> itemInfos = db.findItemInfosBySendStatus("no");

        // Send items.
        sendItems(context, itemInfos);
    }

    /**
     * Active item
     */
    void createActiveItem(Context context, ItemActive activeItem) {
        DB db = new DB(context);
        // resetFlg is static, so only the first call in the process clears the stored active
        // items; later calls add to them.
        if (!resetFlg) {
            db.removeActiveItems();
            resetFlg = true;
        }
        // An entry whose key and item id pair is already stored is not inserted again.
        if (db.findActiveItemsByKey_Id(activeItem.key, activeItem.itemId) == null) {
            db.createActiveItem(activeItem);
        }
    }

    ArrayList<ItemActive> getActiveCategories(Context context) {
        DB db = new DB(context);
        return db.findActiveItemsAll();
    }

    void sendItems(final Context context, final ArrayList<ItemInfo> itemInfos) {
        // Nothing is sent for an empty list or when no token is stored yet, so those rows stay
        // marked "no" for a later call.
        if (itemInfos == null || itemInfos.isEmpty()) return;

        // Token
        String token = Preference.getToken(context);
        if (TextUtils.isEmpty(token)) return;

        Utils.connThread(new Runnable() {
            public void run() {
                JSONObject jsonReq = new JSONObject();
                try {
                    JSONArray jsons = new JSONArray();
                    for (ItemInfo itemInfo : itemInfos) {
                        JSONObject json = new JSONObject();
                        json.put("categoryID", itemInfo.id);
                        json.put("currentCount", itemInfo.count);
                        json.put("storeTime", itemInfo.storeTime);
                        jsons.put(json);
                    }
                    // If building fails part way through, categoryInfos is left out and the
                    // request goes out without it.
                    jsonReq.put("categoryInfos", jsons);
                } catch (Exception e) {}

                JSONObject jsonRes = null;
                try {
                    jsonRes = Http.put(Const.API_ITEMS_SYNC, jsonReq);
                } catch (Exception e) {}
                try {
                    if (jsonRes != null && "success".equals(jsonRes.getString("result"))) {
                        // Result map
                        JSONArray results = jsonRes.getJSONArray("statuses");
                        HashMap<String, String> resultsMap = new HashMap<>();
                        // Maps each reported id to its result string so that each sent row can be
                        // looked up directly.
                        for (int i = 0, length = results.length(); i < length; i++) {
                            JSONObject json = results.getJSONObject(i);
                            resultsMap.put(json.getString("id"), json.getString("result"));
                        }

                        DB db = new DB(context);
                        for (ItemInfo itemInfo : itemInfos) {
                            // Only ids the server reports as "success" leave the pending state,
                            // and only while the row still holds the sent count. The others stay
                            // "no" and are resent on the next sync.
                            if (resultsMap.containsKey(itemInfo.id) && resultsMap.get(itemInfo.id).equals("success")) {
                                db.storeItemInfoSent(itemInfo);
                            }
                        }
                    }
                } catch (Exception e) {}
            }
        });
    }

    void removeItems(Context context) {
        DB db = new DB(context);
        // Clears the category info, category and purchase tables; stored active items are left in
        // place.
        db.removeItemInfos();
        db.removeItemCategories();
        db.removeItemPurchases();
    }

    void sendLog(final String action, final ItemPurchase itemPurchase) {
        // Builds the log entry on the calling thread from the purchase's realPrice and the current
        // time, then posts it. The reply and any error are ignored, so a failed post is not
        // retried.
        final ItemLog itemLog = new ItemLog();
        itemLog.id = itemPurchase.id;
        itemLog.price = itemPurchase.realPrice;
        itemLog.currency = itemPurchase.currency;
        itemLog.storeTime = Utils.getDatetime();
        itemLog.action = action;

        Utils.connThread(new Runnable() {
            public void run() {
                JSONObject jsonReq = new JSONObject();
                try {
                    jsonReq.put("itemLog", ItemLog.toJson(itemLog));
                } catch (Exception e) {}

                try {
                    Http.post(Const.API_ITEMS_LOG, jsonReq);
                } catch (Exception e) {}
            }
        });
    }
}
