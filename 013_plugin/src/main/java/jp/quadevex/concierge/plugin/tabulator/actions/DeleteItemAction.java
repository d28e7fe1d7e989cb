/*
 * Deletes the selected documents after the user confirms. The selection is gathered into one list
 * and sent to the framework as a single delete request, tagged with this plugin's bundle name.
 */
package jp.quadevex.concierge.plugin.tabulator.actions;

import java.util.ArrayList;
import java.util.Iterator;

import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.framework.Request;
import jp.quadevex.concierge.plugin.Tabulator;
import jp.quadevex.concierge.plugin.TabulatorPlugin;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.w3c.dom.Document;

public class DeleteItemAction extends TabulatorAction{
    public DeleteItemAction(Tabulator tv) {
	super(tv);
    }
    
    public void run() {
	TableViewer tableview = tabulator.getTabulator().getView();
	// If the user cancels the confirmation, nothing is changed.
	if (!MessageDialog.openConfirm(tableview.getTable().getShell(),
				       "Tabulator",
				       "Delete?")) return;
	
	IStructuredSelection selection =
	    (IStructuredSelection)tableview.getSelection();
	
	ArrayList<Request> reqs = new ArrayList<Request>();
	ArrayList<Document> ddocs = new ArrayList<Document>();
	Iterator it = selection.iterator();
	while(it.hasNext()){
	    Document doc = (Document)it.next();
	    ddocs.add(doc);
	}
	// All selected documents go into one request, so the framework receives one updateDocuments
	// call, however many rows were chosen.
	reqs.add(new Request(Request.CMD_DELDOCUMENT,
			     ddocs,"data"));
	// The bundle symbolic name identifies this plugin as the source of the update.
	FrameworkPlugin.updateDocuments(reqs,
	      TabulatorPlugin.getDefault().getBundle().getSymbolicName());
    }
}
