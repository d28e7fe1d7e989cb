/*
 * Edits one string: the text field opens pre-filled with the constructor's value, and getValue
 * returns the edited text after OK or the unchanged value after Cancel. An OK press with an empty
 * field is refused and the dialog stays open.
 */
package jp.quadevex.concierge.plugin;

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

public class TextDialog extends Dialog {
    private String value = null;
    private Text text = null;

    protected TextDialog(final Shell parentShell, final String param) {
        super(parentShell);
        value = param;
    }

    public String getValue() {
        return value;
    }

    protected Point getInitialSize() {
        return new Point(320, 180);
    }

    protected Control createDialogArea(final Composite parent) {
        GridData gd;
        Composite pComp = parent;
        pComp.setLayout(new GridLayout(1, false));
        Composite composite = (Composite) super.createDialogArea(parent);
        composite.setLayout(new GridLayout(1, false));
        gd = new GridData(GridData.FILL_BOTH);
        composite.setLayoutData(gd);
        text = new Text(composite, SWT.BORDER);
        gd = new GridData(GridData.FILL_HORIZONTAL);
        text.setLayoutData(gd);
        // A null initial value leaves the field empty.
        if (value != null) {
            text.setText(value);
        }
        return composite;
    }

    protected void createButtonsForButtonBar(final Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }

    protected void buttonPressed(final int buttonId) {
        if (buttonId == IDialogConstants.OK_ID) {
            // Empty input on OK restores the previous value into the field and returns before
            // close(), so the dialog remains open and value is unchanged; with a null value the
            // field simply stays empty.
            if (text.getText().length() <= 0) {
                if (value != null) {
                    text.setText(value);
                }
                return;
            }
            // Read before close() because the text widget is disposed when the dialog closes.
            value = text.getText();
        }
        setReturnCode(buttonId);
        close();
        super.buttonPressed(buttonId);
    }
}
