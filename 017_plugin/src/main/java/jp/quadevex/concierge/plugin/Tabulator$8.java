/*
 * Runs when the item table's selection changes and sets which item actions are enabled. With no
 * selection, disableButtons is called. With one selection, delete, duplicate and edit are enabled,
 * open-file is enabled only if the framework maps the document's ID to a non-empty path, and the
 * document is passed to the view with ID "jp.quadevex.concierge.plugin.editor" if that view is
 * open. With several selections, only delete stays enabled.
 */
package jp.quadevex.concierge.plugin;

import java.util.ArrayList;

import jp.quadevex.concierge.framework.ConciergeViewPart;
import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.util.DomImpl;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.w3c.dom.Document;

final class Tabulator$8 extends Action {
	final Tabulator tabulator;

	Tabulator$8(final Tabulator tabulator) {
		this.tabulator = tabulator;
	}

	@Override
	public void run() {
		final IStructuredSelection selection = (IStructuredSelection) this.tabulator.tableview
				.getSelection();
		final IWorkbenchPage page = PlatformUI.getWorkbench()
				.getActiveWorkbenchWindow().getActivePage();
		// findView returns null when the view is not open on the active page, hence the null check
		// below.
		final IViewPart mview = page.findView("jp.quadevex.concierge.plugin.editor");
		if (selection.size() == 0) { // no selection
			this.tabulator.disableButtons();
			return;
		}
		// The single-selection and multi-selection branches exclude each other, so exactly one set
		// of enable states is applied.
		if (selection.size() == 1) { // single selection
			final Object obj = selection.getFirstElement();
			final String path = FrameworkPlugin.getPathFromID(DomImpl
					.getID((Document) obj));
			if (path == null || path.length() == 0)
				this.tabulator.openFileAction.setEnabled(false);
			else
				this.tabulator.openFileAction.setEnabled(true);
			final ArrayList docs = new ArrayList();
			docs.add((Document) obj);
			// The view found under this ID is cast to ConciergeViewPart before it receives the
			// document list.
			if (mview != null) {
				((ConciergeViewPart) mview).setDocuments(docs);
			}

			this.tabulator.deleteItemAction.setEnabled(true);
			this.tabulator.dupItemAction.setEnabled(true);
			this.tabulator.editItemAction.setEnabled(true);
		}
		if (selection.size() > 1) {
			this.tabulator.openFileAction.setEnabled(false);
			this.tabulator.deleteItemAction.setEnabled(true);
			this.tabulator.dupItemAction.setEnabled(false);
			this.tabulator.editItemAction.setEnabled(false);
		}
	}
}
