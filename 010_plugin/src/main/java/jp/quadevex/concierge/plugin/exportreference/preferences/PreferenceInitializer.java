/*
 * Registers "bibtex" as the default reference type in the plug-in's preference store, so the key
 * reads that value until another one is stored.
 */
package jp.quadevex.concierge.plugin.exportreference.preferences;

import jp.quadevex.concierge.plugin.ExportReferencePlugin;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Class used to initialize default preference values.
 */
public class PreferenceInitializer extends AbstractPreferenceInitializer {

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer#initializeDefaultPreferences()
	 */
	public void initializeDefaultPreferences() {
		IPreferenceStore store = ExportReferencePlugin.getDefault()
				.getPreferenceStore();

		// setDefault changes only the default; a value already stored under the key still wins.
		store.setDefault(PreferenceConstants.P_REFERENCETYPE,
				PreferenceConstants.REFERENCE_BIBTEX);
	}

}
