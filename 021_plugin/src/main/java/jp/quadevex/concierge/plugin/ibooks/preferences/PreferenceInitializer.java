/*
 * Registers a default for every key declared in PreferenceConstants in the plug-in's preference
 * store, so keys the user never set still read as defined values.
 */
package jp.quadevex.concierge.plugin.ibooks.preferences;

import jp.quadevex.concierge.plugin.iBooksPlugin;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;

public class PreferenceInitializer extends AbstractPreferenceInitializer {

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer#initializeDefaultPreferences()
	 */
	public void initializeDefaultPreferences() {
		// This is the same store the preference page binds to, and setDefault fills only the
		// default layer, leaving user-set values untouched.
		IPreferenceStore store = iBooksPlugin.getDefault().getPreferenceStore();
		// Resolves to "amazon.com", the first AMAZONURLS entry.
		store.setDefault(PreferenceConstants.P_AMAZONURL, PreferenceConstants.AMAZONURLS[0]);
		store.setDefault(PreferenceConstants.P_SUBSCRIPTIONID, PreferenceConstants.SUBSCRIPTIONID);
		store.setDefault(PreferenceConstants.P_VIEWORIENTATION, PreferenceConstants.VIEW_ORIENTATION_VERTICAL);
		store.setDefault(PreferenceConstants.P_SELECTMAPPINGCCGTYPE, "");
		store.setDefault(PreferenceConstants.P_SELECTTABFOLDER, PreferenceConstants.VIEW_LIST);
	}
}
