/*
 * After a yes/no confirmation, removes the element of every selected row from the item table's
 * input list. The list is then set back as the input so the table redraws.
 */
package jp.quadevex.concierge.plugin;

import java.util.ArrayList;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;

final class XooNIpsClient$3 extends Action {
	final XooNIpsClient client;

	XooNIpsClient$3(final XooNIpsClient client) {
		this.client = client;
	}

	@Override
	public void run() {
		final int[] indexs = this.client.itemTableViewer.getTable()
				.getSelectionIndices();
		final String msg = "Do you really delete item?";
		if (indexs.length > 0) {
			final boolean ans = MessageDialog.openQuestion(
					this.client.itemTableViewer.getTable().getShell(),
					"Delete Item", msg);

			if (ans) {
				final ArrayList al = (ArrayList) this.client.itemTableViewer
						.getInput();
				for (int i = 0; i < indexs.length; i++) {
					// Elements are found by the indices read before any removal. The viewer's rows
					// do not change until setInput, so each index still points to its original
					// row.
					final Object obj = this.client.itemTableViewer
							.getElementAt(indexs[i]);
					al.remove(obj);
				}
				this.client.itemTableViewer.setInput(al);
			}
		}
	}
}
