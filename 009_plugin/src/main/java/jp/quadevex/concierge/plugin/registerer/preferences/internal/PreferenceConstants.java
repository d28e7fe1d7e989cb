/*
 * Key strings under which the registerer's settings are stored in the preference store, covering
 * watched folders and their monitoring flags, file filters, and filing conditions with their
 * counts.
 */
package jp.quadevex.concierge.plugin.registerer.preferences.internal;

public class PreferenceConstants
{
	public static final String	P_NUMBEROFFOLDERS			= "numoffolders";
	public static final String	P_FOLDERNAME				= "folder";
	public static final String	P_MONSUBDIR					= "subdir";
	public static final String	P_MONITOR					= "monitor";
	public static final String	P_FILEFILTER				= "filter";
	public static final String	P_NUMBEROFCONDITIONS		= "numofconditions";
	public static final String	P_TYPE						= "type";
	public static final String	P_REGEX						= "regex";
	public static final String	P_PLUGINID					= "pluginid";
}
