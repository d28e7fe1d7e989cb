/*
 * Lets the user point each selected document at a new file. A document whose dialog is cancelled
 * is left as it is. For each changed document, its existing backup file is deleted. The changed
 * documents are then sent to the framework as one update request tagged with this plugin's ID.
 */
package jp.quadevex.concierge.plugin.backupmanager.actions;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.framework.Request;
import jp.quadevex.concierge.mdocument.DataDomImpl;
import jp.quadevex.concierge.mdocument.DomImpl;
import jp.quadevex.concierge.plugin.BackupManagerPlugin;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.w3c.dom.Document;

public class RelinkAction extends BaseAction {

	public RelinkAction(TableViewer tv) {
		super(tv);
	}

	public void run() {
		
		IStructuredSelection sel = (IStructuredSelection)tableviewer.getSelection();
		List<Document> docs = sel.toList();
		if (docs.size() == 0) {
			return;
		}
		
		ArrayList<Document> udocs = new ArrayList<Document>();
		for (int i = 0; i < docs.size(); i++) {
			Document doc = docs.get(i);
			FileDialog dialog = new FileDialog(tableviewer.getControl().getShell(),
										 SWT.OPEN);
			dialog.setText("Relink(ID: " + DomImpl.getID(doc) + ")");
			String path = dialog.open();
			if (path != null) {
				// The new path is written into the document in memory. It is only persisted by the
				// update request below.
				DataDomImpl.setFilePath(doc, path);
				udocs.add(doc);
			}
		}

		for (int i = 0; i < udocs.size(); i++) {
			Document doc = udocs.get(i);
			String oldpath = FrameworkPlugin.getPathFromID(DomImpl.getID(doc));
			// A document that was never backed up has no stored file to remove.
			if (oldpath == null) {
				continue;
			}
			try {
				File of = new File(oldpath);
				// The result of delete and any exception are ignored, so a stale backup that
				// cannot be removed does not stop the update.
				of.delete();
			} catch(Throwable th) {}
		}
		
		Request r = new Request(Request.CMD_UPDDOCUMENT, udocs, "data");
		FrameworkPlugin.updateDocuments(r, BackupManagerPlugin.PLUGIN_ID);
	}

}
