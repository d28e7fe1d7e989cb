package jp.quadevex.concierge.plugin.xoonipsclient.preferences;

/**
 * <p>
 * Constant definitions for plug-in preferences
 */
public class PreferenceConstants {

	/**
	 * A XooNIps plaform
	 */
	public static final String P_DEFAULT_XOONIPS_PLATFORM = "defaultXooNIpsPlatform";

}
