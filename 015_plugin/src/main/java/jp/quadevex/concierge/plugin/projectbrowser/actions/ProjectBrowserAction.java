/*
 * Base for the project browser's actions, holding the project viewer and the content viewer they
 * act on. Subclasses pick their target by focus: the project viewer when its control has focus,
 * otherwise the content viewer, and the selection is returned as a list of DOM documents.
 */
package jp.quadevex.concierge.plugin.projectbrowser.actions;

import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.w3c.dom.Document;

public class ProjectBrowserAction extends Action {
    protected TableViewer projectview;
    protected TableViewer contentview;

    public ProjectBrowserAction(final TableViewer pv, final TableViewer cv) {
        super();
        projectview = pv;
        contentview = cv;
    }

    @SuppressWarnings("unchecked")
    protected ArrayList<Document> getSelection() {
        // Selected elements are cast to Document without a check, so both viewers are expected to
        // hold Document elements.
        final TableViewer tv = projectview.getControl().isFocusControl() ?
            projectview : contentview;
        final IStructuredSelection sel = (IStructuredSelection)tv.getSelection();
        // Null comes back only when the viewer gives no selection at all; an empty selection gives
        // an empty list.
        if (sel == null) return null;

        final ArrayList<Document> docs = new ArrayList<Document>();
        final Iterator<Document> it = sel.iterator();
        while (it.hasNext()) {
            docs.add(it.next());
        }
        return docs;
    }

    /**
     * Uses the same focus test as getSelection, so a caller can tell which viewer its selection
     * came from.
     */
    protected TableViewer getSelectionViewer() {
        return projectview.getControl().isFocusControl() ?
            projectview : contentview;
    }
}
