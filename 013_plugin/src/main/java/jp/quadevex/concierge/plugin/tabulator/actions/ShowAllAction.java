/*
 * After the user confirms, loads the tabulator with the documents selected by "/mdata" and sets
 * the view's TITLE property to "All documents".
 */
package jp.quadevex.concierge.plugin.tabulator.actions;

import jp.quadevex.concierge.plugin.Tabulator;

import org.eclipse.jface.dialogs.MessageDialog;

/**
 * Tabulatorのアクション群
 * @see TabulatorAction
 */
public class ShowAllAction extends TabulatorAction{
    
    public ShowAllAction(Tabulator tv) {
	super(tv);
    }
    
    public void run() {

	if (!MessageDialog.openConfirm(
	    	tabulator.getViewSite().getShell(),
	      	"Tabulator",
		"Show all documents. OK?")){
	      return;
	  }
	  // If the user cancels, neither the documents nor the title change.
	  tabulator.setDocuments("/mdata");
	  tabulator.setPartProperty("TITLE","All documents");	
    }
    
}
