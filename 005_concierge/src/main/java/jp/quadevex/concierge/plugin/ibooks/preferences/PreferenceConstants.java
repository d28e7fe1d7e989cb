/*
 * Holds the keys and default values for this plug-in's preference store. Constants prefixed P_ are
 * the keys under which entries are stored, and the others are defaults or allowed values for those
 * entries.
 */
package jp.quadevex.concierge.plugin.ibooks.preferences;

/**
 * Constant definitions for plug-in preferences
 */
public class PreferenceConstants {

	public static final String P_AMAZONURL = "AMAZONURL"; //$NON-NLS-1$
	public static final String P_SUBSCRIPTIONID = "SUBSCRIPTIONID"; //$NON-NLS-1$
	public static final String P_VIEWORIENTATION = "VIEWORIENTATION"; //$NON-NLS-1$

	/**
	 * The initializer uses the first element, "amazon.com", as the default site.
	 */
	public static final String[] AMAZONURLS = { "amazon.com", "amazon.co.jp" }; //$NON-NLS-1$ //$NON-NLS-2$
	public static final String SUBSCRIPTIONID = "YOUR_SUBSCRIPTION_ID"; //$NON-NLS-1$
	public static final String VIEW_ORIENTATION_VERTICAL = "VERTICAL"; //$NON-NLS-1$
	public static final String VIEW_ORIENTATION_HORIZONTAL = "HORIZONTAL"; //$NON-NLS-1$

	public static final String P_SELECTMAPPINGCCGTYPE = "SELECTMAPPINGCCGTYPE"; //$NON-NLS-1$
	/**
	 * LIST and IMAGE are the two values for the P_SELECTTABFOLDER entry, and LIST is its default.
	 */
	public static final String VIEW_LIST = "LIST"; //$NON-NLS-1$
	public static final String VIEW_IMAGE = "IMAGE"; //$NON-NLS-1$

	public static final String P_SELECTTABFOLDER = "SELECTTABFOLDER"; //$NON-NLS-1$
}
