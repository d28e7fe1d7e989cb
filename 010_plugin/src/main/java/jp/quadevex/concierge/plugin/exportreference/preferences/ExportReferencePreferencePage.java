package jp.quadevex.concierge.plugin.exportreference.preferences;

import jp.quadevex.concierge.plugin.ExportReferencePlugin;

import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.RadioGroupFieldEditor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Chooses the reference type (BibTeX, Refer/BibIX or the customized format) that a dragged item
 * is rendered in; ItemToString reads it from the plugin's preference store.
 */
public class ExportReferencePreferencePage extends FieldEditorPreferencePage implements
		IWorkbenchPreferencePage {

	public ExportReferencePreferencePage() {
		super(GRID);
		setPreferenceStore(ExportReferencePlugin.getDefault().getPreferenceStore());
		setDescription("Export Reference");
	}

	public void createFieldEditors() {
		addField(new RadioGroupFieldEditor(PreferenceConstants.P_REFERENCETYPE,
				"Reference type of dragged items", 1,
				new String[][] {
					{ "BibTeX", PreferenceConstants.REFERENCE_BIBTEX },
					{ "Refer/BibIX", PreferenceConstants.REFERENCE_REFERBIBIX },
					{ "Customize", PreferenceConstants.REFERENCE_CUSTOMIZE } },
				getFieldEditorParent(), true));
	}

	public void init(IWorkbench workbench) {
	}
}
