/*
 * Provides a workbench preference page for keeping a list of remote platform entries, each with a
 * name, URL, version, login ID, password and autofill flag. createContents builds a table of
 * entries above an edit form, and DoOpen fills the table from stored account documents. Selecting
 * a row copies its values into the form through setCurrentData, and each form listener writes
 * edits straight back into whichever entry is selected. Entries can be added by hand through
 * InputPlatformDialog, merged in from a remote OPML listing parsed by XooNIpsPlatformsSAX, or
 * removed into deleteList. On OK or Apply, DoSave sorts the entries by status into add, update and
 * delete requests and sends them to FrameworkPlugin in one call.
 */
package jp.quadevex.concierge.plugin.XooNIps.Preference;

import java.io.IOException;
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
import org.eclipse.swt.widgets.Combo;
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

public class XooNIpsPlatformPreferencePage extends PreferencePage implements IWorkbenchPreferencePage
{
	
	/**
	 * Holds one XooNIpsPlatformData per row. Every form listener reads this viewer's current
	 * selection to find the entry to edit, so edits made with no row selected change nothing.
	 */
	private TableViewer		xooNIpsPlatformTableviewer = null;

	private Text			platformName = null;
	private Text			url = null;
	private Combo			xoonipsVersion = null;
	private Text			username = null;
	private Text			passwd = null;
	private Button			check = null;
	private Button			autofill = null;
	/**
	 * Keeps saved entries removed with the delete button, each marked with status 2, until DoSave
	 * sends them in a delete request and clears the list. It is created the first time the delete
	 * button removes a row.
	 */
	private ArrayList<XooNIpsPlatformData>	deleteList = null;
	
	public XooNIpsPlatformPreferencePage() {
		super("XooNIps Platform");
	}
	
	@Override
	public void init(IWorkbench workbench)
	{
		
	}
	
	@Override
	public void dispose()
	{
		super.dispose();
	}

	@Override
	public boolean performOk()
	{
		// DoSave runs before the superclass call, so pending table changes are sent every time OK
		// is pressed.
		DoSave();
		return super.performOk();
	}
	
	@Override
	protected void performDefaults() {
		
	}
	
