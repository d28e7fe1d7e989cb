/*
 * Opens the selected documents for editing and routes each one by its default type. Documents
 * whose type document has dialog mode set go together into one DataDialog, and every other
 * document gets its own editor. Editors are opened first, then the dialog.
 */
package jp.quadevex.concierge.plugin.tabulator.actions;

import java.util.ArrayList;
import java.util.Iterator;

import jp.quadevex.concierge.editor.DataDialog;
import jp.quadevex.concierge.editor.DataDialogInput;
import jp.quadevex.concierge.editor.EditorManager;
import jp.quadevex.concierge.mdocument.DataDomImpl;
import jp.quadevex.concierge.mdocument.TypeDomImpl;
import jp.quadevex.concierge.mdocument.TypeManager;
import jp.quadevex.concierge.plugin.Tabulator;
import jp.quadevex.concierge.plugin.TabulatorPlugin;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.w3c.dom.Document;

public class EditItemAction extends TabulatorAction{
    public EditItemAction(Tabulator tv) {
	super(tv);
    }
    
    public void run() {
	TableViewer tableview = tabulator.getTabulator().getView();
	IStructuredSelection selection =
	    (IStructuredSelection)tableview.getSelection();
	if(selection == null || selection.size() == 0) return;

	ArrayList<Document> eddocs = new ArrayList<Document>();
	ArrayList<Document> dlgdocs = new ArrayList<Document>();
	Iterator it = selection.iterator();
	while(it.hasNext()){
	    Document d = (Document)it.next();
	    // The type document of each document's default type decides which route the document
	    // takes.
	    String type = DataDomImpl.getDefaultType(d);
	    Document td = TypeManager.getTypeDocument(type);
	    if(TypeDomImpl.getDialogMode(td)){
		dlgdocs.add(d);
	    }
	    else{
		eddocs.add(d);
	    }
	}
	
	if(eddocs.size() > 0){
	    for(int i = 0;i < eddocs.size();i++){
		// Each document opens in its own editor, with false and the bundle name passed to
		// EditorManager as they are.
		EditorManager.openEditor(eddocs.get(i),false,
		    TabulatorPlugin.getDefault().getBundle().getSymbolicName());
	    }
	}

	if(dlgdocs.size() > 0){
	    // One dialog holds all dialog-mode documents, so several of them are edited in a single
	    // window.
	    DataDialog dd = new DataDialog(tabulator.getViewSite().getShell(),
					   SWT.NONE);
	    ArrayList<DataDialogInput> ddi = new ArrayList<DataDialogInput>();
	    for(int i = 0;i < dlgdocs.size();i++){
		Document d = dlgdocs.get(i);
		// Each input pairs the document with its default type, looked up again here, and the flag
		// false.
		ddi.add(new DataDialogInput(d,DataDomImpl.getDefaultType(d),false));
	    }
	    dd.setDocuments(ddi,
	      TabulatorPlugin.getDefault().getBundle().getSymbolicName());
	    // The dialog is opened only after all its documents have been set.
	    dd.open();
	}
    }
}
