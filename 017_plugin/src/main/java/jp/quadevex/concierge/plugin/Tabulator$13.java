/*
 * Edits the first selected document in a dialog supplied by another plugin. The document's type
 * list gives the type document, which holds a plugin ID. The framework returns the dialog plugin
 * for that ID, and its dialog opens on the table's shell. The table is refreshed only when the
 * dialog closes with OK.
 */
package jp.quadevex.concierge.plugin;

import jp.quadevex.concierge.framework.ConciergeDialog;
import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.framework.IConciergeDialog;
import jp.quadevex.concierge.plugin.tabulator.DocumentList;
import jp.quadevex.concierge.util.DataDomImpl;
import jp.quadevex.concierge.util.TypeDomImpl;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.w3c.dom.Document;

final class Tabulator$13 extends Action {
	final Tabulator tabulator;

	Tabulator$13(final Tabulator tabulator) {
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
		final DocumentList dl = DocumentList
				.getByType(DataDomImpl.getType(doc));
		final Document tdoc = dl.getTypeDocument();
		final String pluginid = TypeDomImpl.getPluginID(tdoc);
		// When the type has no plugin ID, either null or empty, the action does nothing.
		if (pluginid != null && pluginid.length() > 0) {
			final IConciergeDialog plugin = FrameworkPlugin
					.getDialogPlugin(pluginid);
			// The action also stops when no dialog plugin is registered under that ID.
			if (plugin == null)
				return; // no dialog plugin
			final ConciergeDialog dlg = plugin.getDialog(
					this.tabulator.tableview.getTable().getShell(), 0);
			// The bundle's symbolic name is passed along with the document, as the other actions
			// do when they hand documents to the framework.
			dlg.setDocument(doc, TabulatorPlugin.getDefault().getBundle()
					.getSymbolicName());
			if (dlg.open() == IDialogConstants.OK_ID) {
				this.tabulator.tableview.refresh();
			}
		}
	}
}
