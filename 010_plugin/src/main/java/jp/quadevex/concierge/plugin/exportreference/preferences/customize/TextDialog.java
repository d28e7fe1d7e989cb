/*
 * Asks for a single line of text, starting from a given value, and keeps the entered text only
 * when OK is pressed with a non-empty entry. Until then getValue returns the constructor's value,
 * so after Cancel that value is unchanged.
 */
package jp.quadevex.concierge.plugin.exportreference.preferences.customize;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class TextDialog extends Dialog
{
	
	private Text text = null;
	
	/**
	 * May be null if the caller passes null; it then stays null unless OK is pressed with some
	 * text.
	 */
	private String value = null;
	
	protected TextDialog(Shell parentShell, String value)
	{
		
		super(parentShell);
		
		this.value = value;
		
	}
	
	public String getValue()
	{
		return value;
	}
	
	protected Point getInitialSize()
	{
		return new Point(320, 180);
	}
	
	protected Control createDialogArea(Composite parent)
	{
		
		parent.setLayout(new GridLayout(1, false)); 
		
		Composite composite = (Composite)super.createDialogArea(parent);
		
		composite.setLayout(new GridLayout(1, false));
		GridData gd  = new GridData(GridData.FILL_BOTH);
		composite.setLayoutData(gd);
		// SWT.BORDER without SWT.MULTI gives a single-line field.
		text = new Text(composite, SWT.BORDER);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		text.setLayoutData(gd);
		
		if (value != null)
			text.setText(value);
		
		return composite;
		
	}

	protected void createButtonsForButtonBar(Composite parent)
	{
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}
	
	protected void buttonPressed(int buttonId)
	{
		if (buttonId == IDialogConstants.OK_ID)
		{
			// An empty entry is rejected: restore the previous value and keep the dialog open
			if (text.getText().length() <= 0)
			{
				// A null starting value restores an empty field, so pressing OK again is rejected
				// in the same way.
				text.setText(value != null ? value : "");
				return;
			}
			value = text.getText();
		}
		
		setReturnCode(buttonId);
		close();
		super.buttonPressed(buttonId);
		
	}
	
}
