/*
 * Exports the selected documents into a zip under a ".temp" folder in the local database
 * directory, then hands that zip to MailLauncher as the only attachment.
 */
package jp.quadevex.concierge.plugin.tabulator.actions;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.plugin.Tabulator;
import jp.quadevex.concierge.util.MailLauncher;
import jp.quadevex.concierge.util.XMLWriter;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.w3c.dom.Document;

public class MailAction extends TabulatorAction{
    public MailAction(Tabulator tv) {
	super(tv);
    }
    
    public void run() {
	TableViewer tableview = tabulator.getTabulator().getView();
	IStructuredSelection selection = (IStructuredSelection)tableview.getSelection();
	if(selection.size() == 0) return;
	String tempdir = FrameworkPlugin.getLocalDatabaseDirectory()+System.getProperty("file.separator")+".temp"; 
	File tempf = new File(tempdir);
	// mkdir creates only the last level, so the database directory itself must already exist.
	if(!tempf.exists()) tempf.mkdir();
	ArrayList<Document> docs = new ArrayList<Document>();
	Iterator it = selection.iterator();
	while(it.hasNext()){
	    Document doc = (Document)it.next();
	    docs.add(doc);
	}
	// The file name is fixed, so every run writes to the same metadata.zip path.
	String filename = tempdir+System.getProperty("file.separator")+"metadata.zip";
	File file = new File(filename);
	XMLWriter.ExportDataDocumentToZipFileWithProgress(docs,file,tableview.getControl().getShell());
	ArrayList<String> attachments = new ArrayList<String>();
	attachments.add(filename);
            // MailLauncher picks the mail script of the OS, and says so where there is none.
        	MailLauncher.run(attachments);	        
    }
}
