/*
 * Eclipse view action delegate that stores each selection passed to selectionChanged; run takes
 * the first element of the stored selection and returns early when nothing is selected or the
 * selection is empty.
 */
package jp.quadevex.concierge.plugin.BibTeX;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;

public class BibTeXAction implements IViewActionDelegate {
	private ISelection selection = null;

	public BibTeXAction() {
	}

	public void init(IViewPart view) {
		TableViewer viewer = (TableViewer)view.getSite().getSelectionProvider();
	}

	public void run(IAction action) {
		if(selection == null) return;
		
		// The cast assumes the stored selection is structured.
		Object obj = ((IStructuredSelection)selection).getFirstElement();
		if(obj == null) return;
	}

	public void selectionChanged(IAction action, ISelection selection) {
		this.selection = selection;
	}
}
