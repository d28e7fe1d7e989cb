/*
 * A workbench preference page that edits an HTTP proxy host and port in the framework plugin's
 * preference store. When the user confirms, it copies both values into the JVM-wide http.proxyHost
 * and http.proxyPort system properties.
 */
package jp.quadevex.concierge.framework.preferences;

import jp.quadevex.concierge.framework.FrameworkPlugin;

import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class ProxyPreferencePage extends FieldEditorPreferencePage
		implements IWorkbenchPreferencePage {

	public ProxyPreferencePage() {
		super(GRID);
		setPreferenceStore(FrameworkPlugin.getDefault().getPreferenceStore());
		setDescription("HTTP Proxy");
	}

	public void createFieldEditors() {
		addField(new StringFieldEditor("HTTPproxyHostPreference",
				"Proxy Host:", getFieldEditorParent()));
		addField(new StringFieldEditor("HTTPproxyPortPreference",
				"Proxy Port:", getFieldEditorParent()));
	}

	public void init(IWorkbench workbench) {
	}

	/**
	 * Method declared on PreferencePage
	 */
	public boolean performOk() {
		// The superclass stores the field editor values first, so the reads below see what the
		// user just entered rather than the previous values.
		boolean result = super.performOk();
		String proxyHost = FrameworkPlugin.getDefault().getPreferenceStore().getString("HTTPproxyHostPreference");
		String proxyPort = FrameworkPlugin.getDefault().getPreferenceStore().getString("HTTPproxyPortPreference");
		System.out.println(proxyHost + "," + proxyPort);
		System.setProperty("http.proxyHost", proxyHost);
		System.setProperty("http.proxyPort", proxyPort);
		return result;
	}
}
