/*
 * Renames the single selected type. The user enters a new name, which takes the old name's place
 * in the type table's input. The type's DocumentList is renamed, and the framework gets one update
 * request for the type document and one for each data document of that type, each retyped to the
 * new name.
 */
package jp.quadevex.concierge.plugin;

import java.util.ArrayList;

import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.framework.Request;
import jp.quadevex.concierge.plugin.tabulator.DocumentList;
import jp.quadevex.concierge.util.DataDomImpl;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.w3c.dom.Document;

final class Tabulator$6 extends Action {
	final Tabulator tabulator;

	Tabulator$6(final Tabulator tabulator) {
		this.tabulator = tabulator;
	}

	@Override
	public void run() {
		final IStructuredSelection selection = (IStructuredSelection) this.tabulator.typetable
				.getSelection();
		// Only an exact single-type selection is renamed.
		if (selection.size() != 1)
			return;
		final String type = (String) selection.getFirstElement();
		if (type == null)
			return;
		final InputDialog dlg = new InputDialog(this.tabulator.typetable.getTable()
				.getShell(), "Rename", "Input new type name", type, null);
		if (dlg.open() != IDialogConstants.OK_ID)
			return;
		final ArrayList list = (ArrayList) this.tabulator.typetable.getInput();
		final String nt = dlg.getValue();
		// Any name already in the list stops the action before anything changes. Because the old
		// name is in the list, pressing OK on an unchanged name also does nothing.
		if (list.indexOf(nt) >= 0)
			return; // same type exists.
		// The index is read before the old name is removed, so the new name takes its position.
		// For example, renaming B to X in [A, B, C] gives [A, X, C].
		final int idx = list.indexOf(type);
		list.remove(type);
		list.add(idx, nt); // replace new type
		final ArrayList reqs = new ArrayList();
		DocumentList dl = DocumentList.getByType(type);
		dl.renameType(nt);
		Request req = new Request(Request.CMD_UPDDOCUMENT, dl.getTypeDocument(), "type");
		reqs.add(req);
		final ArrayList types = new ArrayList();
		types.add(type);
		// Documents are looked up with a list holding the old type name, and setType then moves
		// each one to the new name.
		final ArrayList docs = this.tabulator.getAllDocumentsOfType(types);
		// When docs is null, no requests are sent, and that includes the type document update
		// built above.
		if (docs != null) {
			for (int i = 0; i < docs.size(); i++) {
				final Document doc = (Document) docs.get(i);
				DataDomImpl.setType(doc, nt); // set new type name
				req = new Request(Request.CMD_UPDDOCUMENT, doc, "data"); // update
													// request
				reqs.add(req);
			}
			FrameworkPlugin.getDefault().updateDocuments(reqs,
					TabulatorPlugin.getDefault().getBundle().getSymbolicName());
		}
		this.tabulator.typetable.refresh();
	}
}
