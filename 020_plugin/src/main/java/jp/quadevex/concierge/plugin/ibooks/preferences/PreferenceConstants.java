/*
 * Holds the preference keys (the P_ names) and the fixed values stored under them, which
 * PreferenceInitializer uses as defaults and which the preference page and views read back.
 */
package jp.quadevex.concierge.plugin.ibooks.preferences;

/**
 * Constant definitions for plug-in preferences
 */
public class PreferenceConstants {
	public static final String P_AMAZONURL = "AMAZONURL";
	public static final String P_SUBSCRIPTIONID = "SUBSCRIPTIONID";
	public static final String P_VIEWORIENTATION = "VIEWORIENTATION";
	
	/**
	 * Host choices for the P_AMAZONURL key; the initializer uses the first entry as the default.
	 */
	public static final String[] AMAZONURLS = {
		"amazon.com"
		,"amazon.co.jp"
	};
	
	public static final String SUBSCRIPTIONID = "YOUR_SUBSCRIPTION_ID"; //Amazon SubscriptionID

	public static final String VIEW_ORIENTATION_VERTICAL = "VERTICAL"; //$NON-NLS-1$
	public static final String VIEW_ORIENTATION_HORIZONTAL = "HORIZONTAL"; //$NON-NLS-1$

	public static final String P_SELECTMAPPINGCCGTYPE="SELECTMAPPINGCCGTYPE"; //$NON-NLS-1$
	
	public static final String VIEW_LIST = "LIST"; //$NON-NLS-1$
	public static final String VIEW_IMAGE = "IMAGE"; //$NON-NLS-1$

	public static final String P_SELECTTABFOLDER="SELECTTABFOLDER"; //$NON-NLS-1$
}
