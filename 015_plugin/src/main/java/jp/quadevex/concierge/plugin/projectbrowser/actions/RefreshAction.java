/*
 * Reconciles a project's document records with the files under the project directory. It walks
 * that directory for files whose extensions appear in the registerer preference list, collects
 * files with no matching project file document and documents whose file no longer exists, and
 * shows both in a RefreshDialog. After the user confirms, the dialog's mappings become add, update
 * and delete lists, sent to FrameworkPlugin as up to three requests in a single call.
 */
package jp.quadevex.concierge.plugin.projectbrowser.actions;

import java.io.File;
import java.util.ArrayList;

import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.framework.Request;
import jp.quadevex.concierge.mdocument.DataDomImpl;
import jp.quadevex.concierge.mdocument.TypeManager;
import jp.quadevex.concierge.plugin.projectbrowser.ProjectFileMap;
import jp.quadevex.concierge.plugin.projectbrowser.ProjectUtils;
import jp.quadevex.concierge.plugin.projectbrowser.RefreshDialog;
import jp.quadevex.concierge.plugin.registerer.preferences.RegistererPreferencePage;

import org.apache.commons.io.FilenameUtils;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.w3c.dom.Document;

public class RefreshAction extends ProjectBrowserAction {
    /**
     * Matching ignores case, so JPG matches jpg; an empty list matches nothing.
     */
    private boolean extContains(final String ext, final ArrayList<String> exts) {
        for (int i = 0; i < exts.size(); i++) {
            if (ext.compareToIgnoreCase(exts.get(i)) == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Recursive depth-first walk returning absolute paths; any entry whose name starts with a dot
     * is skipped, so hidden directories are never entered.
     */
    private ArrayList<String> getAllFiles(final String dir,
                                          final ArrayList<String> exts) {
        final ArrayList<String> files = new ArrayList<String>();
        final File f = new File(dir);
        final File cf[] = f.listFiles();
        // listFiles gives null for a path that is not a readable directory, which ends that branch
        // with an empty list.
        if (cf == null) return files;
        for (int i = 0; i < cf.length; i++) {
            if (cf[i].getName().startsWith(".")) continue;
            if (cf[i].isDirectory()) {
                files.addAll(getAllFiles(cf[i].getAbsolutePath(),
                                         exts));
            } else {
                final String fp = cf[i].getAbsolutePath();
                if (extContains(FilenameUtils.getExtension(fp), exts)) {
                    files.add(cf[i].getAbsolutePath());
                }
            }
        }
        return files;
    }

    /**
     * Pairs a disk file with itself as document side when some project file document has exactly
     * the same path string, otherwise with null; differently written paths for one file do not
     * match.
     */
    private ProjectFileMap createFileMap(final String pfile,
                                         final ArrayList<Document> pfdocs) {
        for (int i = 0; i < pfdocs.size(); i++) {
            final String pfp = DataDomImpl.getFilePath(pfdocs.get(i));
            if (pfile.equals(pfp)) {
                return new ProjectFileMap(pfile, pfile);
            }
        }

        return new ProjectFileMap(pfile, null);
    }

    /**
     * Collects the stored paths of project file documents whose file no longer exists on disk.
     */
    private ArrayList<String> getNotLinkedDocumentFiles(final ArrayList<Document> pfdocs) {
        final ArrayList<String> nolinkfiles = new ArrayList<String>();

        for (int i = 0; i < pfdocs.size(); i++) {
            final String pfp = DataDomImpl.getFilePath(pfdocs.get(i));
            final File f = new File(pfp);
            if (!f.exists()) {
                nolinkfiles.add(pfp);
            }
        }

        return nolinkfiles;
    }

    /**
     * Returns the first project file document whose path equals the given one exactly, or null.
     */
    private Document getPrjDocument(final ArrayList<Document> pfdocs,
                                    final String file) {
        for (int i = 0; i < pfdocs.size(); i++) {
            final String pfp = DataDomImpl.getFilePath(pfdocs.get(i));
            if (pfp.equals(file)) {
                return pfdocs.get(i);
            }
        }
        return null;
    }

    public RefreshAction(final TableViewer pv, final TableViewer cv) {
        super(pv, cv);
    }

    @SuppressWarnings("unchecked")
    public void run() {
        final IStructuredSelection sel = (IStructuredSelection)projectview.getSelection();
        if (sel == null || sel.isEmpty()) return;

        final Document prjdoc = (Document)sel.getFirstElement();
        final ArrayList<Document> pfdocs = ProjectUtils.getProjectFiles(prjdoc);

        final ArrayList<String> exts = RegistererPreferencePage.getExtensions();
        final String prjpath = DataDomImpl.getFilePath(prjdoc);
        // A project path that is not a readable directory yields no files here.
        final ArrayList<String> prjfiles = getAllFiles(prjpath, exts);

        ArrayList<ProjectFileMap> maps = new ArrayList<ProjectFileMap>();
        for (int i = 0; i < prjfiles.size(); i++) {
            final ProjectFileMap pfm = createFileMap(prjfiles.get(i), pfdocs);
            // Only disk files lacking a document are offered; files already linked are dropped at
            // this point.
            if (!pfm.hasDocument()) maps.add(pfm);
        }

        final ArrayList<String> nolinkfiles = getNotLinkedDocumentFiles(pfdocs);
        final ArrayList<ProjectFileMap> nomaps = new ArrayList<ProjectFileMap>();
        for (int i = 0; i < nolinkfiles.size(); i++) {
            // Each stale document becomes a map with no disk file and the stale path as its
            // document side.
            nomaps.add(new ProjectFileMap(null, nolinkfiles.get(i)));
        }

        // With nothing to offer, no dialog opens and no request is sent.
        if (maps.size() == 0 && nomaps.size() == 0) {
            MessageDialog.openInformation(projectview.getControl().getShell(),
                                          "Not need to refresh",
                                          "No need to refresh the project.");
            return;
        }

        final RefreshDialog rd = new RefreshDialog(projectview.getControl().getShell());
        rd.setFileMap(maps);
        rd.setNoFileMap(nomaps);
        rd.setPrjDocuments(nolinkfiles);
        // 1: dialog cancelled
        if (rd.open() == Dialog.CANCEL) return;

        final ArrayList<Document> adocs = new ArrayList<Document>();
        final ArrayList<Document> udocs = new ArrayList<Document>();
        final Document tdoc = TypeManager.getTypeDocument("Project");

        // The maps are read back from the dialog after it closes, and the choices held in them
        // decide each entry below.
        maps = rd.getFileMap();
        for (int i = 0; i < maps.size(); i++) {
            final ProjectFileMap pfm = maps.get(i);
            // Entries already linked or marked for no operation need no change.
            if (pfm.isLinked() || pfm.isNoOperation()) continue;

            Document rdoc = null;
            // Registering: a document the framework already has for this file gets the Project
            // type data added and is updated; otherwise a new Project-typed document with this
            // path is created and added.
            if (pfm.needRegister()) {
                rdoc = FrameworkPlugin.getDocumentByFilePath(pfm.projectfile);
                if (rdoc == null) {
                    rdoc = DataDomImpl.createDocument(tdoc);
                    DataDomImpl.setFilePath(rdoc, pfm.projectfile);
                    adocs.add(rdoc);
                } else {
                    DataDomImpl.addDataOfType(rdoc, tdoc);
                    udocs.add(rdoc);
                }
            } else {
                // Otherwise the entry relinks an existing project file document, found by its old
                // path, to the disk file; if no document has that path the entry is ignored.
                rdoc = getPrjDocument(pfdocs, pfm.docfile);
                if (rdoc != null) {
                    DataDomImpl.setFilePath(rdoc, pfm.projectfile);
                    udocs.add(rdoc);
                }
            }
        }

        final ArrayList<Document> ddocs = new ArrayList<Document>();
        // The existence check reads paths after the relinking above, so a document just pointed at
        // an existing file is not deleted.
        if (rd.deleteUnlinkedItems()) {
            for (int i = 0; i < pfdocs.size(); i++) {
                final String pfp = DataDomImpl.getFilePath(pfdocs.get(i));
                final File f = new File(pfp);
                if (!f.exists()) {
                    ddocs.add(pfdocs.get(i));
                }
            }
        }

        // Request kinds: 1 = add, 3 = update, 2 = delete
        final ArrayList<Request> reqs = new ArrayList<Request>();
        // Empty lists produce no request, and all requests go out together in add, update, delete
        // order.
        if (adocs.size() > 0) reqs.add(new Request(Request.CMD_ADDDOCUMENT, adocs, "data"));
        if (udocs.size() > 0) reqs.add(new Request(Request.CMD_UPDDOCUMENT, udocs, "data"));
        if (ddocs.size() > 0) reqs.add(new Request(Request.CMD_DELDOCUMENT, ddocs, "data"));
        FrameworkPlugin.updateDocuments(reqs, "jp.quadevex.concierge.plugin.projectbrowser");
    }
}
