/*
 * Holds the type name and the item keys used for note fields: title, content, category, keywords
 * and date.
 */
package jp.quadevex.concierge.plugin.footprint;

/**
 * ノートの項目名に関する定数値
 */ 

public final class FootprintConstant  {
	public static final String TYPENAME = "Note";
	
	public static final String ITEM_TITLE    = "Title";
	public static final String ITEM_CONTENT  = "Content";
	public static final String ITEM_CATEGORY = "Category";
	public static final String ITEM_KEYWORD  = "Keywords";
	public static final String ITEM_DATE     = "Date";
}
