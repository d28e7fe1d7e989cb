/*
 * Copies the backup files of the selected documents into a directory the user picks. Each copy is
 * named after the document's file name, and the user is asked before an existing file is replaced.
 * Missing backups and failed copies are collected into one warning shown after the loop.
 */
package jp.quadevex.concierge.plugin.backupmanager.actions;

import java.io.File;
import java.util.List;

import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.mdocument.DataDomImpl;
import jp.quadevex.concierge.mdocument.DomImpl;
import jp.quadevex.concierge.util.CCGFileUtils;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.w3c.dom.Document;

public class ExportAction extends BaseAction {

	public ExportAction(TableViewer tv) {
		super(tv);
	}

	public void run() {
		IStructuredSelection sel = (IStructuredSelection)tableviewer.getSelection();
		List docs = sel.toList();
		if (docs.size() == 0) {
			return;
		}
		
		DirectoryDialog fd = new DirectoryDialog(tableviewer.getControl().getShell());
		fd.setText("Export files");
		fd.setMessage("Specify a directory files to be exported.");

		String resdir = fd.open();
		// A null result means the dialog was cancelled, and nothing is exported.
		if (resdir == null) {
			return;
		}
		
		boolean success = true;
		for (int i = 0; i < docs.size(); i++) {
			Document doc = (Document)docs.get(i);
			String path = FrameworkPlugin.getPathFromID(DomImpl.getID(doc));
			// With no backup for this ID there is nothing to copy, so the document counts as a
			// failure.
			if (path == null) {
				success = false;
				continue;
			}
			// For example, directory "/tmp/out" and file name "a.txt" give "/tmp/out/a.txt".
			String respath = resdir + File.separator + DataDomImpl.getFileName(doc);
			File bf = new File(path);
			File of = new File(respath);
			if (of.exists()) {
				// Declining the overwrite skips this document without marking a failure.
				if (MessageDialog.openConfirm(tableviewer.getControl().getShell(),
						"Export warning",
						of.getName() + " is exists. Overwrite?")) {
					// The source is the backup copy, not the original linked file.
					if (!CCGFileUtils.copy(bf, of)) {
						success = false;
					}
				}
			} else {
				if (!CCGFileUtils.copy(bf, of)) {
					success = false;
				}
			}

		}
		
		if (!success) {
			MessageDialog.openWarning(tableviewer.getControl().getShell(),
							"Export warning",
							"Some items were not exported.");
		}

		tableviewer.update(docs.toArray(), null);
	}

}
