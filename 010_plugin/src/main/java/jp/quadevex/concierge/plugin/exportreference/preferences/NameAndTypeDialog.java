/*
 * Modal dialog that asks for a data set name and a type picked from a read-only combo filled by
 * getTypes(). The combo's selection index is tracked in typesIndex as the user picks, and OK
 * closes the dialog only when both inputs pass the checks; the accepted name is then read through
 * getDataSetName().
 */
package jp.quadevex.concierge.plugin.exportreference.preferences;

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
	protected String dataSetName = "";

	protected int typesIndex = -1;
	
	protected NameAndTypeDialog(Shell parentShell) {
		super(parentShell);
	}

	/**
	 * Fixed 480 by 320 pixel opening size, whatever the content.
	 */
	protected Point getInitialSize() {
		return new Point(480, 320);
	}

	/**
	 * Sets the title, then fills the area from the superclass with a two-column grid, each row
	 * holding a label and a control that fills the rest.
	 */
	protected Control createDialogArea(Composite parent, String dialogTitle, String typeLabelName){
		getShell().setText(dialogTitle);

		parent.setLayout(new GridLayout(1, false));

		Composite composite = (Composite) super.createDialogArea(parent);
		{
			composite.setLayout(new GridLayout(2, false));
			composite.setLayoutData(new GridData(GridData.FILL_BOTH));

			Label datasetNameLabel = new Label(composite, SWT.NONE);
			datasetNameLabel.setText("Data Set Name:");

			datasetNameText = new Text(composite, SWT.BORDER);
			datasetNameText.setLayoutData(new GridData(
					GridData.FILL_HORIZONTAL));

			Label typeLabel = new Label(composite, SWT.NONE);
			typeLabel.setText(typeLabelName);
			final Combo typesCombo = new Combo(composite, SWT.READ_ONLY);

			typesCombo.setItems(getTypes());
			typesCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			typesCombo.addSelectionListener(new SelectionListener() {
				public void widgetSelected(SelectionEvent e) {
					Combo combo = (Combo) e.getSource();

					// Stays -1 until the user selects an entry.
					typesIndex = combo.getSelectionIndex();
				}

				public void widgetDefaultSelected(SelectionEvent e) {
				}
			});
		}
		return composite;
	}

	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL,
				true);
		createButton(parent, IDialogConstants.CANCEL_ID,
				IDialogConstants.CANCEL_LABEL, false);
	}

	/**
	 * OK with an empty name, no type selected or an index at or past the length of getTypes()
	 * returns early and leaves the dialog open; Cancel skips these checks.
	 */
	protected void buttonPressed(int buttonId) {
		if (buttonId == IDialogConstants.OK_ID) {
			// The name is captured only on OK, so after Cancel getDataSetName returns the initial
			// "" or an earlier OK's value.
			dataSetName = datasetNameText.getText();
			if (dataSetName.length() == 0) {
				// データセット名未入力
				return;
			}

			if (typesIndex <= -1) {
				// 配信型未選択
				return;
			} else if (getTypes().length <= typesIndex) {
				return;
			}
		}

		setReturnCode(buttonId);
		close();

		super.buttonPressed(buttonId);
	}

	public String getDataSetName() {
		return dataSetName;
	}

	/**
	 * Both type accessors return null here.
	 */
	public String getType() {
		return null;
	}

	protected String[] getTypes(){
		return null;
	}
}
