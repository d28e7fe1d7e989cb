/*
 * Writes all the selected documents into one zip file that the user names, with a progress display
 * tied to the table's shell.
 */
package jp.quadevex.concierge.plugin.tabulator.actions;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import jp.quadevex.concierge.plugin.Tabulator;
import jp.quadevex.concierge.util.XMLWriter;
import jp.quadevex.concierge.util.ZipFileUtil;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.w3c.dom.Document;

public class ExportItemAction extends TabulatorAction{
    public ExportItemAction(Tabulator tv) {
	super(tv);
    }
    
    public void run() {
	TableViewer tableview = tabulator.getTabulator().getView();
	IStructuredSelection selection = (IStructuredSelection)tableview.getSelection();
	if(selection.size() == 0) return;
	String path = ZipFileUtil.SaveDialog(tableview.getControl().getShell(),
					     null,"Export Data Documents");
	// If the dialog is cancelled or returns an empty path, the action stops before any document is
	// gathered.
	if(path == null || path.length() <= 0) return;
	ArrayList<Document> docs = new ArrayList<Document>();
	Iterator it = selection.iterator();
	while(it.hasNext()){
	    Document doc = (Document)it.next();
	    docs.add(doc);
	}
	File file = new File(path);
	// All documents are exported in one call into the chosen file.
	XMLWriter.ExportDataDocumentToZipFileWithProgress(docs,file,tableview.getControl().getShell());
    }
}
