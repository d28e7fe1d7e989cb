/*
 * Offers a read-only drop-down of the fixed strings in
 * ReferenceDataFormatIdentifiersElement.identifiers and keeps the one chosen. The constructor sets
 * the starting value, createDialogArea preselects the matching entry, and buttonPressed copies the
 * selection back only on OK, so after Cancel getIdentifier returns the starting value.
 */
package jp.quadevex.concierge.plugin.exportreference.preferences.customize;

import jp.quadevex.concierge.plugin.customize.ReferenceDataFormatIdentifiersElement;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class SelectIdentifierDialog extends Dialog
{

	private Combo combo = null;
	
	/**
	 * There is no default here: a null from the constructor stays null unless the user selects an
	 * entry and presses OK.
	 */
	private String identifier = null;
	
	protected SelectIdentifierDialog(Shell parentShell, String identifier)
	{
		
		super(parentShell);
		
		this.identifier = identifier;
		
	}
	
	protected Point getInitialSize()
	{
		return new Point(320, 180);
	}

	public String getIdentifier()
	{
		return identifier;
	}
	
	protected Control createDialogArea(Composite parent)
	{
		
		parent.setLayout(new GridLayout(1, false)); 
		
		Composite composite = (Composite)super.createDialogArea(parent);
		
		composite.setLayout(new GridLayout(1, false));
		GridData gd  = new GridData(GridData.FILL_BOTH);
		composite.setLayoutData(gd);
		
		combo = new Combo(composite, SWT.READ_ONLY);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		combo.setLayoutData(gd);
		
		combo.setItems(ReferenceDataFormatIdentifiersElement.identifiers);
		for (int index=0; index<ReferenceDataFormatIdentifiersElement.identifiers.length; index++)
		{
			// equals is called on the array entry, so a null identifier matches nothing and the
			// combo starts with no selection.
			if (ReferenceDataFormatIdentifiersElement.identifiers[index].equals(identifier))
			{
				combo.select(index);
				break;
			}
		}
		
		return composite;
	}

	protected void createButtonsForButtonBar(Composite parent)
	{
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}
	
	/**
	 * Only OK with a selection index inside the array replaces identifier; Cancel, or OK with
	 * nothing selected, leaves the value passed to the constructor.
	 */
	protected void buttonPressed(int buttonId)
	{
		if (buttonId == IDialogConstants.OK_ID)
		{
			int index = combo.getSelectionIndex();
			if (index >= 0 && index < ReferenceDataFormatIdentifiersElement.identifiers.length)
				identifier = ReferenceDataFormatIdentifiersElement.identifiers[index];
		}
		
		setReturnCode(buttonId);
		close();
		super.buttonPressed(buttonId);
	}

}
