/*
 * Copies the first selected document with DomImpl.cloneDocument and asks the framework to add the
 * copy as a new data document. Any other selected rows are ignored.
 */
package jp.quadevex.concierge.plugin.tabulator.actions;

import java.util.ArrayList;

import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.framework.Request;
import jp.quadevex.concierge.mdocument.DomImpl;
import jp.quadevex.concierge.plugin.Tabulator;
import jp.quadevex.concierge.plugin.TabulatorPlugin;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.w3c.dom.Document;

public class DuplicateItemAction extends TabulatorAction{
    public DuplicateItemAction(Tabulator tv) {
	super(tv);
    }
    
    public void run() {
	TableViewer tableview = tabulator.getTabulator().getView();
	IStructuredSelection selection = (IStructuredSelection)tableview.getSelection();
	// An empty selection does nothing.
	if(selection.size() == 0) return;
	Document doc = (Document)selection.getFirstElement();
	if(doc == null) return;
	ArrayList<Request> list = new ArrayList<Request>();
	Document newdoc = DomImpl.cloneDocument(doc);
	// The clone, not the original, goes into an add request under the "data" tag, the same tag the
	// delete action uses.
	Request req = new Request(Request.CMD_ADDDOCUMENT,
				  newdoc,"data");
	list.add(req);
	FrameworkPlugin.updateDocuments(list,
	      TabulatorPlugin.getDefault().getBundle().getSymbolicName());
	
    }
}
