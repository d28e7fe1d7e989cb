/*
 * Describes one category change: its kind and the category names before and after.
 */
package jp.quadevex.concierge.plugin.labnote;

public class CategoryChangedEvent {
	// カテゴリーがどのように変更されたかを表す定数
	public static int ADD_EVENT = 1;
	public static int DEL_EVENT = 2;
	public static int UPD_EVENT = 3;

	/**
	 * 0 matches none of the three kinds.
	 */
	public int type = 0;
	public String oldname = null;
	public String newname = null;

	public CategoryChangedEvent(int type, String oldname, String newname) {
		this.type = type;
		this.oldname = oldname;
		this.newname = newname;
	}
}
