/*
 * Registers default values in the plugin's preference store, which apply whenever a key has no
 * stored value. Head font settings are written once per index, with the index appended to each
 * key. The normal editor settings, indent, list marks, and the locale, tooltip and CSS options use
 * the bare keys.
 */
package jp.quadevex.concierge.plugin.labnote.preferences;

import jp.quadevex.concierge.plugin.LabNotePlugin;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;

public class PreferenceInitializer extends AbstractPreferenceInitializer {

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer#initializeDefaultPreferences()
	 */
	public void initializeDefaultPreferences() {
		// Only defaults are set here; values the user has saved in the store take precedence over
		// them.
		IPreferenceStore store = LabNotePlugin.getDefault().getPreferenceStore();
		String param = "";
		for (int index = 0; index < PreferenceConstants.P_EDITOR_HEAD_FONTPARAMS_SIZE; index++) {
			param = PreferenceConstants.P_EDITOR_HEAD_FONTNAME + String.valueOf(index);
			store.setDefault(param, "Arial");
			param = PreferenceConstants.P_EDITOR_HEAD_FONTSIZE + String.valueOf(index);
			// The size shrinks by 2 per index: index 0 gets 16, and index 1 would get 14.
			store.setDefault(param, 16 - (index * 2));
			param = PreferenceConstants.P_EDITOR_HEAD_FONTSTYLE + String.valueOf(index);
			store.setDefault(param, SWT.NORMAL);
			param = PreferenceConstants.P_EDITOR_HEAD_UNDERLINE + String.valueOf(index);
			store.setDefault(param, false);
			param = PreferenceConstants.P_EDITOR_HEAD_FORECOLOR_RED + String.valueOf(index);
			// The head defaults give white text (255,255,255) on a black background, the reverse
			// of the normal editor defaults below.
			store.setDefault(param, 255);
			param = PreferenceConstants.P_EDITOR_HEAD_FORECOLOR_GREEN + String.valueOf(index);
			store.setDefault(param, 255);
			param = PreferenceConstants.P_EDITOR_HEAD_FORECOLOR_BLUE + String.valueOf(index);
			store.setDefault(param, 255);
			param = PreferenceConstants.P_EDITOR_HEAD_BACKCOLOR_RED + String.valueOf(index);
			// 000 is a Java octal literal, so the stored value is 0.
			store.setDefault(param, 000);
			param = PreferenceConstants.P_EDITOR_HEAD_BACKCOLOR_GREEN + String.valueOf(index);
			store.setDefault(param, 000);
			param = PreferenceConstants.P_EDITOR_HEAD_BACKCOLOR_BLUE + String.valueOf(index);
			store.setDefault(param, 000);
		}
		// Normal keys have no index suffix, so "fontname" and "fontname0" are separate entries.
		param = PreferenceConstants.P_EDITOR_NORMAL_FONTNAME;
		store.setDefault(param, "Arial");
		param = PreferenceConstants.P_EDITOR_NORMAL_FONTSIZE;
		store.setDefault(param, 12);
		param = PreferenceConstants.P_EDITOR_NORMAL_FONTSTYLE;
		store.setDefault(param, SWT.NORMAL);
		param = PreferenceConstants.P_EDITOR_NORMAL_UNDERLINE;
		store.setDefault(param, false);
		param = PreferenceConstants.P_EDITOR_NORMAL_FORECOLOR_RED;
		store.setDefault(param, 000);
		param = PreferenceConstants.P_EDITOR_NORMAL_FORECOLOR_GREEN;
		store.setDefault(param, 000);
		param = PreferenceConstants.P_EDITOR_NORMAL_FORECOLOR_BLUE;
		store.setDefault(param, 000);
		param = PreferenceConstants.P_EDITOR_NORMAL_BACKCOLOR_RED;
		store.setDefault(param, 255);
		param = PreferenceConstants.P_EDITOR_NORMAL_BACKCOLOR_GREEN;
		store.setDefault(param, 255);
		param = PreferenceConstants.P_EDITOR_NORMAL_BACKCOLOR_BLUE;
		store.setDefault(param, 255);
		param = PreferenceConstants.P_EDITOR_INDENT;
		store.setDefault(param, 4);
		param = PreferenceConstants.P_EDITOR_MARK;
		// The mark default comes from the messages bundle; if the key PreferenceInitializer.3 is
		// missing, the default becomes "!PreferenceInitializer.3!".
		store.setDefault(param, Messages.getString("PreferenceInitializer.3")); //$NON-NLS-1$
		param = PreferenceConstants.P_EDITOR_OLMARK;
		store.setDefault(param, "1, 2, 3,...");
		param = PreferenceConstants.P_EDITOR_UPDATE_PREFERENCESTORE;
		store.setDefault(param, false);
		param = PreferenceConstants.P_CSS;
		store.setDefault(param, "Style1");
		param = PreferenceConstants.P_LABNOTE_LOCALE;
		store.setDefault(param, "japanese");
		param = PreferenceConstants.P_TOOLTIP_CONTENT;
		// Stored as the string "Yes" rather than as a boolean value.
		store.setDefault(param, "Yes");
	}
}
