/*
 * Describes a store category that groups purchasable items and tracks how many the user holds, and
 * maps it to and from JSON. toEntity reads the category fields, stamps the category's key into
 * each nested item object and hands it to ItemPurchase.toEntity, so every item carries its
 * parent's key. toJson writes the same fields back along with the display fields, and writes each
 * item through ItemPurchase.toJson.
 */
package net.dravivan.sdk.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemCategory {
	public String id;								// 厳密なID
	public String categoryKey;						// グループキー
	public String categoryName;						// グループ名
	/**
	 * Never null after the no-argument constructor or toEntity, which matters because toJson
	 * iterates it.
	 */
	public ArrayList<ItemPurchase> items;			// アイテムリスト
	public int currentCount;						// 現在所持数
	public String storeTime;						// ストア内訂正日時
	
	public String _imagePath;			// アイテムストアで表示するアイテムイメージ
	public String _productType;			// アイテムタイプ
	public String _description;			// アイテムの説明
	public String _price;				// アイテムの値段
	
	public ItemCategory(){
		this.items = new ArrayList<ItemPurchase>();
	}
	
	public ItemCategory(String id, String categoryKey, String categoryName, ArrayList<ItemPurchase> items, int currentCount, String storeTime){
		this.id = id;
		this.categoryKey = categoryKey;
		this.categoryName = categoryName;
		this.items = items;
		this.currentCount = currentCount;
		this.storeTime = storeTime;
		
		// Only _imagePath gets a default here; the other display fields stay null.
		this._imagePath = "";
	}
	
	private ItemCategory(JSONObject json){
		ItemCategory ic = toEntity(json);
		this.id = ic.id;
		this.categoryKey = ic.categoryKey;
		this.categoryName = ic.categoryName;
		this.items = ic.items;
		this.currentCount = ic.currentCount;
		this.storeTime = ic.storeTime;
	}
	
	public static ArrayList<ItemCategory> toEntities(JSONArray jsons){
		// Only a JSONException from the array itself makes the result null; toEntity never returns
		// null, so a bad element still adds a partly filled category.
		ArrayList<ItemCategory> itemCategories = null;
		try {
			itemCategories = new ArrayList<ItemCategory>();
			int len = jsons.length();
			
			for(int i=0; i<len; i++){
				JSONObject json = jsons.getJSONObject(i);
				itemCategories.add(toEntity(json));
			}
			
		} catch (JSONException e) {
			itemCategories = null;
		}
		
		return itemCategories;
	}
	
	public static ItemCategory toEntity(JSONObject json){
		ItemCategory itemCategory = new ItemCategory();
		// Errors are swallowed: fields read before the first missing key keep their values and the
		// rest keep their defaults, e.g. without "imagePath" the items are parsed but _imagePath,
		// _productType, _description and _price all stay null.
		try {
			itemCategory.id = json.getString("id");
			itemCategory.categoryKey = json.getString("categoryKey");
			itemCategory.categoryName = json.getString("categoryName");
			itemCategory.currentCount = json.getInt("currentCount");
			itemCategory.items = new ArrayList<ItemPurchase>();
			itemCategory.storeTime = json.getString("storeTime");
			
			// itemsあったときだけ
			JSONArray itemsJson;
			if(json.has("items")) itemsJson = json.getJSONArray("items");
			else itemsJson = new JSONArray();
			
			int itemsLen = itemsJson.length();
			for(int j=0; j<itemsLen; j++){
				JSONObject itemJson = itemsJson.getJSONObject(j);
				// This writes into the caller's JSON object; since ItemPurchase.toEntity reads
				// categoryKey only when present, each item inherits the parent key here, and an
				// item that fails to parse adds null to the list.
				itemJson.put("categoryKey", itemCategory.categoryKey);
				itemCategory.items.add(ItemPurchase.toEntity(itemJson));
			}
			
			itemCategory._imagePath = json.getString("imagePath");
			itemCategory._productType = json.getString("productType");
			itemCategory._description = json.getString("description");
			// Price is not read from the category JSON, so it starts empty.
			itemCategory._price = "";
			
		} catch (Exception e) {}
		
		return itemCategory;
	}
	
	public static JSONArray toJsons(ArrayList<ItemCategory> itemCategories){
		JSONArray jsons = new JSONArray();
		try {
			for (ItemCategory itemCategory : itemCategories) {
				jsons.put(toJson(itemCategory));
			}
		} catch (Exception e) {
			// itemCategories must be non-null; a null list ends here with a null result.
			jsons = null;
		}
		return jsons;
	}
	
	public static JSONObject toJson(ItemCategory itemCategory){
		JSONObject json = new JSONObject();
		try {
			json.put("id", itemCategory.id);
			json.put("categoryKey", itemCategory.categoryKey);
			json.put("categoryName", itemCategory.categoryName);
			json.put("currentCount", itemCategory.currentCount);
			
			JSONArray jsonArr = new JSONArray();
			for (ItemPurchase itemPurchase : itemCategory.items) {
				jsonArr.put(ItemPurchase.toJson(itemPurchase));
			}
			json.put("items", jsonArr);

			json.put("storeTime", itemCategory.storeTime);
			
			json.put("imagePath", itemCategory._imagePath);
			json.put("productType", itemCategory._productType);
			json.put("description", itemCategory._description);
			json.put("price", itemCategory._price);
			
		} catch (Exception e) {
			json = null;
		}
		return json;
	}
	
	
	
	@Override
	public String toString() {
		return "ItemCategory [id=" + id + ", categoryKey=" + categoryKey
				+ ", categoryName=" + categoryName + ", items=" + items
				+ ", currentCount=" + currentCount + ", storeTime="
				+ storeTime + ", _imagePath=" + _imagePath
				+ ", _productType=" + _productType + ", _description="
				+ _description + ", _price=" + _price + "]";
	}
}
