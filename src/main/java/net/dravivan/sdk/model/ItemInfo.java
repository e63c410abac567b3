package net.dravivan.sdk.model;

/**
 * One item category's local count, as kept in DB and synced with the server.
 */
public class ItemInfo {
	public String id;			// カテゴリーID
	public String key;			// カテゴリーキー
	public String name;			// カテゴリー名
	public int count;			// 所持数
	public String storeTime;	// 更新日時
	public String sendStatus;	// 送信状態 (init, no, success)

	public ItemInfo(String id, String key, String name, int count, String storeTime, String sendStatus){
		this.id = id;
		this.key = key;
		this.name = name;
		this.count = count;
		this.storeTime = storeTime;
		this.sendStatus = sendStatus;
	}
}
