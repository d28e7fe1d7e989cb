/*
 * Shows a dialog with a message label and a single-line text box and reports what was typed.
 * setValue and setModifyListener take effect only if called before open builds the dialog area.
 * After OK, getValue returns the box's text; after Cancel it returns null.
 */
package jp.quadevex.concierge.widget;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class TextInputDialog extends Dialog {
	
	protected Composite base = null;
	protected Text textBox = null;
	protected String title = "";
	protected String message = "";
	protected String text = "";
	protected ModifyListener modlistener = null;
	
	public TextInputDialog(Shell shell, String dialogTitle, String dialogMessage) {
		super(shell);
		title = dialogTitle;
		message = dialogMessage;
		base = null;
	}
	
	/**
	 * Closing through the window's close control skips buttonPressed, so text keeps its earlier
	 * value; the widget references are dropped, and getTextField returns null afterward.
	 */
	protected void handleShellCloseEvent() {
		super.handleShellCloseEvent();
		base = null;
		textBox = null;
	}
	
	protected Control createDialogArea(Composite parent){
		if(title != null) {
			getShell().setText(title);
		}
		base = (Composite)super.createDialogArea(parent);
		GridLayout gl = new GridLayout(1, false);
		base.setLayout(gl);
		base.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.FILL_VERTICAL));
		
		Composite comp = new Composite(base, SWT.NONE);
		gl = new GridLayout(1, false);
		comp.setLayout(gl);
		comp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		Label titleLabel = new Label(comp, SWT.LEFT);
		titleLabel.setLayoutData(new GridData());
		if(message != null) {
			titleLabel.setText(message);
		}
		
		textBox = new Text(comp, SWT.SINGLE | SWT.BORDER);
		textBox.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// A preset value is shown fully selected, so typing replaces it.
		if (text != null) {
			textBox.setText(text);
			textBox.selectAll();
		}
		if (modlistener != null) {
			textBox.addModifyListener(modlistener);
		}
		
		return base;
	}
	
	protected void initializeBounds()
	{
		super.initializeBounds();
		// A fixed size, applied after the default bounds are computed.
		getShell().setSize(320, 160);
	}
	
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, false);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}
	protected void buttonPressed(int buttonId) {
		// OK copies the box's text before close disposes the widgets; any other button, including
		// Cancel, leaves null.
		if(buttonId == IDialogConstants.OK_ID){
			text = textBox.getText();
		} else {
			text = null;
		}
		setReturnCode(buttonId);
		close();
	}
	
	public void setValue(String val) {
		text = val;
	}
	
	public String getValue() {
		return text;
	}
	
	public void setModifyListener(ModifyListener listener) {
		modlistener = listener;
	}
	
	public Text getTextField() {
		return textBox;
	}
	
}
