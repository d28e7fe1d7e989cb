/*
 * Gathers the types selected in the type table and reloads DocumentList with every document of
 * those types. It then rebuilds the item table so it shows all of them.
 */
package jp.quadevex.concierge.plugin;

import java.util.ArrayList;

import jp.quadevex.concierge.plugin.tabulator.DocumentList;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.IStructuredSelection;

final class Tabulator$10 extends Action {
	final Tabulator tabulator;

	Tabulator$10(final Tabulator tabulator) {
		this.tabulator = tabulator;
	}

	@Override
	public void run() {
		final IStructuredSelection sel = (IStructuredSelection) this.tabulator.typetable
				.getSelection();
		final ArrayList list = new ArrayList();
		if (sel.size() > 0) {
			list.addAll(sel.toList());
		}
		final ArrayList docs = this.tabulator.getAllDocumentsOfType(list);

		// When docs is null, DocumentList keeps its previous contents, but the table is still
		// rebuilt from it.
		if (docs != null) {
			// add types
			DocumentList.clearAll();
			DocumentList.addDocuments(docs);
		}
		// The input is cleared, the columns are prepared, and then the input is set again, so the
		// viewer builds its rows under the new column layout.
		this.tabulator.tableview.setInput(null);
		this.tabulator.prepareTableForAll();
		this.tabulator.tableview.setInput(DocumentList.getAll());
		this.tabulator.typetable.refresh();
	}
}
