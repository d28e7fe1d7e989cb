/*
 * Asks for a data set name and a type chosen from a read-only combo whose items come from
 * getTypes(). The three-argument createDialogArea builds the form, and the combo listener records
 * the chosen index in typesIndex. buttonPressed keeps the dialog open on OK until the name is
 * non-empty and the index is in range. The entered name stays in dataSetName for getDataSetName.
 */
package jp.quadevex.concierge.plugin.xoonipslink2.preferences;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class NameAndTypeDialog extends Dialog {
	protected Text datasetNameText = null;
	/**
	 * Empty until OK is pressed; after that it holds the text from the last OK press, even one
	 * that was rejected.
	 */
	protected String dataSetName = "";
	/**
	 * Stays at -1 until the user picks an entry, since the combo starts with no selection.
	 */
	protected int typesIndex = -1;
	protected NameAndTypeDialog(Shell parentShell) {
		super(parentShell);
	}

	@Override
	protected Point getInitialSize() {
		return new Point(480, 320);
	}
	
	/**
	 * An overload that Dialog does not call on its own; a subclass's createDialogArea(Composite)
	 * must forward to it.
	 */
	protected Control createDialogArea(Composite parent, String dialogTitle, String typeLabelName) {
		getShell().setText(dialogTitle);
		parent.setLayout(new GridLayout(1, false));
		
		Composite composite = (Composite) super.createDialogArea(parent);
		composite.setLayout(new GridLayout(2, false));
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
			
		Label datasetNameLabel = new Label(composite, SWT.NONE);
		datasetNameLabel.setText("Name:");
		datasetNameText = new Text(composite, SWT.BORDER);
		datasetNameText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		Label typeLabel = new Label(composite, SWT.NONE);
		typeLabel.setText(typeLabelName);
		final Combo typesCombo = new Combo(composite, SWT.READ_ONLY);
		typesCombo.setItems(getTypes());
		typesCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		typesCombo.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
			@Override
			public void widgetSelected(SelectionEvent e) {
				Combo combo = (Combo)e.getSource();
				typesIndex = combo.getSelectionIndex();
			}
		});
		
		return composite;
	}
	
	/* (非 Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#createButtonsForButtonBar(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// create OK and Cancel buttons by default
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	/* (非 Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#buttonPressed(int)
	 */
	@Override
	protected void buttonPressed(int buttonId) {
		if(buttonId == IDialogConstants.OK_ID) {
			// OK keeps the dialog open until a name and a valid type are chosen
			dataSetName = datasetNameText.getText();
			// An empty name keeps the dialog open; text made only of spaces counts as a name,
			// since only the length is tested.
			if(dataSetName.length() == 0) {
				return;
			}
			// With three types, index 2 passes while -1 (nothing picked) or 3 keeps the dialog
			// open; getTypes is called again here, so it must return the same list as when the
			// combo was filled.
			if(typesIndex <= -1 || getTypes().length <= typesIndex) {
				return;
			}
		}
		// Cancel skips the checks and closes at once.
		setReturnCode(buttonId);
		close();
		super.buttonPressed(buttonId);
	}

	/**
	 * Returns the text from the last OK press, or "" if OK was never pressed.
	 */
	public String getDataSetName() {
		return dataSetName;
	}
	
	/**
	 * Returns null here; the combo items come from this method.
	 */
	protected String[] getTypes() {
		return null;
	}
}
