/*
 * Builds the iPapers preference page in the workbench preferences dialog: a text field for the
 * number of items to retrieve, a checkbox to suppress the progress dialog, and one checkbox per
 * search language. Each field editor is bound by its key string to the plugin's preference store.
 * Those keys must match the ones PubMedCore reads and the preference initializer gives defaults.
 * The page loads and saves every value through that store.
 */
package jp.quadevex.concierge.plugin.ipapers;

import jp.quadevex.concierge.plugin.IPapersPlugin;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * iPapers Preference Page
 * @see IWorkbenchPreferencePage
 * @see FieldEditorPreferencePage
 */
public class IPaperPreferencePage extends FieldEditorPreferencePage
		implements IWorkbenchPreferencePage {

	/**
	 * @see FieldEditorPreferencePage#FieldEditorPreferencePage(int)
	 * @see IPapersPlugin#getPreferenceStore()
	 * @see PreferencePage#setPreferenceStore(IPreferenceStore)
	 * @see PreferencePage#setDescription(String)
	 */
	public IPaperPreferencePage() {
		super(GRID);
		// The store is set in the constructor, before createFieldEditors() runs, so every editor
		// reads and writes the plugin's own preferences.
		setPreferenceStore(IPapersPlugin.getDefault().getPreferenceStore());
		setDescription("iPapers");
	}


	/**
	 * @see IPapersPlugin
	 * @see FieldEditorPreferencePage#createFieldEditors()
	 */
	protected void createFieldEditors() {

		// The key keeps its spelling "maximul retrieved"; search() passes this text unchanged as
		// the retrieval limit, so it is stored as a string.
		addField(new StringFieldEditor(
				"maximul retrieved", 
				"Number of items retrieved:", getFieldEditorParent()));
	
		addField(new BooleanFieldEditor(
				"suppres dialog", 
				"Suppress Progres Dialog", getFieldEditorParent()));

		// Each language key from here on is read by PubMedCore.search() to add that language to
		// the query's OR clause.
		addField(new BooleanFieldEditor(
				"English", 
				"English", getFieldEditorParent()));

		addField(new BooleanFieldEditor(
				"French", 
				"French", getFieldEditorParent()));

		addField(new BooleanFieldEditor(
				"German", 
				"German", getFieldEditorParent()));

		addField(new BooleanFieldEditor(
				"Italian", 
				"Italian", getFieldEditorParent()));

		addField(new BooleanFieldEditor(
				"Japanese", 
				"Japanese", getFieldEditorParent()));

		addField(new BooleanFieldEditor(
				"Russian", 
				"Russian", getFieldEditorParent()));

		addField(new BooleanFieldEditor(
				"Spanish", 
				"Spanish", getFieldEditorParent()));
	}
	
	public void init(IWorkbench workbench) {
	}


	/** 
	 * @see FieldEditorPreferencePage#performOk()
	 */
	public boolean performOk() {
		// Delegates to the superclass, which writes each field editor's value into the preference
		// store.
		return super.performOk();
	}

}
