/*
 * Opens the first selected document of the item table through FileLauncher. Nothing happens when
 * the selection is empty or its first element is null.
 */
package jp.quadevex.concierge.plugin;

import jp.quadevex.concierge.util.FileLauncher;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.w3c.dom.Document;

final class Tabulator$12 extends Action {
	final Tabulator tabulator;

	Tabulator$12(final Tabulator tabulator) {
		this.tabulator = tabulator;
	}

	@Override
	public void run() {
		final IStructuredSelection selection = (IStructuredSelection) this.tabulator.tableview
				.getSelection();
		if (selection.size() == 0)
			return;
		final Document doc = (Document) selection.getFirstElement();
		if (doc == null)
			return; // no document?
		FileLauncher.LaunchFile(doc);
	}
}
