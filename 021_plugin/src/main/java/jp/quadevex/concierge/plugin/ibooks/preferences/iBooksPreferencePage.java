package jp.quadevex.concierge.plugin.ibooks.preferences;

import jp.quadevex.concierge.plugin.iBooksPlugin;

import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * This class represents a preference page that is contributed to the
 * Preferences dialog. By subclassing <samp>FieldEditorPreferencePage </samp>,
 * we can use the field support built into JFace that allows us to create a page
 * that is small and knows how to save, restore and apply itself.
 * <p>
 * This page is used to modify preferences only. They are stored in the
 * preference store that belongs to the main plug-in class. That way,
 * preferences can be accessed directly via the preference store.
 */
public class iBooksPreferencePage extends FieldEditorPreferencePage implements
		IWorkbenchPreferencePage {
	public iBooksPreferencePage() {
		super(GRID);
		// The store is set in the constructor so the field editors load and save in the plugin
		// store, where PreferenceInitializer puts the defaults.
		setPreferenceStore(iBooksPlugin.getDefault().getPreferenceStore());
	}

	public void createFieldEditors() {
		// Only the subscription ID can be edited here. The other keys have no field on this page.
		addField(new StringFieldEditor(PreferenceConstants.P_SUBSCRIPTIONID,
				"Amazon SubScriptionID", getFieldEditorParent()));
	}

	/**
	 * Nothing here uses the workbench.
	 */
	public void init(IWorkbench workbench) {
	}
}
