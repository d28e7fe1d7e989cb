/*
 * Copies each selected document's backup file back over its linked original path. A missing
 * backup, an empty original path or a failed copy counts as a failure. If the original still
 * exists, the user must confirm before it is overwritten. All failures are reported in one
 * warning, and then the rows are redrawn.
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
import org.w3c.dom.Document;

public class RestoreAction extends BaseAction {

	public RestoreAction(TableViewer tv) {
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
			String path = FrameworkPlugin.getPathFromID(DomImpl.getID(doc));
			if (path == null) {
				success = false;
				continue;
			}
			File bf = new File(path);
			String origpath = DataDomImpl.getFilePath(doc);
			if (origpath == null || origpath.length() == 0) {
				success = false;
				continue;
			}
			File of = new File(origpath);
			boolean exist = of.exists();
			if (exist) {
				if (!MessageDialog.openConfirm(tableviewer.getControl().getShell(),
						"Restore confirm",
						"Original file " + origpath + " exists. Restore anyway?")) {
					// A declined confirmation skips only this document and does not mark a
					// failure.
					continue;
				}
			}
			if (!CCGFileUtils.copy(bf, of)) {
				success = false;
			}
		}
		
		if (!success) {
			MessageDialog.openWarning(tableviewer.getControl().getShell(),
							"Restore warning",
							"Some items were not restored.");
		}

		// Redraws the selected rows in full.
		tableviewer.update(docs.toArray(), null);
	}

}
