/*
 * An Eclipse workbench preference page for editing a list of accounts. When its contents are built
 * it loads each account document from AccountsDomImpl into a one-column table, and selecting a row
 * copies that AccountData's fields into the text boxes below. Modify listeners write each edit
 * straight back into the account held in _ad, and the name is edited in place in the table through
 * TableCellModifier. The new and delete buttons add rows or move stored rows into deleteList.
 * Apply and OK call DoSave, which turns each row's status into add, update or delete Requests and
 * sends them as one batch to FrameworkPlugin.
 */
package jp.quadevex.concierge.framework.preferences;

import java.util.ArrayList;

import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.framework.Request;
import jp.quadevex.concierge.util.AccountData;
import jp.quadevex.concierge.util.AccountsDomImpl;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;
import org.w3c.dom.Document;

public class AccountPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {

	private TableViewer _tableviewer = null;
	private Label _accountname = null;
	private Text _accounttype = null;
	private Text _url = null;
	private Text _username = null;
	private Text _comment = null;
	private Text _passwd = null;
	private Button _check = null;
	private Button _autofill = null;
	/**
	 * The account whose fields are shown below the table. Null means nothing is selected, and
	 * every modify listener checks for null before writing.
	 */
	private AccountData _ad = null;
	private Action newAccountAction;
	private Action deleteAccountAction;
	private Action saveAction;

	/**
	 * Accounts that were already stored and have been removed since the last save. It is created
	 * on the first delete and emptied once DoSave has queued its delete requests.
	 */
	private ArrayList<AccountData> deleteList = null;

	public AccountPreferencePage() {
		super("Account");
	}

	public void init(IWorkbench workbench) {

	}

	public void dispose() {

		super.dispose();
	}

	/**
	 * Saves before the page closes. In JFace, the Apply button's performApply also forwards here,
	 * so both paths go through DoSave.
	 */
	public boolean performOk() {
		DoSave();
		return super.performOk();
	}

	protected void performDefaults() {

	}

	protected Control createContents(Composite parent) {

		// The standard Default and Apply buttons are suppressed, so the custom button from
		// contributeButtons is the only one on the button bar.
		noDefaultAndApplyButton();

		Composite fieldEditorParent = new Composite(parent, SWT.NULL);
		// Two columns: the table sits on the left and the new/delete button column on the right,
		// and the detail area below spans both.
		GridLayout layout = new GridLayout(2, false);
		fieldEditorParent.setLayout(layout);

		// Create sub-parent
		createPartControl(fieldEditorParent);

		return fieldEditorParent;
	}

