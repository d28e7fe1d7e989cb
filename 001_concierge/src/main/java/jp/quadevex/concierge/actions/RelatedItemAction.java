/*
 * Opens a BindingItemDialog for the DOM Document selected in a view. The workbench calls init with
 * the hosting view, then selectionChanged as the selection moves, and run when the action is
 * invoked; run relies on the document and view stored by those two earlier calls.
 */
package jp.quadevex.concierge.actions;

import jp.quadevex.concierge.widget.BindingItemDialog;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PlatformUI;
import org.w3c.dom.Document;

public class RelatedItemAction implements IViewActionDelegate {

    private Document document = null;
    private IViewPart viewpart = null;

    public RelatedItemAction() {
    }

    @Override
    public void init(IViewPart view) {
        viewpart = view;
    }

    @Override
    public void run(IAction action) {
        if (document == null) return;
        try {
            BindingItemDialog bid = new BindingItemDialog(
                PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
            // The hosting view's plugin id goes along with the document, so init must have run
            // before this point.
            bid.setDocument(document, viewpart.getViewSite().getPluginId());
            bid.open();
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
        // Only the first element of a multiple selection is kept.
        document = (Document) sel.getFirstElement();
    }

}
