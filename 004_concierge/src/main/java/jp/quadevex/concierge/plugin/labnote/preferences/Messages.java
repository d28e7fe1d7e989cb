/*
 * Looks up localized strings in the preferences messages bundle, which is loaded once when the
 * class initializes; a key the bundle lacks comes back wrapped in exclamation marks, so "x" yields
 * "!x!".
 */
package jp.quadevex.concierge.plugin.labnote.preferences;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {
	private static final String BUNDLE_NAME = "jp.quadevex.concierge.plugin.labnote.preferences.messages"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
			.getBundle(BUNDLE_NAME);

	private Messages() {
	}

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
}
