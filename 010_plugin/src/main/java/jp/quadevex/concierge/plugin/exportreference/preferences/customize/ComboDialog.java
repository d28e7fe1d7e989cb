/*
 * Modal pick-one dialog: createDialogArea fills a read-only combo and preselects the starting
 * index, and buttonPressed copies the combo's choice into value only when OK is pressed, so
 * getValue after open gives the chosen or the original index.
 */
package jp.quadevex.concierge.plugin.exportreference.preferences.customize;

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

/**
 * Dialog for picking one of the given items from a read-only combo. getValue returns the index
 * chosen with OK, or the initial index if the dialog is cancelled.
 */
public class ComboDialog extends Dialog
{

	private Combo combo = null;

	private String[] items = null;

	/**
	 * Starts as the caller's index and changes only on OK with a selection inside the items.
	 */
	private int value = 0;

	protected ComboDialog(Shell parentShell, String[] items, int value)
	{
		super(parentShell);
		this.items = items;
		this.value = value;
	}

	protected Point getInitialSize()
	{
		return new Point(320, 180);
	}

	public int getValue()
	{
		return value;
	}

	protected Control createDialogArea(Composite parent)
	{
		parent.setLayout(new GridLayout(1, false));

		Composite composite = (Composite)super.createDialogArea(parent);

		composite.setLayout(new GridLayout(1, false));
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));

		combo = new Combo(composite, SWT.READ_ONLY);
		combo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		combo.setItems(items);
		// An index outside the items, such as -1, leaves the combo with nothing selected.
		if (value >= 0 && value < items.length)
			combo.select(value);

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
			// getSelectionIndex is -1 when nothing is selected, which keeps the previous value.
			int index = combo.getSelectionIndex();
			if (index >= 0 && index < items.length)
				value = index;
		}

		// The pressed button's id becomes the return code that open gives back.
		setReturnCode(buttonId);
		close();
		super.buttonPressed(buttonId);
	}

}
