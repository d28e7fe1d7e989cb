/*
 * Asks for a user ID and a password and keeps both as strings after the dialog closes.
 * createDialogArea builds the two text fields, buttonPressed copies their text into the userid and
 * password fields, and the getters return those copies, so callers read them once the dialog has
 * been dismissed. Both values are empty strings unless OK was pressed with text entered.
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
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ProxyAuthorizationDialog extends Dialog {
    /**
     * These widgets exist only after createDialogArea runs and are disposed when the dialog
     * closes, which is why buttonPressed copies their text before calling close().
     */
    private Text useridText = null;
    private Text passwordText= null;
    String userid = null;
    String password = null;

    protected ProxyAuthorizationDialog(final Shell parentShell) {
        super(parentShell);
        // Start as empty strings, so the getters never return null even if the dialog is never
        // shown.
        userid = "";
        password = "";
    }

    public String getUserid() {
        return userid;
    }

    public String getPassword() {
        return password;
    }

    protected Point getInitialSize() {
        return new Point(320, 180);
    }

    protected Control createDialogArea(final Composite parent) {
        Label label;
        GridData gd;
        Composite pComp = parent;
        pComp.setLayout(new GridLayout(1, false));
        Composite composite = (Composite) super.createDialogArea(parent);
        // Two columns put each label beside its text field, one row per value.
        composite.setLayout(new GridLayout(2, false));
        gd = new GridData(GridData.FILL_BOTH);
        composite.setLayoutData(gd);

        label = new Label(composite, SWT.NONE);
        label.setText("User ID");
        useridText = new Text(composite, SWT.BORDER);
        gd = new GridData(GridData.FILL_HORIZONTAL);
        useridText.setLayoutData(gd);

        label = new Label(composite, SWT.NONE);
        label.setText("Password");
        passwordText = new Text(composite, SWT.BORDER);
        gd = new GridData(GridData.FILL_HORIZONTAL);
        passwordText.setLayoutData(gd);
        // Masks the typed password on screen.
        passwordText.setEchoChar('*');

        return composite;
    }

    protected void createButtonsForButtonBar(final Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }

    protected void buttonPressed(final int buttonId) {
        // Reset first so that Cancel, or OK with a blank field, yields an empty string rather than
        // a value left from an earlier press.
        userid = "";
        password = "";
        if (buttonId == IDialogConstants.OK_ID) {
            if (useridText.getText().length() > 0) {
                userid = useridText.getText();
            }
            if (passwordText.getText().length() > 0) {
                password = passwordText.getText();
            }
        }
        setReturnCode(buttonId);
        close();
        super.buttonPressed(buttonId);
    }
}
