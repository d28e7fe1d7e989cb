/*
 * Edits the HTTP proxy host and port in FrameworkPlugin's preference store with two string field
 * editors. On OK it copies the stored values into the JVM system properties http.proxyHost and
 * http.proxyPort, which Java's built-in HTTP handling reads.
 */
package jp.quadevex.concierge.framework.preferences;

import jp.quadevex.concierge.framework.FrameworkPlugin;

import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class ProxyPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

	public ProxyPreferencePage(){
		super(GRID);
		setPreferenceStore(FrameworkPlugin.getDefault().getPreferenceStore());
		setDescription("HTTP Proxy");
	}

	@Override
	public void createFieldEditors() {
		addField(new StringFieldEditor("HTTPproxyHostPreference", "Proxy Host:",
				getFieldEditorParent()));
		addField(new StringFieldEditor("HTTPproxyPortPreference", "Proxy Port:",
				getFieldEditorParent()));
	}

	public void init(IWorkbench workbench) {
	}

	@Override
	public boolean performOk() {
		// super.performOk stores the field values first, so the reads below return the values just
		// entered.
		boolean result = super.performOk();
		String proxyHost = FrameworkPlugin.getDefault().getPreferenceStore().getString("HTTPproxyHostPreference");
		String proxyPort = FrameworkPlugin.getDefault().getPreferenceStore().getString("HTTPproxyPortPreference");
		System.setProperty("http.proxyHost", proxyHost);
		System.setProperty("http.proxyPort", proxyPort);
		return result;
	}
}
