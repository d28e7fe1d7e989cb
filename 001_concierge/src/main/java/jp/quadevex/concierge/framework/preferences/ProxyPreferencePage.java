/*
 * Edits the HTTP proxy host and port in the framework plugin's preference store through two text
 * field editors, whose labels and description come from the plugin's string table. On OK it stores
 * the fields, then copies both values into the JVM-wide http.proxyHost and http.proxyPort system
 * properties used by Java's HTTP connections.
 */
package jp.quadevex.concierge.framework.preferences;

import jp.quadevex.concierge.framework.FrameworkPlugin;

import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class ProxyPreferencePage
				extends FieldEditorPreferencePage
				implements IWorkbenchPreferencePage {


	/**
	 * Constructor
	 */
	public ProxyPreferencePage() {
		super(FieldEditorPreferencePage.GRID);
		// The field editors load from and store to this store, the one PreferenceInitializer fills
		// with defaults.
		setPreferenceStore(FrameworkPlugin.getDefault().getPreferenceStore());
		setDescription(FrameworkPlugin.getString("ProxyPreferencePage.0"));
	}

	/**
	 * @see org.eclipse.jface.preference.FieldEditorPreferencePage#createFieldEditors()
	 */
	@Override
	public void createFieldEditors() {
		addField(new StringFieldEditor("HTTPproxyHostPreference", FrameworkPlugin.getString("ProxyPreferencePage.1"), getFieldEditorParent()));
		addField(new StringFieldEditor("HTTPproxyPortPreference", FrameworkPlugin.getString("ProxyPreferencePage.2"), getFieldEditorParent()));
	}

	/**
	 * @see org.eclipse.ui.IWorkbenchPreferencePage#init(org.eclipse.ui.IWorkbench)
	 */
	public void init(IWorkbench workbench) {
	}

	/**
	 * @see org.eclipse.jface.preference.PreferencePage#performOk()
	 */
	@Override
	public boolean performOk() {
		// Must run first: super.performOk writes the field values into the store, so the reads
		// below see the edited values rather than the previous ones.
		boolean ok = super.performOk();
		String proxyHost = FrameworkPlugin.getDefault().getPreferenceStore().getString("HTTPproxyHostPreference");
		String proxyPort = FrameworkPlugin.getDefault().getPreferenceStore().getString("HTTPproxyPortPreference");

		// The strings are set unchanged, so an empty host or port from the defaults becomes an
		// empty property value.
		System.setProperty("http.proxyHost", proxyHost);
		System.setProperty("http.proxyPort", proxyPort);
		return ok;
	}
}
