/*
 * Moves the project selected first in the project viewer into a parent directory the user picks.
 * It copies the project directory tree there under the same folder name, rewrites the stored path
 * of the project document and of each project file document under the old path, sends them all in
 * one update request, and only then deletes the old directory. Any exception during the checks or
 * the copy ends the action silently, before any document path is changed.
 */
package jp.quadevex.concierge.plugin.projectbrowser.actions;

import java.io.File;
import java.util.ArrayList;

import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.framework.Request;
import jp.quadevex.concierge.mdocument.DataDomImpl;
import jp.quadevex.concierge.plugin.projectbrowser.ProjectUtils;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.w3c.dom.Document;

public class MoveAction extends ProjectBrowserAction {
    public MoveAction(final TableViewer pv, final TableViewer cv) {
        super(pv, cv);
    }

    @SuppressWarnings("unchecked")
    public void run() {
        final IStructuredSelection sel = (IStructuredSelection)projectview.getSelection();
        if (sel == null || sel.isEmpty()) return;

        final Document doc = (Document)sel.getFirstElement();
        final String path = DataDomImpl.getFilePath(doc);
        final File oldf = new File(path);
        // Only an existing directory can be moved; a plain file or a path gone from disk makes the
        // action do nothing.
        if (!oldf.exists() || !oldf.isDirectory()) return;

        final DirectoryDialog dd = new DirectoryDialog(projectview.getControl().getShell());
        // The dialog starts at the project directory itself, and the chosen directory becomes the
        // new parent.
        dd.setFilterPath(path);
        dd.setMessage("Specify new location.");
        dd.setText("Move project");

        String newdir = dd.open();
        if (newdir == null || newdir.length() == 0) return;

        try {
            // Appends the project's own folder name, e.g. choosing /b for project /a/proj gives
            // /b/proj.
            newdir += File.separator + FilenameUtils.getName(path);
            final File newf = new File(newdir);
            if (newf.exists()) {
                MessageDialog.openError(projectview.getControl().getShell(),
                                        "Error",
                                        "Specified location already exists.");
                return;
            }
            // Refuses a target inside the project, e.g. /a/proj/proj: deleting the old tree would
            // delete the copy too.
            if (newf.getCanonicalPath().startsWith(oldf.getCanonicalPath() + File.separator)) {
                MessageDialog.openError(projectview.getControl().getShell(),
                                        "Error",
                                        "Specified location is inside the project.");
                return;
            }

            // The true argument keeps file modification dates on the copied files.
            FileUtils.copyDirectory(oldf, newf, true);
        } catch (Exception e) {
            return;
        }

        try {
            final ArrayList<Document> cdocs = ProjectUtils.getProjectFiles(doc);
            final ArrayList<Document> rdocs = new ArrayList<Document>();

            DataDomImpl.setFilePath(doc, newdir);
            rdocs.add(doc);

            for (int i = 0; i < cdocs.size(); i++) {
                String cpath = DataDomImpl.getFilePath(cdocs.get(i));
                if (cpath.startsWith(path)) {
                    // Swaps the old prefix for the new one, e.g. /a/proj/x.txt becomes
                    // /b/proj/x.txt; documents with other paths keep them but are still sent in
                    // the update.
                    cpath = newdir + cpath.substring(path.length());
                    DataDomImpl.setFilePath(cdocs.get(i), cpath);
                }
            }
            rdocs.addAll(cdocs);

            // One update request carries the project document first, followed by all its file
            // documents.
            FrameworkPlugin.updateDocuments(new Request(Request.CMD_UPDDOCUMENT, rdocs, "data"),
                                            "jp.quadevex.concierge.plugin.projectbrowser");
            // Deleting comes after the update, so an exception in the update leaves both directory
            // trees on disk.
            FileUtils.deleteDirectory(oldf);
        } catch (Throwable t) {
            // Errors here are only printed; by then the copy exists and document paths may already
            // be changed in memory.
            if (t.getMessage() != null) System.err.println(t.getMessage());
        }
    }
}
