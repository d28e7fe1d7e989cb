/*
 * Preference page for editing a list of accounts: a single-column table of account names, new and
 * delete buttons, and a form showing the selected account's type, URL, user, password and comment.
 * Accounts come from AccountsDomImpl when the page is built, and form edits are written straight
 * into the selected AccountData object through modify listeners. Changes are held in three pending
 * lists (added, loaded or saved, and deleted). DoSave sends them to AccountsDomImpl when OK or the
 * page's own apply button is pressed. The field _ad is the shared "current account" that the form
 * listeners, the cell modifier and the delete handler all act on.
 */
package jp.quadevex.concierge.framework.preferences;

import java.util.ArrayList;

import jp.quadevex.concierge.util.AccountData;
import jp.quadevex.concierge.util.AccountsDomImpl;

import org.eclipse.jface.action.Action;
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
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;

public class AccountPreferencePage extends PreferencePage implements
		IWorkbenchPreferencePage {

	/**
	 * Holds AccountData elements, added one row at a time with add(); this page never calls
	 * setInput.
	 */
	private TableViewer _tableviewer = null;

	private Label _accountname = null;
	private Text _accounttype = null;
	private Text _url = null;
	private Text _username = null;
	private Text _comment = null;
	private Text _passwd = null;
	private Button _check = null;

	/**
	 * The account shown in the form, or null when nothing is selected; every form listener writes
	 * into it only when it is non-null.
	 */
	private AccountData _ad = null;

	private Action newAccountAction;

	private Action deleteAccountAction;

	private Action saveAction;

	/**
	 * Accounts created on this page and not yet saved; created lazily, so it stays null until the
	 * first new account.
	 */
	private ArrayList addList = null;

	/**
	 * Accounts removed from the table that existed before, queued for deleteAccountList on the
	 * next save.
	 */
	private ArrayList deleteList = null;

	/**
	 * Accounts known to the store, loaded at open or moved here after being added; on save, only
	 * those with status STATUS_UPDATE are sent as updates.
	 */
	private ArrayList updateList = null;

	/**
	 * The constructor.
	 */
	public AccountPreferencePage() {
		// "Account" is the page title passed to PreferencePage.
		super("Account");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @seeorg.eclipse.ui.IWorkbenchPreferencePage#init(org.eclipse.ui.
	 * IWorkbench)
	 */
	public void init(IWorkbench workbench) {

	}

	@Override
	public boolean performOk() {
		// Pending adds, updates and deletes are written before the framework finishes OK; the
		// JFace PreferencePage.performApply also calls performOk, so the custom apply button
		// reaches this too.
		DoSave();
		return super.performOk();
	}

	/**
	 * Store all defaults for each field in the page. Subclasses should
	 * implement as desired.
	 */
	@Override
	protected void performDefaults() {

	}

	/**
	 * Creates and returns the SWT control for the customized body of this
	 * preference page under the given parent composite. This framework method
	 * must be implemented by concrete subclasses.
	 * <p>
	 * Note that this framework method is called automatically by the framework.
	 * Subclasses must not call this method directly, although it is
	 * <code>public</code>.
	 * </p>
	 * 
	 * @param parent
	 *            the parent composite
	 * @return the new control
	 */
	@Override
	protected Control createContents(Composite parent_) {

		// The standard Defaults and Apply buttons are suppressed; contributeButtons below supplies
		// a replacement apply button.
		noDefaultAndApplyButton();
		Composite fieldEditorParent = new Composite(parent_, SWT.NONE);

		// Two columns: the table and the button column share the first row, and the form below
		// spans both.
		GridLayout layout = new GridLayout(2, false);

		fieldEditorParent.setLayout(layout);

		createPartControl(fieldEditorParent);

		return fieldEditorParent;
	}

	/**
	 * Contributes additional buttons to this page's button bar. Subclasses may
	 * reimplement this method to add more buttons. The buttons are laid out
	 * left to right in order of button index starting with index 2. Indices 0
	 * and 1 are reserved for standard user interface elements such as the
	 * default restore and apply buttons.
	 * <p>
	 * The number of columns in the parent composite will automatically be
	 * incremented after this method has been executed.
	 * </p>
	 * 
	 * @param parent
	 *            the parent composite to contain the button controls
	 */
	@Override
	protected void contributeButtons(Composite parent_) {
		GridLayout layout = (GridLayout) parent_.getLayout();
		// The button-bar composite is reset to one column for the single button, before the
		// framework increments its column count.
		layout.numColumns = 1;
		int widthHint = convertHorizontalDLUsToPixels(61);

		Button myApplyButton = new Button(parent_, SWT.PUSH);
		String[] labels = JFaceResources.getStrings(new String[] { "apply" });
		myApplyButton.setText(labels[0]);
		org.eclipse.jface.dialogs.Dialog.applyDialogFont(myApplyButton);
		GridData data = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		org.eclipse.swt.graphics.Point minButtonSize = myApplyButton
				.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
		// Width is 61 dialog units converted to pixels, or the button's natural width if wider;
		// for example, a 70px natural width beats a 61-DLU hint of 60px.
		data.widthHint = Math.max(widthHint, minButtonSize.x);
		myApplyButton.setLayoutData(data);
		myApplyButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				performApply();
			}
		});
		// Enablement reflects isValid() only at creation time.
		myApplyButton.setEnabled(isValid());

		applyDialogFont(parent_);
	}

	protected void createPartControl(Composite parent_) {

		GridData data = null;

		_tableviewer = new TableViewer(parent_, SWT.H_SCROLL | SWT.V_SCROLL
				| SWT.SINGLE | SWT.FULL_SELECTION);

		data = new GridData(GridData.FILL_HORIZONTAL);
		data.heightHint = 120;

		_tableviewer.getControl().setLayoutData(data);

		_tableviewer.setContentProvider(new ViewContentProvider());

		_tableviewer.setLabelProvider(new ViewLabelProvider());

		_tableviewer.getTable().setLinesVisible(true);

		_tableviewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event_) {

				// An empty selection has no first element, so obj is null and the form is cleared
				// through setCurrentAccountData(null).
				IStructuredSelection sel = (IStructuredSelection) event_
						.getSelection();

				if (sel == null) {
					return;
				}

				Object obj = sel.getFirstElement();

				setCurrentAccountData((AccountData) obj);
			}
		});

		// The single property name "text" matches the one cell editor, which makes the name column
		// editable in place through TableCellModifier.
		_tableviewer.setColumnProperties(new String[] { "text" });

		CellEditor[] celleditors = new CellEditor[1];

		celleditors[0] = new TextCellEditor(_tableviewer.getTable());

		_tableviewer.setCellEditors(celleditors);

		_tableviewer.setCellModifier(new TableCellModifier(_tableviewer));

		Composite rightComposite = new Composite(parent_, SWT.NONE);

		rightComposite.setLayout(new GridLayout(1, false));

		data = new GridData();
		data.heightHint = 120;

		rightComposite.setLayoutData(data);

		Button newButton = new Button(rightComposite, SWT.PUSH);

		newButton.setText("new");

		newButton.addSelectionListener(new SelectionListener() {

			public void widgetSelected(SelectionEvent e) {
				DoNewAccount();
			}

			public void widgetDefaultSelected(SelectionEvent e) {

			}

		});

		Button delButton = new Button(rightComposite, SWT.PUSH);

		delButton.setText("delete");

		delButton.addSelectionListener(new SelectionListener() {

			public void widgetSelected(SelectionEvent e) {
				DoDeleteAccount();
			}

			public void widgetDefaultSelected(SelectionEvent e) {

			}

		});

		Composite underComposite = new Composite(parent_, SWT.NONE);

		underComposite.setLayout(new GridLayout(2, false));

		Label label = null;

		Label space1 = new Label(underComposite, SWT.NONE);

		_accountname = new Label(underComposite, SWT.NONE);

		Font font = _accountname.getFont();

		_accountname.setFont(font);

		Label separator1 = new Label(underComposite, SWT.SEPARATOR
				| SWT.HORIZONTAL);

		label = new Label(underComposite, SWT.NONE);
		label.setText("Type:");

		_accounttype = new Text(underComposite, SWT.BORDER);

		// Each form field copies its text into _ad on every keystroke, so there is no separate
		// "apply to account" step; the null check keeps clearing the form from touching any
		// account.
		_accounttype.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				Text text = (Text) e.getSource();
				if (_ad != null)
					_ad.setType(text.getText());
			}
		});

		label = new Label(underComposite, SWT.NONE);
		label.setText("Url:");

		_url = new Text(underComposite, SWT.BORDER);

		_url.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				Text text = (Text) e.getSource();
				if (_ad != null)
					_ad.setUrl(text.getText());
			}
		});

		label = new Label(underComposite, SWT.NONE);
		label.setText("User:");

		_username = new Text(underComposite, SWT.BORDER);

		_username.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				Text text = (Text) e.getSource();
				if (_ad != null)
					_ad.setUser(text.getText());
			}
		});

		label = new Label(underComposite, SWT.NONE);
		label.setText("Password:");

		Composite passComposite = new Composite(underComposite, SWT.NONE);

		GridLayout gl = new GridLayout(3, false);

		gl.marginWidth = 0;
		gl.marginHeight = 0;
		gl.verticalSpacing = 0;
		gl.marginTop = 0;
		gl.marginBottom = 0;

		passComposite.setLayout(gl);

		_passwd = new Text(passComposite, SWT.BORDER);
		_passwd.setText("");
		_passwd.setEchoChar('*');
		// The password starts masked and read-only; only the check box next to it unlocks it.
		_passwd.setEnabled(false);

		_passwd.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				Text text = (Text) e.getSource();
				if (_ad != null)
					_ad.setPasswd(text.getText());

			}
		});

		_check = new Button(passComposite, SWT.CHECK);

		_check.addSelectionListener(new SelectionListener() {

			public void widgetSelected(SelectionEvent e) {

				// Ticking the box both enables editing and shows the password in plain text (echo
				// char '\0' turns masking off); unticking masks and locks it again.
				_passwd.setEnabled(_check.getSelection());

				if (_check.getSelection()) {
					_passwd.setEchoChar('\0');
				} else {
					_passwd.setEchoChar('*');
				}
			}

			public void widgetDefaultSelected(SelectionEvent e) {

			}

		});

		label = new Label(underComposite, SWT.NONE);
		label.setText("Comment:");

		_comment = new Text(underComposite, SWT.BORDER);

		_comment.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				Text text = (Text) e.getSource();

				System.out.println(text.getText());

				if (_ad != null)
					_ad.setComment(text.getText());

			}
		});

		data = new GridData(GridData.FILL_BOTH);
		data.horizontalSpan = 2;
		underComposite.setLayoutData(data);

		data = new GridData(GridData.FILL_HORIZONTAL);
		newButton.setLayoutData(data);

		data = new GridData(GridData.FILL_HORIZONTAL);

		delButton.setLayoutData(data);

		data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = 2;
		space1.setLayoutData(data);

		data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = 2;
		_accountname.setLayoutData(data);

		data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = 2;
		separator1.setLayoutData(data);

		// One GridData object is shared by the four text fields and the password row so they
		// stretch alike.
		data = new GridData(GridData.FILL_HORIZONTAL);
		_accounttype.setLayoutData(data);
		_url.setLayoutData(data);
		_username.setLayoutData(data);
		_comment.setLayoutData(data);

		passComposite.setLayoutData(data);

		// Inside the zero-margin password row the text grabs the spare width, leaving the check
		// box at the right edge.
		data = new GridData(GridData.FILL_HORIZONTAL | GridData.GRAB_VERTICAL);
		_passwd.setLayoutData(data);

		data = new GridData(GridData.HORIZONTAL_ALIGN_END
				| GridData.VERTICAL_ALIGN_CENTER);
		_check.setLayoutData(data);

		this.makeActions();

		// Loading must come after the table exists, because DoOpen adds rows to _tableviewer
		// directly.
		DoOpen();

		// Starts with no account shown, so the name label reads "*" and the fields are empty.
		setCurrentAccountData(null);
	}

	private void makeActions() {
		// These actions wrap the same handlers as the new and delete buttons, and DoSave.
		newAccountAction = new Action() {
			public void run() {
				DoNewAccount();
			}
		};

		newAccountAction.setText("Add Account");
		newAccountAction.setToolTipText("Add Account");

		newAccountAction.setImageDescriptor(PlatformUI.getWorkbench()
				.getSharedImages().getImageDescriptor(
						ISharedImages.IMG_TOOL_NEW_WIZARD));

		deleteAccountAction = new Action() {
			public void run() {
				DoDeleteAccount();
			}
		};

		deleteAccountAction.setText("Delete Account");
		deleteAccountAction.setToolTipText("Delete Account");

		deleteAccountAction.setImageDescriptor(PlatformUI.getWorkbench()
				.getSharedImages().getImageDescriptor(
						ISharedImages.IMG_TOOL_DELETE));

		saveAction = new Action() {
			public void run() {
				DoSave();
			}
		};

		saveAction.setText("Save Account");
		saveAction.setToolTipText("Save Account");

		saveAction.setImageDescriptor(PlatformUI.getWorkbench()
				.getSharedImages().getImageDescriptor(
						ISharedImages.IMG_TOOL_DELETE));

	}

	private void setCurrentAccountData(AccountData ad) {
		// _ad is cleared before the fields are emptied, so the modify listeners fired by setText
		// skip writing blanks into the previous account.
		if (ad == null) {

			_ad = ad;

			_accountname.setText("*");
			_accounttype.setText("");
			_url.setText("");
			_username.setText("");
			_comment.setText("");
			_passwd.setText("");

		} else if (_ad == null || !_ad.equals(ad)) {

			// _ad is set before the fields are filled, so the modify listeners fired by each
			// setText write the shown value back into this same account rather than the previous
			// one.
			_ad = ad;

			_accountname.setText(_ad.getName());

			_accounttype.setText(_ad.getType());

			_url.setText(_ad.getUrl());

			_username.setText(_ad.getUser());

			_comment.setText(_ad.getComment());

			_passwd.setText(_ad.getPasswd());
		}
	}

	final void DoSave() {
		// Save order is updates, then adds, then deletes; new accounts are moved into updateList
		// only after the update pass, so they are not also sent as updates in the same save.
		if (updateList != null) {

			// 更新されたオブジェクトを取り出す。

			ArrayList al = new ArrayList();

			for (int i = 0; i < updateList.size(); i++) {

				AccountData ad = (AccountData) updateList.get(i);

				// Loaded accounts that were not edited are skipped; e.g. with three loaded
				// accounts and one marked STATUS_UPDATE, only that one is passed to
				// updateAccountList.
				if (ad.getSTATUS() == AccountData.STATUS_UPDATE) {

					al.add(ad);

				}

			}

			if (al.size() > 0) {

				AccountsDomImpl
						.updateAccountList(al,
								"jp.quadevex.concierge.framework.preferences.AccountPreferencePage");

				for (int i = 0; i < al.size(); i++) {
					AccountData ad = (AccountData) al.get(i);

					// Marking saved entries STATUS_NOCHANGE keeps them from being sent again on
					// the next save unless they change.
					ad.setSTATUS(AccountData.STATUS_NOCHANGE);
				}

			}

		}

		if (addList != null) {

			if (addList.size() > 0) {

				AccountsDomImpl
						.addAccountList(addList,
								"jp.quadevex.concierge.framework.preferences.AccountPreferencePage");

				if (updateList == null) {
					updateList = new ArrayList();
				}

				for (int i = 0; i < addList.size(); i++) {

					AccountData ad = (AccountData) addList.get(i);

					ad.setSTATUS(AccountData.STATUS_NOCHANGE);

					// From now on, a freshly stored account is treated like a loaded one, so later
					// edits go through the update path and addList can be cleared.
					updateList.add(ad);
				}

				addList.clear();

			}

		}

		if (deleteList != null) {

			if (deleteList.size() > 0) {

				AccountsDomImpl
						.deleteAccountList(deleteList,
								"jp.quadevex.concierge.framework.preferences.AccountPreferencePage");

				// Cleared after the call so the same accounts are not deleted twice on a later
				// save.
				deleteList.clear();

			}

		}

	}

	private void DoOpen() {

		// Every stored account becomes both a table row and an updateList entry; with no accounts,
		// updateList stays null.
		ArrayList al = AccountsDomImpl.getAllAccountData();

		for (int i = 0; i < al.size(); i++) {

			if (updateList == null) {
				updateList = new ArrayList();
			}

			AccountData ad = (AccountData) al.get(i);

			updateList.add(ad);

			_tableviewer.add(ad);

		}

	}

	final void DoNewAccount() {

		AccountData ad = new AccountData();

		if (addList == null) {
			addList = new ArrayList();
		}

		// A new account lives only in addList and the table until DoSave stores it.
		addList.add(ad);

		_tableviewer.add(ad);

		_tableviewer.reveal(ad);

		// The new row is the last item, because add() appends and no sorter is set; SWT's
		// programmatic select fires no selection event, so the form is switched by the direct call
		// below.
		_tableviewer.getTable().select(_tableviewer.getTable().getItemCount()-1);
		
		setCurrentAccountData(ad);

	}

	final void DoDeleteAccount() {
		// Acts on the account shown in the form; with nothing selected the click does nothing.
		if (_ad != null) {

			if (addList != null) {

				addList.remove(_ad);

			}

			if (updateList != null) {

				updateList.remove(_ad);

			}

			if (deleteList == null) {
				deleteList = new ArrayList();

			}

			// An account whose status is STATUS_NEW was never stored, so dropping it from addList
			// is enough and it is not queued for deletion.
			if (_ad.getSTATUS() != AccountData.STATUS_NEW) {

				_ad.setSTATUS(AccountData.STATUS_DELETE);

				deleteList.add(_ad);
			}

			_tableviewer.remove(_ad);

		}

	}

	/**
	 * Lets the name cell be edited in place, and only on the row whose account is the one in the
	 * form.
	 */
	private class TableCellModifier implements ICellModifier {
		private TableViewer viewer = null;

		public TableCellModifier(TableViewer viewer) {
			this.viewer = viewer;
		}

		public boolean canModify(Object element, String property) {
			if (_ad != null) {
				// Returns true only for the row equal to _ad; any other row stays read-only until
				// it is selected.
				return _ad.equals(element);
			}

			return false;
		}

		public Object getValue(Object element, String property) {

			AccountData ad = (AccountData) element;

			return ad.getName();
		}

		public void modify(Object element, String property, Object value) {
			// JFace passes the table item here rather than the element, so the AccountData is
			// taken from its data.
			TableItem tableItem = (TableItem) element;

			AccountData ad = (AccountData) tableItem.getData();

			ad.setName((String) value);

			// Refreshes the edited row and the form's name label so both show the new name at
			// once.
			viewer.update(ad, null);

			_accountname.setText(ad.getName());
		}
	}

	private class ViewContentProvider implements IStructuredContentProvider {

		public void inputChanged(Viewer v, Object oldInput, Object newInput) {

		}

		public void dispose() {
		}

		public Object[] getElements(Object parent) {

			// An ArrayList input yields its elements; any other input yields the three fixed
			// strings shown.
			if (parent instanceof ArrayList) {

				return ((ArrayList) parent).toArray();

			}

			return new String[] { "One", "Two", "Three" };
		}
	}

	private static class ViewLabelProvider extends LabelProvider implements
			ITableLabelProvider {
		/**
		 * Shows the account name in the one column; non-account elements fall back to
		 * LabelProvider text.
		 */
		public String getColumnText(Object obj, int index) {
			if (obj instanceof AccountData) {

				AccountData ad = (AccountData) obj;

				return ad.getName();
			}
			return getText(obj);
		}

		public Image getColumnImage(Object obj, int index) {
			return getImage(obj);
		}

		/**
		 * Every row gets the same workbench shared element icon.
		 */
		public Image getImage(Object obj) {
			return PlatformUI.getWorkbench().getSharedImages().getImage(
					ISharedImages.IMG_OBJ_ELEMENT);
		}
	}

}
