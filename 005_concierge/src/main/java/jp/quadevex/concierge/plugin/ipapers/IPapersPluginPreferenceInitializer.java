/*
 * Registers default values in the iPapers plugin's preference store, under the same keys the
 * preference page edits and PubMedCore reads, so they apply until a user changes them.
 */
package jp.quadevex.concierge.plugin.ipapers;

import jp.quadevex.concierge.plugin.IPapersPlugin;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * iPapers plugin preference initializer
 * 
 * @see AbstractPreferenceInitializer
 * 
 */
public class IPapersPluginPreferenceInitializer extends
		AbstractPreferenceInitializer {

	/** 
	 * @see IPapersPlugin#getDefault()
	 * @see AbstractPreferenceInitializer#initializeDefaultPreferences()
	 */
	public void initializeDefaultPreferences() {

		IPreferenceStore preferences = IPapersPlugin.getDefault().getPreferenceStore();

		// The retrieval limit is a string default because the page edits it as text and search()
		// passes it on as a string.
		preferences.setDefault("maximul retrieved", "100");
		preferences.setDefault("orientation horizontal", false);
		preferences.setDefault("suppres dialog", false);
		// Only English is on by default, so a fresh setup appends " AND ( English[language])" to
		// every search.
		preferences.setDefault("English", true);
		preferences.setDefault("French", false);
		preferences.setDefault("German", false);
		preferences.setDefault("Italian", false);
		preferences.setDefault("Japanese", false);
		preferences.setDefault("Russian", false);
		preferences.setDefault("Spanish", false);
	}

}
