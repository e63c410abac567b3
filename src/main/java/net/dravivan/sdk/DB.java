/*
 * Stores the SDK's local state in one SQLite database with five tables and maps each model class
 * to rows and back. Each instance opens a writable database through a helper shared by every
 * instance made for the same application context. Find methods query through the private row
 * readers, and first() takes the first row or null. Create methods insert, store methods update by
 * the table's key, and remove methods delete every row. storeDataSent and storeItemInfoSent are
 * conditional updates: they mark a row synced or sent only while it still holds what was uploaded,
 * so a change made during an upload stays pending.
 */
package net.dravivan.sdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import net.dravivan.sdk.model.Data;
import net.dravivan.sdk.model.ItemActive;
import net.dravivan.sdk.model.ItemCategory;
import net.dravivan.sdk.model.ItemInfo;
import net.dravivan.sdk.model.ItemPurchase;

/**
 * The SDK's local tables: data store rows, item categories, their items (purchases), item counts
 * and the items shown on the item store screen. Callers make a new DB per call, often on
 * background threads; all of them share one helper (one connection) per application.
 */
final class DB {
	private static final String _NAME = "appc.db";
	/**
	 * onUpgrade is empty, so the tables exist only as onCreate builds them on a new database file.
	 */
	private static final int _VERSION = 1;

	private static final String _DATAS = "datas";
	private static final String _CATEGORIES = "item_categories";
	private static final String _PURCHASES = "item_purchases";
	private static final String _INFOS = "item_infos";
	private static final String _ACTIVES = "active_items";

	/**
	 * sHelper and sContext are read and replaced only inside the constructor's synchronized block.
	 */
	private static Helper sHelper;
	private static Context sContext;

	private final SQLiteDatabase db;

