/*
 * Registers empty-string defaults for the HTTP proxy host and port keys in the framework plugin's
 * preference store. ProxyPreferencePage edits these same keys and reads them back.
 */
package jp.quadevex.concierge.framework.preferences;

import jp.quadevex.concierge.framework.FrameworkPlugin;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;

public class PreferenceInitializer
		extends AbstractPreferenceInitializer {

	/*
	 * (non-Javadoc)
	 *
	 * @see org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer#initializeDefaultPreferences()
	 */
	public void initializeDefaultPreferences() {
		IPreferenceStore store = FrameworkPlugin.getDefault().getPreferenceStore();
		store.setDefault("HTTPproxyHostPreference", "");
		store.setDefault("HTTPproxyPortPreference", "");

	}

}
