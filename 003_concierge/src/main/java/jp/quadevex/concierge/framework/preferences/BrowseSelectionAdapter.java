/*
 * Button handler that opens a directory chooser on the button's shell and writes the chosen path
 * into the property's text field; a cancelled dialog returns null and leaves the field unchanged.
 */
package jp.quadevex.concierge.framework.preferences;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.DirectoryDialog;

final class BrowseSelectionAdapter extends SelectionAdapter {
	final DatabasePreferencePage.Property property;

	BrowseSelectionAdapter(DatabasePreferencePage.Property property) {
		this.property = property;
	}
	public void widgetSelected(SelectionEvent e) {
		DirectoryDialog dd = new DirectoryDialog(property.button.getShell(),
				SWT.OPEN);
		String path = dd.open();
		if (path != null) {
			property.text.setText(path);
		}
	}
}
