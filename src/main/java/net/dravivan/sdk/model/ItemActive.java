package net.dravivan.sdk.model;

/**
 * An item shown on the item store screen: the category key and the item's id.
 */
public class ItemActive {
	public String key;		// カテゴリーキー
	public String itemId;	// アイテムID

	public ItemActive(String key, String itemId){
		this.key = key;
		this.itemId = itemId;
	}
}
