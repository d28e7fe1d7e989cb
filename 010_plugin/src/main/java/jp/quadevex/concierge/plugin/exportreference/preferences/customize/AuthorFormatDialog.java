/*
 * Lets the user edit how an author list is formatted: patterns for the first, second and last
 * author, the separator between authors and the separator before the last author. The constructor
 * loads the five strings from a ReferenceDataFormatAuthorsElement. createDialogArea shows them in
 * text fields, along with a read-only template combo whose selection overwrites all five fields at
 * once. Pressing OK copies the fields back into the strings the getters return; Cancel keeps the
 * loaded values. The text fields exist only after createDialogArea has run, and both the combo
 * listener and buttonPressed rely on that.
 */
package jp.quadevex.concierge.plugin.exportreference.preferences.customize;

import jp.quadevex.concierge.plugin.customize.ReferenceDataFormatAuthorsElement;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class AuthorFormatDialog extends Dialog {
  
  /**
   * Labels shown in the combo, in the order the selection listener's switch expects. There are six
   * groups of three, each sharing one name pattern, and the three rows of a group differ only in
   * their separators. Inserting or reordering entries shifts the indices and changes what the
   * listener fills in.
   */
  private final String[] rules = new String[] {
      "1st(Last, F.M.), 2nd(Last, F.M.) & Last(Last, F.M.)",
      "1st(Last, F.M.), 2nd(Last, F.M.) and Last(Last, F.M.)",
      "1st(Last, F.M.) and 2nd(Last, F.M.) and Last(Last, F.M.)",
      "1st(LAST, F.M.), 2nd(LAST, F.M.) & Last(LAST, F.M.)",
      "1st(LAST, F.M.), 2nd(LAST, F.M.) and Last(LAST, F.M.)",
      "1st(LAST, F.M.) and 2nd(LAST, F.M.) and Last(LAST, F.M.)",
      "1st(Last, F. M.), 2nd(Last, F. M.) & Last(Last, F. M.)",
      "1st(Last, F. M.), 2nd(Last, F. M.) and Last(Last, F. M.)",
      "1st(Last, F. M.) and 2nd(Last, F. M.) and Last(Last, F. M.)",
      "1st(Last, F M), 2nd(Last, F M) & Last(Last, F M)",
      "1st(Last, F M), 2nd(Last, F M) and Last(Last, F M)",
      "1st(Last, F M) and 2nd(Last, F M) and Last(Last, F M)",
      
      "1st(Last, F. M.), 2nd(F. M. Last) & Last(F. M. Last)",
      "1st(Last, F. M.), 2nd(F. M. Last) and Last(F. M. Last)",
      "1st(Last, F. M.) and 2nd(F. M. Last) and Last(F. M. Last)",
      "1st(Last FM), 2nd(Last FM) & Last(Last FM)",
      "1st(Last FM), 2nd(Last FM) and Last(Last FM)",
      "1st(Last FM) and 2nd(Last FM) and Last(Last FM)",
      
      
  };
  
  /**
   * Null until createDialogArea creates them; the combo listener writes to them and buttonPressed
   * reads them.
   */
  private Text firstAuthorText = null;
  private Text secondAuthorText = null;
  private Text lastAuthorText = null;
  private Text connectionStringText = null;
  private Text connectionLastStringText = null;
  
  /**
   * The edited values. The constructor overwrites these defaults with the values from its
   * argument, and only an OK press replaces them with the field text.
   */
  protected String firstAuthor = "Last, F.M.";
  protected String connectionString = ", ";
  protected String secondAuthor = "Last, F.M.";
  protected String connectionLastString = " & ";
  protected String lastAuthor = "Last, F.M.";
  
  /**
   * data must not be null, because its getters are called directly.
   */
  protected AuthorFormatDialog(Shell parentShell,
      ReferenceDataFormatAuthorsElement data) {
    super(parentShell);
    
    firstAuthor = data.getFirstAuthor();
    connectionString = data.getConnectionString();
    secondAuthor = data.getSecondAuthor();
    connectionLastString = data.getConnectionLastString();
    lastAuthor = data.getLastAuthor();
    
  }
  
  public String getFirstAuthor() {
    return firstAuthor;
  }
  
  public String getConnectionString() {
    return connectionString;
  }
  
  public String getSecondAuthor() {
    return secondAuthor;
  }
  
  public String getConnectionLastString() {
    return connectionLastString;
  }
  
  public String getLastAuthor() {
    return lastAuthor;
  }
  
  /**
   * Starting window size of 320 by 320 pixels.
   */
  protected Point getInitialSize() {
    return new Point(320, 320);
  }      
  
  protected Control createDialogArea(Composite parent) {
    parent.setLayout(new GridLayout(1, false));
    
    Composite composite = (Composite)super.createDialogArea(parent);
    // Two columns, a caption on the left and its input on the right, so each row below adds
    // exactly one label and one control.
    composite.setLayout(new GridLayout(2, false));
    composite.setLayoutData(new GridData(GridData.FILL_BOTH));
    
    
    Label label = new Label(composite, SWT.NONE);
    label.setText("Template:");
    // Read-only, so only the listed templates can be chosen. Choosing one saves nothing; it only
    // fills the text fields, which the user can still change before pressing OK.
    Combo combo = new Combo(composite, SWT.READ_ONLY);
    combo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    combo.setItems(rules);
    combo.addSelectionListener(new SelectionAdapter() {
      
      public void widgetSelected(SelectionEvent e) {
        
        Combo combo = (Combo)e.getSource();
        int index = combo.getSelectionIndex();
        
        // The index picks a group of three (index / 3 selects the name pattern) and a row within
        // that group. The first row uses ", " then " & ", the second ", " then " and ", and the
        // third " & " for both. For example, index 13 sets the first author to "Last, F. M.", the
        // second and last to "F. M. Last", the separator to ", " and the final separator to " and
        // ". An index outside 0 to 17, such as -1, matches no case and changes nothing.
        switch (index) {
          case 0:
          case 1:
          case 2:
            firstAuthorText.setText("Last, F.M.");
            secondAuthorText.setText("Last, F.M.");
            lastAuthorText.setText("Last, F.M.");
            if (index == 0) {
              connectionStringText.setText(", ");
              connectionLastStringText.setText(" & ");
            } else if (index == 1) {
              connectionStringText.setText(", ");
              connectionLastStringText.setText(" and ");
            } else if (index == 2) {
              connectionStringText.setText(" & ");
              connectionLastStringText.setText(" & ");
            }
            break;
          case 3:
          case 4:
          case 5:
            firstAuthorText.setText("LAST, F.M.");
            secondAuthorText.setText("LAST, F.M.");
            lastAuthorText.setText("LAST, F.M.");
            if (index == 3) {
              connectionStringText.setText(", ");
              connectionLastStringText.setText(" & ");
            } else if (index == 4) {
              connectionStringText.setText(", ");
              connectionLastStringText.setText(" and ");
            } else if (index == 5) {
              connectionStringText.setText(" & ");
              connectionLastStringText.setText(" & ");
            }
            break;
          case 6:
          case 7:
          case 8:
            firstAuthorText.setText("Last, F. M.");
            secondAuthorText.setText("Last, F. M.");
            lastAuthorText.setText("Last, F. M.");
            if (index == 6) {
              connectionStringText.setText(", ");
              connectionLastStringText.setText(" & ");
            } else if (index == 7) {
              connectionStringText.setText(", ");
              connectionLastStringText.setText(" and ");
            } else if (index == 8) {
              connectionStringText.setText(" & ");
              connectionLastStringText.setText(" & ");
            }
            break;
          case 9:
          case 10:
          case 11:
            firstAuthorText.setText("Last, F M");
            secondAuthorText.setText("Last, F M");
            lastAuthorText.setText("Last, F M");
            if (index == 9) {
              connectionStringText.setText(", ");
              connectionLastStringText.setText(" & ");
            } else if (index == 10) {
              connectionStringText.setText(", ");
              connectionLastStringText.setText(" and ");
            } else if (index == 11) {
              connectionStringText.setText(" & ");
              connectionLastStringText.setText(" & ");
            }
            break;
          // The only group where the first author keeps the "Last, F. M." order while the second
          // and last authors put the given names first.
          case 12:
          case 13:
          case 14:
            firstAuthorText.setText("Last, F. M.");
            secondAuthorText.setText("F. M. Last");
            lastAuthorText.setText("F. M. Last");
            if (index == 12) {
              connectionStringText.setText(", ");
              connectionLastStringText.setText(" & ");
            } else if (index == 13) {
              connectionStringText.setText(", ");
              connectionLastStringText.setText(" and ");
            } else if (index == 14) {
              connectionStringText.setText(" & ");
              connectionLastStringText.setText(" & ");
            }
            break;
          case 15:
          case 16:
          case 17:
            firstAuthorText.setText("Last FM");
            secondAuthorText.setText("Last FM");
            lastAuthorText.setText("Last FM");
            if (index == 15) {
              connectionStringText.setText(", ");
              connectionLastStringText.setText(" & ");
            } else if (index == 16) {
              connectionStringText.setText(", ");
              connectionLastStringText.setText(" and ");
            } else if (index == 17) {
              connectionStringText.setText(" & ");
              connectionLastStringText.setText(" & ");
            }
            break;
        }
      }
    });
    
    // Separator spanning both columns, dividing the template chooser from the editable fields.
    Label label1 = new Label(composite, SWT.SEPARATOR | SWT.HORIZONTAL);
    GridData gd = new GridData(GridData.FILL_HORIZONTAL);
    gd.horizontalSpan = 2;
    label1.setLayoutData(gd);
    
    Label label2 = new Label(composite, SWT.NONE);
    label2.setText("First Author:");
    firstAuthorText = new Text(composite, SWT.BORDER);
    firstAuthorText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    firstAuthorText.setText(firstAuthor);
    
    Label label3 = new Label(composite, SWT.NONE);
    // An empty caption keeps the two-column grid aligned so that the separator field lands in the
    // input column.
    label3.setText("");
    connectionStringText = new Text(composite, SWT.BORDER);
    connectionStringText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    connectionStringText.setText(connectionString);
    
    Label label4 = new Label(composite, SWT.NONE);
    label4.setText("Second Author:");
    secondAuthorText = new Text(composite, SWT.BORDER);
    secondAuthorText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    secondAuthorText.setText(secondAuthor);
    
    Label label5 = new Label(composite, SWT.NONE);
    label5.setText("");
    connectionLastStringText = new Text(composite, SWT.BORDER);
    connectionLastStringText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    connectionLastStringText.setText(connectionLastString);
    
    Label label6 = new Label(composite, SWT.NONE);
    label6.setText("Last Author:");
    lastAuthorText = new Text(composite, SWT.BORDER);
    lastAuthorText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    lastAuthorText.setText(lastAuthor);
    
    return composite;
  }
  
  /**
   * Only OK and Cancel, with OK as the default button that Enter triggers.
   */
  protected void createButtonsForButtonBar(Composite parent) {
    createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
    createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
  }
  
  /**
   * On OK the five field values are copied into the strings the getters return; any other button
   * keeps the loaded values. The text is read before close() because closing disposes the widgets,
   * after which getText can no longer be called. The return code is the pressed id, so callers
   * compare open()'s result with OK before using the getters.
   */
  protected void buttonPressed(int buttonId) {
    
    if (buttonId == IDialogConstants.OK_ID) {
      firstAuthor = firstAuthorText.getText();
      connectionString = connectionStringText.getText();
      secondAuthor = secondAuthorText.getText();
      connectionLastString = connectionLastStringText.getText();
      lastAuthor = lastAuthorText.getText();
    }
    
    setReturnCode(buttonId);
    close();
    
    super.buttonPressed(buttonId);
  }
  
}
