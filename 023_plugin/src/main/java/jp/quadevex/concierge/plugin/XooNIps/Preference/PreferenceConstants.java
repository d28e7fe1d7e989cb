/*
 * Holds the preference key under which the default XooNIps platform is stored.
 */
package jp.quadevex.concierge.plugin.XooNIps.Preference;

public class PreferenceConstants {
	/*
	 * default XooNIps platform.
	 */
	public final static String PREFERENCE_DEFAULT_XOONIPS_PLATFORM = "PreferenceDefaultXooNIpsPlatform";
}
