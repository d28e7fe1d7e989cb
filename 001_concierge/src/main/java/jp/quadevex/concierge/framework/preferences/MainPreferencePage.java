/*
 * Shows a titled preference page whose body is a single label repeating the title. It stores no
 * preferences, hides Restore Defaults and Apply, and its init does nothing.
 */
package jp.quadevex.concierge.framework.preferences;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class MainPreferencePage
				extends PreferencePage
				implements IWorkbenchPreferencePage {


	public MainPreferencePage() {
		// Sets the title shown at the top of the page.
		super("Concierge Preferences");
	}

	protected Control createContents(Composite parent) {
		noDefaultAndApplyButton();
		parent.setLayout(new GridLayout(1, false));

		Label l = new Label(parent, SWT.NONE);

		l.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		l.setText("Concierge Preferences");

		return parent;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see org.eclipse.ui.IWorkbenchPreferencePage#init(org.eclipse.ui.IWorkbench)
	 */
	public void init(IWorkbench workbench) {
	}


}
