/*
 * Shows the documents referenced by the selected item in the tabulator view. selectionChanged
 * keeps the first selected Document; run asks DataDomImpl for its reference documents, then finds
 * or creates a tabulator view, retitles it and fills it with them.
 */
package jp.quadevex.concierge.actions;

import java.util.ArrayList;

import jp.quadevex.concierge.framework.ConciergeViewPart;
import jp.quadevex.concierge.mdocument.DataDomImpl;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.w3c.dom.Document;

public class ShowReferenceItemAction implements IViewActionDelegate {

    private Document document = null;

    public ShowReferenceItemAction() {
    }

    @Override
    public void init(IViewPart view) {
    }

    @Override
    public void run(IAction action) {
        if (document == null) return;
        try {
            ArrayList<Document> refdocs =
                DataDomImpl.getReferenceDocuments(document);
            // Only a null result shows the message; an empty list still goes to the tabulator.
            if (refdocs == null) {
                MessageDialog.openInformation(null,
                    "No items found", "No reference items found.");
                return;
            }
            IWorkbenchPage page = PlatformUI.getWorkbench().
                getActiveWorkbenchWindow().getActivePage();
            ConciergeViewPart tabulator = (ConciergeViewPart) page.findView(
                "jp.quadevex.concierge.plugin.tabulator");
            String title = new StringBuilder("Reference items of (").
                append(DataDomImpl.getFileName(document)).append(")").toString();
            // The found tabulator is reused while it has its default name or is already titled for
            // this item; otherwise a new instance is created with the title as its secondary id,
            // so a tabulator showing another item keeps its contents. For a file a.txt the title
            // is "Reference items of (a.txt)".
            if (tabulator == null ||
                (!tabulator.getPartName().equals("Tabulator") &&
                !tabulator.getPartName().equals(title))) {
                tabulator = (ConciergeViewPart) page.showView(
                    "jp.quadevex.concierge.plugin.tabulator", title,
                    IWorkbenchPage.VIEW_CREATE);
                if (tabulator == null) return;
            }
            tabulator.setPartProperty("TITLE", title);
            tabulator.setDocuments(refdocs);
            // VIEW_CREATE does not make the view visible, so it is activated after its documents
            // are set.
            page.activate(tabulator);
        } catch (Throwable t) {
            System.err.println(t.getMessage());
        }
    }

    @Override
    public void selectionChanged(IAction action, ISelection selection) {
        IStructuredSelection sel = (IStructuredSelection) selection;
        if (sel == null || sel.size() == 0) {
            document = null;
            return;
        }
        document = (Document) sel.getFirstElement();
    }

}
