/*
 * Shows a XooNIps item's rights text and asks the user to accept or decline it before a download.
 * When the item's use_cc value is "0" the text is shown read-only; when it is "1" it is rendered
 * as HTML in an embedded browser, and links open outside the dialog. The accept flag follows the
 * two radio buttons. It starts false with the decline choice preselected. After the dialog closes,
 * callers read it through isAccept alongside the return code.
 */
package jp.quadevex.concierge.plugin;

import jp.quadevex.concierge.util.FileLauncher;
import jp.quadevex.xoonips.XooNIpsItem;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class licenseAgreementDialog extends Dialog {
  /**
   * Written only by the radio listeners; read through isAccept after the dialog closes.
   */
  boolean accept = false;
  private XooNIpsItem xnpItem = null;

  protected licenseAgreementDialog(Shell parentShell, XooNIpsItem xnpItem) {
    super(parentShell);
    this.xnpItem = xnpItem;
  }

  protected Point getInitialSize() {
    return new Point(480, 360);
  }

  protected Control createDialogArea(Composite parent) {

    getShell().setText("License");

    parent.setLayout(new GridLayout(1, false));

    Composite composite = (Composite) super.createDialogArea(parent);

    GridLayout gl = new GridLayout(1, false);
    gl.verticalSpacing = 10;
    composite.setLayout(gl);
    composite.setLayoutData(new GridData(GridData.FILL_BOTH));

    Composite licenseagreementComposite = new Composite(composite, SWT.BORDER);
    // Light gray background shared by the outer panel, its label, the radios and their container.
    Color darkColor = new Color(null, 222, 227, 231);
    GridLayout gl1 = new GridLayout(1, false);
    gl1.verticalSpacing = 10;
    licenseagreementComposite.setLayout(gl1);
    licenseagreementComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
    licenseagreementComposite.setBackground(darkColor);

    Label label = new Label(licenseagreementComposite, SWT.NULL);
    label.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    label.setText("Please read the following license agreement carefully.");
    label.setBackground(darkColor);

    Color whiteColor = new Color(null, 255, 255, 255);
    Composite rightsComposite = new Composite(licenseagreementComposite, SWT.NULL);
    GridLayout gl2 = new GridLayout(1, false);
    gl2.marginLeft = 5;
    rightsComposite.setLayout(gl2);
    rightsComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
    rightsComposite.setBackground(whiteColor);

    createFieldShowRights(rightsComposite, whiteColor, xnpItem);

    Composite acceptComposite = new Composite(licenseagreementComposite, SWT.NULL);
    GridLayout gl3 = new GridLayout(1, false);
    gl3.marginLeft = 20;
    acceptComposite.setLayout(gl3);
    acceptComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
    acceptComposite.setBackground(darkColor);

    // Both radios sit in acceptComposite, so SWT keeps exactly one of them selected.
    Button doAccept = new Button(acceptComposite, SWT.RADIO);
    doAccept.setText("I accept the terms in the license agreement.");
    doAccept.setSelection(false);
    doAccept.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    doAccept.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        // Selecting this radio sets the flag to true.
        accept = true;

      }
    });
    doAccept.setBackground(darkColor);

    Button dontAccept = new Button(acceptComposite, SWT.RADIO);
    dontAccept.setSelection(true);
    dontAccept.setText("I do not accept the terms in the license agreement.");
    dontAccept.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    dontAccept.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        // Selecting the decline radio sets the flag back to false.
        accept = false;
      }
    });
    dontAccept.setBackground(darkColor);

    label = new Label(composite, SWT.NONE);
    label.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER));
    label.setText("Acceptance is needed to download this file.");

    composite.setFocus();
    return composite;
  }

  protected void createButtonsForButtonBar(Composite parent) {
    createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
    createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
  }

  protected void buttonPressed(int buttonId) {

    // The return code is set before closing so the caller sees OK or CANCEL.
    setReturnCode(buttonId);
    close();

    super.buttonPressed(buttonId);
  }

  private void createFieldShowRights(Composite parent, Color color, XooNIpsItem xnpItem) {

    try {
      // A failure reading either field is caught by the outer handler, leaving the rights area
      // empty.
      String use_cc = xnpItem.getValue("detail_field.use_cc");
      // Any use_cc value other than "0" or "1" shows no rights at all.
      if (use_cc.equals("0")) {
        String rights = xnpItem.getValue("detail_field.rights");
        int style = SWT.MULTI | SWT.READ_ONLY | SWT.WRAP;

        GridData gd = new GridData(GridData.FILL_BOTH | GridData.VERTICAL_ALIGN_CENTER);
        // Example: 200 characters exceed 128, so the text gets a vertical scrollbar and a
        // 100-pixel height hint; 128 or fewer simply wraps.
        if (rights.length() > 128) {
          style = SWT.MULTI | SWT.READ_ONLY;
          style |= SWT.WRAP;
          style |= SWT.V_SCROLL;
          gd.heightHint = 100;
        }
        Text valueText = new Text(parent, style);
        valueText.setLayoutData(gd);
        if (color != null)
          valueText.setBackground(color);

        valueText.setText(rights);

      }
      else if (use_cc.equals("1")) {
        // Browser creation can fail on a system without a usable browser engine; the error is
        // printed and the area is left empty.
        try {
          String rights = xnpItem.getValue("detail_field.rights");

          Browser browser = new Browser(parent, SWT.NONE);
          browser.setLayoutData(new GridData(GridData.FILL_BOTH));
          if (color != null)
            browser.setBackground(color);
          // Loads the rights string itself as the page content rather than navigating to a URL.
          browser.setText(rights);
          // The first navigation loads the given text; later ones open in the external browser.
          browser.addLocationListener(new LocationListener() {

            // Stays true until the first changed event, so the page loaded from the rights text is
            // allowed to display.
            private boolean once = true;

            public void changed(LocationEvent event) {
              once = false;
            }

            public void changing(LocationEvent event) {
              // Setting doit to false cancels the embedded navigation, and the target location
              // goes to FileLauncher instead.
              event.doit = once;
              if (!once) {
                FileLauncher.LaunchBrowser(event.location);
              }
            }

          });
        } catch (Exception excp) {
          System.out.println("Could not instantiate Browser: " + excp.getMessage());
        }
      }
    } catch (Exception excp) {
      excp.printStackTrace();
    }

  }

  /**
   * Reports the state of the last radio selected; it is false if the user never chose to accept.
   */
  public boolean isAccept() {
    return accept;
  }
}
