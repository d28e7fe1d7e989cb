/*
 * Duplicates the first selected document in the item table. The document is cloned, an add request
 * for the clone is sent to the framework under this plugin's bundle name, the clone is added to
 * DocumentList, and both viewers are refreshed.
 */
package jp.quadevex.concierge.plugin;

import java.util.ArrayList;

import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.framework.Request;
import jp.quadevex.concierge.plugin.tabulator.DocumentList;
import jp.quadevex.concierge.util.DomImpl;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.w3c.dom.Document;

final class Tabulator$11 extends Action {
	final Tabulator tabulator;

	Tabulator$11(final Tabulator tabulator) {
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
		final ArrayList list = new ArrayList();
		// Only the clone is sent and listed, so the selected document itself is left unchanged.
		final Document newdoc = DomImpl.cloneDocument(doc);
		final Request req = new Request(Request.CMD_ADDDOCUMENT, newdoc, "data");
		list.add(req);
		FrameworkPlugin.getDefault().updateDocuments(list,
				TabulatorPlugin.getDefault().getBundle().getSymbolicName());
		final ArrayList dl = new ArrayList();
		dl.add(newdoc);
		DocumentList.addDocuments(dl);
		this.tabulator.typetable.refresh();

		// In the all-types table, the clone is put into the viewer's input list just before the
		// original. For example, an original at index 3 puts the clone at 3 and moves the original
		// to 4.
		if (this.tabulator.currenttypedoc == null) { // all table
			final ArrayList tblin = (ArrayList) this.tabulator.tableview
					.getInput();
			final int idx = tblin.indexOf(doc);
			tblin.add(idx, newdoc);
		}
		// refresh(false) picks up the inserted row without updating the labels of existing rows.
		this.tabulator.tableview.refresh(false);
	}
}
