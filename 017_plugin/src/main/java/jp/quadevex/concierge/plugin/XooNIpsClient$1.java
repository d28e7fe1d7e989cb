/*
 * Runs the client's upload action when the watched widget is selected, so the widget and the
 * action share one code path.
 */
package jp.quadevex.concierge.plugin;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

final class XooNIpsClient$1 extends SelectionAdapter {
	final XooNIpsClient client;

	XooNIpsClient$1(final XooNIpsClient client) {
		this.client = client;
	}

	@Override
	public void widgetSelected(final SelectionEvent e) {
		this.client.uploadAction.run();
	}
}
