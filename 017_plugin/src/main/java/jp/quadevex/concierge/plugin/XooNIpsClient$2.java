/*
 * Exports the items in the client's item table through DoExport on the parent. If the table input
 * is null or empty, it shows an information message instead.
 */
package jp.quadevex.concierge.plugin;

import java.util.ArrayList;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;

final class XooNIpsClient$2 extends Action {
	final XooNIpsClient client;

	XooNIpsClient$2(final XooNIpsClient client) {
		this.client = client;
	}

	@Override
	public void run() {
		final ArrayList datadoclist = (ArrayList) this.client.itemTableViewer
				.getInput();
		if (datadoclist == null || datadoclist.size() <= 0) {
			final String msg = "There are not item. Please add item to a table.";
			MessageDialog.openInformation(this.client._parent.getShell(),
					"XooNIps Client", msg);
		} else {
			// The viewer's input list object is passed to DoExport as it is.
			this.client.DoExport(this.client._parent, datadoclist);
		}
	}
}
