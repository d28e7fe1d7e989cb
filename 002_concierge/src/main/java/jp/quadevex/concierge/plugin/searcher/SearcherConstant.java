/*
 * Names of the XML elements (the ITEM_ constants) and attributes (the ATRB_ constants) that make
 * up a searcher configuration document. The code that builds, reads and writes such a document
 * shares them. They are grouped by where they appear: Info and Name at the top, Search with its
 * date-range and keyword children below it, and DataInfo with its Data entries.
 */
package jp.quadevex.concierge.plugin.searcher;

public final class SearcherConstant {
	/**
	 * Written as the name attribute on the root element of each new configuration document.
	 */
	public static final String TYPENAME = "SFolder2";
	//configure doc element
	public static final String ITEM_INFO = "Info";
	/**
	 * Holds the constant name of an InfoType, either BINDER or SEARCH.
	 */
	public static final String ATRB_KIND = "kind";
	public static final String ITEM_NAME = "Name";
	
	//configure contents
	public static final String ITEM_SEARCH = "Search";
	public static final String ITEM_MOD_RANGE = "ModRange";
	public static final String ATRB_XPATH = "xpath";
	public static final String ATRB_PATTERN = "pattern";
	public static final String ATRB_STAMP = "stamp";
	public static final String ITEM_SINCE_DATE = "SinceDate";
	public static final String ITEM_SINCE_WEEK = "SinceWeek";
	public static final String ITEM_SINCE_MONTH = "SinceMonth";
	public static final String ATRB_NUM = "num";
	public static final String ITEM_INTERVAL = "Interval";
	public static final String ITEM_ONE_DATE = "OneDate";
	public static final String ATRB_UNIT = "unit";
	public static final String ITEM_START_DATE = "StartDate";
	public static final String ITEM_END_DATE = "EndDate";
	/**
	 * Calendar elements store year, month and day as decimal text, with the month zero-based as in
	 * java.util.Calendar.
	 */
	public static final String ATRB_YEAR = "year";
	public static final String ATRB_MONTH = "month";
	public static final String ATRB_DAY = "day";
	public static final String ITEM_CALENDAR = "Calendar";
	public static final String ITEM_KEYWORD_INFO = "KeywordInfo";
	public static final String ITEM_KEYWORD = "Keyword";
	public static final String ATRB_CONJ = "conjunction";
	public static final String ATRB_CONDITION = "condition";
	public static final String ATRB_SEARCHTYPE = "type";
	public static final String ATRB_SEARCHITEM = "item";
	
	//items in configure docelem
	public static final String ITEM_DATA_INFO = "DataInfo";
	public static final String ITEM_DATA = "Data";
	public static final String ATRB_DATA_ID = "id";

}
