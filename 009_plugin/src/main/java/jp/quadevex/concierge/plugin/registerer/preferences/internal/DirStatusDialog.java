/*
 * Small JFace dialog that edits two flags of a watched directory, monitoring and including
 * subdirectories, as read-only true/false combos. The constructor takes the current values and
 * createDialogArea preselects the matching combo items. On OK, buttonPressed reads the combos back
 * into the fields before closing. Callers read getMonitor and getSubdir after the dialog returns.
 */
package jp.quadevex.concierge.plugin.registerer.preferences.internal;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class DirStatusDialog extends Dialog
{
	private boolean				monitor;
	private boolean				subdir;

	// widgets
	private Combo				monitorCombo		= null;
	private Combo				subdirCombo			= null;

	public DirStatusDialog(Shell parentShell, boolean monitor, boolean subdir)
	{
		super(parentShell);
		this.monitor = monitor;
		this.subdir = subdir;
	}

	protected void handleShellCloseEvent()
	{
		super.handleShellCloseEvent();
	}

	protected Control createDialogArea(Composite parent)
	{
		Composite base = (Composite) super.createDialogArea(parent);
		base.setLayout(new GridLayout(1, false));
		base.setLayoutData(new GridData(GridData.FILL_BOTH));

		Composite comp = new Composite(base, SWT.NONE);
		comp.setLayout(new GridLayout(2, false));
		comp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// monitoring settings.
		Label monLabel = new Label(comp, SWT.RIGHT);
		monLabel.setLayoutData(new GridData());
		monLabel.setText("Monitoring");
		monitorCombo = new Combo(comp, SWT.READ_ONLY);
		monitorCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		monitorCombo.addModifyListener(new ModifyListener()
		{
			public void modifyText(ModifyEvent e)
			{
			}
		});
		monitorCombo.add("true");
		monitorCombo.add("false");

		Label subLabel = new Label(comp, SWT.RIGHT);
		subLabel.setLayoutData(new GridData());
		subLabel.setText("Monitoring subdirs");
		subdirCombo = new Combo(comp, SWT.READ_ONLY);
		subdirCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		subdirCombo.addModifyListener(new ModifyListener()
		{
			public void modifyText(ModifyEvent e)
			{
			}
		});
		subdirCombo.add("true");
		subdirCombo.add("false");

		// setText on a read-only combo only selects an existing item, so these strings must
		// exactly match the "true" and "false" items added above.
		if (monitor)
		{
			monitorCombo.setText("true");
		}
		else
		{
			monitorCombo.setText("false");
		}
		if (subdir)
		{
			subdirCombo.setText("true");
		}
		else
		{
			subdirCombo.setText("false");
		}
		return base;
	}

	protected void initializeBounds()
	{
		// Fixed shell size in pixels, replacing the computed default bounds.
		getShell().setSize(320, 160);
	}

	protected void createButtonsForButtonBar(Composite parent)
	{
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, false);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	protected void buttonPressed(int button)
	{
		if (button == OK)
		{
			// Any combo text other than "true" is read as false.
			if (monitorCombo.getText().equals("true"))
			{
				monitor = true;
			}
			else
			{
				monitor = false;
			}
			if (subdirCombo.getText().equals("true"))
			{
				subdir = true;
			}
			else
			{
				subdir = false;
			}
			setReturnCode(button);
			close();
		}
		else if (button == CANCEL)
		{
			// Cancel closes without touching the fields, so the getters return the values passed
			// to the constructor.
			setReturnCode(button);
			close();
		}
	}

	public boolean getMonitor()
	{
		return monitor;
	}

	public boolean getSubdir()
	{
		return subdir;
	}
}