	private static final class Helper extends SQLiteOpenHelper {
		Helper(Context context) {
			super(context, _NAME, null, _VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Each table except active_items has a text primary key. SQLiteDatabase.insert returns
			// -1 instead of adding a row for a key already present, so existing rows must change
			// through the store methods.
			db.execSQL("CREATE TABLE " + _DATAS + " (data_key TEXT PRIMARY KEY, value TEXT, ver INTEGER, state INTEGER)");
			db.execSQL("CREATE TABLE " + _CATEGORIES + " (category_key TEXT PRIMARY KEY, id TEXT, category_name TEXT,"
					+ " current_count INTEGER, store_time TEXT, image_path TEXT, product_type TEXT, description TEXT, price TEXT)");
			db.execSQL("CREATE TABLE " + _PURCHASES + " (product_id TEXT PRIMARY KEY, id TEXT, category_key TEXT,"
					+ " product_type TEXT, item_count INTEGER, item_name TEXT, price TEXT, real_price TEXT, currency TEXT,"
					+ " image_path TEXT, unit_type TEXT, exchangeable INTEGER)");
			db.execSQL("CREATE TABLE " + _INFOS + " (category_key TEXT PRIMARY KEY, id TEXT, name TEXT, item_count INTEGER,"
					+ " store_time TEXT, send_status TEXT)");
			// This table has no key, so createActiveItem can store the same pair twice;
			// findActiveItemsByKey_Id then returns one of them.
			db.execSQL("CREATE TABLE " + _ACTIVES + " (category_key TEXT, item_id TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	DB(Context context) {
		// Helpers are compared by application-context identity, so every activity or service
		// context of one app shares a helper.
		Context app = context.getApplicationContext();
		synchronized (DB.class) {
			// A new application (a new process, or a new test) gets its own helper.
			if (sHelper == null || sContext != app) {
				sHelper = new Helper(app);
				sContext = app;
			}
			// The database is opened inside the lock, so it always comes from the helper chosen
			// above, even when another thread swaps helpers.
			db = sHelper.getWritableDatabase();
		}
	}

	/**
	 * Data
	 */
	Data findDataByKey(String key) {
		return first(datas("data_key = ?", key));
	}

	ArrayList<Data> getDatas() {
		return datas(null);
	}

	ArrayList<Data> getDatasByNotSync() {
		// Rows still in STATE_INIT are the ones never uploaded or changed since their last upload.
		return datas("state = ?", String.valueOf(Data.STATE_INIT));
	}

	void createData(Data data) {
		db.insert(_DATAS, null, values(data));
	}

	void storeData(Data data) {
		// Updates only an existing row. With no row for the key nothing changes, so a new key
		// needs createData first.
		db.update(_DATAS, values(data), "data_key = ?", new String[] { data.key });
	}

	/**
	 * After a successful upload: version 0 becomes 1, and the row is synced only while it still
	 * holds the sent value; a row changed since is pending, so that its newer value is sent.
	 */
	void storeDataSent(Data data) {
		// Trace: a row holds value "3" in STATE_INIT; the upload of "3" succeeds, so ver rises to
		// at least VER_SYNCED and the state becomes STATE_SYNCED. If the value became "4" during
		// the upload, the state stays STATE_INIT and getDatasByNotSync returns the row again. A
		// NULL value never compares equal in SQL, so such a row stays pending.
		db.execSQL("UPDATE " + _DATAS + " SET ver = MAX(ver, " + Data.VER_SYNCED + "), state = CASE WHEN value = ? THEN "
				+ Data.STATE_SYNCED + " ELSE " + Data.STATE_INIT + " END WHERE data_key = ?", new Object[] { data.value, data.key });
	}

	void removeDatas() {
		db.delete(_DATAS, null, null);
	}

	/**
	 * ItemInfo
	 */
	ArrayList<ItemInfo> findItemInfoAll() {
		return itemInfos(null);
	}

	ItemInfo findItemInfoByKey(String key) {
		return first(itemInfos("category_key = ?", key));
	}

	ArrayList<ItemInfo> findItemInfosBySendStatus(String sendStatus) {
		return itemInfos("send_status = ?", sendStatus);
	}

	void createItemInfo(ItemInfo itemInfo) {
		db.insert(_INFOS, null, values(itemInfo));
	}

	void storeItemInfo(ItemInfo itemInfo) {
		db.update(_INFOS, values(itemInfo), "category_key = ?", new String[] { itemInfo.key });
	}

	/** Marks the row sent only while it still holds the sent count and storeTime. */
	void storeItemInfoSent(ItemInfo itemInfo) {
		ContentValues v = new ContentValues();
		v.put("send_status", "success");
		// Trace: a count of 5 with storeTime T was sent. If the row now holds 6, the WHERE matches
		// nothing and send_status is unchanged, so findItemInfosBySendStatus still finds the row.
		// The count is passed as text and compared through the INTEGER column's affinity.
		db.update(_INFOS, v, "category_key = ? AND item_count = ? AND store_time = ?",
				new String[] { itemInfo.key, String.valueOf(itemInfo.count), itemInfo.storeTime });
	}

	void removeItemInfos() {
		db.delete(_INFOS, null, null);
	}

	/**
	 * ItemCategory (its items are the purchases with its key)
	 */
	ItemCategory findItemCategoryByKey(String categoryKey) {
		Cursor c = db.query(_CATEGORIES, null, "category_key = ?", new String[] { categoryKey }, null, null, null);
		try {
			// No row gives null; the finally block still closes the cursor.
			if (!c.moveToFirst()) return null;
			ItemCategory ic = new ItemCategory();
			ic.id = str(c, "id");
			ic.categoryKey = str(c, "category_key");
			ic.categoryName = str(c, "category_name");
			ic.currentCount = num(c, "current_count");
			ic.storeTime = str(c, "store_time");
			ic._imagePath = str(c, "image_path");
			ic._productType = str(c, "product_type");
			ic._description = str(c, "description");
			ic._price = str(c, "price");
			// The items come from a second query on the purchases table with the same category
			// key.
			ic.items = findItemPurchaseByKey(categoryKey);
			return ic;
		} finally {
			c.close();
		}
	}

	void createItemCategory(ItemCategory itemCategory) {
		db.insert(_CATEGORIES, null, values(itemCategory));
	}

	void storeItemCategory(ItemCategory itemCategory) {
		db.update(_CATEGORIES, values(itemCategory), "category_key = ?", new String[] { itemCategory.categoryKey });
	}

	void removeItemCategories() {
		db.delete(_CATEGORIES, null, null);
	}

	/**
	 * ItemPurchase
	 */
	ArrayList<ItemPurchase> findItemPurchaseByKey(String categoryKey) {
		return purchases("category_key = ?", categoryKey);
	}

	ItemPurchase findItemPurchaseByProductId(String productId) {
		return first(purchases("product_id = ?", productId));
	}

	void createItemPurchase(ItemPurchase itemPurchase) {
		db.insert(_PURCHASES, null, values(itemPurchase));
	}

	void storeItemPurchase(ItemPurchase itemPurchase) {
		db.update(_PURCHASES, values(itemPurchase), "product_id = ?", new String[] { itemPurchase.productId });
	}

	void removeItemPurchases() {
		db.delete(_PURCHASES, null, null);
	}

	/**
	 * ItemActive
	 */
	ArrayList<ItemActive> findActiveItemsAll() {
		return actives(null);
	}

	ItemActive findActiveItemsByKey_Id(String key, String itemId) {
		return first(actives("category_key = ? AND item_id = ?", key, itemId));
	}

	void createActiveItem(ItemActive activeItem) {
		ContentValues v = new ContentValues();
		v.put("category_key", activeItem.key);
		v.put("item_id", activeItem.itemId);
		db.insert(_ACTIVES, null, v);
	}

	void removeActiveItems() {
		db.delete(_ACTIVES, null, null);
	}

	/**
	 * Rows to models
	 */
	private ArrayList<Data> datas(String where, String... args) {
		ArrayList<Data> list = new ArrayList<Data>();
		// A null where selects every row, and the varargs array is then empty.
		Cursor c = db.query(_DATAS, null, where, args, null, null, null);
		try {
			while (c.moveToNext()) {
				list.add(new Data(str(c, "data_key"), str(c, "value"), num(c, "ver"), num(c, "state")));
			}
		} finally {
			c.close();
		}
		return list;
	}

	private ArrayList<ItemInfo> itemInfos(String where, String... args) {
		ArrayList<ItemInfo> list = new ArrayList<ItemInfo>();
		Cursor c = db.query(_INFOS, null, where, args, null, null, null);
		try {
			while (c.moveToNext()) {
				list.add(new ItemInfo(str(c, "id"), str(c, "category_key"), str(c, "name"), num(c, "item_count"),
						str(c, "store_time"), str(c, "send_status")));
			}
		} finally {
			c.close();
		}
		return list;
	}

	private ArrayList<ItemPurchase> purchases(String where, String... args) {
		ArrayList<ItemPurchase> list = new ArrayList<ItemPurchase>();
		Cursor c = db.query(_PURCHASES, null, where, args, null, null, null);
		try {
			while (c.moveToNext()) {
				ItemPurchase ip = new ItemPurchase(str(c, "id"), str(c, "category_key"), str(c, "product_id"),
						str(c, "product_type"), num(c, "item_count"), str(c, "item_name"), str(c, "price"),
						str(c, "real_price"), str(c, "currency"));
				ip._imagePath = str(c, "image_path");
				ip._unitType = str(c, "unit_type");
				// exchangeable is stored as 1 or 0, and any nonzero value reads as true.
				ip._exchangeable = num(c, "exchangeable") != 0;
				list.add(ip);
			}
		} finally {
			c.close();
		}
		return list;
	}

	private ArrayList<ItemActive> actives(String where, String... args) {
		ArrayList<ItemActive> list = new ArrayList<ItemActive>();
		Cursor c = db.query(_ACTIVES, null, where, args, null, null, null);
		try {
			while (c.moveToNext()) {
				list.add(new ItemActive(str(c, "category_key"), str(c, "item_id")));
			}
		} finally {
			c.close();
		}
		return list;
	}

	private static <T> T first(ArrayList<T> list) {
		// There is no ORDER BY in the callers' queries, so with several matching rows "first" is
		// whichever row SQLite returns first.
		return list.isEmpty() ? null : list.get(0);
	}

	private static String str(Cursor c, String column) {
		// getColumnIndexOrThrow raises IllegalArgumentException when the column is missing from
		// the cursor, instead of reading index -1.
		return c.getString(c.getColumnIndexOrThrow(column));
	}

	private static int num(Cursor c, String column) {
		return c.getInt(c.getColumnIndexOrThrow(column));
	}

	/**
	 * Models to rows
	 */
	private static ContentValues values(Data data) {
		ContentValues v = new ContentValues();
		v.put("data_key", data.key);
		v.put("value", data.value);
		v.put("ver", data.ver);
		v.put("state", data.state);
		return v;
	}

	private static ContentValues values(ItemInfo itemInfo) {
		ContentValues v = new ContentValues();
		v.put("category_key", itemInfo.key);
		v.put("id", itemInfo.id);
		v.put("name", itemInfo.name);
		v.put("item_count", itemInfo.count);
		v.put("store_time", itemInfo.storeTime);
		v.put("send_status", itemInfo.sendStatus);
		return v;
	}

	private static ContentValues values(ItemCategory itemCategory) {
		ContentValues v = new ContentValues();
		v.put("category_key", itemCategory.categoryKey);
		v.put("id", itemCategory.id);
		v.put("category_name", itemCategory.categoryName);
		v.put("current_count", itemCategory.currentCount);
		v.put("store_time", itemCategory.storeTime);
		v.put("image_path", itemCategory._imagePath);
		v.put("product_type", itemCategory._productType);
		v.put("description", itemCategory._description);
		v.put("price", itemCategory._price);
		return v;
	}

	private static ContentValues values(ItemPurchase itemPurchase) {
		ContentValues v = new ContentValues();
		v.put("product_id", itemPurchase.productId);
		v.put("id", itemPurchase.id);
		v.put("category_key", itemPurchase.categoryKey);
		v.put("product_type", itemPurchase.productType);
		v.put("item_count", itemPurchase.itemCount);
		v.put("item_name", itemPurchase.itemName);
		v.put("price", itemPurchase.price);
		v.put("real_price", itemPurchase.realPrice);
		v.put("currency", itemPurchase.currency);
		v.put("image_path", itemPurchase._imagePath);
		v.put("unit_type", itemPurchase._unitType);
		// SQLite has no boolean type, so the flag is stored as 1 or 0 and read back by num(...) !=
		// 0.
		v.put("exchangeable", itemPurchase._exchangeable ? 1 : 0);
		return v;
	}
}
