/*
 * Hands the first selected document to FileLauncher to open. Other selected rows are ignored, and
 * an empty selection does nothing.
 */
package jp.quadevex.concierge.plugin.tabulator.actions;

import jp.quadevex.concierge.plugin.Tabulator;
import jp.quadevex.concierge.util.FileLauncher;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.w3c.dom.Document;

/**
 * Tabulatorのアクション群
 * @see TabulatorAction
 */

public class OpenFileAction extends TabulatorAction{
    public OpenFileAction(Tabulator tv) {
	super(tv);
    }
    
    public void run() {
	TableViewer tableview = tabulator.getTabulator().getView();
	IStructuredSelection selection = (IStructuredSelection)tableview.getSelection();
	if(selection.size() == 0) return;
	Document doc = (Document)selection.getFirstElement();
	if(doc == null) return;
	FileLauncher.LaunchFile(doc);
    }
    
}