	@Override
	protected void contributeButtons(Composite parent) {

		// Adjust its columns.
		GridLayout layout = (GridLayout) parent.getLayout();
		layout.numColumns = 1;	// ボタンバーのカラム数を1に。

		int widthHint = convertHorizontalDLUsToPixels(61);

		// Create the apply button
		Button myApplyButton = new Button(parent, SWT.PUSH);

		// Set the dialog text and the default id. This is
		// done before the layout as it positions per size.
		String textI = JFaceResources.getStrings(new String[] { "apply" })[0];
		myApplyButton.setText(textI);

		// Get the symbolic dialog font
		Dialog.applyDialogFont(myApplyButton);

		// Fill it in as necessary.
		GridData data;
		data = new GridData(GridData.HORIZONTAL_ALIGN_END);
		Point minButtonSize = myApplyButton.computeSize(SWT.DEFAULT,
				SWT.DEFAULT, true);
		// Takes the larger of the 61-dialog-unit minimum and the button's own computed width, so a
		// long translated label is not clipped.
		data.widthHint = Math.max(widthHint, minButtonSize.x);
		myApplyButton.setLayoutData(data);

		myApplyButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// In JFace, PreferencePage.performApply calls performOk, so this button also runs
				// DoSave.
				performApply();
			}
		});
		// The button is enabled or disabled from the page's validity at creation time only; the
		// button is a local here and nothing else in the class changes its state.
		myApplyButton.setEnabled(isValid());
		
		applyDialogFont(parent);
	}
	
	@Override
	protected Control createContents(Composite parent)
	{
		// Suppresses the standard Defaults and Apply buttons; the single apply button comes from
		// contributeButtons instead.
		noDefaultAndApplyButton();
		SashForm sf = new SashForm(parent, SWT.VERTICAL);
		sf.setLayout(new FillLayout());

		createPlatformComposite(sf);
		createAccountComposite(sf);
		// The sash is vertical, so the table pane gets 40 percent of the page height and the form
		// gets 60 percent.
		sf.setWeights(new int[]{40, 60});
		sf.setLayoutData(new GridData(GridData.FILL_BOTH));
		sf.SASH_WIDTH = 8;

		// Both composites must exist first, because DoOpen adds rows to the viewer and
		// setCurrentData(null) writes into the form fields, which are still null before then.
		DoOpen();
		setCurrentData(null);
		
		return sf;
	}
	
	private void createPlatformComposite(Composite parent)
	{
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));

		// Create the table
		xooNIpsPlatformTableviewer = new TableViewer(composite, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION);
		xooNIpsPlatformTableviewer.getControl().setLayoutData(new GridData(GridData.FILL_BOTH));

		xooNIpsPlatformTableviewer.getTable().setLinesVisible(true);

		// Set the label provider
		xooNIpsPlatformTableviewer.setLabelProvider(new ViewLabelProvider());

		// Listen for selections on the table
		xooNIpsPlatformTableviewer.addSelectionChangedListener(new ISelectionChangedListener(){
			public void selectionChanged(SelectionChangedEvent event)
			{
				IStructuredSelection selection = (IStructuredSelection) event.getSelection();
				if (selection == null)
					return;
				
				Object obj = selection.getFirstElement();
				if (obj != null){
					XooNIpsPlatformData data = (XooNIpsPlatformData)obj;
					// setCurrentData rewrites the form fields, which fires their modify listeners;
					// those listeners write the same values back into this entry, because it is
					// now the selection.
					setCurrentData(data);
				}
			}
		});
		
	    // Creates a single untitled column; the label provider ignores the column index and always
	    // shows the platform name.
	    new TableColumn(xooNIpsPlatformTableviewer.getTable(), SWT.LEFT, 0);
	    xooNIpsPlatformTableviewer.getControl().addControlListener(new ControlAdapter(){
			public void controlResized(ControlEvent e) 
			{
				Rectangle r = xooNIpsPlatformTableviewer.getTable().getClientArea();
				TableColumn[] col = xooNIpsPlatformTableviewer.getTable().getColumns();
				// Keeps the one column as wide as the table's client area, so the name can use the
				// full row width after every resize.
				if(col.length > 0)col[0].setWidth(r.width);
			}
	    });
		
		Composite rightComposite = new Composite(composite, SWT.NONE);
		rightComposite.setLayout(new GridLayout(1, false));
		rightComposite.setLayoutData(new GridData(GridData.FILL_VERTICAL));
		
		Button loadButton = new Button(rightComposite, SWT.PUSH);
		loadButton.setText("load");
		loadButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		loadButton.addSelectionListener(new SelectionListener(){

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {}

			@Override
			public void widgetSelected(SelectionEvent e) {
				// LoadXooNIpsPlatforms returns null on any failure, and also when the listing has
				// no matching entries, so in both cases nothing is added.
				ArrayList<XooNIpsPlatformData> list = LoadXooNIpsPlatforms();
				if(list == null)return;
				for(int i=0; i<list.size(); i++){
					XooNIpsPlatformData srcData = list.get(i);
					boolean exist = false;
					// Entries are matched by URL ignoring case. A fetched URL that differs from an
					// existing row's only in letter case is skipped, so repeated loads neither
					// duplicate rows nor overwrite rows the user has edited.
					for(int j=0; j<xooNIpsPlatformTableviewer.getTable().getItemCount(); j++){
						XooNIpsPlatformData dstData = (XooNIpsPlatformData)xooNIpsPlatformTableviewer.getElementAt(j);
						if(dstData.getURL().equalsIgnoreCase(srcData.getURL())){
							exist = true;
							break;
						}
					}
					if(!exist) xooNIpsPlatformTableviewer.add(srcData);
				}
			}
		});
		
		Button newButton = new Button(rightComposite, SWT.PUSH);
		newButton.setText("new");
		newButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		newButton.addSelectionListener(new SelectionListener(){

			public void widgetSelected(SelectionEvent e)
			{
				// The dialog opens with an empty name and URL and only returns OK once both fields
				// hold text.
				InputPlatformDialog dlg = new InputPlatformDialog(xooNIpsPlatformTableviewer.getTable().getShell(), "", "");
				if(dlg.open() == Dialog.OK){
					XooNIpsPlatformData data = new XooNIpsPlatformData();
					data.setPlatformName(dlg.getName());
					data.setURL(dlg.getUrl());
					xooNIpsPlatformTableviewer.add(data);
					xooNIpsPlatformTableviewer.reveal(data);
					// The new row is appended last, so selecting the last index selects it. A
					// programmatic Table.select fires no selection event, so setCurrentData has to
					// be called directly.
					xooNIpsPlatformTableviewer.getTable().select(xooNIpsPlatformTableviewer.getTable().getItemCount()-1);
					setCurrentData(data);
				}
			}

			public void widgetDefaultSelected(SelectionEvent e)
			{
				
			}
		});
		
		Button delButton = new Button(rightComposite, SWT.PUSH);
		delButton.setText("delete");
		delButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		delButton.addSelectionListener(new SelectionListener(){

			@Override
			public void widgetSelected(SelectionEvent e)
			{
				XooNIpsPlatformData data;
				IStructuredSelection selection = (IStructuredSelection)xooNIpsPlatformTableviewer.getSelection();
				if (selection == null)
					return;
				
				Object obj = selection.getFirstElement();
				if (obj != null){
					data = (XooNIpsPlatformData)obj;
					if(deleteList == null) deleteList = new ArrayList<XooNIpsPlatformData>();
					// new entries (status 3) were never saved, so they need no delete request
					if(data.getSTATUS() != 3){
						data.setSTATUS(2);
						deleteList.add(data);
					}
					// Every selected entry, new or saved, leaves the viewer; only saved ones are
					// remembered for deletion.
					xooNIpsPlatformTableviewer.remove(data);
				}
				data = null;
				// Clears the form. With no row selected any more, the field listeners this fires
				// find no entry to change.
				setCurrentData(null);
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e)
			{
				
			}
		});
	}
	
	private void createAccountComposite(Composite parent)
	{
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));

		Label nameLabel = new Label(composite, SWT.NONE);
		nameLabel.setText("Platform Name:");

		platformName = new Text(composite, SWT.BORDER);
		platformName.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		platformName.addModifyListener(new ModifyListener(){
			public void modifyText(ModifyEvent e)
			{
				Text text = (Text)e.getSource();

				XooNIpsPlatformData data;
				IStructuredSelection selection = (IStructuredSelection)xooNIpsPlatformTableviewer.getSelection();
				if (selection == null)
					return;
				
				Object obj = selection.getFirstElement();
				if (obj != null){
					data = (XooNIpsPlatformData)obj;
					data.setPlatformName(text.getText());
					// Refreshes just this row so the new name appears in the table at once. The
					// URL, ID and password listeners change values the table does not show, so
					// they skip the refresh.
					xooNIpsPlatformTableviewer.refresh(data);
				}
			}
		});

		Label urlLabel = new Label(composite, SWT.NONE);
		urlLabel.setText("URL:");

		url = new Text(composite, SWT.BORDER);
		url.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		url.addModifyListener(new ModifyListener(){
			public void modifyText(ModifyEvent e)
			{
				Text text = (Text)e.getSource();

				XooNIpsPlatformData data;
				IStructuredSelection selection = (IStructuredSelection)xooNIpsPlatformTableviewer.getSelection();
				if (selection == null)
					return;
				
				Object obj = selection.getFirstElement();
				if (obj != null){
					data = (XooNIpsPlatformData)obj;
					data.setURL(text.getText());
				}
			}
		});

		Label versionLabel = new Label(composite, SWT.NONE);
		versionLabel.setText("Version:");

		// The item order must match the index checks in the listener below and in setCurrentData:
		// index 0 is "3.3" and index 1 is "3.4".
		xoonipsVersion = new Combo(composite, SWT.READ_ONLY);
		xoonipsVersion.add("3.3");
		xoonipsVersion.add("3.4");
		xoonipsVersion.addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				XooNIpsPlatformData data;
				IStructuredSelection selection = (IStructuredSelection)xooNIpsPlatformTableviewer.getSelection();
				if (selection == null)
					return;
				
				Object obj = selection.getFirstElement();
				if (obj != null){
					data = (XooNIpsPlatformData)obj;
					// Maps the combo index back to the version string. Example: choosing the
					// second item stores "3.4"; no other index exists in this read-only combo.
					if(((Combo)e.getSource()).getSelectionIndex() == 0){
						data.setVersion("3.3");
					}else if(((Combo)e.getSource()).getSelectionIndex() == 1){
						data.setVersion("3.4");
					}
				}
			}
		});

		Group accountGr = new Group(composite, SWT.NONE);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 2;
		accountGr.setLayoutData(gd);
		accountGr.setLayout(new GridLayout(2, false));
		
		Label usernameLabel = new Label(accountGr, SWT.NONE);
		usernameLabel.setText("ID:");

		username = new Text(accountGr, SWT.BORDER);
		username.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		username.addModifyListener(new ModifyListener(){
			public void modifyText(ModifyEvent e)
			{
				Text text = (Text)e.getSource();

				XooNIpsPlatformData data;
				IStructuredSelection selection = (IStructuredSelection)xooNIpsPlatformTableviewer.getSelection();
				if (selection == null)
					return;
				
				Object obj = selection.getFirstElement();
				if (obj != null){
					data = (XooNIpsPlatformData)obj;
					data.setUserName(text.getText());
				}
			}
		});

		Label passwdLabel = new Label(accountGr, SWT.NONE);
		passwdLabel.setText("Password:");

		passwd = new Text(accountGr, SWT.BORDER);
		// Masks the password by default. The checkbox below only switches the echo character; the
		// stored value is the same either way.
		passwd.setEchoChar('*');
		passwd.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		passwd.addModifyListener(new ModifyListener(){
			public void modifyText(ModifyEvent e)
			{
				Text text = (Text)e.getSource();

				XooNIpsPlatformData data;
				IStructuredSelection selection = (IStructuredSelection)xooNIpsPlatformTableviewer.getSelection();
				if (selection == null)
					return;
				
				Object obj = selection.getFirstElement();
				if (obj != null){
					data = (XooNIpsPlatformData)obj;
					data.setPasswd(text.getText());
				}
			}
		});

		check = new Button(accountGr, SWT.CHECK);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 2;
		check.setLayoutData(gd);
		check.setText("Show Password");
		check.addSelectionListener(new SelectionListener(){

			@Override
			public void widgetSelected(SelectionEvent e)
			{
				if(check.getSelection()){
					// An echo character of '\0' turns masking off, so the password shows as typed.
					passwd.setEchoChar('\0');
				}else{
					passwd.setEchoChar('*');
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e)
			{
				
			}
		});

		autofill = new Button(accountGr, SWT.CHECK);
		autofill.setSelection(false);
		autofill.setText("AutoFill");
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 2;
		autofill.setLayoutData(gd);
		autofill.addSelectionListener(new SelectionListener(){

			@Override
			public void widgetDefaultSelected(SelectionEvent e)
			{
				
			}

			@Override
			public void widgetSelected(SelectionEvent e)
			{
				// setSelection calls from setCurrentData fire no selection event, so showing an
				// entry never writes its flag back; only a user click reaches this code.
				Button button = (Button)e.getSource();

				XooNIpsPlatformData data;
				IStructuredSelection selection = (IStructuredSelection)xooNIpsPlatformTableviewer.getSelection();
				if (selection == null)
					return;
				
				Object obj = selection.getFirstElement();
				if (obj != null){
					data = (XooNIpsPlatformData)obj;
					data.setAutoFill(button.getSelection());
				}
			}
		});
	}
	
	//データを選択したときのデータ表示
	private void setCurrentData(XooNIpsPlatformData data){
		// Called with the clicked entry, with a freshly created entry, or with null at startup and
		// after a delete.
		if(data != null){
			platformName.setText(data.getPlatformName());
			url.setText(data.getURL());
			username.setText(data.getUserName());
			passwd.setText(data.getPasswd());
			autofill.setSelection(data.isAutoFill());
			if(data.getVersion().equals("3.3")){
				xoonipsVersion.select(0);
			}else if(data.getVersion().equals("3.4")){
				xoonipsVersion.select(1);
			}else{
				// A version other than "3.3" or "3.4" leaves the combo blank instead of keeping
				// the previous entry's choice.
				xoonipsVersion.deselectAll();
			}
		}else{
			//nullのときは全部初期化
			platformName.setText("");
			url.setText("");
			username.setText("");
			passwd.setText("");
			autofill.setSelection(false);
			xoonipsVersion.deselectAll();
		}
	}
	
	private class ViewLabelProvider extends LabelProvider implements ITableLabelProvider
	{
		@Override
		public String getColumnText(Object obj, int index)
		{
			// Every column shows the platform name. Any other object falls back to
			// LabelProvider.getText, which uses its toString.
			if(obj instanceof XooNIpsPlatformData){
				return ((XooNIpsPlatformData)obj).getPlatformName();
			}else return getText(obj);
		}

		@Override
		public Image getColumnImage(Object obj, int index)
		{
			return null;
		}

		@Override
		public Image getImage(Object obj)
		{
			// Every row gets the same image, which is owned by the workbench and so is not
			// disposed here.
			return PlatformUI.getWorkbench().getSharedImages().getImage("IMG_OBJ_ELEMENTS");
		}
	}
	
	public class InputPlatformDialog extends Dialog
	{
		private Text	nameText = null;
		private Text	urlText = null;
		
		private String	name = null;
		private String	url = null;
		
		protected InputPlatformDialog(Shell parentShell, String name, String url)
		{
			super(parentShell);
			
			// Null arguments become "", so buttonPressed always has a non-null value to restore
			// into a field left empty.
			if(name != null)
				this.name = name;
			else
				this.name = "";
			if(url != null)
				this.url = url;
			else
				this.url = "";
			
		}
		
		public String getName(){ return name; }
		public String getUrl(){ return url; }

	    protected Point getInitialSize() {
	        // Opens the dialog at a fixed 480 by 180 pixels.
	        return new Point(480, 180);
	    }

	    @Override
	    protected Control createDialogArea(Composite parent)
		{
	    	parent.setLayout(new GridLayout(1, false));
	        Composite composite = (Composite) super.createDialogArea(parent);
	        composite.setLayout(new GridLayout(2, false));
	        GridData gd = new GridData(GridData.FILL_BOTH);
	        composite.setLayoutData(gd);

			Label label1 = new Label(composite, SWT.RIGHT);
			label1.setText("Platform Name:");
			nameText = new Text(composite, SWT.BORDER);
			nameText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			if(name != null) nameText.setText(name);

			Label label2 = new Label(composite, SWT.RIGHT);
			label2.setText("URL:");
			urlText = new Text(composite, SWT.BORDER);
			urlText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			if(url != null) urlText.setText(url);

			return composite;
		}
		//ボタンの作成
		protected void createButtonsForButtonBar(Composite parent)
		{
			createButton(parent, OK, IDialogConstants.OK_LABEL, true);
			createButton(parent, CANCEL, IDialogConstants.CANCEL_LABEL, false);
		}
		
		@Override
		protected void buttonPressed(int buttonId)
		{
			if(buttonId == OK){
				// Example: pressing OK with an empty name field refills it with the value the
				// dialog opened with (here "") and returns without closing, so the dialog stays
				// open until both fields have text. The name is stored before the URL is checked,
				// so a rejected URL still keeps the newly typed name.
				if(nameText.getText().length() <= 0){
					nameText.setText(name);
					return;
				}else{
					name = nameText.getText();
				}
				if(urlText.getText().length() <= 0){
					urlText.setText(url);
					return;
				}else{
					url = urlText.getText();
				}
			}
			
			// Cancel skips the checks and closes with its own code, which open() returns to the
			// new-button handler.
			setReturnCode(buttonId);
			close();
			super.buttonPressed(buttonId);
		}
	}
	
	//保存
	private void DoSave()
	{
		// Requests are gathered in the order add, update, delete, and all of them go out together
		// in one updateDocuments call, made only when at least one list is non-empty.
		ArrayList<Request>	reqs = new ArrayList<Request>();
		ArrayList<Document>	addDocs = new ArrayList<Document>();
		ArrayList<Document>	updDocs = new ArrayList<Document>();

		XooNIpsPlatformData	data;
		for (int j = 0; j < xooNIpsPlatformTableviewer.getTable().getItemCount(); j++)
		{
			data = (XooNIpsPlatformData)xooNIpsPlatformTableviewer.getElementAt(j);
			// status 3: new entry, 1: updated entry, 0: saved
			switch(data.getSTATUS())
			{
			case 3:
				addDocs.add(data.getDoc(true));
				// The status is reset to 0 after packaging so that a later save, such as pressing
				// Apply and then OK, does not send the same entry again. Status 0 and any other
				// unlisted value fall to default and are skipped.
				data.setSTATUS(0);
				break;
			case 1:
				updDocs.add(data.getDoc(true));
				data.setSTATUS(0);
				break;
			default:
				break;
			}
		}
		
		if(addDocs.size() > 0)
			reqs.add(new Request(1, addDocs, "account"));
		if(updDocs.size() > 0)
			reqs.add(new Request(3, updDocs, "account"));
		
		ArrayList<Document> delDocs = new ArrayList<Document>();
		if(deleteList != null && deleteList.size() > 0){
			for(int i=0; i<deleteList.size(); i++){
				data = deleteList.get(i);
				// Deleted entries are built with getDoc(false), while added and updated entries
				// use getDoc(true).
				delDocs.add(data.getDoc(false));
			}
			// Clearing the list here means each removed entry goes into a delete request only
			// once.
			deleteList.clear();
		}
		
		if(delDocs.size() > 0)
			reqs.add(new Request(2, delDocs, "account"));

		if(reqs.size() > 0){
			// The second argument is a fixed identifier string passed along with the requests.
			FrameworkPlugin.updateDocuments(reqs, "jp.quadevex.concierge.plugin.xoonipslink2.preferences.XoonipsLinkPreferencePage");
		}
		
		reqs.clear();
		reqs = null;
	}
	
	//読込
	private void DoOpen()
	{
		// Reads the stored documents under the key "xoonipsplatform" and adds one row per
		// document, in the order they are returned.
		ArrayList<Document>	al = AccountsDomImpl.getAccountDocuments("xoonipsplatform");
		for(int i=0; i<al.size(); i++){
			Document doc = al.get(i);
			XooNIpsPlatformData data = new XooNIpsPlatformData(doc);
			xooNIpsPlatformTableviewer.add(data);
		}

	}
	
	private ArrayList<XooNIpsPlatformData> LoadXooNIpsPlatforms()
	{
		InputStream is = null;
		try {
			URL url = null;
			// The listing is fetched again from a fixed remote address each time Load is pressed;
			// nothing is cached.
			url = new URL("http://www.neuroinf.jp/modules/platforms/?mode=opml&ml_lang=en");
			is = url.openStream();
			SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
			// Turns validation on and switches off external general and parameter entities, so
			// entity references in the fetched document are not fetched from elsewhere.
			saxParserFactory.setValidating(true);//バリデーションを指定
			saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser saxParser = saxParserFactory.newSAXParser();
			InputSource inputSource = new InputSource(is);
			XooNIpsPlatformsSAX xs = new XooNIpsPlatformsSAX();
			saxParser.parse(inputSource, xs);
			is.close();
			return xs.getPlatformList();
		} catch (Exception e) {
			System.err.println(e.getMessage());
			return null;
		} finally {
			if(is != null) try { is.close(); } catch (IOException ex) {}
		}
	}
	
	public class XooNIpsPlatformsSAX extends DefaultHandler
	{
		private ArrayList<XooNIpsPlatformData> list = null;

		@Override
		public void startDocument(){}
		@Override
		public void startElement(String namespaceURI, String localName, String qName, Attributes atts){
			// Only outline elements count, and those flagged isComment="true" are skipped.
			if(qName.equals("outline")){
				String isComment = atts.getValue("isComment");
				if(isComment != null && isComment.equals("true"))
					return;
				String system = atts.getValue("system");
				// The system attribute must start with lowercase "xoonips". Examples:
				// "xoonips-3.4.2" gives version 3.4 and "xoonips 3.3" gives 3.3, while
				// "xoonips-3.5" is still listed but gets no version set.
				if(system != null && system.startsWith("xoonips")){
					String text = atts.getValue("text");
					String url = atts.getValue("url");
					String banner = atts.getValue("banner");
					String description = atts.getValue("description");
					// Text and URL default to "", so the load handler's case-insensitive URL
					// comparison always has a non-null fetched value; banner and description may
					// stay null.
					if(text == null) text = "";
					if(url == null) url = "";
					XooNIpsPlatformData data = new XooNIpsPlatformData();
					data.setPlatformName(text);
					data.setURL(url);
					if(system.startsWith("xoonips-3.3")){
						data.setVersion("3.3");
					}else if(system.startsWith("xoonips 3.3")){
						data.setVersion("3.3");
					}else if(system.startsWith("xoonips-3.4")){
						data.setVersion("3.4");
					}
					data.setBanner(banner);
					data.setDescription(description);
					// The list stays null when no element matches, and the caller treats that the
					// same way as a failed fetch.
					if(list == null)
						list = new ArrayList<XooNIpsPlatformData>();
					list.add(data);
				}
			}
		}
		@Override
		public void characters(char[] ch, int start, int length) {}
		@Override
		public void endElement(String namespaceURI, String localName, String qName) {}
		@Override
		public void endDocument() {}
		
		public ArrayList<XooNIpsPlatformData> getPlatformList(){ return list; }
	}
}
