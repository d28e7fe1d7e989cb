package jp.quadevex.concierge.plugin.ibooks.preferences;

import jp.quadevex.concierge.plugin.iBooksPlugin;

import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * This class represents a preference page that is contributed to the Preferences dialog. By subclassing
 * <samp>FieldEditorPreferencePage</samp>, we can use the field support built into JFace that allows us to create a
 * page that is small and knows how to save, restore and apply itself.
 * <p>
 * This page is used to modify preferences only. They are stored in the preference store that belongs to the main
 * plug-in class. That way, preferences can be accessed directly via the preference store.
 */

public class iBooksPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

	public iBooksPreferencePage() {
		// GRID lays each field editor out as label and control in aligned columns.
		super(FieldEditorPreferencePage.GRID);
		// The store is shared with PreferenceInitializer, so fields start from its defaults and
		// write back to the same keys.
		setPreferenceStore(iBooksPlugin.getDefault().getPreferenceStore());
	}

	/**
	 * Creates the field editors. Field editors are abstractions of the common GUI blocks needed to manipulate various
	 * types of preferences. Each field editor knows how to save and restore itself.
	 */
	@Override
	public void createFieldEditors() {

		// Only the subscription id is editable here. The other keys keep their defaults unless set
		// elsewhere.
		addField(new StringFieldEditor(PreferenceConstants.P_SUBSCRIPTIONID, "Amazon SubScriptionID", getFieldEditorParent()));

	}

	public void init(IWorkbench workbench) {
	}
}
