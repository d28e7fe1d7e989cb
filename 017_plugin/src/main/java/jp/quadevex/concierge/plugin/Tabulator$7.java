/*
 * Duplicates the single selected type. DocumentList.cloneType builds the new type list, and its
 * type document goes to the framework as an add request. The clone's type name is then inserted
 * into the type table.
 */
package jp.quadevex.concierge.plugin;

import java.util.ArrayList;

import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.framework.Request;
import jp.quadevex.concierge.plugin.tabulator.DocumentList;
import jp.quadevex.concierge.util.TypeDomImpl;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.IStructuredSelection;

final class Tabulator$7 extends Action {
	final Tabulator tabulator;

	Tabulator$7(final Tabulator tabulator) {
		this.tabulator = tabulator;
	}

	@Override
	public void run() {
		final IStructuredSelection selection = (IStructuredSelection) this.tabulator.typetable
				.getSelection();
		if (selection.size() != 1)
			return;
		final String type = (String) selection.getFirstElement();
		if (type == null)
			return;
		final ArrayList list = new ArrayList();
		final DocumentList newdl = DocumentList.cloneType(type);
		final Request req = new Request(Request.CMD_ADDDOCUMENT, newdl.getTypeDocument(),
				"type");
		list.add(req);
		FrameworkPlugin.getDefault().updateDocuments(list,
				TabulatorPlugin.getDefault().getBundle().getSymbolicName());
		final ArrayList tlist = (ArrayList) this.tabulator.typetable.getInput();
		// The clone's name is inserted at the original's index, so it appears just before the
		// original. For example, cloning B in [A, B] gives [A, clone, B].
		final int idx = tlist.indexOf(type);
		tlist.add(idx, TypeDomImpl.getTypeName(newdl.getTypeDocument()));
		// refresh(false) shows the new row without relabelling the existing ones.
		this.tabulator.typetable.refresh(false);
	}
}
