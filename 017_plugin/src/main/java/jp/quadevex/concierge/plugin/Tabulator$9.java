/*
 * Asks for confirmation, then deletes every selected document. Each document gets a delete request
 * and is removed from DocumentList and from the table's input list. After the viewers are
 * refreshed, all requests are sent to the framework in one call.
 */
package jp.quadevex.concierge.plugin;

import java.util.ArrayList;
import java.util.Iterator;

import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.framework.Request;
import jp.quadevex.concierge.plugin.tabulator.DocumentList;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.w3c.dom.Document;

final class Tabulator$9 extends Action {
	final Tabulator tabulator;

	Tabulator$9(final Tabulator tabulator) {
		this.tabulator = tabulator;
	}

	@Override
	public void run() {
		if (!this.tabulator.showConfirm("Delete?"))
			return;
		// The selected row index is read before any removal, so it can be used to pick the row to
		// select afterwards.
		int curidx = this.tabulator.tableview.getTable().getSelectionIndex();
		final IStructuredSelection selection = (IStructuredSelection) this.tabulator.tableview
				.getSelection();
		final ArrayList reqs = new ArrayList();
		final ArrayList tblin = (ArrayList) this.tabulator.tableview.getInput();
		for (final Iterator it = selection.iterator(); it.hasNext();) {
			final Document doc = (Document) it.next();
			reqs.add(new Request(Request.CMD_DELDOCUMENT, doc, "data"));
			final ArrayList l = new ArrayList();
			l.add(doc);
			DocumentList.removeDocuments(l);
			tblin.remove(doc);
		}
		this.tabulator.tableview.refresh(false);
		// The index is clamped to the new last row. For example, deleting the last two of five
		// rows while index 3 is selected leaves three rows, so index 2 is selected. An empty table
		// gives -1, and then nothing is selected.
		if (curidx >= tblin.size())
			curidx = tblin.size() - 1;
		if (curidx >= 0) {
			this.tabulator.tableview
					.setSelection(new StructuredSelection(tblin.get(curidx)));
		}
		this.tabulator.typetable.refresh();// type values should be refreshed
		final FrameworkPlugin plugin = FrameworkPlugin.getDefault();
		// Without a framework plugin instance, the local removals remain but no delete requests
		// are sent.
		if (plugin == null)
			return;
		plugin.updateDocuments(reqs, TabulatorPlugin.getDefault().getBundle()
				.getSymbolicName());
	}
}
