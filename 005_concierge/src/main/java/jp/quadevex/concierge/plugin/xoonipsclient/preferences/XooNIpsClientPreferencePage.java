/*
 * Builds a preference page with two panes: a table of platform entries on top, and below it fields
 * for the selected entry's name, URL, user, password and auto-fill flag. Rows come from stored
 * account documents when the page opens. They can also be added through a small input dialog,
 * merged in from a platform list fetched over HTTP and parsed with SAX, or deleted. Field edits go
 * straight into the selected entry object through modify listeners that read the viewer's current
 * selection, so the table selection is the state that ties the two panes together. On OK or apply,
 * DoSave turns each entry's status into add, update or delete requests and sends them to the
 * framework as one batch.
 */
package jp.quadevex.concierge.plugin.xoonipsclient.preferences;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.framework.Request;
import jp.quadevex.concierge.mdocument.AccountsDomImpl;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;
import org.w3c.dom.Document;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * <p>
 * This class represents a preference page that is contributed to the
 * Preferences dialog.
 * </p>
 * <p>
 * It lists the XooNIps platforms and lets the user edit the account of each
 * platform. Changes are sent to the framework as account documents.
 * </p>
 */
public class XooNIpsClientPreferencePage extends PreferencePage implements
        IWorkbenchPreferencePage {
    /**
     * A TableViewer for accounts
     */
    private TableViewer xooNIpsPlatformTableviewer = null;
    /**
     * A Text Component for Display Name of an account
     */
    private Text platformName = null;
    /**
     * A Text Component for URL of an account
     */
    private Text url = null;
    /**
     * A Text Component for a username of an account
     */
    private Text username = null;
    /**
     * A Text Component for a password of an account
     */
    private Text passwd = null;
    /**
     * A Button Component for check this password
     */
    private Button check = null;
    /**
     * A Button Component for checking AutoFill Property
     */
    private Button autofill = null;
    /**
     * a list of deleted accounts
     */
    private ArrayList<XooNIpsPlatformData> deleteList = null;

    /**
     * Creates the XooNIps platform preference page.
     */
    public XooNIpsClientPreferencePage() {
        // The string passed up is the page title shown by the preferences dialog.
        super("XooNIps Platform");
    }

    /**
     * Initialize this preference page.
     */
    public void init(IWorkbench workbench) {
    }

    /*
     * (non-Javadoc)
     *
     * @see org.eclipse.jface.preference.PreferencePage#dispose()
     */
    public void dispose() {
        super.dispose();
    }

    /*
     * (non-Javadoc)
     *
     * @see org.eclipse.jface.preference.IPreferencePage#performOk()
     */
    public boolean performOk() {
        // Saving runs before the base performOk. That way requests are sent both on OK and on the
        // contributed apply button, which reaches this method through the base performApply.
        DoSave();
        return super.performOk();
    }

    /*
     * (non-Javadoc)
     *
     * @see org.eclipse.jface.preference.PreferencePage#performDefaults()
     */
    @Override
    protected void performDefaults() {
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * org.eclipse.jface.preference.PreferencePage#contributeButtons(org.eclipse
     * .swt.widgets.Composite)
     */
    @Override
    protected void contributeButtons(Composite parent) {
        // The button bar's GridLayout is given one column because this method adds a single
        // button. The page's own Defaults and Apply buttons are turned off in createContents.
        GridLayout layout = ((GridLayout) parent.getLayout());
        layout.numColumns = 1;

        // The width is at least 61 horizontal dialog units converted to pixels, widened to the
        // label's preferred width. For example, if the units convert to 75 px and the label needs
        // 90 px, the hint becomes 90.
        int widthHint = convertHorizontalDLUsToPixels(61);
        Button myApplyButton = new Button(parent, SWT.PUSH);
        // The label text is looked up in the JFace resource bundle under the key apply, so it
        // follows the workbench's language.
        String[] labels = JFaceResources
                .getStrings(new String[] { "apply" });
        myApplyButton.setText(labels[0]);
        Dialog.applyDialogFont(myApplyButton);
        GridData data = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
        Point minButtonSize = myApplyButton.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
        data.widthHint = Math.max(widthHint, minButtonSize.x);
        myApplyButton.setLayoutData(data);
        // Pressing the button calls performApply, whose base version calls performOk, so entries
        // are saved without closing the dialog.
        myApplyButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                performApply();
            }
        });
        // The enabled state is read once from isValid while the button is being built.
        myApplyButton.setEnabled(isValid());
        applyDialogFont(parent);

    }

    /*
     * (non-Javadoc)
     *
     * @see org.eclipse.jface.preference.PreferencePage#createContents(org.eclipse
     * .swt.widgets.Composite)
     */
    protected Control createContents(Composite parent) {
        // hide the default button
        noDefaultAndApplyButton();

        // A vertical sash splits the page: the first child created below becomes the top pane and
        // the second becomes the bottom pane.
        SashForm sf = new SashForm(parent, SWT.VERTICAL);
        sf.setLayout(new FillLayout());

        createPlatformComposite(sf);
        createAccountComposite(sf);

        // setWeights needs exactly one weight per child, so it has to follow both create calls.
        // The weights 40 and 60 give the table pane about two fifths of the height.
        sf.setWeights(new int[] {40, 60});
        sf.setLayoutData(new GridData(GridData.FILL_BOTH));
        // Thickness of the sash bar between the two panes, in pixels.
        sf.SASH_WIDTH = 8;

        // OPEN
        DoOpen();
        // Stored entries are loaded first. No row is selected yet, so the fields start out empty.
        setCurrentData(null);
        return sf;
    }

    /**
     * Builds the top pane: a single-selection table of entries on the left, and a column of load,
     * new and delete buttons on the right.
     */
    private void createPlatformComposite(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(new GridLayout(2, false));

        xooNIpsPlatformTableviewer = new TableViewer(composite, SWT.SINGLE
                | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION);
        xooNIpsPlatformTableviewer.getControl().setLayoutData(
                new GridData(GridData.FILL_BOTH));
        xooNIpsPlatformTableviewer.getTable().setLinesVisible(true);
        xooNIpsPlatformTableviewer.setLabelProvider(new ViewLabelProvider());
        // Selecting a row copies its values into the fields. When this listener runs, the viewer
        // already reports the new row as selected. So the modify listeners that fire while the
        // fields are filled write the same values back into that row, not into the previously
        // selected one.
        xooNIpsPlatformTableviewer
                .addSelectionChangedListener(new ISelectionChangedListener() {
                    public void selectionChanged(SelectionChangedEvent event) {
                        IStructuredSelection selection = (IStructuredSelection) event
                                .getSelection();
                        if (selection == null) {
                            return;
                        }
                        Object obj = selection.getFirstElement();
                        if (obj != null) {
                            XooNIpsPlatformData data = (XooNIpsPlatformData) obj;
                            setCurrentData(data);
                        }
                    }
                });
        // A single unnamed column holds the platform name, which ViewLabelProvider supplies for
        // index 0.
        new TableColumn(xooNIpsPlatformTableviewer.getTable(), SWT.LEFT, 0);
        // On every resize the column is stretched to the table's client width, so names use the
        // whole row and no horizontal scrolling is needed for the column itself.
        xooNIpsPlatformTableviewer.getControl().addControlListener(
                new ControlAdapter() {
                    public void controlResized(ControlEvent e) {
                        Rectangle r = xooNIpsPlatformTableviewer.getTable()
                                .getClientArea();
                        TableColumn[] col = xooNIpsPlatformTableviewer
                                .getTable().getColumns();
                        if (col.length > 0) {
                            col[0].setWidth(r.width);
                        }
                    }
                });

        Composite rightComposite = new Composite(composite, SWT.NONE);
        rightComposite.setLayout(new GridLayout(1, false));
        rightComposite.setLayoutData(new GridData(GridData.FILL_VERTICAL));

        Button loadButton = new Button(rightComposite, SWT.PUSH);
        loadButton.setText("load");
        loadButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        loadButton.addSelectionListener(new SelectionListener() {
            public void widgetDefaultSelected(SelectionEvent e) {
            }

            public void widgetSelected(SelectionEvent e) {
                // A null list means the download or parse failed, or the document had no matching
                // entries. In that case the table is left unchanged.
                ArrayList<XooNIpsPlatformData> list = LoadXooNIpsPlatforms();
                if (list != null) {
                    for (int i = 0; i < list.size(); ++i) {
                        XooNIpsPlatformData srcData = list.get(i);
                        boolean exist = false;
                        // A loaded entry is added only if no row already has the same URL,
                        // compared ignoring case. The row count is read again on every pass, so
                        // rows added earlier in this same loop also count. A list that names one
                        // URL twice therefore adds it only once.
                        for (int j = 0; j < xooNIpsPlatformTableviewer
                                .getTable().getItemCount(); ++j) {
                            XooNIpsPlatformData dstData = (XooNIpsPlatformData) xooNIpsPlatformTableviewer
                                    .getElementAt(j);
                            if (dstData.getURL().equalsIgnoreCase(
                                    srcData.getURL())) {
                                exist = true;
                                break;
                            }
                        }
                        if (!exist) {
                            xooNIpsPlatformTableviewer.add(srcData);
                        }
                    }
                }
            }
        });

        Button newButton = new Button(rightComposite, SWT.PUSH);
        newButton.setText("new");
        newButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        newButton.addSelectionListener(new SelectionListener() {
            public void widgetSelected(SelectionEvent e) {
                // The dialog starts with an empty name and URL. It closes with OK only once both
                // fields are non-empty.
                InputPlatformDialog dlg = new InputPlatformDialog(
                        xooNIpsPlatformTableviewer.getTable().getShell(), "",
                        "");
                if (dlg.open() == Window.OK) {
                    XooNIpsPlatformData data = new XooNIpsPlatformData();
                    data.setPlatformName(dlg.getName());
                    data.setURL(dlg.getUrl());
                    // The new row is appended, scrolled into view and then selected by index as
                    // the last row; this holds because no sorter is set on the viewer. Selecting
                    // through the table widget does not notify the viewer's selection listeners,
                    // so setCurrentData is called directly afterwards.
                    xooNIpsPlatformTableviewer.add(data);
                    xooNIpsPlatformTableviewer.reveal(data);
                    xooNIpsPlatformTableviewer.getTable().select(
                            xooNIpsPlatformTableviewer.getTable()
                                    .getItemCount() - 1);
                    setCurrentData(data);
                }
            }

            public void widgetDefaultSelected(SelectionEvent e) {
            }
        });

        Button delButton = new Button(rightComposite, SWT.PUSH);
        delButton.setText("delete");
        delButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        delButton.addSelectionListener(new SelectionListener() {
            public void widgetSelected(SelectionEvent e) {
                // Only the first selected element is used, and the table allows a single selection
                // anyway.
                IStructuredSelection selection = (IStructuredSelection) xooNIpsPlatformTableviewer
                        .getSelection();
                if (selection == null) {
                    return;
                }
                Object obj = selection
                        .getFirstElement();
                if (obj != null) {
                    XooNIpsPlatformData data = (XooNIpsPlatformData) obj;
                    // deleteList is created on the first deletion and stays null until then.
                    // DoSave checks for null before reading it.
                    if (deleteList == null) {
                        deleteList = new ArrayList<XooNIpsPlatformData>();
                    }
                    // status 3: not yet saved, status 2: deleted
                    if (data.getSTATUS() != XooNIpsPlatformData.STATUS_NEW) {
                        // An entry that was never saved is simply dropped from the table. Any
                        // other entry is marked as deleted and kept in deleteList, so the next
                        // DoSave can send a delete request for it.
                        data.setSTATUS(XooNIpsPlatformData.STATUS_DELETE);
                        deleteList.add(data);
                    }
                    xooNIpsPlatformTableviewer.remove(data);
                    obj = null;
                }
                // The fields are cleared. Because the removed row is no longer selected, the
                // modify listeners find no entry to write the blank values into.
                setCurrentData(null);
            }

            public void widgetDefaultSelected(SelectionEvent e) {
            }
        });
    }

    /**
     * Builds the bottom pane: name and URL fields in a two-column grid, with a group below
     * spanning both columns that holds the user, password and auto-fill controls. Each control
     * writes its value into whichever entry is selected in the table when the event arrives. If no
     * row is selected, the control does nothing.
     */
    private void createAccountComposite(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(new GridLayout(2, false));

        Label nameLabel = new Label(composite, SWT.NONE);
        nameLabel.setText("Platform Name:");
        platformName = new Text(composite, SWT.BORDER);
        platformName.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        platformName.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                Text text = (Text) e.getSource();
                IStructuredSelection selection = (IStructuredSelection) xooNIpsPlatformTableviewer
                        .getSelection();
                if (selection == null) {
                    return;
                }
                Object obj = selection.getFirstElement();
                if (obj != null) {
                    XooNIpsPlatformData data = (XooNIpsPlatformData) obj;
                    data.setPlatformName(text.getText());
                    // The table shows only the name, so the row is refreshed to follow typing. The
                    // URL, user and password listeners skip this step because those values are not
                    // displayed.
                    xooNIpsPlatformTableviewer.refresh(data);
                }
            }
        });

        Label urlLabel = new Label(composite, SWT.NONE);
        urlLabel.setText("URL:");
        url = new Text(composite, SWT.BORDER);
        url.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        url.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                Text text = (Text) e.getSource();
                IStructuredSelection selection = (IStructuredSelection) xooNIpsPlatformTableviewer
                        .getSelection();
                if (selection == null) {
                    return;
                }
                Object obj = selection.getFirstElement();
                if (obj != null) {
                    XooNIpsPlatformData data = (XooNIpsPlatformData) obj;
                    data.setURL(text.getText());
                }
            }
        });

        Group accountGr = new Group(composite, SWT.NONE);
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 2;
        accountGr.setLayoutData(gd);
        accountGr.setLayout(new GridLayout(2, false));

        Label usernameLabel = new Label(accountGr, SWT.NONE);
        usernameLabel.setText("User:");
        username = new Text(accountGr, SWT.BORDER);
        username.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        username.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                Text text = (Text) e.getSource();
                IStructuredSelection selection = (IStructuredSelection) xooNIpsPlatformTableviewer
                        .getSelection();
                if (selection == null) {
                    return;
                }
                Object obj = selection.getFirstElement();
                if (obj != null) {
                    XooNIpsPlatformData data = (XooNIpsPlatformData) obj;
                    data.setUserName(text.getText());
                }
            }
        });

        // When checked, the password is shown as clear text, because an echo character of zero
        // turns masking off. Unchecking the box brings back the asterisks.
        check = new Button(accountGr, SWT.CHECK);
        check.setText("Password:");
        check.addSelectionListener(new SelectionListener() {
            public void widgetSelected(SelectionEvent e) {
                if (check.getSelection()) {
                    passwd.setEchoChar('\000');
                } else {
                    passwd.setEchoChar('*');
                }
            }

            public void widgetDefaultSelected(SelectionEvent e) {
            }
        });
        passwd = new Text(accountGr, SWT.BORDER);
        // The password starts masked, which matches the unchecked state of the check box.
        passwd.setEchoChar('*');
        passwd.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        passwd.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                Text text = (Text) e.getSource();
                IStructuredSelection selection = (IStructuredSelection) xooNIpsPlatformTableviewer
                        .getSelection();
                if (selection == null) {
                    return;
                }
                Object obj = selection.getFirstElement();
                if (obj != null) {
                    XooNIpsPlatformData data = (XooNIpsPlatformData) obj;
                    data.setPasswd(text.getText());
                }
            }
        });

        autofill = new Button(accountGr, SWT.CHECK);
        // Unchecked at start; setCurrentData later sets it from the selected entry or clears it.
        autofill.setSelection(false);
        autofill.setText("AutoFill XooNIps Account");
        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 2;
        autofill.setLayoutData(gd);
        autofill.addSelectionListener(new SelectionListener() {
            public void widgetDefaultSelected(SelectionEvent e) {
            }

            public void widgetSelected(SelectionEvent e) {
                Button button = (Button) e.getSource();
                IStructuredSelection selection = (IStructuredSelection) xooNIpsPlatformTableviewer
                        .getSelection();
                if (selection == null) {
                    return;
                }
                Object obj = selection.getFirstElement();
                if (obj != null) {
                    XooNIpsPlatformData data = (XooNIpsPlatformData) obj;
                    data.setAutoFill(button.getSelection());
                }
            }
        });
    }

    /**
     * シンプル・テキスト・ラベルを表示する
     */
    private class ViewLabelProvider extends LabelProvider implements
            ITableLabelProvider {
        /*
         * (非 Javadoc)
         *
         * @see
         * org.eclipse.jface.viewers.ITableLabelProvider#getColumnText(java.lang
         * .Object, int)
         */
        public String getColumnText(Object obj, int index) {
            // Rows that are platform entries show their name. Any other object falls back to the
            // base label text.
            if (obj instanceof XooNIpsPlatformData) {
                return ((XooNIpsPlatformData) obj).getPlatformName();
            }
            return getText(obj);
        }

        /*
         * (非 Javadoc)
         *
         * @see
         * org.eclipse.jface.viewers.ITableLabelProvider#getColumnImage(java
         * .lang.Object, int)
         */
        public Image getColumnImage(Object obj, int index) {
            // No image is drawn in the table column.
            return null;
        }

        /*
         * (非 Javadoc)
         *
         * @see org.eclipse.jface.viewers.LabelProvider#getImage(java.lang.Object)
         */
        public Image getImage(Object obj) {
            return PlatformUI.getWorkbench().getSharedImages().getImage(
                    "IMG_OBJ_ELEMENTS");
        }
    }

    /**
     * Server URL Input Dialog
     */
    public class InputPlatformDialog extends Dialog {
        private Text nameText = null;
        private Text urlText = null;
        private String name = null, url = null;

        /**
         * @wbp.parser.constructor
         *
         * @param parentShell
         */
        protected InputPlatformDialog(Shell parentShell, String name, String url) {
            // Null arguments become empty strings. This means the fields and the restore step in
            // buttonPressed always have a non-null value to work with.
            super(parentShell);
            if (name != null) {
                this.name = name;
            } else {
                this.name = "";
            }
            if (url != null) {
                this.url = url;
            } else {
                this.url = "";
            }
        }

        public String getName() {
            return name;
        }

        public String getUrl() {
            return url;
        }

        /*
         * (非 Javadoc)
         *
         * @see org.eclipse.jface.dialogs.Dialog#getInitialSize()
         */
        protected Point getInitialSize() {
            // Fixed initial size in pixels: 320 wide and 180 high.
            return new Point(320, 180);
        }

        /*
         * (非 Javadoc)
         *
         * @see
         * org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt
         * .widgets.Composite)
         */
        protected Control createDialogArea(Composite parent) {
            parent.setLayout(new GridLayout(1, false));
            // The base dialog area is re-laid out as two columns, so each label sits to the left
            // of its text field.
            Composite composite = (Composite) super.createDialogArea(parent);
            composite.setLayout(new GridLayout(2, false));
            GridData gd;
            gd = new GridData(GridData.FILL_BOTH);
            composite.setLayoutData(gd);

            Label label1 = new Label(composite, SWT.RIGHT);
            label1.setText("Platform Name:");
            nameText = new Text(composite, SWT.BORDER);
            nameText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
            if (name != null) {
                nameText.setText(name);
            }
            Label label2 = new Label(composite, SWT.RIGHT);
            label2.setText("URL:");
            urlText = new Text(composite, SWT.BORDER);
            urlText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
            if (url != null) {
                urlText.setText(url);
            }
            return composite;
        }

        /*
         * (非 Javadoc)
         *
         * @see
         * org.eclipse.jface.dialogs.Dialog#createButtonsForButtonBar(org.eclipse
         * .swt.widgets.Composite)
         */
        protected void createButtonsForButtonBar(Composite parent) {
            createButton(parent, IDialogConstants.OK_ID,
                    IDialogConstants.OK_LABEL, true);
            createButton(parent, IDialogConstants.CANCEL_ID,
                    IDialogConstants.CANCEL_LABEL, false);
        }

        /*
         * （非 Javadoc）
         *
         * @see
         * org.eclipse.jface.dialogs.Dialog#buttonPressed(int)
         */
        protected void buttonPressed(int buttonId) {
            // On OK, an empty field is reset to the value held before and the dialog stays open.
            // The name is stored before the URL is checked, so a filled-in name is kept even while
            // an empty URL keeps the dialog open. Example: a dialog started empty, with a name
            // typed and the URL left blank, stays open with name already set to the typed text.
            if (buttonId == IDialogConstants.OK_ID) {
                if (nameText.getText().length() <= 0) {
                    nameText.setText(name);
                    return;
                }
                name = nameText.getText();
                if (urlText.getText().length() <= 0) {
                    urlText.setText(url);
                    return;
                }
                url = urlText.getText();
            }
            // For Cancel, name and url keep their earlier values, and the button's id becomes the
            // return code that the caller compares with Window.OK.
            setReturnCode(buttonId);
            close();
            super.buttonPressed(buttonId);
        }
    }

    /**
     * SAX Parser Class for http://www.neuroinf.jp/modules/platforms/?mode=opml
     *
     */
    public class XooNIpsPlatformsSAX extends DefaultHandler {
        /**
         * The list stays null until the first matching element is found, so getPlatformList
         * returns null for a document that has none.
         */
        private ArrayList<XooNIpsPlatformData> list = null;

        /*
         * （非 Javadoc）
         *
         * @see
         * org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
         */
        public void characters(char[] ch, int start, int length) {
        }

        /*
         * （非 Javadoc）
         *
         * @see
         * org.xml.sax.helpers.DefaultHandler#endDocument()
         */
        public void endDocument() {
        }

        /*
         * （非 Javadoc）
         *
         * @see
         * org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String,
         * java.lang.String, java.lang.String)
         */
        public void endElement(String namespaceURI, String localName,
                               String qName) {
        }

        /*
         * （非 Javadoc）
         *
         * @see
         * org.xml.sax.helpers.DefaultHandler#startDocument()
         */
        public void startDocument() {
        }

        /*
         * （非 Javadoc）
         *
         * @see
         * org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String,
         * java.lang.String, java.lang.String, org.xml.sax.Attributes)
         */
        public void startElement(String namespaceURI, String localName,
                                 String qName, Attributes atts) {
            // Only outline elements are considered, and those marked isComment=true are skipped.
            // Of the rest, only elements whose system attribute equals the literal checked below
            // become entries. Each takes its name from the text attribute and its URL from the url
            // attribute, and a missing attribute becomes an empty string.
            if (qName.equals("outline")) {
                String isComment = atts.getValue("isComment");
                if (isComment != null && isComment.equals("true")) {
                    return;
                }
                String system = atts.getValue("system");
                if (system != null && system.equals("xoonips")) {
                    String text = atts.getValue("text");
                    String url = atts.getValue("url");
                    if (text == null) {
                        text = "";
                    }
                    if (url == null) {
                        url = "";
                    }
                    XooNIpsPlatformData data = new XooNIpsPlatformData();
                    data.setPlatformName(text);
                    data.setURL(url);
                    if (list == null) {
                        list = new ArrayList<XooNIpsPlatformData>();
                    }
                    list.add(data);
                }
            }
        }

        public ArrayList<XooNIpsPlatformData> getPlatformList() {
            return list;
        }

    }

    /**
     * ComponentsにPlatformのアカウント情報を表示する
     *
     * @param data
     *            widgetsへ設定するデータ
     */
    private void setCurrentData(XooNIpsPlatformData data) {
        // Filling the fields fires their modify listeners, which write the values into whichever
        // row is selected at that moment. The callers here pass the row that is already selected,
        // or null when no row is selected.
        if (data != null) {
            platformName.setText(data.getPlatformName());
            url.setText(data.getURL());
            username.setText(data.getUserName());
            passwd.setText(data.getPasswd());
            autofill.setSelection(data.isAutoFill());
        } else {
            // With null, all text fields are blanked and auto-fill is unchecked.
            platformName.setText("");
            url.setText("");
            username.setText("");
            passwd.setText("");
            autofill.setSelection(false);
        }
    }

    /**
     * 設定されたアカウント情報をすべて保存する
     */
    private void DoSave() {
        // Every change is collected into one list of requests, and each request carries an account
        // document tagged account.
        ArrayList<Request> reqs = new ArrayList<Request>();
        // CHANGED
        for (int j = 0; j < xooNIpsPlatformTableviewer.getTable()
                .getItemCount(); ++j) {
            XooNIpsPlatformData data = (XooNIpsPlatformData) xooNIpsPlatformTableviewer
                    .getElementAt(j);
            // After an add or update request is queued, the entry is marked unchanged, so a later
            // OK or apply does not send it again. Entries in any other state produce no request.
            if (data.getSTATUS() == XooNIpsPlatformData.STATUS_NEW) {
                // new entry: create request
                reqs.add(new Request(Request.CMD_ADDDOCUMENT, data
                        .getDoc(true), "account"));
                // NODATACHANGED
                data.setSTATUS(XooNIpsPlatformData.STATUS_NOUPDATE);
            } else if (data.getSTATUS() == XooNIpsPlatformData.STATUS_UPDATE) {
                // modified entry: update request
                reqs.add(new Request(Request.CMD_UPDDOCUMENT, data
                        .getDoc(true), "account"));
                // NODATACHANGED
                data.setSTATUS(XooNIpsPlatformData.STATUS_NOUPDATE);
            }
        }
        // DELETED
        if (deleteList != null && deleteList.size() > 0) {
            // Delete requests use getDoc(false), while add and update requests pass true. The list
            // is cleared afterwards, so each deletion is sent only once.
            for (int i = 0; i < deleteList.size(); ++i) {
                XooNIpsPlatformData data = deleteList.get(i);
                reqs.add(new Request(Request.CMD_DELDOCUMENT, data
                        .getDoc(false), "account"));
            }
            deleteList.clear();
        }
        // Nothing is sent when there are no changes. Otherwise the whole batch goes out in a
        // single call, together with this page's fully qualified class name.
        if (reqs.size() > 0) {
            FrameworkPlugin
                    .getDefault()
                    .updateDocuments(
                            reqs,
                            "jp.quadevex.concierge.plugin.xoonipsclient.preferences.XooNIpsClientPreferencePage");
        }
        reqs.clear();
        reqs = null;
    }

    /**
     * 設定されている全アカウント情報を取得する
     */
    private void DoOpen() {
        // Reads each stored account document for the platform key and appends one row per
        // document, in the order the documents are returned.
        ArrayList<Document> al = AccountsDomImpl
                .getAccountDocuments("xoonipsplatform");
        for (int i = 0; i < al.size(); ++i) {
            Document doc = al.get(i);
            XooNIpsPlatformData data = new XooNIpsPlatformData(doc);
            xooNIpsPlatformTableviewer.add(data);
        }
    }

    /**
     * XooNIps Platforms for "http://www.neuroinf.jp/modules/platforms/?mode=opml"
     */
    private ArrayList<XooNIpsPlatformData> LoadXooNIpsPlatforms() {
        // Opens the platform list over HTTP and parses it with SAX. Any failure while opening,
        // reading or parsing prints the message to standard error and returns null. The stream is
        // closed in the finally block whether parsing succeeds or throws.
        try {
            URL url = null;
            url = new URL("http://www.neuroinf.jp/modules/platforms/?mode=opml&ml_lang=en");
            InputStream is = url.openStream();
            try {

            SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
            saxParserFactory.setValidating(true);
            // the document comes from the network: do not resolve external entities
            saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            // If the factory does not recognise or support one of these features, setFeature
            // throws, and the method returns null through the catch.
            saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            SAXParser saxParser = saxParserFactory.newSAXParser();
            InputSource inputSource = new InputSource(is);
            XooNIpsPlatformsSAX xs = new XooNIpsPlatformsSAX();
            saxParser.parse(inputSource, xs);
            // Returns null when the document held no matching outline elements, just as it does on
            // failure.
            return xs.getPlatformList();
            } finally {
                is.close();
            }
        } catch (Exception e) {
            System.err.println(e.getMessage());
            return null;
        }
    }
}
