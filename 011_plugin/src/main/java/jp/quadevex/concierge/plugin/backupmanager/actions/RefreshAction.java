/*
 * Re-reads all rows of the table from its content provider.
 */
package jp.quadevex.concierge.plugin.backupmanager.actions;

import org.eclipse.jface.viewers.TableViewer;

public class RefreshAction extends BaseAction {

	public RefreshAction(TableViewer tv) {
		super(tv);
	}

	public void run() {
		tableviewer.refresh();	
	}

}
