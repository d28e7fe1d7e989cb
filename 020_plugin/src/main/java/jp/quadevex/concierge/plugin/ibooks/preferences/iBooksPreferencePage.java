/*
 * Preference page that shows a single text field bound to the P_SUBSCRIPTIONID key in the
 * plug-in's preference store; the field editor loads and saves the value itself.
 */
package jp.quadevex.concierge.plugin.ibooks.preferences;

import jp.quadevex.concierge.plugin.iBooksPlugin;

import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class iBooksPreferencePage extends FieldEditorPreferencePage implements
		IWorkbenchPreferencePage {

	public iBooksPreferencePage() {
		super(GRID);
		setPreferenceStore(iBooksPlugin.getDefault().getPreferenceStore());
	}
	public void createFieldEditors() {
		addField(new StringFieldEditor(PreferenceConstants.P_SUBSCRIPTIONID,"Amazon SubScriptionID", getFieldEditorParent()));
	}
	/**
	 * Nothing here needs the workbench, because the constructor already sets the store.
	 */
	public void init(IWorkbench workbench) {
	}
}
