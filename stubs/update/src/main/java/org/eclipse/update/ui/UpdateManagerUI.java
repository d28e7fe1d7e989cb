// Plain stand-in for the old Eclipse update manager UI (org.eclipse.update.ui), which is not
// served. openInstaller only tells the user that software updates are not available.
package org.eclipse.update.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

public class UpdateManagerUI {

	public static void openInstaller(Shell shell) {
		MessageBox box = new MessageBox(shell, SWT.ICON_INFORMATION | SWT.OK);
		box.setText("Software Updates");
		box.setMessage("Software updates are not available in this build.");
		box.open();
	}

	private UpdateManagerUI() {
	}
}
