/*
 * A workbench preference page that lets the user edit a full name, division, organization and a
 * list of curriculum vitae entries, and saves them as a "userinformation" DOM document. When the
 * controls are built, readUserInformationDocument loads the first document from
 * UserInformationDomImpl into the string fields and cvAL. Text listeners write edits straight into
 * those fields, while the edit, new and delete buttons and a table double-click change cvAL in
 * place through CurriculumVitaeDialog. Each change re-sorts cvAL with cvComparator and resets the
 * table input. performOk then copies all fields into mDoc and sends one Request to
 * FrameworkPlugin.updateDocuments.
 */
package jp.quadevex.concierge.framework.preferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.framework.Request;
import jp.quadevex.concierge.util.CurriculumVitaeData;
import jp.quadevex.concierge.mdocument.DomImpl;
import jp.quadevex.concierge.util.UserInformationDomImpl;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.w3c.dom.Document;

public class UserInformationPreferencePage extends PreferencePage
    implements IWorkbenchPreferencePage {

  /**
   * Current edited value, reset to an empty string by readUserInformationDocument and replaced on
   * every keystroke by its Text modify listener; nothing is stored until performOk.
   */
  private String usernameString = null;
  private String divisionString = null;
  private String organizationString = null;
  /**
   * The list behind the table; the content provider reads it directly and the dialogs edit its
   * elements in place, so edits show up after the next re-sort and setInput.
   */
  private ArrayList<CurriculumVitaeData> cvAL = null;
  /**
   * Built in createPartControl, so it is null until the page's controls have been created.
   */
  private Comparator cvComparator = null;
  /**
   * Stays null when no stored document was found; writeUserInformationDocument uses that to decide
   * whether to create a document and which request command to send.
   */
  private Document mDoc = null;

  private TableViewer cvTableViewer = null;

  public UserInformationPreferencePage() {
    // The string is passed to PreferencePage as the page title.
    super("UserInfotmation");
  }

  protected Control createContents(Composite parent) {

    // Suppresses the standard Defaults and Apply buttons; contributeButtons adds this page's own
    // Apply button in their place.
    this.noDefaultAndApplyButton();
    Composite comp = new Composite(parent, SWT.NONE);
    comp.setLayout(new GridLayout(1, false));
    createPartControl(comp);
    return comp;
  }

  protected void contributeButtons(Composite parent) {
    ( (GridLayout) parent.getLayout()).numColumns = 1;
    int widthHint = convertHorizontalDLUsToPixels(
        IDialogConstants.BUTTON_WIDTH);
    Button myApplyButton = new Button(parent, SWT.PUSH);
    // Looks up the localized label for the "apply" key in the JFace resource bundle.
    String[] labels = JFaceResources.getStrings(new String[] {"apply"});
    myApplyButton.setText(labels[0]);
    Dialog.applyDialogFont(myApplyButton);
    GridData data = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
    Point minButtonSize = myApplyButton.computeSize(SWT.DEFAULT, SWT.DEFAULT,
        true);
    // Uses the larger of the standard dialog button width and the label's natural width, so a long
    // localized label is not clipped.
    data.widthHint = Math.max(widthHint, minButtonSize.x);
    myApplyButton.setLayoutData(data);
    myApplyButton.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        performApply();
      }
    });

    // The enabled state reflects page validity only at the moment the button is created.
    myApplyButton.setEnabled(isValid());
    applyDialogFont(parent);
  }

  protected void createPartControl(final Composite parent) {

    // Orders entries by start year, start month, end year, end month, then title ignoring case.
    // For example, 2001/month 2 against 2001/month 0 is decided at the start-month step and
    // returns 1, so the month-0 entry sorts first. If a getter or the title comparison throws, the
    // message is printed and the pair counts as equal.
    cvComparator = new Comparator() {
      public int compare(Object obj1, Object obj2) {
        CurriculumVitaeData cv1 = (CurriculumVitaeData) obj1;
        CurriculumVitaeData cv2 = (CurriculumVitaeData) obj2;
        try {
          if (cv1.getFromYear() < cv2.getFromYear()) {
            return -1;
          }
          if (cv1.getFromYear() > cv2.getFromYear()) {
            return 1;
          }
          if (cv1.getFromMonth() < cv2.getFromMonth()) {
            return -1;
          }
          if (cv1.getFromMonth() > cv2.getFromMonth()) {
            return 1;
          }
          if (cv1.getToYear() < cv2.getToYear()) {
            return -1;
          }
          if (cv1.getToYear() > cv2.getToYear()) {
            return 1;
          }
          if (cv1.getToMonth() < cv2.getToMonth()) {
            return -1;
          }
          if (cv1.getToMonth() > cv2.getToMonth()) {
            return 1;
          }
          return cv1.getTitle().compareToIgnoreCase(cv2.getTitle());
        }
        catch (Exception excp) {
          System.err.println(excp.getMessage());
        }
        return 0;
      }
    };

    // Must run before the widgets are built, because the Text fields are filled from the strings
    // it sets. The strings are reset to empty first, so a failure part-way leaves empty values or
    // the ones read so far.
    try {
      readUserInformationDocument();
    }
    catch (Exception e) {
      System.err.println(e.getMessage());
    }

    // Two-column grid: a label on the left and a stretching text field on the right for each of
    // the three values.
    Composite comp = new Composite(parent, SWT.NONE);
    comp.setLayout(new GridLayout(2, false));
    comp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

    Label userNameLabel = new Label(comp, SWT.NONE);
    userNameLabel.setLayoutData(new GridData());
    userNameLabel.setText("User Full Name:");

    Text userNameText = new Text(comp, SWT.BORDER);
    userNameText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    userNameText.setText(usernameString);
    userNameText.addModifyListener(new ModifyListener() {
      public void modifyText(ModifyEvent e) {
        Text text = (Text) e.getSource();
        usernameString  = text.getText();
      }
    });

    Label divisionLabel = new Label(comp, SWT.NONE);
    divisionLabel.setLayoutData(new GridData());
    divisionLabel.setText("Division:");

    Text divisionText = new Text(comp, SWT.BORDER);
    divisionText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    divisionText.setText(divisionString);
    divisionText.addModifyListener(new ModifyListener() {
      public void modifyText(ModifyEvent e) {
        Text text = (Text) e.getSource();
        divisionString = text.getText();
      }
    });

    Label organizationLabel = new Label(comp, SWT.NONE);
    organizationLabel.setLayoutData(new GridData());
    organizationLabel.setText("Organization:");

    Text organizationText = new Text(comp, SWT.BORDER);
    organizationText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    organizationText.setText(organizationString);
    organizationText.addModifyListener(new ModifyListener() {
      public void modifyText(ModifyEvent e) {
        Text text = (Text) e.getSource();
        organizationString = text.getText();
      }
    });

    // Added to parent rather than comp, so the separator, label and table span the full width of
    // the page's one-column layout.
    Label separator = new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL);
    separator.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

    Label cvLabel = new Label(parent, SWT.NONE);
    cvLabel.setLayoutData(new GridData());
    cvLabel.setText("Curriculum Vitae:");

    Composite cvComp = new Composite(parent, SWT.NONE);
    cvComp.setLayout(new GridLayout(2, false));
    cvComp.setLayoutData(new GridData(GridData.FILL_BOTH));

    // SINGLE selection makes getFirstElement the only selected entry for the edit, delete and
    // double-click handlers.
    cvTableViewer = new TableViewer(cvComp,
        SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION);
    cvTableViewer.getControl().setLayoutData(new GridData(GridData.FILL_BOTH));
    cvTableViewer.getTable().setLinesVisible(true);
    cvTableViewer.setContentProvider(new ViewContentProvider());
    cvTableViewer.setLabelProvider(new ViewLabelProvider());
    cvTableViewer.getTable().setHeaderVisible(true);

    TableColumn classColumn;
    // The identity order keeps the display order equal to the creation index, which
    // ViewLabelProvider also uses: 0 from, 1 to, 2 title.
    int[] orders = new int[3];

    classColumn = new TableColumn(cvTableViewer.getTable(), SWT.LEFT, 0);
    classColumn.setWidth(80);
    classColumn.setText("From");
    classColumn.setMoveable(false);
    classColumn.setResizable(true);
    orders[0] = 0;

    classColumn = new TableColumn(cvTableViewer.getTable(), SWT.LEFT, 1);
    classColumn.setWidth(80);
    classColumn.setText("To");
    classColumn.setMoveable(false);
    classColumn.setResizable(true);
    orders[1] = 1;

    classColumn = new TableColumn(cvTableViewer.getTable(), SWT.LEFT, 2);
    classColumn.setWidth(140);
    classColumn.setText("Title");
    classColumn.setMoveable(false);
    classColumn.setResizable(true);
    orders[2] = 2;

    cvTableViewer.getTable().setColumnOrder(orders);

    cvTableViewer.addSelectionChangedListener(new ISelectionChangedListener() {
      public void selectionChanged(SelectionChangedEvent event) {
        IStructuredSelection selection = (IStructuredSelection) event.
            getSelection();
        if (selection == null) {
          return;
        }
      }
    });

    // Opens the dialog on the selected entry itself. On OK the dialog has already changed that
    // object, so the list only needs re-sorting, not an insert. The input is cleared and set again
    // so the table rebuilds from the new order, and reveal scrolls the edited row into view.
    cvTableViewer.addDoubleClickListener(new IDoubleClickListener() {
      public void doubleClick(DoubleClickEvent event) {
        IStructuredSelection selection = (IStructuredSelection) event.
            getSelection();
        if (selection == null) {
          return;
        }
        Object obj = selection.getFirstElement();
        if(obj == null) return;

        CurriculumVitaeDialog dlg = new CurriculumVitaeDialog(cvTableViewer.
            getControl().getShell(), (CurriculumVitaeData)obj);
        if(dlg.open() == Dialog.OK){
          try {
            // A failing sort is ignored and the list is shown in whatever order it is left.
            Collections.sort(cvAL, cvComparator);
          }
          catch (Exception e) {
          }
          cvTableViewer.setInput(null);
          cvTableViewer.setInput(cvAL);
          cvTableViewer.reveal(obj);
        }
      }
    });

    try{
      // Sorts the loaded entries once before the table is first shown.
      Collections.sort(this.cvAL, this.cvComparator);
    }
    catch(Exception e){
    }
    cvTableViewer.setInput(null);
    cvTableViewer.setInput(this.cvAL);

    // Placed in cvComp's second column, so the buttons sit to the right of the table.
    Composite actionComp = new Composite(cvComp, SWT.NONE);
    actionComp.setLayout(new GridLayout(1, false));
    actionComp.setLayoutData(new GridData(GridData.FILL_VERTICAL));

    Button editButton = new Button(actionComp, SWT.PUSH);
    editButton.setText("edit");
    editButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    // Does the same as the double-click handler, but after re-sorting it selects the edited entry
    // and scrolls to it.
    editButton.addSelectionListener(new SelectionListener() {
      public void widgetSelected(SelectionEvent e) {
        IStructuredSelection selection = (IStructuredSelection) cvTableViewer.
            getSelection();
        if (selection == null) {
          return;
        }
        Object obj = selection.getFirstElement();
        if(obj == null) return;

        Button bt = (Button)e.getSource();
        CurriculumVitaeDialog dlg = new CurriculumVitaeDialog(bt.getShell(),
            (CurriculumVitaeData) obj);
        if (dlg.open() == Dialog.OK) {
          try {
            Collections.sort(cvAL, cvComparator);
          }
          catch (Exception e1) {
          }
          cvTableViewer.setInput(null);
          cvTableViewer.setInput(cvAL);
          cvTableViewer.setSelection(new StructuredSelection(obj), true);
        }
      }

      public void widgetDefaultSelected(SelectionEvent e) {
      }
    });

    Button newButton = new Button(actionComp, SWT.PUSH);
    newButton.setText("new");
    newButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    // The dialog is opened without an entry, so it creates a fresh CurriculumVitaeData when its
    // area is built. getCV returns that object after OK; it is appended, sorted into place and
    // selected.
    newButton.addSelectionListener(new SelectionListener() {
      public void widgetSelected(SelectionEvent e) {
        Button bt = (Button)e.getSource();
        CurriculumVitaeDialog dlg = new CurriculumVitaeDialog(bt.getShell());
        if (dlg.open() == Dialog.OK) {
          CurriculumVitaeData cv = dlg.getCV();
          cvAL.add(cv);
          try {
            Collections.sort(cvAL, cvComparator);
          }
          catch (Exception e1) {
          }
          cvTableViewer.setInput(null);
          cvTableViewer.setInput(cvAL);
          cvTableViewer.setSelection(new StructuredSelection(cv), true);
        }
      }

      public void widgetDefaultSelected(SelectionEvent e) {
      }
    });

    Button deleteButton = new Button(actionComp, SWT.PUSH);
    deleteButton.setText("delete");
    deleteButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    // ArrayList.remove(Object) drops the first element equal to the selected one. There is no
    // confirmation, and the change only reaches storage when performOk runs.
    deleteButton.addSelectionListener(new SelectionListener() {
      public void widgetSelected(SelectionEvent e) {
        IStructuredSelection selection = (IStructuredSelection) cvTableViewer.
            getSelection();
        if (selection == null) {
          return;
        }
        Object obj = selection.getFirstElement();
        if(obj == null) return;
        cvAL.remove(obj);
        cvTableViewer.setInput(null);
        cvTableViewer.setInput(cvAL);
      }

      public void widgetDefaultSelected(SelectionEvent e) {
      }
    });
  }

  /**
   * Edits one CurriculumVitaeData in place and writes to it only when OK is pressed. Given no
   * entry, it creates one in createDialogArea, so getCV returns null before the dialog has been
   * opened.
   */
  public class CurriculumVitaeDialog extends Dialog {
    /**
     * The characters a year field accepts from a typed key.
     */
    public String numberCharacters = "0123456789";
    private Text titleText = null;
    private Combo fromMonthCombo = null;
    private Text fromYearText = null;
    private Combo toMonthCombo = null;
    private Text toYearText = null;

    CurriculumVitaeData cv = null;

    protected CurriculumVitaeDialog(Shell parentShell) {
      super(parentShell);
    }

    protected CurriculumVitaeDialog(Shell parentShell, CurriculumVitaeData cv) {
      super(parentShell);
      this.cv = cv;
    }

    /**
     * Fixed initial size of 480 by 240 pixels.
     */
    protected org.eclipse.swt.graphics.Point getInitialSize() {
      return new Point(480, 240);
    }

    public CurriculumVitaeData getCV() {
      return this.cv;
    }

    protected Control createDialogArea(final Composite parent) {

      // Defaults for a new entry: the current year in both year fields and month index 0, the
      // first item of monthMMM. An existing entry replaces all four values.
      java.util.Date now = new java.util.Date();
      java.util.Calendar calendar = java.util.Calendar.getInstance();
      calendar.setTime(now);
      int fromYear = calendar.get(java.util.Calendar.YEAR);
      int fromMonth = 0;
      int toYear = calendar.get(java.util.Calendar.YEAR);
      int toMonth = 0;
      if(cv == null) cv = new CurriculumVitaeData();
      else{
        fromYear = cv.getFromYear();
        fromMonth = cv.getFromMonth();
        toYear = cv.getToYear();
        toMonth = cv.getToMonth();
      }
      this.getShell().setText("Curriculum Vitae");
      parent.setLayout(new GridLayout(1, false));
      Composite composite = (Composite) super.createDialogArea(parent);
      composite.setLayout(new GridLayout(1, false));
      composite.setLayoutData(new GridData(GridData.FILL_BOTH));

      Composite comp = new Composite(composite, SWT.NONE);
      // Seven columns put everything on one row: From label, month, year, an empty spacer, To
      // label, month, year.
      comp.setLayout(new GridLayout(7, false));
      comp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

      Label fromLabel = new Label(comp, SWT.NONE);
      fromLabel.setText("From:");

      fromMonthCombo = new Combo(comp, SWT.READ_ONLY);
      fromMonthCombo.setItems(CurriculumVitaeData.monthMMM);
      // The stored month is used as an index into monthMMM; SWT's Combo.select ignores an index
      // that is out of range.
      fromMonthCombo.select(fromMonth);

      fromYearText = new Text(comp, SWT.BORDER);
      // A negative year is shown as an empty field; for example, -1 gives "".
      if (fromYear >= 0) fromYearText.setText(String.valueOf(fromYear));
      else fromYearText.setText("");
      // Limits the field to five characters.
      fromYearText.setTextLimit(5);
      fromYearText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
      // Keeps an edit only when its character is a digit, backspace or delete (127). Any other
      // character, including one not produced by a single typed key, sets doit to false and the
      // edit is dropped.
      fromYearText.addVerifyListener(new VerifyListener() {
        public void verifyText(VerifyEvent e) {
          e.doit = true;

          if (e.character == '\b' || e.character == 127) {
            return;
          }
          if (numberCharacters.indexOf(Character.toString(e.character)) ==
              -1) {
            e.doit = false;
          }
        }
      });

      Label blankLabel = new Label(comp, SWT.NONE);
      blankLabel.setText("");

      Label toLabel = new Label(comp, SWT.NONE);
      toLabel.setText("To:");

      toMonthCombo = new Combo(comp, SWT.READ_ONLY);
      toMonthCombo.setItems(CurriculumVitaeData.monthMMM);
      toMonthCombo.select(toMonth);

      toYearText = new Text(comp, SWT.BORDER);
      if (toYear >= 0) toYearText.setText(String.valueOf(toYear));
      else toYearText.setText("");
      toYearText.setTextLimit(5);
      toYearText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
      // Same digit-only rule as the start-year field.
      toYearText.addVerifyListener(new VerifyListener() {
        public void verifyText(VerifyEvent e) {
          e.doit = true;

          if (e.character == '\b' || e.character == 127) {
            return;
          }
          if (numberCharacters.indexOf(Character.toString(e.character)) ==
              -1) {
            e.doit = false;
          }
        }
      });

      Composite titleComp = new Composite(composite, SWT.NONE);
      titleComp.setLayout(new GridLayout(2, false));
      titleComp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

      Label titleLabel = new Label(titleComp, SWT.NONE);
      titleLabel.setText("Title:");

      titleText = new Text(titleComp, SWT.BORDER);
      // For a new entry this shows whatever title a fresh CurriculumVitaeData holds.
      titleText.setText(cv.getTitle());
      titleText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

      return composite;
    }

    protected void createButtonsForButtonBar(Composite parent) {
      // OK is the default button, so Enter in the dialog confirms it.
      createButton(parent, OK, IDialogConstants.OK_LABEL,
                   true);
      createButton(parent, CANCEL, IDialogConstants.CANCEL_LABEL,
                   false);
    }

    /**
     * On OK the title and both year strings are copied into cv, each year with the selected month
     * index; Cancel leaves cv untouched. setReturnCode makes open() return this button id, which
     * the page's handlers compare with Dialog.OK.
     */
    protected void buttonPressed(int buttonId) {
      if (buttonId == OK) {
        cv.setTitle(titleText.getText());
        cv.setFrom(fromYearText.getText(), fromMonthCombo.getSelectionIndex());
        cv.setTo(toYearText.getText(), toMonthCombo.getSelectionIndex());
      }
      setReturnCode(buttonId);
      close();
      super.buttonPressed(buttonId);
    }
  }

  /**
   * The input must be an ArrayList. getElements returns an array copy, so the rows reflect the
   * list as it was at the last setInput.
   */
  private class ViewContentProvider
      implements IStructuredContentProvider {

    public void inputChanged(Viewer v, Object oldInput, Object newInput) {
    }

    public void dispose() {
    }

    public Object[] getElements(Object parent) {
      return ( (ArrayList) parent).toArray();
    }
  }

  /**
   * Maps column 0 to the start text, 1 to the end text and 2 to the title. Any other object or
   * index gets null.
   */
  private class ViewLabelProvider extends LabelProvider implements ITableLabelProvider {

    public String getColumnText(Object obj, int index) {
      if (obj instanceof CurriculumVitaeData) {
        CurriculumVitaeData cv = (CurriculumVitaeData) obj;
        if (index == 0) {
          return cv.getViewFrom();
        }
        else if (index == 1) {
          return cv.getViewTo();
        }
        else if (index == 2) {
          return cv.getTitle();
        }
      }
      return null;
    }

    public Image getColumnImage(Object obj, int index) {
      return null;
    }
  }

  public void init(IWorkbench workbench) {
  }

  public void dispose() {
    super.dispose();
  }

  /**
   * The document is written before the superclass finishes the OK handling.
   */
  public boolean performOk() {
    writeUserInformationDocument();
    return super.performOk();
  }

  /**
   * Left empty; the Defaults button is suppressed in createContents.
   */
  protected void performDefaults() {
  }

  /**
   * Resets all edited state, then fills it from the first document only. With no documents, the
   * fields stay empty and mDoc keeps its previous value, which is null the first time. An existing
   * cvAL is cleared and reused rather than replaced.
   */
  private void readUserInformationDocument() {
    usernameString = "";
    divisionString = "";
    organizationString = "";
    if(cvAL != null){
      cvAL.clear();
    }
    else cvAL = new ArrayList<CurriculumVitaeData>();

    ArrayList<Document> docs = UserInformationDomImpl.getDocs();
    if(docs.size() > 0){
      mDoc = docs.get(0);
      usernameString = UserInformationDomImpl.getUserName(mDoc);
      divisionString = UserInformationDomImpl.getDivision(mDoc);
      organizationString = UserInformationDomImpl.getOrganization(mDoc);
      // Appends the document's entries to the list passed in.
      UserInformationDomImpl.getCurriculumVitaeAL(mDoc, cvAL);
    }
  }

  private void writeUserInformationDocument() {
    // request command: 3 replaces an existing document, 1 adds a new one
    int command = 3;
    // A document created here is kept in mDoc, so a later write from the same page instance sends
    // command 3 instead of 1.
    if(mDoc == null) {
      mDoc = DomImpl.createDocument("userinformation");
      command = 1;
    }
    UserInformationDomImpl.updateUserName(this.mDoc, usernameString);
    UserInformationDomImpl.updateDivision(this.mDoc, divisionString);
    UserInformationDomImpl.updateOrganization(this.mDoc, organizationString);
    UserInformationDomImpl.updateCurriculumVitae(this.mDoc, cvAL);

    ArrayList<Request> reqs = new ArrayList<Request>();
    reqs.add(new Request(command, mDoc, "userinformation"));
    // Sends the single request along with this class's fully qualified name.
    if (reqs.size() > 0) FrameworkPlugin.getDefault().updateDocuments(reqs,
        "jp.quadevex.concierge.framework.preferences.UserInformationPreferencePage");
    reqs.clear();
    reqs = null;
  }

}
