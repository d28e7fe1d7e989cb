/*
 * Forwards a widget selection to the client's upload action, so the control and the action run the
 * same code.
 */
package jp.quadevex.concierge.plugin;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

final class UploadSelectionAdapter extends SelectionAdapter {
	final XooNIpsClient client;

	UploadSelectionAdapter(XooNIpsClient client) {
		this.client = client;
	}

	public void widgetSelected(SelectionEvent e) {
		this.client.uploadAction.run();
	}
}
