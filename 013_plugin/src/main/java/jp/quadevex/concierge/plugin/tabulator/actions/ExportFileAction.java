/*
 * Copies the file or directory recorded by one selected document to a place the user picks in a
 * save dialog. If the copy throws, an error dialog shows the message.
 */
package jp.quadevex.concierge.plugin.tabulator.actions;

import java.io.File;

import jp.quadevex.concierge.mdocument.DataDomImpl;
import jp.quadevex.concierge.plugin.Tabulator;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.w3c.dom.Document;

public class ExportFileAction extends TabulatorAction{
    public ExportFileAction(Tabulator tv) {
	super(tv);
    }
    
    public void run() {
	TableViewer tableview = tabulator.getTabulator().getView();
	IStructuredSelection sel = (IStructuredSelection)tableview.getSelection();
	// This runs only when exactly one row is selected.
	if(sel.size() != 1) return;
	Document doc = (Document)sel.getFirstElement();
	
	String path = DataDomImpl.getFilePath(doc);
	String ext = FilenameUtils.getExtension(path);
	FileDialog fd = new FileDialog(tableview.getTable().getShell(),SWT.SAVE);
	// A filter is set only when the source path has an extension; a path ending in report.pdf
	// gives the filter "pdf".
	if(ext.length() > 0)
	    fd.setFilterExtensions(new String[] {FilenameUtils.getExtension(path)});
	String defaultName = DataDomImpl.getFileName(doc);
	// If the document records an empty file name, the last component of its path is offered
	// instead.
	if(defaultName.length() == 0) defaultName = FilenameUtils.getName(path);
	fd.setFileName(defaultName);
	String exppath = fd.open();
	// A null result means the dialog was cancelled, so nothing is copied.
	if(exppath == null) return;
	File srcf = new File(path);
	File dstf = new File(exppath);
	try{
	    // A directory is copied as a whole tree, and anything else as a single file.
	    if(srcf.isDirectory()){
		FileUtils.copyDirectory(srcf,dstf);
	    }
	    else{
		FileUtils.copyFile(srcf,dstf);
	    }
	}
	catch(Exception ee){
	    MessageDialog.openError(tableview.getTable().getShell(), "Export", "Export failed: " + ee.getMessage());
	}
    }
    
}
