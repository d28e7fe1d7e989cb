/*
 * Registers default values in the plug-in's preference store, so reads of these keys return them
 * until a user stores something else.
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
		IPreferenceStore store = iBooksPlugin.getDefault().getPreferenceStore();
		// AMAZONURLS[0] is taken as the default, so reordering that array changes the default
		// host.
		store.setDefault(PreferenceConstants.P_AMAZONURL, PreferenceConstants.AMAZONURLS[0]);
		store.setDefault(PreferenceConstants.P_SUBSCRIPTIONID, PreferenceConstants.SUBSCRIPTIONID);
		
		store.setDefault(PreferenceConstants.P_VIEWORIENTATION, PreferenceConstants.VIEW_ORIENTATION_VERTICAL);
		store.setDefault(PreferenceConstants.P_SELECTMAPPINGCCGTYPE,""); //$NON-NLS-1$

		// The tab folder selection starts at VIEW_LIST, not VIEW_IMAGE.
		store.setDefault(PreferenceConstants.P_SELECTTABFOLDER,PreferenceConstants.VIEW_LIST); 
	}

}
