/*
 * String keys that name the note type and its title, content, category, keywords and date fields;
 * the final class holds only these constants.
 */
package jp.quadevex.concierge.plugin.labnote;

public final class LabnoteConstant {
	public static final String TYPENAME     = "Note";
    public static final String ITEM_TITLE    = "Title";
	public static final String ITEM_CONTENT  = "Content";
    public static final String ITEM_CATEGORY = "Category";
    public static final String ITEM_KEYWORD  = "Keywords";
	public static final String ITEM_DATE     = "Date";
}
