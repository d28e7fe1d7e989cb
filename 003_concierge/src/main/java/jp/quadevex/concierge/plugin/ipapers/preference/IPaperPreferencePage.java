/*
 * Builds a grid-layout preferences page whose field editors read and write IPapersPlugin's
 * preference store: one text field for how many items to retrieve, one progress-dialog toggle, and
 * one boolean per search language.
 */
package jp.quadevex.concierge.plugin.ipapers.preference;

import jp.quadevex.concierge.plugin.IPapersPlugin;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class IPaperPreferencePage extends FieldEditorPreferencePage implements
		IWorkbenchPreferencePage {

	public IPaperPreferencePage() {
		super(GRID);
		setPreferenceStore(IPapersPlugin.getDefault().getPreferenceStore());
		setDescription("iPapers");
	}
	protected void createFieldEditors() {
		// PubMedCore.search reads the same keys. This string is passed as eSearch's retMax, and
		// each language toggle adds a language clause to the query, so a key renamed here must be
		// renamed there too.
		addField(new StringFieldEditor("maximul retrieved", "Number of items retrieved:",
					getFieldEditorParent()));
		addField(new BooleanFieldEditor("suppres dialog", "Suppress Progres Dialog",
				getFieldEditorParent()));
		addField(new BooleanFieldEditor("English", "English",
				getFieldEditorParent()));
		addField(new BooleanFieldEditor("French", "French",
				getFieldEditorParent()));
		addField(new BooleanFieldEditor("German", "German",
				getFieldEditorParent()));
		addField(new BooleanFieldEditor("Italian", "Italian",
				getFieldEditorParent()));
		addField(new BooleanFieldEditor("Japanese", "Japanese",
				getFieldEditorParent()));
		addField(new BooleanFieldEditor("Russian", "Russian",
				getFieldEditorParent()));
		addField(new BooleanFieldEditor("Spanish", "Spanish",
				getFieldEditorParent()));

	}

	public void init(IWorkbench workbench) {
	}

	public boolean performOk() {
		return super.performOk();
	}

}
