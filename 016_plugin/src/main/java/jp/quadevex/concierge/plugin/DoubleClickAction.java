/*
 * JFace action that reads the current selection of the client's item table viewer and has the
 * client show a message naming the first selected element.
 */
package jp.quadevex.concierge.plugin;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;

final class DoubleClickAction extends Action {
	
	private final XooNIpsClient client;

	DoubleClickAction(XooNIpsClient client) {
        this.client = client;
    }
	
	public void run() {
        ISelection selection = client.itemTableViewer.getSelection();
        // The selection is cast to a structured selection, and only its first element is reported,
        // even when several rows are selected.
        Object obj = ((IStructuredSelection) selection).getFirstElement();
        client.showMessage(
            "Double-click detected on " + obj.toString());
    }

}
