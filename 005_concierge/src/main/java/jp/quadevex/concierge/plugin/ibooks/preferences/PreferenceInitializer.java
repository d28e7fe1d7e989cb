/*
 * Registers default values in the plug-in's preference store, so that a lookup of a key with no
 * stored value returns these values.
 */
package jp.quadevex.concierge.plugin.ibooks.preferences;

import jp.quadevex.concierge.plugin.iBooksPlugin;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Class used to initialize default preference values.
 */
public class PreferenceInitializer extends AbstractPreferenceInitializer {

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer #initializeDefaultPreferences()
	 */
	@Override
	public void initializeDefaultPreferences() {
		// This is the same store the preference page edits, so its fields fall back to these
		// defaults.
		IPreferenceStore store = iBooksPlugin.getDefault().getPreferenceStore();

		// The first listed site becomes the default rather than the Japanese one.
		store.setDefault(PreferenceConstants.P_AMAZONURL, PreferenceConstants.AMAZONURLS[0]);
		store.setDefault(PreferenceConstants.P_SUBSCRIPTIONID, PreferenceConstants.SUBSCRIPTIONID);
		store.setDefault(PreferenceConstants.P_VIEWORIENTATION, PreferenceConstants.VIEW_ORIENTATION_VERTICAL);
		store.setDefault(PreferenceConstants.P_SELECTMAPPINGCCGTYPE, "");
		// The tab folder starts on the list view unless IMAGE has been stored.
		store.setDefault(PreferenceConstants.P_SELECTTABFOLDER, PreferenceConstants.VIEW_LIST);
	}
}
