/*
 * Backs up each selected document by importing its linked file under the document's ID. It then
 * stamps the stored copy with the current time, which is the value BackupComparator sorts on.
 * Documents whose linked file no longer exists trigger a single warning at the end.
 */
package jp.quadevex.concierge.plugin.backupmanager.actions;

import java.io.File;
import java.util.List;

import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.mdocument.DataDomImpl;
import jp.quadevex.concierge.mdocument.DomImpl;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.w3c.dom.Document;

public class BackupAction extends BaseAction {

	public BackupAction(TableViewer tv) {
		super(tv);
	}

	public void run() {
		
		IStructuredSelection sel = (IStructuredSelection)tableviewer.getSelection();
		List docs = sel.toList();
		if (docs.size() == 0) {
			return;
		}
		
		boolean success = true;
		for (int i = 0; i < docs.size(); i++) {
			Document doc = (Document)docs.get(i);
			String of = DataDomImpl.getFilePath(doc);
			// A document with no linked path is skipped without counting as a failure.
			if (of == null || of.length() == 0) {
				continue;
			}
			File off = new File(of);
			if (off.exists()) {
				FrameworkPlugin.importUserFile(of, DomImpl.getID(doc));
				String path = FrameworkPlugin.getPathFromID(DomImpl.getID(doc));
				File newf = new File(path);
				// Sets the stored copy's time to now, so the backup column reflects this run
				// rather than the source file's own time.
				newf.setLastModified(System.currentTimeMillis());
			} else {
				success = false;
			}
		}
		
		if (!success) {
			MessageDialog.openWarning(tableviewer.getControl().getShell(),
							"Backup warning",
							"Some items did not linked.");
		}
		
		// A null property list makes the viewer refresh every label of the processed rows.
		tableviewer.update(docs.toArray(), null);
		
	}

}
