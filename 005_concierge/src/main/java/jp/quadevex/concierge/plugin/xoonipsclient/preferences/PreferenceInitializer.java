/*
 * Gives the default-platform preference key an empty-string default in the plug-in's preference
 * store. The Eclipse preference runtime calls initializeDefaultPreferences on this
 * AbstractPreferenceInitializer subclass to obtain defaults, and no other key is set here.
 */
package jp.quadevex.concierge.plugin.xoonipsclient.preferences;

import jp.quadevex.concierge.plugin.XooNIpsClientPlugin;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * <p>
 * Class used to initialize default preference values.
 */
public class PreferenceInitializer extends AbstractPreferenceInitializer {

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer#
	 * initializeDefaultPreferences()
	 */
	public void initializeDefaultPreferences() {
		IPreferenceStore store = XooNIpsClientPlugin.getDefault()
				.getPreferenceStore();
		store.setDefault(PreferenceConstants.P_DEFAULT_XOONIPS_PLATFORM, "");
	}

}
