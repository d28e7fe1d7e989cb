/*
 * View action that keeps the latest selection passed to selectionChanged; run reads its first
 * element only when a selection has arrived.
 */
package jp.quadevex.concierge.plugin.ReferBibIX;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;

public class ReferBibIXAction implements IViewActionDelegate
{
	private ISelection selection = null;

	public void init(IViewPart view)
	{
		// Throws ClassCastException if the view's selection provider is not a TableViewer.
		TableViewer selectionProvider = (TableViewer)view.getSite().getSelectionProvider();
	}
    public void run(IAction action)
    {
	    if (selection != null) {
		    Object obj = ((IStructuredSelection)selection).getFirstElement();
	    }
    }
    public void selectionChanged(IAction action, ISelection selection)
    {
	    this.selection = selection;
    }
}
