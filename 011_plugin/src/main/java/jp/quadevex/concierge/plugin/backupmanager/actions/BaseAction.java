/*
 * Action base that holds the table viewer its subclasses read and update.
 */
package jp.quadevex.concierge.plugin.backupmanager.actions;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.TableViewer;

public class BaseAction extends Action {

	protected TableViewer tableviewer;
	
	public BaseAction(TableViewer tv) {
		super();
		tableviewer = tv;
	}

}
