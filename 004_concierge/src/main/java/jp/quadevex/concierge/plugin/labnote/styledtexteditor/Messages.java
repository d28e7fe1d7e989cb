/*
 * Looks up localized strings for this package from its messages resource bundle, loaded once at
 * class initialization.
 */
package jp.quadevex.concierge.plugin.labnote.styledtexteditor;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {
	private static final String BUNDLE_NAME = "jp.quadevex.concierge.plugin.labnote.styledtexteditor.messages"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private Messages() {
	}

	/**
	 * A missing key returns the key between exclamation marks instead of throwing.
	 */
	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
}
