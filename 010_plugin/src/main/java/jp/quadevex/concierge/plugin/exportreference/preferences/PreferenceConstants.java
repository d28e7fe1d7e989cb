/*
 * Defines the preference key for the reference type and the three values declared for it.
 */
package jp.quadevex.concierge.plugin.exportreference.preferences;

/**
 * Constant definitions for plug-in preferences
 */
public class PreferenceConstants {

	/**
	 * PreferenceInitializer sets this key's default to REFERENCE_BIBTEX.
	 */
	public static final String P_REFERENCETYPE = "ReferenceType";
	
	public static final String REFERENCE_BIBTEX	= "bibtex";
	public static final String REFERENCE_REFERBIBIX = "referbibix";
	public static final String REFERENCE_CUSTOMIZE = "customize";
}