	protected void contributeButtons(Composite parent) {

		// JFace builds the button bar with no columns and expects contributeButtons to add one
		// column per button; this page adds exactly one.
		GridLayout layout = (GridLayout) parent.getLayout();
		layout.numColumns = 1;

		int widthHint = convertHorizontalDLUsToPixels(IDialogConstants.BUTTON_WIDTH);
		Button myApplyButton = new Button(parent, SWT.PUSH);

		String[] labels = JFaceResources.getStrings(new String[] { "apply" });
		myApplyButton.setText(labels[0]);
		Dialog.applyDialogFont(myApplyButton);

		GridData data = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		Point minButtonSize = myApplyButton.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
		data.widthHint = Math.max(widthHint, minButtonSize.x);

		myApplyButton.setLayoutData(data);

		myApplyButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				performApply();
			}

		});
		// The button starts enabled only when the page is currently valid.
		myApplyButton.setEnabled(isValid());

		applyDialogFont(parent);
	}

	protected void createPartControl(Composite parent) {

		GridData data = null;

		_tableviewer = new TableViewer(parent, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION);

		data = new GridData(GridData.FILL_HORIZONTAL);
		data.heightHint = 120;
		_tableviewer.getControl().setLayoutData(data);

		_tableviewer.setContentProvider(new ViewContentProvider());
		_tableviewer.setLabelProvider(new ViewLabelProvider());
		_tableviewer.getTable().setLinesVisible(true);

		_tableviewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				// An empty selection yields a null first element, which clears the detail fields
				// through setCurrentData(null).
				IStructuredSelection selection = (IStructuredSelection) event.getSelection();
				if (selection == null) {
					return;
				}
				Object obj = selection.getFirstElement();
				setCurrentData((AccountData) obj);
			}
		});

		// The table has a single column that shows the account name and is also the column edited
		// in place.
		new TableColumn(_tableviewer.getTable(), SWT.LEFT, 0);

		// keep the single column as wide as the table
		_tableviewer.getControl().addControlListener(new ControlAdapter() {
			public void controlResized(ControlEvent e) {
				Rectangle r = _tableviewer.getTable().getClientArea();
				TableColumn[] col = _tableviewer.getTable().getColumns();
				if (col.length > 0) {
					col[0].setWidth(r.width);
				}
			}
		});
		// The property name "text" is passed back to the cell modifier, which ignores it because
		// there is only one editable column.
		_tableviewer.setColumnProperties(new String[] { "text" });
		CellEditor[] cellEditors = new CellEditor[1];
		cellEditors[0] = new TextCellEditor(_tableviewer.getTable());
		_tableviewer.setCellEditors(cellEditors);
		_tableviewer.setCellModifier(new TableCellModifier(_tableviewer));
		
		Composite rightComposite = new Composite(parent, SWT.None);
		rightComposite.setLayout(new GridLayout(1, false));
		rightComposite.setLayoutData(new GridData(GridData.FILL_VERTICAL));

		Button newButton = new Button(rightComposite, SWT.PUSH);
		newButton.setText("new");
		newButton.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				DoNewAccount();
			}

			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		data = new GridData(GridData.FILL_HORIZONTAL);
		newButton.setLayoutData(data);

		Button delButton = new Button(rightComposite, SWT.PUSH);
		delButton.setText("delete");
		delButton.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				DoDeleteAccount();
			}

			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		data = new GridData(GridData.FILL_HORIZONTAL);
		delButton.setLayoutData(data);
		
		Composite underComposite = new Composite(parent, SWT.None);
		underComposite.setLayout(new GridLayout(2, false));
		data = new GridData(GridData.FILL_BOTH);
		data.horizontalSpan = 2;
		underComposite.setLayoutData(data);

		Label label = null;

		// An empty label spanning both columns, which adds vertical space above the account name.
		Label space1 = new Label(underComposite, SWT.NONE);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = 2;
		space1.setLayoutData(data);

		// account name
		_accountname = new Label(underComposite, SWT.NONE);
		Font font = _accountname.getFont();
		_accountname.setFont(font);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = 2;
		_accountname.setLayoutData(data);

		Label separator1 = new Label(underComposite, SWT.SEPARATOR | SWT.HORIZONTAL);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = 2;
		separator1.setLayoutData(data);

		label = new Label(underComposite, SWT.NONE);
		label.setText("Type:");
		_accounttype = new Text(underComposite, SWT.BORDER);
		_accounttype.setEditable(false);
		_accounttype.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				Text source = (Text) e.getSource();
			}
		});
		data = new GridData(GridData.FILL_HORIZONTAL);
		_accounttype.setLayoutData(data);

		label = new Label(underComposite, SWT.NONE);
		label.setText("Url:");
		// Each detail field's modify listener copies its text into _ad. Because setText also fires
		// these listeners, setCurrentData must set _ad before it fills the fields.
		_url = new Text(underComposite, SWT.BORDER);
		_url.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				Text text = (Text) e.getSource();
				if (_ad != null) {
					_ad.setUrl(text.getText());
				}
			}
		});
		data = new GridData(GridData.FILL_HORIZONTAL);
		_url.setLayoutData(data);

		label = new Label(underComposite, SWT.NONE);
		label.setText("User:");
		_username = new Text(underComposite, SWT.BORDER);
		_username.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				Text text = (Text) e.getSource();
				if (_ad != null) {
					_ad.setUser(text.getText());
				}
			}
		});
		data = new GridData(GridData.FILL_HORIZONTAL);
		_username.setLayoutData(data);

		// toggles whether the password is shown in clear text
		_check = new Button(underComposite, SWT.CHECK);
		_check.setText("Password:");
		_check.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				// An echo character of 0 shows the password in plain text, and '*' masks it again.
				if (_check.getSelection()) {
					_passwd.setEchoChar((char) 0);
				} else {
					_passwd.setEchoChar((char) '*');
				}
			}

			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		data = new GridData(GridData.HORIZONTAL_ALIGN_END | GridData.VERTICAL_ALIGN_CENTER);
		_check.setLayoutData(data);

		_passwd = new Text(underComposite, SWT.BORDER);
		// The field is filled before its listener is attached, so this initial empty text is not
		// written into any account.
		_passwd.setText("");
		_passwd.setEchoChar('*');
		_passwd.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				Text text = (Text) e.getSource();
				if (_ad != null) {
					_ad.setPasswd(text.getText());
				}
			}
		});
		data = new GridData(GridData.FILL_HORIZONTAL | GridData.GRAB_VERTICAL);
		_passwd.setLayoutData(data);

		label = new Label(underComposite, SWT.NONE);
		label.setText("Comment:");
		_comment = new Text(underComposite, SWT.BORDER);
		_comment.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				Text text = (Text) e.getSource();
				if (_ad != null) {
					_ad.setComment(text.getText());
				}
			}
		});
		data = new GridData(GridData.FILL_HORIZONTAL);
		_comment.setLayoutData(data);

		_autofill = new Button(underComposite, SWT.CHECK);
		_autofill.setSelection(false);
		_autofill.setText("AutoFill");
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = 2;
		_autofill.setLayoutData(data);
		_autofill.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {
				Button button = (Button) e.getSource();
				if (_ad != null) {
					_ad.setAutoFill(button.getSelection());
				}
			}
		});
		
		// アクションの処理
		makeActions();

		// The stored accounts are loaded first, and then the details start blank with no row
		// selected.
		DoOpen();
		setCurrentData(null);
	}

	private void makeActions() {

		newAccountAction = new Action() {
			public void run() {
				DoNewAccount();
			}
		};
		newAccountAction.setText("Add Account");
		newAccountAction.setToolTipText("Add Account");
		newAccountAction.setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_TOOL_NEW_WIZARD));

		deleteAccountAction = new Action() {
			public void run() {
				DoDeleteAccount();
			}
		};
		deleteAccountAction.setText("Delete Account");
		deleteAccountAction.setToolTipText("Delete Account");
		deleteAccountAction.setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_TOOL_DELETE));

		saveAction = new Action() {
			public void run() {
				DoSave();
			}
		};
		saveAction.setText("Save Account");
		saveAction.setToolTipText("Save Account");
		saveAction.setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_TOOL_DELETE));
		
	}

	private void setCurrentData(AccountData ad) {
		if (ad == null) {
			// _ad is cleared before the fields are blanked, so the guarded listeners skip and the
			// previously shown account keeps its values.
			_ad = ad;
			_accountname.setText("*");
			_accounttype.setText("");
			_url.setText("");
			_username.setText("");
			_comment.setText("");
			_passwd.setText("");
			_autofill.setSelection(false);
			return;
		}
		// Re-selecting the account that is already shown returns early and leaves the fields,
		// including any text being typed, untouched.
		if (_ad != null && _ad.equals(ad)) {
			return;
		}
		// _ad is assigned before the setText calls, so the modify listeners those calls trigger
		// write the account's own values back into it. The previous account is not overwritten
		// with them.
		_ad = ad;
		_accountname.setText(_ad.getName());
		_accounttype.setText(_ad.getType());
		_url.setText(_ad.getUrl());
		_username.setText(_ad.getUser());
		_comment.setText(_ad.getComment());
		_passwd.setText(_ad.getPasswd());
		_autofill.setSelection(_ad.isAutoFill());
	}

	private void DoSave() {
		ArrayList<Request> reqs = new ArrayList<Request>();
		// Walks the rows in table order. A NEW row becomes an add request and an UPDATE row
		// becomes an update request, and both are reset to NOCHANGE so the next save does not send
		// them again. Rows in any other status produce nothing. Example: rows NEW, NOCHANGE,
		// UPDATE plus one deleted account give three requests, in the order add, update, delete.
		for (int j = 0; j < _tableviewer.getTable().getItemCount(); j++) {
			AccountData ad = (AccountData) _tableviewer.getElementAt(j);
			if (ad.getSTATUS() == AccountData.STATUS_NEW) {
				reqs.add(new Request(Request.CMD_ADDDOCUMENT, ad.getDoc(true), "account"));
				ad.setSTATUS(AccountData.STATUS_NOCHANGE);
			} else if (ad.getSTATUS() == AccountData.STATUS_UPDATE) {
				reqs.add(new Request(Request.CMD_UPDDOCUMENT, ad.getDoc(true), "account"));
				ad.setSTATUS(AccountData.STATUS_NOCHANGE);
			}
		}
		if (deleteList != null && deleteList.size() > 0) {
			for (int i = 0; i < deleteList.size(); i++) {
				AccountData ad = deleteList.get(i);
				// Delete requests are built with getDoc(false), while add and update requests use
				// getDoc(true).
				reqs.add(new Request(Request.CMD_DELDOCUMENT, ad.getDoc(false), "account"));
			}
			deleteList.clear();
		}
		// FrameworkPlugin is only called when there is at least one change, and all changes go in
		// a single batch tagged with this page's class name.
		if (reqs.size() > 0) {
			FrameworkPlugin.getDefault().updateDocuments(reqs, "jp.quadevex.concierge.framework.preferences.AccountPreferencePage");
		}
		reqs.clear();
		reqs = null;
	}

	private void DoOpen() {
		ArrayList<Document> al = AccountsDomImpl.getAllAccount();
		// Each document becomes one AccountData row. Rows are added one by one rather than through
		// setInput, so the content provider's getElements is not used for them.
		for (int i = 0; i < al.size(); i++) {
			Document doc = al.get(i);
			AccountData ad = new AccountData(doc);
			_tableviewer.add(ad);
		}
	}

	/**
	 * add the new account
	 */
	private void DoNewAccount() {
		AccountData ad = new AccountData();
		// With no sorter set, add appends the new row at the end, which is why the last index is
		// selected next.
		_tableviewer.add(ad);
		_tableviewer.reveal(ad);
		_tableviewer.getTable().select(_tableviewer.getTable().getItemCount() - 1);
		// Selecting programmatically on the SWT table sends no selection event, so the detail
		// fields are filled here directly.
		setCurrentData(ad);
	}

	/**
	 * delete the current account
	 */
	private void DoDeleteAccount() {
		// Deleting acts on the account shown in the fields. Nothing happens when no row is
		// selected.
		if (_ad != null) {
			if (deleteList == null) {
				deleteList = new ArrayList<AccountData>();
			}
			// accounts that were never saved need no delete request
			if (_ad.getSTATUS() != AccountData.STATUS_NEW) {
				_ad.setSTATUS(AccountData.STATUS_DELETE);
				deleteList.add(_ad);
			}
			_tableviewer.remove(_ad);
		}
	}

	private class ViewContentProvider implements IStructuredContentProvider {
		public void inputChanged(Viewer v, Object oldInput, Object newInput) {
		}

		public void dispose() {
		}

		public Object[] getElements(Object parent) {
			// Returns the list's entries when the input is an ArrayList, and otherwise returns a
			// fixed array of three strings.
			if (parent instanceof ArrayList<?>) {
				return ((ArrayList<?>) parent).toArray();
			}
			return new String[] { "One", "Two", "Three" };
		}
	}

	private class ViewLabelProvider extends LabelProvider implements ITableLabelProvider {

		public String getColumnText(Object obj, int index) {
			// Account rows show their name. Any other element falls back to LabelProvider's
			// getText, which uses toString.
			if (obj instanceof AccountData) {
				return ((AccountData) obj).getName();
			}
			return getText(obj);
		}

		public Image getColumnImage(Object obj, int index) {
			return getImage(obj);
		}

		/**
		 * Every row gets the same shared workbench elements icon, whatever the element is.
		 */
		public Image getImage(Object obj) {
			return PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_ELEMENTS);
		}
	}

	private class TableCellModifier implements ICellModifier {

		private TableViewer viewer = null;

		public TableCellModifier(TableViewer viewer) {
			this.viewer = viewer;
		}

		/**
		 * Only the row whose account is already shown in the detail fields can be renamed in
		 * place. Any other row, or no selection, refuses editing.
		 */
		public boolean canModify(Object element, String property) {
			if (_ad != null) {
				return _ad.equals(element);
			}
			return false;
		}

		public Object getValue(Object element, String property) {
			// Seeds the text cell editor with the account's current name.
			AccountData ad = (AccountData) element;
			return ad.getName();
		}

		public void modify(Object element, String property, Object value) {
			// JFace passes the SWT TableItem here rather than the model element as in canModify
			// and getValue, so the account is read from the item's data.
			TableItem tableItem = (TableItem) element;
			AccountData ad = (AccountData) tableItem.getData();
			ad.setName((String) value);
			// Refreshes the row's label and the heading above the fields, so both show the new
			// name.
			viewer.update(ad, null);
			_accountname.setText(ad.getName());
		}
	}

}
