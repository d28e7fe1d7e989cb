/*
 * A JFace dialog that shows a caption and a read-only combo filled from a string list, and returns
 * the chosen text. The constructor takes the list, the caption and the window title.
 * createDialogArea builds the widgets and preselects the first entry. buttonPressed records the
 * combo text on OK and null otherwise, for getValue to read afterwards.
 */
package jp.quadevex.concierge.widget;

import java.util.ArrayList;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class ListSelectionDialog extends Dialog {

	private String title = "";
	private String labeltitle = "";
	private ArrayList<String> values = null;
	private String value = null;
	private Composite base;
	private Combo comboBox;

	protected void buttonPressed(int buttonId) {
		// The text is read before the dialog closes, while the combo still exists.
		if (buttonId == IDialogConstants.OK_ID)
			value = comboBox.getText();
		else
		    value = null;
		super.buttonPressed(buttonId);
		close();
	}
	
	protected Control createDialogArea(Composite parent) {
		getShell().setText(title);
		base = (Composite)super.createDialogArea(parent);
		base.setLayout(new GridLayout(1 , false));
		base.setLayoutData(new GridData(GridData.FILL_BOTH));

		Composite comp = new Composite(base , SWT.NONE);
		comp.setLayout(new GridLayout(1 , false));
		comp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		Label titleLabel = new Label(comp , SWT.LEFT);
		titleLabel.setLayoutData(new GridData());
		titleLabel.setText(labeltitle);

		comboBox = new Combo(comp, SWT.READ_ONLY);
		comboBox.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		for (int i = 0; i < values.size(); i ++) {
			comboBox.add(values.get(i));
		}
		// Preselecting index 0 means OK returns the first entry unless the user changes it.
		comboBox.select(0);
		
		return base;
	}
	
	protected boolean canHandleShellCloseEvent() {
		// Closing the window by its close box reports CANCEL_ID, and value keeps its earlier
		// content, which is null if no button was pressed.
		setReturnCode(IDialogConstants.CANCEL_ID);
		return super.canHandleShellCloseEvent();
	}

	public ListSelectionDialog(Shell parentShell , ArrayList<String> values , String label , String title) {
		super(parentShell);
		// The list must be non-null, because createDialogArea iterates over it.
		this.values = values;
		labeltitle = label;
		this.title = title;
	}

	public String getValue() {
		return value;
	}
}
