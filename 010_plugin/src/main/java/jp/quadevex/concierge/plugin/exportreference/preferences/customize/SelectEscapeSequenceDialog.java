/*
 * Offers a read-only drop-down of the fixed strings in
 * ReferenceDataFormatEscapeSequenceElement.escapesequences and keeps the one chosen. The
 * constructor sets the starting value, createDialogArea preselects the matching entry, and
 * buttonPressed copies the selection back only on OK, so after Cancel getEscapeSequence returns
 * the starting value.
 */
package jp.quadevex.concierge.plugin.exportreference.preferences.customize;

import jp.quadevex.concierge.plugin.customize.ReferenceDataFormatEscapeSequenceElement;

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

public class SelectEscapeSequenceDialog extends Dialog
{

	private Combo combo = null;
	
	/**
	 * Defaults to the array's first entry and is kept when the constructor receives null; this
	 * relies on the array having at least one element.
	 */
	private String escapesequence = ReferenceDataFormatEscapeSequenceElement.escapesequences[0];
	
	protected SelectEscapeSequenceDialog(Shell parentShell, String escapesequence)
	{
		
		super(parentShell);
		
		if (escapesequence != null)
			this.escapesequence = escapesequence;
		
	}
	
	protected Point getInitialSize()
	{
		return new Point(320, 180);
	}

	public String getEscapeSequence()
	{
		return escapesequence;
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
		
		// Preselects the first entry equal to the current value; if none matches, nothing is
		// selected and the combo starts blank.
		combo.setItems(ReferenceDataFormatEscapeSequenceElement.escapesequences);
		for (int index=0; index<ReferenceDataFormatEscapeSequenceElement.escapesequences.length; index++)
		{
			if (ReferenceDataFormatEscapeSequenceElement.escapesequences[index].equals(escapesequence))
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
	 * On OK, an index of -1 (nothing selected) or one outside the array leaves escapesequence
	 * unchanged; any other button never touches it.
	 */
	protected void buttonPressed(int buttonId)
	{
		if (buttonId == IDialogConstants.OK_ID)
		{
			int index = combo.getSelectionIndex();
			if (index >= 0 && index < ReferenceDataFormatEscapeSequenceElement.escapesequences.length)
				escapesequence = ReferenceDataFormatEscapeSequenceElement.escapesequences[index];
		}
		
		setReturnCode(buttonId);
		close();
		super.buttonPressed(buttonId);
	}

}
