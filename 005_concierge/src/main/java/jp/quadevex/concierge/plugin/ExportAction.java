/*
 * Exports the rows now held as the client's item table input, or shows an information dialog when
 * that input is null or empty.
 */
package jp.quadevex.concierge.plugin;

import java.util.ArrayList;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;

final class ExportAction extends Action {
	final XooNIpsClient client;

	ExportAction(XooNIpsClient client) {
		this.client = client;
	}

	public void run() {

		// Assumes the table input is an ArrayList; any other input type throws ClassCastException.
		ArrayList datadoclist = (ArrayList) this.client.itemTableViewer
				.getInput();
		if (datadoclist != null && datadoclist.size() > 0) {
			this.client.DoExport(this.client._parent, datadoclist);
		} else {

			String msg = "There are not data."
					+ "Please add data to a table.";

			MessageDialog.openInformation(this.client._parent.getShell(),
					"XooNIps Client", msg);
		}
	}
}
