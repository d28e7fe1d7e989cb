/*
 * A JFace action that, when run, opens the Eclipse update manager's installer over the shell of
 * the window it was built with.
 */
package jp.quadevex.concierge.util;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.update.ui.UpdateManagerUI;

public class UpdateAction extends Action{
	private IWorkbenchWindow window;

	public UpdateAction(IWorkbenchWindow window){
		this.window = window;
	}
	
	@Override
	public void run() {
		UpdateManagerUI.openInstaller(window.getShell());
	}
}
