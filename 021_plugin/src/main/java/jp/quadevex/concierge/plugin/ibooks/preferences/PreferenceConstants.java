/*
 * Pairs preference-store keys (the P_ constants) with the values stored under them or used as
 * their defaults.
 */
package jp.quadevex.concierge.plugin.ibooks.preferences;

public class PreferenceConstants {
	public static final String P_AMAZONURL = "AMAZONURL";

	/**
	 * The initializer takes element 0 as the default Amazon site, so reordering this array changes
	 * that default.
	 */
	public static final String[] AMAZONURLS = { "amazon.com", "amazon.co.jp" };

	public static final String P_SUBSCRIPTIONID = "SUBSCRIPTIONID";

	public static final String SUBSCRIPTIONID = "YOUR_SUBSCRIPTION_ID";

	public static final String P_VIEWORIENTATION = "VIEWORIENTATION";

	public static final String VIEW_ORIENTATION_VERTICAL = "VERTICAL";

	public static final String VIEW_ORIENTATION_HORIZONTAL = "HORIZONTAL";

	public static final String P_SELECTMAPPINGCCGTYPE = "SELECTMAPPINGCCGTYPE";
	
	/**
	 * Stored under P_SELECTTABFOLDER, whose default is LIST.
	 */
	public static final String VIEW_LIST = "LIST";

	public static final String VIEW_IMAGE = "IMAGE";

	public static final String P_SELECTTABFOLDER = "SELECTTABFOLDER";

}
