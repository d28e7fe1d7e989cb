/*
 * Renames the file or directory of the first selected document and updates the stored paths to
 * match. The new path comes from a file name dialog pre-filled with the full old path, and the
 * rename on disk happens before any document changes. When the selection came from the project
 * viewer, each project file document whose path begins with the old path gets the new prefix as
 * well, and all changed documents go out in one update request.
 */
package jp.quadevex.concierge.plugin.projectbrowser.actions;

import java.io.File;
import java.util.ArrayList;

import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.framework.Request;
import jp.quadevex.concierge.mdocument.DataDomImpl;
import jp.quadevex.concierge.plugin.projectbrowser.ProjectUtils;
import jp.quadevex.concierge.widget.FileNameInputDialog;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.TableViewer;
import org.w3c.dom.Document;

public class RenameAction extends ProjectBrowserAction {
    public RenameAction(final TableViewer pv, final TableViewer cv) {
        super(pv, cv);
    }

    @SuppressWarnings("unchecked")
    public void run() {
        final ArrayList<Document> docs = getSelection();
        // Only the first selected document is renamed; any others are ignored.
        if (docs.size() == 0) return;
        // The source viewer is captured now, while it still has focus, because the dialog opened
        // below takes focus away.
        final TableViewer from = getSelectionViewer();

        final String path = DataDomImpl.getFilePath(docs.get(0));
        final File oldf = new File(path);
        if (!oldf.exists()) return;

        final FileNameInputDialog fid = new FileNameInputDialog(projectview.getControl().getShell(),
                                                              "Rename file",
                                                              "Enter new filename");
        // The whole old path is editable, so changing its directory part moves the file as well as
        // renaming it.
        fid.setValue(path);
        if (fid.open() != Dialog.OK) return;

        try {
            final String newpath = fid.getValue();
            final File newf = new File(newpath);
            // When File.renameTo fails, nothing is updated and no message is shown.
            if (!oldf.renameTo(newf)) return;

            final ArrayList<Document> rdocs = new ArrayList<Document>();
            if (from.equals(projectview)) {
                final ArrayList<Document> cdocs = ProjectUtils.getProjectFiles(docs.get(0));
                for (int i = 0; i < cdocs.size(); i++) {
                    String cpath = DataDomImpl.getFilePath(cdocs.get(i));
                    if (cpath.startsWith(path)) {
                        // For example, renaming /a/proj to /a/work turns /a/proj/x.txt into
                        // /a/work/x.txt.
                        cpath = newpath + cpath.substring(path.length());
                        DataDomImpl.setFilePath(cdocs.get(i), cpath);
                    }
                }

                rdocs.addAll(cdocs);
            }

            DataDomImpl.setFilePath(docs.get(0), newpath);
            // The renamed document itself is added after any child documents in the request.
            rdocs.add(docs.get(0));

            FrameworkPlugin.updateDocuments(new Request(Request.CMD_UPDDOCUMENT, rdocs, "data"),
                                            "jp.quadevex.concierge.plugin.projectbrowser");
        } catch (Throwable t) {
            // Errors are only printed; a rename already done on disk stays in place.
            if (t.getMessage() != null) System.err.println(t.getMessage());
        }
    }
}
