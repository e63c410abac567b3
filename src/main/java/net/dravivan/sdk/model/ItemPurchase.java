/*
 * Models one purchasable product inside a category, along with its JSON forms. toEntity builds it
 * from the server's product JSON with realPrice left empty. setJson then overlays price, realPrice
 * and currency from a second JSON that carries price details, and toJson writes the merged result
 * under its own key names.
 */
package net.dravivan.sdk.model;

import android.text.TextUtils;

import java.util.Locale;

import org.json.JSONObject;

public class ItemPurchase {
	public static final String PRODUCT_TYPE_CONSUME = "0";	// 消費タイプ
	public static final String PRODUCT_TYPE_FIX = "1";		// 固定タイプ
	
	public String id;
	public String categoryKey;				// カテゴリーキー
	public String productId;				// アイテムID
	public String productType;				// アイテムタイプ（消費or固定）
	public int itemCount;					// アイテム個数
	public String itemName;					// アイテム名
	public String price;					// アイテム価格（表示用）
	public String realPrice;				// 実際のアイテム価格
	public String currency;					// アイテム通貨
	
	public String _imagePath;		// 商品画像パス
	public String _unitType;		// 値の意味
	public boolean _exchangeable;	// アイテムを交換できるか
	
	public ItemPurchase(){

	}

	public ItemPurchase(String id, String categoryKey, String productId, String productType, int itemCount, String itemName, String price, String realPrice, String currency){
		this.id = id;
		this.categoryKey = categoryKey;
		this.productId = productId;
		this.productType = productType;
		this.itemCount = itemCount;
		this.itemName = itemName;
		this.price = price;
		this.realPrice = realPrice;
		this.currency = currency;
		
		this._exchangeable = false;
		this._imagePath = "";
		this._unitType = "";
	}
	
	public static ItemPurchase toEntity(JSONObject json){
		ItemPurchase ip = new ItemPurchase();
		try {
			ip.id = json.getString("id");
			// categoryKey is optional because ItemCategory.toEntity injects it, and price,
			// currency and exchangeable are optional too; any other missing or mistyped key makes
			// the whole result null.
			ip.categoryKey = json.has("categoryKey") ? json.getString("categoryKey") : "";
			ip.productId = json.getString("productID");
			ip.productType = json.getString("productType");
			ip.itemCount = json.getInt("itemCount");
			ip.itemName = json.getString("itemName");
			ip._imagePath = json.getString("imagePath");
			ip._unitType = json.getString("unitType");
			
			ip.realPrice = "";
			ip.price = json.has("price") ? json.getString("price") : "";
			ip.currency = json.has("price_currency_code") ? json.getString("price_currency_code") : "";
			ip._exchangeable = json.has("exchangeable") ? json.getBoolean("exchangeable") : false;
			
		} catch (Exception e) {
			ip = null;
		}
		return ip;
	}
	
	/**
	 * price is read first and is required, so a JSON without it changes nothing; other missing
	 * values fall back to empty strings.
	 */
	public void setJson(JSONObject json){
		try {
			this.price = json.getString("price");
			// An absent or empty micros string, or one that does not parse, sets realPrice to ""
			// rather than keeping a previous value.
			String priceMicros = json.has("price_amount_micros") ? json.getString("price_amount_micros") :  "";
			
			// マイクロ単位の価格を通常の単位に変換
			if(!TextUtils.isEmpty(priceMicros)){
				try {
					// Example: "1990000" micros gives 1.99 and "1.990000", with a point in any locale.
					double price = Double.parseDouble(priceMicros) / 1000000;
					this.realPrice = String.format(Locale.US, "%.6f", price);
				} catch (Exception e) {
					this.realPrice = "";
				}
			}else this.realPrice = "";
			
			this.currency = json.has("price_currency_code") ? json.getString("price_currency_code") : "";
		} catch (Exception e) {}
	}
	
	/**
	 * Every field is written, including the display ones, so ItemCategory.toJson gets the full
	 * product.
	 */
	public static JSONObject toJson(ItemPurchase itemPurchase){
		JSONObject json = new JSONObject();
		try {
			json.put("id", itemPurchase.id);
			json.put("categoryKey", itemPurchase.categoryKey);
			json.put("productID", itemPurchase.productId);
			json.put("productType", itemPurchase.productType);
			json.put("itemCount", itemPurchase.itemCount);
			json.put("itemName", itemPurchase.itemName);
			json.put("price", itemPurchase.price);
			// Parsing this JSON with toEntity would give an empty currency and realPrice, since
			// toEntity reads "price_currency_code" and sets realPrice to "".
			json.put("realPrice", itemPurchase.realPrice);
			json.put("currency", itemPurchase.currency);
			json.put("exchangeable", itemPurchase._exchangeable);
			json.put("imagePath", itemPurchase._imagePath);
			json.put("unitType", itemPurchase._unitType);
		} catch (Exception e) {
			json = null;
		}
		return json;
	}
	
	@Override
	public String toString() {
		return "ItemPurchase [id=" + id + ", categoryKey=" + categoryKey
				+ ", productId=" + productId + ", productType=" + productType
				+ ", itemCount=" + itemCount + ", itemName=" + itemName
				+ ", price=" + price + ", realPrice=" + realPrice
				+ ", currency=" + currency + ", _imagePath=" + _imagePath
				+ ", _unitType=" + _unitType + "]";
	}
	
}
