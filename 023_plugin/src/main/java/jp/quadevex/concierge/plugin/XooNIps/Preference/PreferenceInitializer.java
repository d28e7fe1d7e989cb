/*
 * Sets the default for the default-platform preference to an empty string in the plugin's
 * preference store when the runtime asks for defaults.
 */
package jp.quadevex.concierge.plugin.XooNIps.Preference;

import jp.quadevex.concierge.plugin.XoonipsLink2Plugin;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;

public class PreferenceInitializer extends AbstractPreferenceInitializer {

	/*
	 * (non Javadoc)
	 * 
	 * @see org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer
	 * #initializeDefaultPreferences()
	 */
	public void initializeDefaultPreferences() {
		IPreferenceStore store = XoonipsLink2Plugin.getDefault().getPreferenceStore();
    	// setDefault leaves any value the user has already stored untouched.
    	store.setDefault(PreferenceConstants.PREFERENCE_DEFAULT_XOONIPS_PLATFORM, "");
	}
}
