/*
 * Gathers data documents dropped onto a table and writes them out as a ZIP archive holding one XML
 * item record per document plus the files those documents point to. createPartControl builds a
 * connect bar, three tabbed trees and the item table, then runs makeActions,
 * contributeToActionBars and InitializeSettings in that order, because each relies on what the
 * earlier steps created. The table's input ArrayList is the shared state: drops append to it, the
 * delete action and Update remove from it, and a fully successful export clears it. Upload leads
 * to DoExport, which asks createXooNIpsImportDocument to pick a paper, book or conference builder
 * by the plugin ID of the document's type. DoExport then hands every built record to
 * CreateZipFileWithHead.
 */
package jp.quadevex.concierge.plugin;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import jp.quadevex.concierge.framework.ConciergeViewPart;
import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.framework.Request;
import jp.quadevex.concierge.parser.IParserPlugin;
import jp.quadevex.concierge.parser.ITypeParser;
import jp.quadevex.concierge.plugin.xoonipsclient.preferences.XooNIpsPlatformData;
import jp.quadevex.concierge.util.AccountsDomImpl;
import jp.quadevex.concierge.util.DataDomImpl;
import jp.quadevex.concierge.util.DataDomTransfer;
import jp.quadevex.concierge.util.DomImpl;
import jp.quadevex.concierge.util.TypeDomImpl;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Drop, delete, Update and a successful DoExport each edit the ArrayList held as itemTableViewer's
 * input in place and then reset or clear that input, so one list object is both the data store and
 * what the viewer shows.
 */
public class XooNIpsClient extends ConciergeViewPart {
	
	/**
	 * Set on entry to createPartControl; the connect dialog, the upload action and DoExport take
	 * their shell from it, so it must not be read before that call.
	 */
	private Composite _parent = null;

	/**
	 * Rows are org.w3c.dom Documents kept in an ArrayList input; TableViewContentProvider and
	 * TableViewLabelProvider both rely on that shape.
	 */
	private TableViewer itemTableViewer = null;
	/**
	 * One tree viewer per tab in createIndexTreePart; InitializeSettings sets an input only on
	 * privateTreeViewer, so the public and group trees stay empty in this class.
	 */
	private TreeViewer publicTreeViewer = null;
	private TreeViewer privateTreeViewer = null;
	private TreeViewer groupTreeViewer = null;
	/**
	 * Shows the URL accepted by the connect dialog; nothing else in this class reads it back.
	 */
	private Label urlLabel = null;

	/**
	 * Both are built by makeActions. The Upload button in createItemPart calls uploadAction.run(),
	 * which works because createPartControl calls makeActions before the user can press the
	 * button.
	 */
	private Action deleteAction = null;
	private Action uploadAction = null;
	
	/**
	 * Toolbar action that opens the preference page with ID
	 * jp.quadevex.concierge.plugin.XooNIpsClientPlatform.
	 */
	private Action openPreferenceAction = null;
	
	/**
	 * Column indexes passed to getColumnText; they must match the positions in tableHead, because
	 * createItemPart creates column i from tableHead[i]. Reordering the array without changing
	 * these constants would put, for example, dates under the ID heading.
	 */
	private final static int ID_INDEX = 0;
	private final static int CONTENTS_INDEX = 1;
	private final static int FILE_INDEX = 2;
	private final static int TYPE_INDEX = 3;
	private final static int DATE_INDEX = 4;
	private String tableHead[] = {"ID","Contents","File","Type","Date"};
	
	/**
	 * Supplies rows from the viewer input, which must be an ArrayList; rows appear in list order,
	 * so drop order is display order.
	 */
	class TableViewContentProvider implements IStructuredContentProvider{
		
		public void inputChanged(Viewer v, Object oldInput, Object newInput){
		}
		
		public void dispose(){
		}
		
		public Object[] getElements(Object parent){
			return ((ArrayList)parent).toArray();
		}
	}
	
	/**
	 * Fills the five table columns from each data Document using the DomImpl, DataDomImpl and
	 * FrameworkPlugin helpers.
	 */
	class TableViewLabelProvider extends LabelProvider implements ITableLabelProvider{
		/**
		 * Chooses the cell text by column index. The ID column turns DomImpl.getID into decimal
		 * text, the contents column takes all text of the document, and the type column takes the
		 * data type name. Non-Document rows and indexes beyond the five fall through to
		 * LabelProvider.getText, which uses toString.
		 */
		public String getColumnText(Object obj,int index){
			if(obj instanceof Document){
				Document datadoc = (Document)obj;
				if(index==XooNIpsClient.ID_INDEX){
					long id = DomImpl.getID(datadoc);
					return String.valueOf(id);
				}
				else if(index==XooNIpsClient.CONTENTS_INDEX){
					return DataDomImpl.getAllText(datadoc);
				}else if(index==XooNIpsClient.FILE_INDEX){
					// The file column shows the path mapped from the document ID. A null or empty
					// path, or a thrown exception, leaves the cell blank by returning null, and
					// the exception message goes to standard error.
					try{
						String filepath = FrameworkPlugin.getPathFromID(DomImpl.getID(datadoc));
						if(filepath!=null && filepath.length()>0){
							return filepath;
						}
					}catch(Exception e){
						System.err.println(e.getMessage());
					}
					return null;
				}else if(index==XooNIpsClient.TYPE_INDEX){
					return DataDomImpl.getType(datadoc);
				}else if(index==XooNIpsClient.DATE_INDEX){
					// Date(long) reads the last-modified value as milliseconds since the epoch,
					// and toString formats it in the default time zone.
					return new Date(DomImpl.getLastModifiedTime(datadoc)).toString();
				}
			}
			return getText(obj);
		}
		/**
		 * Casts without an instanceof check, so every row must be a Document. Only the file column
		 * gets an icon, the workbench's shared file image, and only when the ID maps to a
		 * non-empty path; every other cell gets none.
		 */
		public Image getColumnImage(Object obj, int index) {
			Document datadoc = (Document)obj;
			if(index==XooNIpsClient.ID_INDEX){
				
			}else if(index==XooNIpsClient.FILE_INDEX){
				String filepath = FrameworkPlugin.getPathFromID(DomImpl.getID(datadoc));
				if(filepath!=null && filepath.length()>0){
					return PlatformUI.getWorkbench().getSharedImages().getImage("IMG_OBJ_FILE");
				}
			}
			return null;
		}
	}
	
	class NameSorter extends ViewerSorter{
		
	}

	/**
	 * Minimal tree node: a parent link, a list of children in insertion order and a display name,
	 * which is null for the invisible root built in InitializeSettings.
	 */
	class TreeObject {
		private TreeObject parent = null;
		private ArrayList<TreeObject> children = null;
		private String name = null;
		
		public TreeObject(TreeObject parent,String name){
			this.parent = parent;
			this.children = new ArrayList<TreeObject>();
			this.name = name;
		}
		public TreeObject getParent() {
			return parent;
		}
		/**
		 * Copies the children into a new array, so callers cannot change the node's list through
		 * the result; addChild is the only way to grow it.
		 */
		public TreeObject[] getChildren() {
			return (TreeObject[])children.toArray(new TreeObject[children.size()]);
		}
		public void addChild(TreeObject to){
			this.children.add(to);
		}
		public boolean hasChildren(){
			if(this.children.size()>0){
				return true;
			}
			return false;
		}
		public String getName(){
			return this.name;
		}
		/**
		 * LabelProvider.getText calls toString, so the tree shows this name.
		 */
		public String toString(){
			return getName();
		}
		/**
		 * No node has an icon; TreeViewLabelProvider passes this null straight through.
		 */
		public Image getImage(){
			return null;
		}
	}
	
	/**
	 * getElements and getChildren both return the input's children, so the root given to setInput
	 * is never shown itself. The root from InitializeSettings, with one child named Private,
	 * displays as a single top-level Private node. Any element that is not a TreeObject yields
	 * null children and no parent.
	 */
	class TreeViewContentProvider implements IStructuredContentProvider,ITreeContentProvider{
		public Object[] getElements(Object inputElement) {
			if(inputElement instanceof TreeObject){
				return ((TreeObject)inputElement).getChildren();
			}
			return null;
		}
		
		public void dispose() {
		}
		
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}
		
		public Object[] getChildren(Object parentElement) {
			if(parentElement instanceof TreeObject){
				return ((TreeObject)parentElement).getChildren();
			}
			return null;
		}
		
		public Object getParent(Object element) {
			if(element instanceof TreeObject){
				return ((TreeObject)element).getParent();
			}
			return null;
		}
		
		public boolean hasChildren(Object element) {
			if(element instanceof TreeObject){
				return ((TreeObject)element).hasChildren();
			}
			return false;
		}
	}
	
	/**
	 * Labels tree nodes. Text comes from toString through getText, and the image cast means every
	 * element must be a TreeObject.
	 */
	class TreeViewLabelProvider extends LabelProvider implements ITableLabelProvider{
		public String getColumnText(Object obj,int index){
			return getText(obj);
		}
		public Image getColumnImage(Object obj, int index) {
			return ((TreeObject)obj).getImage();
		}
	}

	/**
	 * Lays the view out as a one-column grid. A top row for the connect controls stretches
	 * horizontally, then a sash form fills the rest, with the index trees on the left and the item
	 * table on the right.
	 */
	public void createPartControl(Composite parent){
		_parent = parent;
		parent.setLayout(new GridLayout(1,false));
		
		Composite topComposite = new Composite(_parent,SWT.NONE);
		topComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Two columns so the Connect button and the URL label share one row; zero margins line
		// that row up with the sash below it.
		GridLayout gl = new GridLayout(2,false);
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		topComposite.setLayout(gl);
		createTopPart(topComposite);
		
		SashForm sf = new SashForm(_parent,SWT.NONE);
		sf.setLayoutData(new GridData(GridData.FILL_BOTH));
		sf.setLayout(new FillLayout());
		
		Composite leftComposite = new Composite(sf,SWT.NONE);
		GridLayout gl1 = new GridLayout(1,false);
		gl1.marginWidth = 0;
		gl1.marginHeight = 0;
		leftComposite.setLayout(gl1);
		createIndexTreePart(leftComposite);
		
		Composite rightComposite = new Composite(sf,SWT.NONE);
		GridLayout gl2 = new GridLayout(1,false);
		gl2.marginWidth = 0;
		gl2.marginHeight = 0;
		rightComposite.setLayout(gl2);
		createItemPart(rightComposite);
		
		// Splits the sash width 30 to 70, so with 1000 pixels available the trees get about 300
		// and the table about 700.
		sf.setWeights(new int[]{30,70});
		
		// The actions are made before contributeToActionBars adds them to the toolbar.
		// InitializeSettings runs last because it sets input on privateTreeViewer, which
		// createIndexTreePart has built by this point.
		makeActions();
		contributeToActionBars();
		InitializeSettings();
	}

	/**
	 * Modal dialog that collects a URL, user name and password, optionally filled from saved
	 * platform accounts through the combo. Its getters return the empty strings set in the
	 * constructor until OK is accepted, so callers never see null.
	 */
	public class InputPlatformDialog extends Dialog{
		
		private Text urlText = null;
		private Text userText = null;
		private Text passwdText = null;
		private Button saveSignCheckButton = null;
		
		private String url = null;
		private String user = null;
		private String passwd = null;
		private boolean saveSign = false;
		
		/**
		 * Kept parallel to the combo items: combo index i describes platformList.get(i). It stays
		 * null when there are no accounts; the combo then has no items, so no selection can reach
		 * platformList.get.
		 */
		private ArrayList<XooNIpsPlatformData> platformList = null;
		
		protected InputPlatformDialog(Shell parentShell) {
			super(parentShell);
			url = "";
			user = "";
			passwd = "";
			saveSign = false;
		}
		public String getURL(){
			return url;
		}
		public String getUser(){
			return user;
		}
		public String getPasswd(){
			return passwd;
		}
		public boolean isSaveSign(){
			return saveSign;
		}
		/**
		 * Starts the dialog at a fixed 640 by 320 pixels instead of its computed preferred size.
		 */
		protected Point getInitialSize() {
			return new Point(640,320);
		}
		/**
		 * Builds a two-column grid. The platform combo spans both columns, then each of URL, user
		 * and password gets a label and a text field on its own row.
		 */
		protected Control createDialogArea(Composite parent) {
			parent.setLayout(new GridLayout(1,false));
			Composite composite = (Composite)super.createDialogArea(parent);
			composite.setLayout(new GridLayout(2,false));
			composite.setLayoutData(new GridData(GridData.FILL_BOTH));
			
			Combo pfCombo = new Combo(composite,SWT.READ_ONLY);
			pfCombo.setToolTipText("XooNIps Platform");
			// Each account document of type xoonipsplatform becomes one XooNIpsPlatformData and
			// one combo item showing its platform name; a null result leaves the combo empty.
			ArrayList al = AccountsDomImpl.getAllAccountByType("xoonipsplatform");
			if(al!=null){
				for(int i=0;i<al.size();i++){
					Document doc = (Document)al.get(i);
					XooNIpsPlatformData data = new XooNIpsPlatformData(doc);
					if(platformList==null){
						platformList = new ArrayList<XooNIpsPlatformData>();
					}
					platformList.add(data);
					pfCombo.add(data.getPlatformName());
				}
			}
			GridData gd = new GridData(GridData.FILL_HORIZONTAL);
			gd.horizontalSpan = 2;
			pfCombo.setLayoutData(gd);
			pfCombo.addSelectionListener(new SelectionListener(){
				public void widgetDefaultSelected(SelectionEvent e) {
				}
				// For a real selection the URL is copied, while the user name and password are
				// copied only when the entry's auto-fill flag is set; otherwise whatever the user
				// typed stays. An index of -1 means nothing is selected, and nothing changes.
				public void widgetSelected(SelectionEvent e) {
					Combo combo = (Combo)e.getSource();
					int index = combo.getSelectionIndex();
					if(index>=0){
						XooNIpsPlatformData data = (XooNIpsPlatformData)platformList.get(index);
						urlText.setText(data.getURL());
						if(data.isAutoFill()){
							userText.setText(data.getUserName());
							passwdText.setText(data.getPasswd());
						}
					}
				}
			});
			
			Label label0 = new Label(composite,SWT.NONE);
			label0.setText("URL:");
			urlText = new Text(composite,SWT.BORDER);
			urlText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			// Fields are prefilled from the stored values, which are empty strings on first open
			// because the constructor sets them so.
			if(this.url!=null){
				urlText.setText(this.url);
			}
			Label label1 = new Label(composite,SWT.RIGHT);
			label1.setText("User:");
			userText = new Text(composite,SWT.BORDER);
			userText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			if(this.user!=null){
				userText.setText(this.user);
			}
			Label label2 = new Label(composite,SWT.RIGHT);
			label2.setText("Password:");
			passwdText = new Text(composite,SWT.BORDER);
			passwdText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			// Masks each typed character with an asterisk.
			passwdText.setEchoChar('*');
			if(this.passwd!=null){
				passwdText.setText(this.passwd);
			}
			
			return composite;
		}
		protected void createButtonsForButtonBar(Composite parent) {
			// OK is the default button, so pressing Enter in a text field triggers OK.
			createButton(parent,IDialogConstants.OK_ID,IDialogConstants.OK_LABEL,true);
			createButton(parent,IDialogConstants.CANCEL_ID,IDialogConstants.CANCEL_LABEL,false);
		}
		/**
		 * On OK the fields are checked in the order URL, user, password, and the first empty one
		 * ends the press with the dialog still open. Each value is stored as soon as it passes.
		 * With a URL typed and the user field empty, getURL already returns the new URL while
		 * getUser keeps its old value. Cancel skips the checks.
		 */
		protected void buttonPressed(int buttonId) {
			if(buttonId==IDialogConstants.OK_ID){
				if(urlText.getText().length()<=0){
					urlText.setText("");
					return;
				}
				url = urlText.getText();
				if(userText.getText().length()<=0){
					userText.setText("");
					return;
				}
				user = userText.getText();
				if(passwdText.getText().length()<=0){
					passwdText.setText("");
					return;
				}
				passwd = passwdText.getText();
			}
			// The return code is set before close so that open() in createTopPart returns this
			// button ID. OK_ID and Dialog.OK are both 0, which is what that comparison relies on.
			setReturnCode(buttonId);
			close();
			super.buttonPressed(buttonId);
		}
	}
	/**
	 * Adds the Connect button and the URL label to the two-column top row. Only the URL from an
	 * accepted dialog is used here; the user name and password the dialog collected are not read.
	 */
	private void createTopPart(Composite parent){
		Button connectButton = new Button(parent,SWT.NONE);
		connectButton.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING|GridData.VERTICAL_ALIGN_CENTER));
		connectButton.setText("Connect");
		connectButton.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {
				InputPlatformDialog dlg = new InputPlatformDialog(_parent.getShell());
				if(dlg.open()==Dialog.OK){
					urlLabel.setText(dlg.getURL());
				}
			}
		});

		// Starts empty and takes the rest of the row's width, so the button keeps its place
		// whatever URL is shown.
		urlLabel = new Label(parent,SWT.NONE);
		urlLabel.setText("");
		urlLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL|GridData.VERTICAL_ALIGN_CENTER));
	}

	/**
	 * Puts the three trees into a tab folder. Each viewer is created with the tab folder as parent
	 * because CTabItem.setControl requires the control's parent to be that folder. The tab order
	 * Public, Group, Private follows CTabItem creation order, not viewer creation order.
	 */
	private void createIndexTreePart(Composite parent){
		CTabFolder tabFolder = new CTabFolder(parent,SWT.BORDER);
		tabFolder.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		// SWT.SINGLE allows one selected node at a time; the scroll flags add scroll bars when the
		// tree outgrows its pane.
		publicTreeViewer = new TreeViewer(tabFolder,SWT.SINGLE|SWT.H_SCROLL|SWT.V_SCROLL);
		publicTreeViewer.setContentProvider(new TreeViewContentProvider());
		publicTreeViewer.setLabelProvider(new TreeViewLabelProvider());
		publicTreeViewer.getTree().setLayoutData(new GridData(GridData.FILL_BOTH));
		
		groupTreeViewer = new TreeViewer(tabFolder,SWT.SINGLE|SWT.H_SCROLL|SWT.V_SCROLL);
		groupTreeViewer.setContentProvider(new TreeViewContentProvider());
		groupTreeViewer.setLabelProvider(new TreeViewLabelProvider());
		groupTreeViewer.getTree().setLayoutData(new GridData(GridData.FILL_BOTH));
		
		privateTreeViewer = new TreeViewer(tabFolder,SWT.SINGLE|SWT.H_SCROLL|SWT.V_SCROLL);
		privateTreeViewer.setContentProvider(new TreeViewContentProvider());
		privateTreeViewer.setLabelProvider(new TreeViewLabelProvider());
		privateTreeViewer.getTree().setLayoutData(new GridData(GridData.FILL_BOTH));

		CTabItem tabItem0 = new CTabItem(tabFolder,SWT.NONE);
		tabItem0.setText("Public");
		tabItem0.setControl(publicTreeViewer.getControl());
		CTabItem tabItem1 = new CTabItem(tabFolder,SWT.NONE);
		tabItem1.setText("Group");
		tabItem1.setControl(groupTreeViewer.getControl());
		CTabItem tabItem2 = new CTabItem(tabFolder,SWT.NONE);
		tabItem2.setText("Private");
		tabItem2.setControl(privateTreeViewer.getControl());
		
		// The Private tab starts selected, and it is the only tree that InitializeSettings fills.
		tabFolder.setSelection(tabItem2);
	}
	/**
	 * Builds the multi-selection item table, its five columns, the drop target and the Upload
	 * button beneath it.
	 */
	private void createItemPart(Composite parent){
		itemTableViewer = new TableViewer(parent,SWT.FULL_SELECTION|SWT.MULTI|SWT.H_SCROLL|SWT.V_SCROLL);
		itemTableViewer.getTable().setLayoutData(new GridData(GridData.FILL_BOTH));
		itemTableViewer.setContentProvider(new TableViewContentProvider());
		itemTableViewer.setLabelProvider(new TableViewLabelProvider());
		itemTableViewer.getTable().setLinesVisible(true);
		itemTableViewer.getTable().setHeaderVisible(true);
		
		// An identity order, 0,1,2,3,4 for five columns, makes display order equal creation order.
		// Columns are moveable, so a user may drag Date to the front. getColumnText still receives
		// creation index 4 for it, so the content follows its header.
		int[] orders = new int[tableHead.length];
		for(int i=0;i<tableHead.length;i++){
			TableColumn tc = new TableColumn(itemTableViewer.getTable(),SWT.LEFT,i);
			tc.setWidth(150);
			tc.setText(tableHead[i]);
			tc.setMoveable(true);
			tc.setResizable(true);
			orders[i] = i;
		}
		itemTableViewer.getTable().setColumnOrder(orders);
		
		// The table registers only DataDomTransfer and only the move operation, and
		// DropTableAdapter.drop checks the data type again before reading the data.
		DataDomTransfer dataDomTransfer = DataDomTransfer.getInstance();
		Transfer[] transferTypes = new Transfer[]{dataDomTransfer};
		itemTableViewer.addDropSupport(DND.DROP_MOVE,transferTypes,new DropTableAdapter());
		
		// Sits below the table at the right end of the one-column grid and runs the same
		// uploadAction as the action itself.
		Button uploadButton = new Button(parent,SWT.NONE);
		uploadButton.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		uploadButton.setText("Upload");
		uploadButton.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {
				uploadAction.run();
			}
		});
	}
	
	/**
	 * Creates an unnamed root with one child named Private. Because the content provider lists the
	 * root's children, the tree shows Private as its only node.
	 */
	private void InitializeSettings(){
		TreeObject root = new TreeObject(null,null);
		root.addChild(new TreeObject(root,"Private"));
		privateTreeViewer.setInput(root);
	}
	
	/**
	 * Reacts to framework requests for the data collection. A delete request removes that Document
	 * from the table list and reloads the input; an update request refreshes the labels of that
	 * row. Requests for other collections or other commands are ignored. compareTo returning 0
	 * means an exact match with the string data.
	 */
	public void Update(ArrayList requests, Object sender) {
		for(int r=0;r<requests.size();r++){
			Request req = (Request)requests.get(r);
			if(req.collection.compareTo("data")==0){
				Document datadoc = (Document)req.data;
				if(req.command==Request.CMD_DELDOCUMENT){
					// ArrayList.remove(Object) drops the first equal element only; since drops
					// skip documents already present, there is at most one copy to remove. A null
					// input means the table is empty and there is nothing to do.
					ArrayList al = (ArrayList)itemTableViewer.getInput();
					if(al!=null){
						al.remove(datadoc);
						itemTableViewer.setInput(al);
					}
				}else if(req.command==Request.CMD_UPDDOCUMENT){
					// Passing null for the properties makes the viewer refresh every label of that
					// element.
					itemTableViewer.update(datadoc, null);
				}
			}
		}
	}
	
	/**
	 * Handles drops onto the item table and scroll feedback while dragging over it.
	 */
	private class DropTableAdapter extends DropTargetAdapter{
		/**
		 * Appends dropped Documents in their given order, skipping any already in the list
		 * according to contains, which uses equals. With rows A and B and a drop of B and C, the
		 * table becomes A, B, C. A missing input list is created here, so the first drop supplies
		 * the table's list.
		 */
		public void drop(DropTargetEvent e) {
			System.out.println("Drop");
			if(DataDomTransfer.getInstance().isSupportedType(e.currentDataType)){
				ArrayList<Document> al = (ArrayList<Document>)itemTableViewer.getInput();
				if(al==null){
					al = new ArrayList<Document>();
				}
				// The code expects DataDomTransfer to deliver a Document array in e.data.
				Document[] docs = (Document[])e.data;
				for(int i=0;i<docs.length;i++){
					Document datadoc = docs[i];
					if(!al.contains(datadoc)){
						al.add(datadoc);
					}
				}
				// Setting the same list again makes the viewer re-read it and show the new rows.
				itemTableViewer.setInput(al);
			}
		}
		public void dragOver(DropTargetEvent e) {
            // Adds scroll feedback so the table scrolls when the pointer nears its edge during a
            // drag.
            e.feedback |= DND.FEEDBACK_SCROLL;
		}
	}

	/**
	 * Exports the listed data Documents to a ZIP file the user names. Documents whose builder
	 * returns null are skipped; if none remain, the method returns without writing or showing
	 * anything. When every document converted and the write finished, the table is emptied. When
	 * any were skipped, a warning appears and every row, exported or not, stays.
	 */
	public void DoExport(Composite parent,ArrayList datadoclist){
		FileDialog dialog = new FileDialog(parent.getShell(),SWT.SAVE);
		dialog.setFilterNames(new String[]{"ZIP Files","All Files (*.*)"});
		dialog.setFilterExtensions(new String[]{"*.zip","*.*"});
		
		Date dNow = new Date();
		// yyyyMMddHHmmss yields fourteen digits of the current local time, four for the year and
		// two each for month, day, hour, minute and second, so the suggested name is those digits
		// plus .zip.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		dialog.setFileName(dateFormat.format(dNow)+".zip");
		dialog.setText("Export XooNIps ImportFile");
		// open() returns null when the user cancels the dialog, and then nothing is exported.
		String resultPath = dialog.open();
		if(resultPath==null){
			return;
		}
		System.out.println("Save to: "+resultPath);
		ArrayList<XooNIpsImportData> importdoclist = new ArrayList<XooNIpsImportData>();
		boolean skipped = false;
		for(int i=0;i<datadoclist.size();i++){
			Document datadoc = (Document)datadoclist.get(i);
			// The contributor is the operating system user name from the user.name system
			// property, and the language is fixed to eng. The same dNow is passed for both last
			// update and creation time, so both dates in each record are equal.
			XooNIpsImportData xoonipsimportdata = 
				createXooNIpsImportDocument(datadoc,System.getProperty("user.name"),"eng",dNow,dNow);
			if(xoonipsimportdata==null){
				skipped = true;
				continue;
			}
			importdoclist.add(xoonipsimportdata);
		}
		if(importdoclist.size()==0){
			return;
		}
		final File zipFile = new File(resultPath);
		try{
			// The archive is written only when the chosen file's folder is writable; otherwise the
			// method ends without a message.
			if(zipFile.getParentFile().canWrite()){
				CreateZipFileWithHead(importdoclist,zipFile);
				// Returning here before the clear keeps all rows, including those that did export.
				if(skipped){
					MessageDialog.openWarning(parent.getShell(),"Export","Some items could not be exported and remain in the table.");
					return;
				}
				String msg = "Export is successful.";
				MessageDialog.openInformation(parent.getShell(),"Export",msg);
				// Clears the very list the viewer holds and then drops the input, so the table
				// shows nothing and the next drop starts a new list.
				ArrayList al = (ArrayList)itemTableViewer.getInput();
				al.clear();
				al = null;
				itemTableViewer.setInput(null);
			}
		}catch(Exception ex){
		}
	}

	/**
	 * For each import record in order, writes an entry named by its item ID plus .xml holding the
	 * serialized record. On the first pass only, it then adds a files/ directory entry. Then comes
	 * the record's attachment as files/ plus its file ID, when that path is an existing regular
	 * file. Records with item IDs 5 and 7 give 5.xml, files/, the first file, 7.xml, the second
	 * file. The output stream is opened on the first entry, and an error inside one record is
	 * dropped so later records still go in.
	 */
	private void CreateZipFileWithHead(ArrayList<XooNIpsImportData> importdoclist,File outFile){
		ZipOutputStream zosAll = null;
		FileOutputStream fos = null;
		try{
			String filesEntryName = null;
			for(int i=0;i<importdoclist.size();i++){
				XooNIpsImportData xid = (XooNIpsImportData)importdoclist.get(i);
				try{
					Document importdoc = xid.getImportDoc();
					String entryName = String.valueOf(xid.getItemID())+".xml";
					// A Transformer made without a stylesheet copies the DOM unchanged into the
					// byte buffer.
					TransformerFactory tf = TransformerFactory.newInstance();
					Transformer transformer = tf.newTransformer();
					DOMSource domSource = new DOMSource();
					domSource.setNode(importdoc);
					StreamResult result = new StreamResult();
			        ByteArrayOutputStream baos = new ByteArrayOutputStream();
			        result.setOutputStream(baos);
			        transformer.transform(domSource, result);
			        ByteArrayInputStream bais = null;
			        try{
				        byte[] buf = baos.toByteArray();
			        	bais = new ByteArrayInputStream(buf);
			        	// A first pass through createTempZipEntry compresses the bytes into a
			        	// scratch archive. ZipOutputStream then fills the entry's size, compressed
			        	// size and CRC, so the real entry written below carries them in its
			        	// header. That pass consumes the stream, which is why a fresh
			        	// ByteArrayInputStream over the same buffer is made before copying.
			        	ZipEntry ze = createTempZipEntry(entryName,bais);
						if(bais!=null){
							try{bais.close();}catch(Exception e){}
							bais = null;
						}
						// The target file and its ZipOutputStream are created only when the first
						// entry is ready; every later step reuses them.
						if(fos==null){
							fos = new FileOutputStream(outFile);
						}
						if(zosAll==null){
							zosAll = new ZipOutputStream(fos);
						}

					    bais = new ByteArrayInputStream(buf);
						zosAll.putNextEntry(ze);
						// Copies in chunks of up to 1 MiB until read returns -1; a 3 MiB input
						// takes three full chunks and then the end-of-stream read.
						byte[] buff = new byte[1024*1024];
						int count = -1;
						while((count=bais.read(buff,0,1024*1024))!=-1){
							zosAll.write(buff,0,count);
						}
						zosAll.closeEntry();
						buff = null;
			        }catch(Exception e){
			        }
					if(bais!=null){
						try{bais.close();}catch(Exception e){}
						bais = null;
					}
					// Closing a ByteArrayOutputStream has no effect on its bytes; the record has
					// already been written by this point.
					result.getOutputStream().close();
				}catch(Exception e){
					// to next xoonipsimportdata
				}
				// filesEntryName is null only on the first pass, so the directory entry is written
				// once, right after the first record. Passing a null stream gives an entry with no
				// content, and the trailing slash makes ZipEntry.isDirectory true.
				if(filesEntryName==null){
					// zip entry names always use '/' as separator
					filesEntryName = "files/";
					try{
						ZipEntry ze = createTempZipEntry(filesEntryName,null);
						if(fos==null){
							fos = new FileOutputStream(outFile);
						}
						if(zosAll==null){
							zosAll = new ZipOutputStream(fos);
						}
				        zosAll.putNextEntry(ze);
						zosAll.closeEntry();
					}catch(Exception e){
					}
				}
				FileInputStream fis = null;
				BufferedInputStream bis = null;
				try{
					File srcFile = new File(xid.getFilePath());
					// A record whose path does not name an existing regular file gets no file
					// entry in the archive.
					if(srcFile.exists() && srcFile.isFile()){
						fis = new FileInputStream(srcFile);
						bis = new BufferedInputStream(fis);
						// This name has the same form as the file_name attribute built in
						// createXooNIpsImportDocument_Detail_AttachFile, files/ plus the file ID,
						// so the record's XML points at this entry.
						String entryName = filesEntryName+xid.getFileID();
				    	// As with the XML entry, the file is read once to fill the entry's sizes
				    	// and CRC, then both streams are closed and reopened to copy the bytes
				    	// into the real archive.
				    	ZipEntry ze = createTempZipEntry(entryName,bis);
						if(bis!=null){
							try{bis.close();}catch(Exception e){}
							bis = null;
						}
				    	if(fis!=null){
				    		try{fis.close();}catch(Exception e){}
				    		fis = null;
				    	}
						if(fos==null){
							fos = new FileOutputStream(outFile);
						}
						if(zosAll==null){
							zosAll = new ZipOutputStream(fos);
						}
						
						fis = new FileInputStream(srcFile);
						bis = new BufferedInputStream(fis);
						zosAll.putNextEntry(ze);
						byte[] buff = new byte[1024*1024];
						int count = -1;
						while((count=bis.read(buff,0,1024*1024))!=-1){
							zosAll.write(buff,0,count);
						}
						zosAll.closeEntry();
						buff = null;
					}
				}catch(Exception ex){
				}
				if(bis!=null){
					try{bis.close();}catch(Exception e){}
					bis = null;
				}
				if(fis!=null){
					try{fis.close();}catch(Exception e){}
					fis = null;
				}
			}
			// finish writes the central directory that lists every entry; only after it are the
			// ZIP stream and then the file stream closed.
			zosAll.finish();
			if(zosAll!=null){
				try{zosAll.close();}catch(Exception e){}
				zosAll = null;
			}
			if(fos!=null){
				try{fos.close();}catch(Exception e){}
				fos = null;
			}
		}catch(Exception ex){
			// Failures outside the per-record handlers leave as a RuntimeException, which DoExport
			// catches.
			throw new RuntimeException(ex);
		}
	}
	/**
	 * Builds a ZipEntry whose metadata is filled by writing the stream into a throwaway in-memory
	 * archive; the compressed bytes are discarded. The stream is read to its end, so callers must
	 * reopen it before copying the data for real. A null stream gives an entry with no content.
	 * The result is null only when creating the scratch archive itself fails; a failure while
	 * writing the entry is ignored and the entry is returned.
	 */
	private ZipEntry createTempZipEntry(String entryName,InputStream is){
        ByteArrayOutputStream tos = null;
        ZipOutputStream zos = null;
        ZipEntry ze = null;
		try{
			 tos = new ByteArrayOutputStream();
			 zos = new ZipOutputStream(tos);
			try {
				ze = new ZipEntry(entryName);
				zos.putNextEntry(ze);
				if(is!=null){
					byte[] buff = new byte[1024*1024];
					int count = -1;
					while ((count=is.read(buff, 0, 1024*1024)) != -1) {
						zos.write(buff, 0, count);
					}
					buff = null;
				}
				zos.closeEntry();
			} catch (Exception e) {
			}
			// finish completes the scratch archive before both streams are closed.
			zos.finish();
		}catch(Exception exce){
			ze = null;
		}
		if(tos!=null){
			try{tos.close();}catch(Exception e){}
			tos = null;
		}
		if(zos!=null){
			try{zos.close();}catch(Exception e){}
			zos = null;
		}
		return ze;
	}
	
	private XooNIpsImportData createXooNIpsImportDocument(
			Document datadoc,
			String contributor,
			String lang,
			Date last_update_date,
			Date creation_date){
		
		XooNIpsImportData xoonipsimportdata = null;
		
		String name = DataDomImpl.getType(datadoc);
		String xpath = "/type[@name='"+name+"']";
		System.out.println("xpath = "+xpath);
		Request req = new Request(Request.CMD_XPATHQUERY,xpath,"type");
		ArrayList typedocs = FrameworkPlugin.getDefault().getDocumentsOfQuery(req);
		System.out.println("Result size = "+typedocs.size());
		if(typedocs.size()>0){
			Document typedoc = (Document)typedocs.get(0);
			String pluginid = TypeDomImpl.getPluginID(typedoc);
			if(pluginid!=null){
				if(pluginid.equals("jp.quadevex.concierge.plugin.ipapers")){
					xoonipsimportdata = createXooNIpsImportDocument_Paper(typedoc,datadoc,contributor,lang,last_update_date,creation_date);
				}
				else if(pluginid.equals("jp.quadevex.concierge.plugin.ibooks")){
					xoonipsimportdata = createXooNIpsImportDocument_Book(typedoc,datadoc,contributor,lang,last_update_date,creation_date);
				}
				else if(pluginid.equals("jp.quadevex.concierge.plugin.conferencefile")){
					xoonipsimportdata = createXooNIpsImportDocument_Conference(typedoc,datadoc,contributor,lang,last_update_date,creation_date);
				}
			}
		}
		return xoonipsimportdata;
	}
	/**
	 * A DOM document holds one document element, so this must be called once per import document,
	 * before anything else is appended to it.
	 */
	private Element createRootElement(Document importdoc){
		Element e_root = importdoc.createElement("item");
		e_root.setAttribute("version","1.00");
		importdoc.appendChild(e_root);
		return e_root;
	}
	/**
	 * The pattern has no zone and no fraction of a second, so the output is nineteen characters:
	 * the date, a literal T, then the time of day, in the default time zone. A new instance is
	 * made on each call.
	 */
	private SimpleDateFormat newISO8601Format(){
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	}
	/**
	 * Adds a file element under the detail element when the data document's ID maps to an existing
	 * regular file, and registers that file's absolute path with the import record. The element
	 * records the owning item ID, a file type chosen by plugin ID, the file's own name, its
	 * archive name, its length in bytes, its MIME type and an empty caption. A null, empty or
	 * missing path adds nothing.
	 */
	private void createXooNIpsImportDocument_Detail_AttachFile(
			Document typedoc,
			Document datadoc,
			Document importdoc,
			Element e_detail,
			XooNIpsImportData xoonipsimportdata){
		String filepath = FrameworkPlugin.getPathFromID(DomImpl.getID(datadoc));
		System.out.println("filepath = "+filepath);
		if(filepath!=null && filepath.length()>0){
			File file = new File(filepath);
			if(file.exists() && file.isFile()){
				xoonipsimportdata.addAttachment(file.getAbsolutePath());
				Element e_file = importdoc.createElement("file");
				e_file.setAttribute("item_id",String.valueOf(xoonipsimportdata.getItemID()));
				// Stays empty for any plugin ID other than the three listed below.
				String file_type_name = "";
				String pluginid = TypeDomImpl.getPluginID(typedoc);
				if(pluginid!=null){
					if(pluginid.equals("jp.quadevex.concierge.plugin.ipapers")){
						file_type_name = "paper_pdf_reprint";
					}
					else if(pluginid.equals("jp.quadevex.concierge.plugin.ibooks")){
						file_type_name = "book_pdf";
					}
					else if(pluginid.equals("jp.quadevex.concierge.plugin.conferencefile")){
						file_type_name = "conference_paper";
					}
				}
				e_file.setAttribute("file_type_name",file_type_name);
				e_file.setAttribute("original_file_name",file.getName());
				// The archive name uses the same files/ prefix and file ID that
				// CreateZipFileWithHead uses when naming the entry.
				String file_name = "files/" + String.valueOf(xoonipsimportdata.getFileID());
				e_file.setAttribute("file_name",file_name);
				// File.length gives the size in bytes, written as decimal text.
				String filesize = String.valueOf(file.length());
				e_file.setAttribute("file_size",filesize);
				String mimeType = null;
				// The JDK file name map guesses the type from the file name's extension; an
				// unknown extension gives null, which is stored as an empty attribute.
				mimeType = URLConnection.getFileNameMap().getContentTypeFor(file.getAbsolutePath());
				if(mimeType==null){
					mimeType = "";
				}
				e_file.setAttribute("mime_type",mimeType);
				Element elem = importdoc.createElement("caption");
				e_file.appendChild(elem);
				e_detail.appendChild(e_file);
			}
		}
	}
	private void createXooNIpsImportDocument_Detail_ConciergeXML(
			Document typedoc,
			Document datadoc,
			Document importdoc,
			Element e_detail,
			XooNIpsImportData xoonipsimportdata){
		
	}

	//Bulletin
	private XooNIpsImportData createXooNIpsImportDocument_Bulletin(
			Document typedoc,
			Document datadoc,
			String contributor,
			String language,
			Date last_update_date,
			Date creation_date){
		try{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document importdoc = db.newDocument();
			XooNIpsImportData xoonipsimportdata = new XooNIpsImportData(importdoc);
			
			Element e_root = createRootElement(importdoc);
			Element e_basic = importdoc.createElement("basic");
			e_basic.setAttribute("id",String.valueOf(xoonipsimportdata.getItemID()));
			e_root.appendChild(e_basic);

			Element elem = importdoc.createElement("itemtype");
			// The itemtype text names the kind of item; this builder writes xnpbulletin.
			DomImpl.setElementText(elem,"xnpbulletin");
			e_basic.appendChild(elem);
			
			Element elem1 = importdoc.createElement("titles");//アイテムのタイトル
			ArrayList al1 = DomImpl.getElements(datadoc,"Title");
			for(int i=0;i<al1.size();i++){
				Element elem3 = (Element)al1.get(i);
				String typename = elem3.getAttribute("parser");
				IParserPlugin pp = FrameworkPlugin.getParserPlugin(typename);
				if(pp!=null){
					ITypeParser p = pp.createInstance();
					Document schemedoc = p.getScheme();
					Element s_root = schemedoc.getDocumentElement();
					Node s_node = s_root.getFirstChild();
					String value = null;
					ArrayList al2 = DomImpl.getElements(elem3,s_node.getNodeName());
					for(int j=0;j<al2.size();j++){
						value = null;
						Element e = (Element)al2.get(j);
						value = DomImpl.getAllText(e);
						if(value==null){
							value = "";
						}
						Element elem2 = importdoc.createElement("title");//アイテムタイトル
						DomImpl.setElementText(elem2,value);
						elem1.appendChild(elem2);
					}
					p = null;
				}
			}
			e_basic.appendChild(elem1);
				
			Element elem2 = importdoc.createElement("contributor");//アイテム作成者
			DomImpl.setElementText(elem2,contributor);
			e_basic.appendChild(elem2);

			Element elem11 = importdoc.createElement("keywords");//キーワード(一つのアイテムにつき複数)
			ArrayList al11 = DomImpl.getElements(datadoc,"Keywords");
			for(int i=0;i<al11.size();i++){
				Element elem3 = (Element)al11.get(i);
				String typename = elem3.getAttribute("parser");
				IParserPlugin pp = FrameworkPlugin.getParserPlugin(typename);
				if(pp!=null){
					ITypeParser p = pp.createInstance();
					Document schemedoc = p.getScheme();
					Element s_root = schemedoc.getDocumentElement();
					Node s_node = s_root.getFirstChild();
					String value = null;
					ArrayList al2 = DomImpl.getElements(elem3,s_node.getNodeName());
					for(int j=0;j<al2.size();j++){
						value = null;
						Element e = (Element)al2.get(j);
						value = DomImpl.getAllText(e);
						if(value==null){
							value = "";
						}
						Element elem21 = importdoc.createElement("keyword");//アイテムキーワード
						DomImpl.setElementText(elem21,value);
						elem11.appendChild(elem21);
					}
					p = null;
				}
			}
			e_basic.appendChild(elem11);
			
			Element elem3 = importdoc.createElement("description");//アイテム説明
			e_basic.appendChild(elem3);
			
			Element elem4 = importdoc.createElement("doi");//アイテムDOI
			e_basic.appendChild(elem4);
			
			Element elem5 = importdoc.createElement("last_update_date");
			SimpleDateFormat sdf = newISO8601Format();
			String value = sdf.format(last_update_date);
			DomImpl.setElementText(elem5,value);
			e_basic.appendChild(elem5);
			
			Element elem6 = importdoc.createElement("creation_date");
			SimpleDateFormat sdf1 = newISO8601Format();
			String value1 = sdf1.format(creation_date);
			DomImpl.setElementText(elem6,value1);
			e_basic.appendChild(elem6);
			
			Element elem7 = importdoc.createElement("publication_year");//アイテム刊行年
			ArrayList al12 = DomImpl.getElements(datadoc,"Year");
			if(al12.size()>0){
				Element elem31 = (Element)al12.get(0);
				String typename = elem31.getAttribute("parser");
				IParserPlugin pp = FrameworkPlugin.getParserPlugin(typename);
				if(pp!=null){
					ITypeParser p = pp.createInstance();
					Document schemedoc = p.getScheme();
					Element s_root = schemedoc.getDocumentElement();
					Node s_node = s_root.getFirstChild();
					String value2 = null;
					ArrayList al2 = DomImpl.getElements(elem31,s_node.getNodeName());
					if(al2.size()>0){
						Element e = (Element)al2.get(0);
						value2 = DomImpl.getAllText(e);
						if(value2==null){
							value2 = "";
						}
						DomImpl.setElementText(elem7,value2);
					}
					p = null;
				}
			}
			e_basic.appendChild(elem7);
			
			Element elem8 = importdoc.createElement("publication_month");
			// Only a year is taken from the data, so month and day are written as 0.
			String value2 = String.valueOf(0);
			DomImpl.setElementText(elem8,value2);
			e_basic.appendChild(elem8);
			
			Element elem9 = importdoc.createElement("publication_mday");
			String value3 = String.valueOf(0);
			DomImpl.setElementText(elem9,value3);
			e_basic.appendChild(elem9);
			
			Element elem10 = importdoc.createElement("lang");//言語
			DomImpl.setElementText(elem10,language);
			e_basic.appendChild(elem10);

			Element elem12 = importdoc.createElement("url");//アイテムURL
			e_basic.appendChild(elem12);

			Element elem13 = importdoc.createElement("changelogs");
			e_basic.appendChild(elem13);
			
			Element e_detail = importdoc.createElement("detail");
			e_detail.setAttribute("id", String.valueOf(xoonipsimportdata.getItemID()));
			e_root.appendChild(e_detail);

			//コンテントZipファイルのファイルID
			createXooNIpsImportDocument_Detail_AttachFile(typedoc,datadoc,importdoc,e_detail,xoonipsimportdata);
			
			//コンシェルジュXMLのファイルID
			createXooNIpsImportDocument_Detail_ConciergeXML(typedoc,datadoc,importdoc,e_detail,xoonipsimportdata);

			
		}catch(Exception e){
			System.err.println(e.getMessage());
		}
		return null;
	}

	//Diary
	private XooNIpsImportData createXooNIpsImportDocument_Diary(
			Document typedoc,
			Document datadoc,
			String contributor,
			String lang,
			Date last_update_date,
			Date creation_date){
		
		try{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document importdoc = db.newDocument();
			XooNIpsImportData xoonipsimportdata = new XooNIpsImportData(importdoc);
			
			Element e_root = createRootElement(importdoc);
			Element e_basic = importdoc.createElement("basic");
			e_basic.setAttribute("id",String.valueOf(xoonipsimportdata.getItemID()));
			e_root.appendChild(e_basic);
			
			Element e_detail = importdoc.createElement("detail");
			e_detail.setAttribute("id", String.valueOf(xoonipsimportdata.getItemID()));
			e_root.appendChild(e_detail);

			//コンテントZipファイルのファイルID
			createXooNIpsImportDocument_Detail_AttachFile(typedoc,datadoc,importdoc,e_detail,xoonipsimportdata);
			
			//コンシェルジュXMLのファイルID
			createXooNIpsImportDocument_Detail_ConciergeXML(typedoc,datadoc,importdoc,e_detail,xoonipsimportdata);
		}catch(Exception e){
			System.err.println(e.getMessage());
		}
		return null;
	}

	//File
	private XooNIpsImportData createXooNIpsImportDocument_File(
			Document typedoc,
			Document datadoc,
			String contributor,
			String language,
			Date last_update_date,
			Date creation_date){
		try{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document importdoc = db.newDocument();
			XooNIpsImportData xoonipsimportdata = new XooNIpsImportData(importdoc);
			
			Element e_root = createRootElement(importdoc);
			Element e_basic = importdoc.createElement("basic");
			e_basic.setAttribute("id",String.valueOf(xoonipsimportdata.getItemID()));
			e_root.appendChild(e_basic);

			Element elem = importdoc.createElement("itemtype");
			// itemtype xnpfile marks the record as a file item; the basic section otherwise
			// follows the same steps as the other builders.
			DomImpl.setElementText(elem,"xnpfile");
			e_basic.appendChild(elem);
			
			Element elem1 = importdoc.createElement("titles");//アイテムのタイトル
			ArrayList al1 = DomImpl.getElements(datadoc,"Title");
			for(int i=0;i<al1.size();i++){
				Element elem3 = (Element)al1.get(i);
				String typename = elem3.getAttribute("parser");
				IParserPlugin pp = FrameworkPlugin.getParserPlugin(typename);
				if(pp!=null){
					ITypeParser p = pp.createInstance();
					Document schemedoc = p.getScheme();
					Element s_root = schemedoc.getDocumentElement();
					Node s_node = s_root.getFirstChild();
					String value = null;
					ArrayList al2 = DomImpl.getElements(elem3,s_node.getNodeName());
					for(int j=0;j<al2.size();j++){
						value = null;
						Element e = (Element)al2.get(j);
						value = DomImpl.getAllText(e);
						if(value==null){
							value = "";
						}
						Element elem2 = importdoc.createElement("title");//アイテムタイトル
						DomImpl.setElementText(elem2,value);
						elem1.appendChild(elem2);
					}
					p = null;
				}
			}
			e_basic.appendChild(elem1);
				
			Element elem2 = importdoc.createElement("contributor");//アイテム作成者
			DomImpl.setElementText(elem2,contributor);
			e_basic.appendChild(elem2);

			Element elem11 = importdoc.createElement("keywords");//キーワード(一つのアイテムにつき複数)
			ArrayList al11 = DomImpl.getElements(datadoc,"Keywords");
			for(int i=0;i<al11.size();i++){
				Element elem3 = (Element)al11.get(i);
				String typename = elem3.getAttribute("parser");
				IParserPlugin pp = FrameworkPlugin.getParserPlugin(typename);
				if(pp!=null){
					ITypeParser p = pp.createInstance();
					Document schemedoc = p.getScheme();
					Element s_root = schemedoc.getDocumentElement();
					Node s_node = s_root.getFirstChild();
					String value = null;
					ArrayList al2 = DomImpl.getElements(elem3,s_node.getNodeName());
					for(int j=0;j<al2.size();j++){
						value = null;
						Element e = (Element)al2.get(j);
						value = DomImpl.getAllText(e);
						if(value==null){
							value = "";
						}
						Element elem21 = importdoc.createElement("keyword");//アイテムキーワード
						DomImpl.setElementText(elem21,value);
						elem11.appendChild(elem21);
					}
					p = null;
				}
			}
			e_basic.appendChild(elem11);
			
			Element elem3 = importdoc.createElement("description");//アイテム説明
			e_basic.appendChild(elem3);
			
			Element elem4 = importdoc.createElement("doi");//アイテムDOI
			e_basic.appendChild(elem4);
			
			Element elem5 = importdoc.createElement("last_update_date");
			SimpleDateFormat sdf = newISO8601Format();
			String value = sdf.format(last_update_date);
			DomImpl.setElementText(elem5,value);
			e_basic.appendChild(elem5);
			
			Element elem6 = importdoc.createElement("creation_date");
			SimpleDateFormat sdf1 = newISO8601Format();
			String value1 = sdf1.format(creation_date);
			DomImpl.setElementText(elem6,value1);
			e_basic.appendChild(elem6);
			
			Element elem7 = importdoc.createElement("publication_year");//アイテム刊行年
			ArrayList al12 = DomImpl.getElements(datadoc,"Year");
			if(al12.size()>0){
				Element elem31 = (Element)al12.get(0);
				String typename = elem31.getAttribute("parser");
				IParserPlugin pp = FrameworkPlugin.getParserPlugin(typename);
				if(pp!=null){
					ITypeParser p = pp.createInstance();
					Document schemedoc = p.getScheme();
					Element s_root = schemedoc.getDocumentElement();
					Node s_node = s_root.getFirstChild();
					String value2 = null;
					ArrayList al2 = DomImpl.getElements(elem31,s_node.getNodeName());
					if(al2.size()>0){
						Element e = (Element)al2.get(0);
						value2 = DomImpl.getAllText(e);
						if(value2==null){
							value2 = "";
						}
						DomImpl.setElementText(elem7,value2);
					}
					p = null;
				}
			}
			e_basic.appendChild(elem7);
			
			Element elem8 = importdoc.createElement("publication_month");
			String value2 = String.valueOf(0);
			DomImpl.setElementText(elem8,value2);
			e_basic.appendChild(elem8);
			
			Element elem9 = importdoc.createElement("publication_mday");
			String value3 = String.valueOf(0);
			DomImpl.setElementText(elem9,value3);
			e_basic.appendChild(elem9);
			
			Element elem10 = importdoc.createElement("lang");//言語
			DomImpl.setElementText(elem10,language);
			e_basic.appendChild(elem10);

			Element elem12 = importdoc.createElement("url");//アイテムURL
			e_basic.appendChild(elem12);

			Element elem13 = importdoc.createElement("changelogs");
			e_basic.appendChild(elem13);
			
			Element e_detail = importdoc.createElement("detail");
			e_detail.setAttribute("id", String.valueOf(xoonipsimportdata.getItemID()));
			e_root.appendChild(e_detail);

			//コンテントZipファイルのファイルID
			createXooNIpsImportDocument_Detail_AttachFile(typedoc,datadoc,importdoc,e_detail,xoonipsimportdata);
			
			//コンシェルジュXMLのファイルID
			createXooNIpsImportDocument_Detail_ConciergeXML(typedoc,datadoc,importdoc,e_detail,xoonipsimportdata);

			
		}catch(Exception e){
			System.err.println(e.getMessage());
		}
		return null;
	}
	

	//Book
	private XooNIpsImportData createXooNIpsImportDocument_Book(
			Document typedoc,
			Document datadoc,
			String contributor,
			String language,
			Date last_update_date,
			Date creation_date){
		// Any exception while building prints its message and returns null, which DoExport treats
		// as a skipped item.
		try{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document importdoc = db.newDocument();
			// The import data object is created first because its item ID is written into the id
			// attributes of both basic and detail.
			XooNIpsImportData xoonipsimportdata = new XooNIpsImportData(importdoc);

			Element e_root = createRootElement(importdoc);
			Element e_basic = importdoc.createElement("basic");
			e_basic.setAttribute("id",String.valueOf(xoonipsimportdata.getItemID()));
			e_root.appendChild(e_basic);

			Element elem = importdoc.createElement("itemtype");
			DomImpl.setElementText(elem,"xnpbook");
			e_basic.appendChild(elem);
			
			Element elem1 = importdoc.createElement("titles");//アイテムのタイトル
			// Each Title field names a parser plugin in its parser attribute. The plugin's scheme
			// document gives, as the node name of its root's first child, the tag to collect
			// inside the field, and every such element's text becomes one title. If that first
			// child were named v, a Title holding two v elements would give two title elements.
			// Fields whose parser is not registered are skipped.
			ArrayList al1 = DomImpl.getElements(datadoc,"Title");
			for(int i=0;i<al1.size();i++){
				Element elem3 = (Element)al1.get(i);
				String typename = elem3.getAttribute("parser");
				IParserPlugin pp = FrameworkPlugin.getParserPlugin(typename);
				if(pp!=null){
					ITypeParser p = pp.createInstance();
					Document schemedoc = p.getScheme();
					Element s_root = schemedoc.getDocumentElement();
					Node s_node = s_root.getFirstChild();
					String value = null;
					ArrayList al2 = DomImpl.getElements(elem3,s_node.getNodeName());
					for(int j=0;j<al2.size();j++){
						value = null;
						Element e = (Element)al2.get(j);
						value = DomImpl.getAllText(e);
						if(value==null){
							value = "";
						}
						Element elem2 = importdoc.createElement("title");//アイテムタイトル
						DomImpl.setElementText(elem2,value);
						elem1.appendChild(elem2);
					}
					p = null;
				}
			}
			e_basic.appendChild(elem1);
				
			Element elem2 = importdoc.createElement("contributor");//アイテム作成者
			DomImpl.setElementText(elem2,contributor);
			e_basic.appendChild(elem2);

			Element elem11 = importdoc.createElement("keywords");//キーワード(一つのアイテムにつき複数)
			// Keywords use the same scheme lookup as titles, one keyword element per matching
			// element.
			ArrayList al11 = DomImpl.getElements(datadoc,"Keywords");
			for(int i=0;i<al11.size();i++){
				Element elem3 = (Element)al11.get(i);
				String typename = elem3.getAttribute("parser");
				IParserPlugin pp = FrameworkPlugin.getParserPlugin(typename);
				if(pp!=null){
					ITypeParser p = pp.createInstance();
					Document schemedoc = p.getScheme();
					Element s_root = schemedoc.getDocumentElement();
					Node s_node = s_root.getFirstChild();
					String value = null;
					ArrayList al2 = DomImpl.getElements(elem3,s_node.getNodeName());
					for(int j=0;j<al2.size();j++){
						value = null;
						Element e = (Element)al2.get(j);
						value = DomImpl.getAllText(e);
						if(value==null){
							value = "";
						}
						Element elem21 = importdoc.createElement("keyword");//アイテムキーワード
						DomImpl.setElementText(elem21,value);
						elem11.appendChild(elem21);
					}
					p = null;
				}
			}
			e_basic.appendChild(elem11);
			
			// description and doi are written empty for books.
			Element elem3 = importdoc.createElement("description");//アイテム説明
			e_basic.appendChild(elem3);
			
			Element elem4 = importdoc.createElement("doi");//アイテムDOI
			e_basic.appendChild(elem4);

			Element elem5 = importdoc.createElement("last_update_date");
			SimpleDateFormat sdf = newISO8601Format();
			String value = sdf.format(last_update_date);
			DomImpl.setElementText(elem5,value);
			e_basic.appendChild(elem5);
			
			Element elem6 = importdoc.createElement("creation_date");
			SimpleDateFormat sdf1 = newISO8601Format();
			String value1 = sdf1.format(creation_date);
			DomImpl.setElementText(elem6,value1);
			e_basic.appendChild(elem6);
			
			// Only the first matching element of the first Year field is read; value2 stays null
			// when there is none.
			String value2 = null;
			ArrayList al12 = DomImpl.getElements(datadoc,"Year");
			if(al12.size()>0){
				Element elem31 = (Element)al12.get(0);
				String typename = elem31.getAttribute("parser");
				IParserPlugin pp = FrameworkPlugin.getParserPlugin(typename);
				if(pp!=null){
					ITypeParser p = pp.createInstance();
					Document schemedoc = p.getScheme();
					Element s_root = schemedoc.getDocumentElement();
					Node s_node = s_root.getFirstChild();
					ArrayList al2 = DomImpl.getElements(elem31,s_node.getNodeName());
					if(al2.size()>0){
						Element e = (Element)al2.get(0);
						value2 = DomImpl.getAllText(e);
						if(value2==null){
							value2 = "";
						}
					}
					p = null;
				}
			}
			String year = null;
			String month = null;
			String day = null;
			// The text is split on hyphens into year, month and day. Three parts a-b-c fill all
			// three; one part fills the year and leaves month and day 0; no Year value gives 0 for
			// all three. An empty string splits into one empty part, so the year is then written
			// empty.
			String[] values = (value2!=null)?value2.split("-"):new String[0];
			if(values.length>0){
				year = values[0];
			}
			if(values.length>1){
				month = values[1];
			}
			if(values.length>2){
				day = values[2];
			}
			Element elem7 = importdoc.createElement("publication_year");//アイテム刊行年
			if(year!=null){
				DomImpl.setElementText(elem7,year);
			}else{
				DomImpl.setElementText(elem7,"0");
			}
			e_basic.appendChild(elem7);
			Element elem8 = importdoc.createElement("publication_month");
			if(month!=null){
				DomImpl.setElementText(elem8,month);
			}else{
				DomImpl.setElementText(elem8,"0");
			}
			e_basic.appendChild(elem8);
			Element elem9 = importdoc.createElement("publication_mday");
			if(day!=null){
				DomImpl.setElementText(elem9,day);
			}else{
				DomImpl.setElementText(elem9,"0");
			}
			e_basic.appendChild(elem9);
			
			Element elem10 = importdoc.createElement("lang");//言語
			DomImpl.setElementText(elem10,language);
			e_basic.appendChild(elem10);

			Element elem12 = importdoc.createElement("url");//アイテムURL
			e_basic.appendChild(elem12);

			Element elem13 = importdoc.createElement("changelogs");
			e_basic.appendChild(elem13);
			
			Element e_detail = importdoc.createElement("detail");
			e_detail.setAttribute("id", String.valueOf(xoonipsimportdata.getItemID()));
			e_root.appendChild(e_detail);

			// Book-specific fields come first under detail, then the attachment's file element.
			createXooNIpsImportDocument_Book_Detail(typedoc,datadoc,importdoc,e_detail,xoonipsimportdata);
			createXooNIpsImportDocument_Detail_AttachFile(typedoc,datadoc,importdoc,e_detail,xoonipsimportdata);
			createXooNIpsImportDocument_Detail_ConciergeXML(typedoc,datadoc,importdoc,e_detail,xoonipsimportdata);
			
			return xoonipsimportdata;
			
		}catch(Exception e){
			System.err.println(e.getMessage());
		}
		return null;
	}
	/**
	 * Fills the detail part of a book record: one author element listing every person, an empty
	 * editor, and publisher, isbn and url, each taken from the first element of the first matching
	 * field.
	 */
	private void createXooNIpsImportDocument_Book_Detail(
			Document typedoc,
			Document datadoc,
			Document importdoc,
			Element e_detail,
			XooNIpsImportData xoonipsimportdata){
		
		//Detail
		Element elem = importdoc.createElement("author");//創作者
		String value1 = "";
		// People come from ppl:person elements inside every Author field whose parser is
		// registered; the scheme document is not consulted here, since the tag names are fixed.
		ArrayList al1 = DomImpl.getElements(datadoc,"Author");
		for(int i=0;i<al1.size();i++){
			Element elem3 = (Element)al1.get(i);
			String typename = elem3.getAttribute("parser");
			IParserPlugin pp = FrameworkPlugin.getParserPlugin(typename);
			if(pp!=null){
				ArrayList al2 = DomImpl.getElements(elem3,"ppl:person");
				for(int j=0;j<al2.size();j++){
					String firstname = null;
					String middlename = null;
					String lastname = null;
					String preposition = null;
					Element elem4 = (Element)al2.get(j);
					ArrayList al3 = DomImpl.getElements(elem4,"ppl:firstname");
					firstname = (al3.size()>0)?DomImpl.getElementText((Element)al3.get(0)):"";
					ArrayList al31 = DomImpl.getElements(elem4,"ppl:middlename");
					middlename = (al31.size()>0)?DomImpl.getElementText((Element)al31.get(0)):"";
					ArrayList al32 = DomImpl.getElements(elem4,"ppl:lastname");
					lastname = (al32.size()>0)?DomImpl.getElementText((Element)al32.get(0)):"";
					ArrayList al33 = DomImpl.getElements(elem4,"ppl:preposition");
					preposition = (al33.size()>0)?DomImpl.getElementText((Element)al33.get(0)):"";
					
					// Builds the name as preposition, last, middle, first, with single spaces only
					// between non-empty parts. Parts P, L and F give P L F; only L and F give L F.
					String name = "";
					if(preposition.length()>0){
						name += preposition;
					}
					if(lastname.length()>0){
						if(name.length()>0){
							name += " ";
						}
						name += lastname;
					}
					if(middlename.length()>0){
						if(name.length()>0){
							name += " ";
						}
						name += middlename;
					}
					if(firstname.length()>0){
						if(name.length()>0){
							name += " ";
						}
						name += firstname;
					}
					// Names are joined with commas and no space, so two people give P L F,X, and a
					// person with no name parts is left out entirely.
					if(name.length()>0){
						if(value1.length()>0){
							value1 += ",";
						}
						value1 += name;
					}
					
				}
			}
		}
		DomImpl.setElementText(elem,value1);
		e_detail.appendChild(elem);
		
		Element elem1 = importdoc.createElement("editor");//版責任者
		e_detail.appendChild(elem1);

		Element elem2 = importdoc.createElement("publisher");//発行元
		// The first Publisher field and its first scheme-named element are used; if either is
		// missing, the publisher element stays empty.
		ArrayList al11 = DomImpl.getElements(datadoc,"Publisher");
		if(al11.size()>0){
			Element elem3 = (Element)al11.get(0);
			String typename = elem3.getAttribute("parser");
			IParserPlugin pp = FrameworkPlugin.getParserPlugin(typename);
			if(pp!=null){
				ITypeParser p = pp.createInstance();
				Document schemedoc = p.getScheme();
				Element s_root = schemedoc.getDocumentElement();
				Node s_node = s_root.getFirstChild();
				String value = null;
				ArrayList al2 = DomImpl.getElements(elem3,s_node.getNodeName());
				if(al2.size()>0){
					Element e = (Element)al2.get(0);
					value = DomImpl.getAllText(e);
					if(value==null){
						value = "";
					}
					DomImpl.setElementText(elem2,value);
				}
				p = null;
			}
		}
		e_detail.appendChild(elem2);
	
		Element elem3 = importdoc.createElement("isbn");//アイテムISBN
		ArrayList al12 = DomImpl.getElements(datadoc,"ISBN");
		if(al12.size()>0){
			Element elem31 = (Element)al12.get(0);
			String typename = elem31.getAttribute("parser");
			IParserPlugin pp = FrameworkPlugin.getParserPlugin(typename);
			if(pp!=null){
				ITypeParser p = pp.createInstance();
				Document schemedoc = p.getScheme();
				Element s_root = schemedoc.getDocumentElement();
				Node s_node = s_root.getFirstChild();
				String value = null;
				ArrayList al2 = DomImpl.getElements(elem31,s_node.getNodeName());
				if(al2.size()>0){
					Element e = (Element)al2.get(0);
					value = DomImpl.getAllText(e);
					if(value==null){
						value = "";
					}
					DomImpl.setElementText(elem3,value);
				}
				p = null;
			}
		}
		e_detail.appendChild(elem3);
	
		// This url goes into detail; the url element under basic stays empty for books.
		Element elem4 = importdoc.createElement("url");//アイテムURL
		ArrayList al13 = DomImpl.getElements(datadoc,"URL");
		if(al13.size()>0){
			Element elem31 = (Element)al13.get(0);
			String typename = elem31.getAttribute("parser");
			IParserPlugin pp = FrameworkPlugin.getParserPlugin(typename);
			if(pp!=null){
				ITypeParser p = pp.createInstance();
				Document schemedoc = p.getScheme();
				Element s_root = schemedoc.getDocumentElement();
				Node s_node = s_root.getFirstChild();
				String value = null;
				ArrayList al2 = DomImpl.getElements(elem31,s_node.getNodeName());
				if(al2.size()>0){
					Element e = (Element)al2.get(0);
					value = DomImpl.getAllText(e);
					if(value==null){
						value = "";
					}
					DomImpl.setElementText(elem4,value);
				}
				p = null;
			}
		}
		e_detail.appendChild(elem4);
		
	}

	//Paper
	private XooNIpsImportData createXooNIpsImportDocument_Paper(
			Document typedoc,
			Document datadoc,
			String contributor,
			String language,
			Date last_update_date,
			Date creation_date){
	
		// Builds a paper record: a basic section with titles, keywords, DOI and year, then detail
		// with bibliographic fields and the attachment. Any exception prints its message and
		// returns null.
		try{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document importdoc = db.newDocument();
			XooNIpsImportData xoonipsimportdata = new XooNIpsImportData(importdoc);
			
			Element e_root = createRootElement(importdoc);
			Element e_basic = importdoc.createElement("basic");
			e_basic.setAttribute("id",String.valueOf(xoonipsimportdata.getItemID()));
			e_root.appendChild(e_basic);

			Element elem = importdoc.createElement("itemtype");//アイテムタイプ
			DomImpl.setElementText(elem,"xnppaper");
			e_basic.appendChild(elem);
			
			Element elem1 = importdoc.createElement("titles");//アイテムのタイトル
			ArrayList al1 = DomImpl.getElements(datadoc,"Title");
			for(int i=0;i<al1.size();i++){
				Element elem3 = (Element)al1.get(i);
				String typename = elem3.getAttribute("parser");
				IParserPlugin pp = FrameworkPlugin.getParserPlugin(typename);
				if(pp!=null){
					ITypeParser p = pp.createInstance();
					Document schemedoc = p.getScheme();
					Element s_root = schemedoc.getDocumentElement();
					Node s_node = s_root.getFirstChild();
					String value = null;
					ArrayList al2 = DomImpl.getElements(elem3,s_node.getNodeName());
					for(int j=0;j<al2.size();j++){
						value = null;
						Element e = (Element)al2.get(j);
						value = DomImpl.getAllText(e);
						if(value==null){
							value = "";
						}
						Element elem2 = importdoc.createElement("title");//アイテムタイトル
						DomImpl.setElementText(elem2,value);
						elem1.appendChild(elem2);
					}
					p = null;
				}
			}
			e_basic.appendChild(elem1);
				
			Element elem2 = importdoc.createElement("contributor");//アイテム作成者
			DomImpl.setElementText(elem2,contributor);
			e_basic.appendChild(elem2);

			Element elem11 = importdoc.createElement("keywords");//キーワード(一つのアイテムにつき複数)
			ArrayList al11 = DomImpl.getElements(datadoc,"Keywords");
			for(int i=0;i<al11.size();i++){
				Element elem3 = (Element)al11.get(i);
				String typename = elem3.getAttribute("parser");
				IParserPlugin pp = FrameworkPlugin.getParserPlugin(typename);
				if(pp!=null){
					ITypeParser p = pp.createInstance();
					Document schemedoc = p.getScheme();
					Element s_root = schemedoc.getDocumentElement();
					Node s_node = s_root.getFirstChild();
					String value = null;
					ArrayList al2 = DomImpl.getElements(elem3,s_node.getNodeName());
					for(int j=0;j<al2.size();j++){
						value = null;
						Element e = (Element)al2.get(j);
						value = DomImpl.getAllText(e);
						if(value==null){
							value = "";
						}
						Element elem21 = importdoc.createElement("keyword");//アイテムキーワード
						DomImpl.setElementText(elem21,value);
						elem11.appendChild(elem21);
					}
					p = null;
				}
			}
			e_basic.appendChild(elem11);

			Element elem3 = importdoc.createElement("description");//アイテム説明
			e_basic.appendChild(elem3);
			
			Element elem4 = importdoc.createElement("doi");//アイテムDOI
			// The DOI comes from the first IDs field. Its scheme-named elements are scanned in
			// order for a doi attribute, then a DOI attribute, and the first element with either
			// wins. With no such attribute, the doi element stays empty.
			ArrayList al12 = DomImpl.getElements(datadoc,"IDs");
			if(al12.size()>0){
				Element elem31 = (Element)al12.get(0);
				String typename = elem31.getAttribute("parser");
				IParserPlugin pp = FrameworkPlugin.getParserPlugin(typename);
				if(pp!=null){
					ITypeParser p = pp.createInstance();
					Document schemedoc = p.getScheme();
					Element s_root = schemedoc.getDocumentElement();
					Node s_node = s_root.getFirstChild();
					String value = null;
					ArrayList al2 = DomImpl.getElements(elem31,s_node.getNodeName());
					for(int i=0;i<al2.size();i++){
						Element e = (Element)al2.get(i);
						value = DomImpl.getAttribute(e,"doi");
						if(value==null){
							value = DomImpl.getAttribute(e,"DOI");
						}
						if(value!=null){
							DomImpl.setElementText(elem4,value);
							break;
						}
					}
					p = null;
				}
			}
			e_basic.appendChild(elem4);
			
			Element elem5 = importdoc.createElement("last_update_date");
			SimpleDateFormat sdf = newISO8601Format();
			String value = sdf.format(last_update_date);
			DomImpl.setElementText(elem5,value);
			e_basic.appendChild(elem5);
			
			Element elem6 = importdoc.createElement("creation_date");
			SimpleDateFormat sdf1 = newISO8601Format();
			String value1 = sdf1.format(creation_date);
			DomImpl.setElementText(elem6,value1);
			e_basic.appendChild(elem6);
			
			// Unlike the book builder, the whole Year text is written as the year without
			// splitting, and month and day are fixed to 0 below.
			Element elem7 = importdoc.createElement("publication_year");//アイテム刊行年
			ArrayList al13 = DomImpl.getElements(datadoc,"Year");
			if(al13.size()>0){
				Element elem31 = (Element)al13.get(0);
				String typename = elem31.getAttribute("parser");
				IParserPlugin pp = FrameworkPlugin.getParserPlugin(typename);
				if(pp!=null){
					ITypeParser p = pp.createInstance();
					Document schemedoc = p.getScheme();
					Element s_root = schemedoc.getDocumentElement();
					Node s_node = s_root.getFirstChild();
					String value2 = null;
					ArrayList al2 = DomImpl.getElements(elem31,s_node.getNodeName());
					if(al2.size()>0){
						Element e = (Element)al2.get(0);
						value2 = DomImpl.getAllText(e);
						if(value2==null){
							value2 = "";
						}
						DomImpl.setElementText(elem7,value2);
					}
					p = null;
				}
			}
			e_basic.appendChild(elem7);
			
			Element elem8 = importdoc.createElement("publication_month");
			String value2 = String.valueOf(0);
			DomImpl.setElementText(elem8,value2);
			e_basic.appendChild(elem8);
			
			Element elem9 = importdoc.createElement("publication_mday");
			String value3 = String.valueOf(0);
			DomImpl.setElementText(elem9,value3);
			e_basic.appendChild(elem9);
			
			Element elem10 = importdoc.createElement("lang");//言語
			DomImpl.setElementText(elem10,language);
			e_basic.appendChild(elem10);

			Element elem12 = importdoc.createElement("url");//アイテムURL
			e_basic.appendChild(elem12);

			Element elem13 = importdoc.createElement("changelogs");
			e_basic.appendChild(elem13);

			Element e_detail = importdoc.createElement("detail");
			e_detail.setAttribute("id", String.valueOf(xoonipsimportdata.getItemID()));
			e_root.appendChild(e_detail);
			
			createXooNIpsImportDocument_Paper_Detail(typedoc,datadoc,importdoc,e_detail,xoonipsimportdata);
			
			createXooNIpsImportDocument_Detail_AttachFile(typedoc,datadoc,importdoc,e_detail,xoonipsimportdata);
			
			createXooNIpsImportDocument_Detail_ConciergeXML(typedoc,datadoc,importdoc,e_detail,xoonipsimportdata);
			
			return xoonipsimportdata;
		}catch(Exception e){
			System.err.println(e.getMessage());
		}
		return null;
	}
	/**
	 * Adds authors, journal, volume, number, page, abstract and pubmed_id to the detail element,
	 * each from the matching data field.
	 */
	private void createXooNIpsImportDocument_Paper_Detail(
			Document typedoc,
			Document datadoc,
			Document importdoc,
			Element e_detail,
			XooNIpsImportData xoonipsimportdata){
	
		//Detail
		Element elem1 = importdoc.createElement("authors");
		ArrayList al1 = DomImpl.getElements(datadoc,"Author");
		for(int i=0;i<al1.size();i++){
			Element elem3 = (Element)al1.get(i);
			String typename = elem3.getAttribute("parser");
			IParserPlugin pp = FrameworkPlugin.getParserPlugin(typename);
			if(pp!=null){
				// Authors are read from fixed auth: tags rather than from the scheme, and each
				// person becomes its own author element, unlike the single comma-separated element
				// for books. A person with no name parts still yields an empty author element.
				ArrayList al2 = DomImpl.getElements(elem3,"auth:author");
				for(int j=0;j<al2.size();j++){
					String firstname = null;
					String middlename = null;
					String lastname = null;
					String preposition = null;
					Element elem4 = (Element)al2.get(j);
					ArrayList al3 = DomImpl.getElements(elem4,"auth:firstname");
					firstname = (al3.size()>0)?DomImpl.getElementText((Element)al3.get(0)):"";
					ArrayList al31 = DomImpl.getElements(elem4,"auth:middlename");
					middlename = (al31.size()>0)?DomImpl.getElementText((Element)al31.get(0)):"";
					ArrayList al32 = DomImpl.getElements(elem4,"auth:lastname");
					lastname = (al32.size()>0)?DomImpl.getElementText((Element)al32.get(0)):"";
					ArrayList al33 = DomImpl.getElements(elem4,"auth:preposition");
					preposition = (al33.size()>0)?DomImpl.getElementText((Element)al33.get(0)):"";
					
					String value = "";
					if(preposition.length()>0){
						value += preposition;
					}
					if(lastname.length()>0){
						if(value.length()>0){
							value += " ";
						}
						value += lastname;
					}
					if(middlename.length()>0){
						if(value.length()>0){
							value += " ";
						}
						value += middlename;
					}
					if(firstname.length()>0){
						if(value.length()>0){
							value += " ";
						}
						value += firstname;
					}
					Element elem2 = importdoc.createElement("author");
					DomImpl.setElementText(elem2,value);
					elem1.appendChild(elem2);
				}
			}
		}
		e_detail.appendChild(elem1);
		
		Element elem = importdoc.createElement("journal");//Journal
		// journal, volume, number, page and abstract each take the first scheme-named element of
		// the first field with that name; a missing field leaves the element empty.
		ArrayList al11 = DomImpl.getElements(datadoc,"Journal");
		if(al11.size()>0){
			Element elem3 = (Element)al11.get(0);
			String typename = elem3.getAttribute("parser");
			IParserPlugin pp = FrameworkPlugin.getParserPlugin(typename);
			if(pp!=null){
				ITypeParser p = pp.createInstance();
				Document schemedoc = p.getScheme();
				Element s_root = schemedoc.getDocumentElement();
				Node s_node = s_root.getFirstChild();
				String value = null;
				ArrayList al2 = DomImpl.getElements(elem3,s_node.getNodeName());
				if(al2.size()>0){
					Element e = (Element)al2.get(0);
					value = DomImpl.getAllText(e);
					if(value==null){
						value = "";
					}
					DomImpl.setElementText(elem,value);
				}
				p = null;
			}
		}
		e_detail.appendChild(elem);

		Element elem2 = importdoc.createElement("volume");//Volume
		ArrayList al12 = DomImpl.getElements(datadoc,"Volume");
		if(al12.size()>0){
			Element elem3 = (Element)al12.get(0);
			String typename = elem3.getAttribute("parser");
			IParserPlugin pp = FrameworkPlugin.getParserPlugin(typename);
			if(pp!=null){
				ITypeParser p = pp.createInstance();
				Document schemedoc = p.getScheme();
				Element s_root = schemedoc.getDocumentElement();
				Node s_node = s_root.getFirstChild();
				String value = null;
				ArrayList al2 = DomImpl.getElements(elem3,s_node.getNodeName());
				if(al2.size()>0){
					Element e = (Element)al2.get(0);
					value = DomImpl.getAllText(e);
					if(value==null){
						value = "";
					}
					DomImpl.setElementText(elem2,value);
				}
				p = null;
			}
		}
		e_detail.appendChild(elem2);

		Element elem3 = importdoc.createElement("number");//Number
		ArrayList al13 = DomImpl.getElements(datadoc,"Number");
		if(al13.size()>0){
			Element elem31 = (Element)al13.get(0);
			String typename = elem31.getAttribute("parser");
			IParserPlugin pp = FrameworkPlugin.getParserPlugin(typename);
			if(pp!=null){
				ITypeParser p = pp.createInstance();
				Document schemedoc = p.getScheme();
				Element s_root = schemedoc.getDocumentElement();
				Node s_node = s_root.getFirstChild();
				String value = null;
				ArrayList al2 = DomImpl.getElements(elem31,s_node.getNodeName());
				if(al2.size()>0){
					Element e = (Element)al2.get(0);
					value = DomImpl.getAllText(e);
					if(value==null){
						value = "";
					}
					DomImpl.setElementText(elem3,value);
				}
				p = null;
			}
		}
		e_detail.appendChild(elem3);

		Element elem4 = importdoc.createElement("page");//Page
		// The data field is named Pages while the output element is page.
		ArrayList al14 = DomImpl.getElements(datadoc,"Pages");
		if(al14.size()>0){
			Element elem31 = (Element)al14.get(0);
			String typename = elem31.getAttribute("parser");
			IParserPlugin pp = FrameworkPlugin.getParserPlugin(typename);
			if(pp!=null){
				ITypeParser p = pp.createInstance();
				Document schemedoc = p.getScheme();
				Element s_root = schemedoc.getDocumentElement();
				Node s_node = s_root.getFirstChild();
				String value = null;
				ArrayList al2 = DomImpl.getElements(elem31,s_node.getNodeName());
				if(al2.size()>0){
					Element e = (Element)al2.get(0);
					value = DomImpl.getAllText(e);
					if(value==null){
						value = "";
					}
					DomImpl.setElementText(elem4,value);
				}
				p = null;
			}
		}
		e_detail.appendChild(elem4);

		Element elem5 = importdoc.createElement("abstract");//Abstract
		ArrayList al15 = DomImpl.getElements(datadoc,"Abstract");
		if(al15.size()>0){
			Element elem31 = (Element)al15.get(0);
			String typename = elem31.getAttribute("parser");
			IParserPlugin pp = FrameworkPlugin.getParserPlugin(typename);
			if(pp!=null){
				ITypeParser p = pp.createInstance();
				Document schemedoc = p.getScheme();
				Element s_root = schemedoc.getDocumentElement();
				Node s_node = s_root.getFirstChild();
				String value = null;
				ArrayList al2 = DomImpl.getElements(elem31,s_node.getNodeName());
				if(al2.size()>0){
					Element e = (Element)al2.get(0);
					value = DomImpl.getAllText(e);
					if(value==null){
						value = "";
					}
					DomImpl.setElementText(elem5,value);
				}
				p = null;
			}
		}
		e_detail.appendChild(elem5);

		// Uses the same scan as the DOI lookup, with pubmed then PUBMED as attribute names, so one
		// IDs field can supply both identifiers.
		Element elem6 = importdoc.createElement("pubmed_id");//PubMed ID
		ArrayList al16 = DomImpl.getElements(datadoc,"IDs");
		if(al16.size()>0){
			Element elem31 = (Element)al16.get(0);
			String typename = elem31.getAttribute("parser");
			IParserPlugin pp = FrameworkPlugin.getParserPlugin(typename);
			if(pp!=null){
				ITypeParser p = pp.createInstance();
				Document schemedoc = p.getScheme();
				Element s_root = schemedoc.getDocumentElement();
				Node s_node = s_root.getFirstChild();
				String value = null;
				ArrayList al2 = DomImpl.getElements(elem31,s_node.getNodeName());
				for(int i=0;i<al2.size();i++){
					Element e = (Element)al2.get(i);
					value = DomImpl.getAttribute(e,"pubmed");
					if(value==null){
						value = DomImpl.getAttribute(e,"PUBMED");
					}
					if(value!=null){
						DomImpl.setElementText(elem6,value);
						break;
					}
				}
				p = null;
			}
		}
		e_detail.appendChild(elem6);
		
	}
	
	//Conference
	private XooNIpsImportData createXooNIpsImportDocument_Conference(
			Document typedoc,
			Document datadoc,
			String contributor,
			String language,
			Date last_update_date,
			Date creation_date){
		// Builds a conference record. Its detail carries version 1.01 alongside the id, and its
		// dates come from the DateFrom and DateTo fields.
		try{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document importdoc = db.newDocument();
			XooNIpsImportData xoonipsimportdata = new XooNIpsImportData(importdoc);
			
			Element e_root = createRootElement(importdoc);
			Element e_basic = importdoc.createElement("basic");
			e_basic.setAttribute("id",String.valueOf(xoonipsimportdata.getItemID()));
			e_root.appendChild(e_basic);

			Element elem = importdoc.createElement("itemtype");//アイテムタイプ
			DomImpl.setElementText(elem,"xnpconference");
			e_basic.appendChild(elem);
			
			Element elem1 = importdoc.createElement("titles");//アイテムのタイトル
			// Titles come from PresentationTitle fields rather than Title.
			ArrayList al1 = DomImpl.getElements(datadoc,"PresentationTitle");
			for(int i=0;i<al1.size();i++){
				Element elem3 = (Element)al1.get(i);
				String typename = elem3.getAttribute("parser");
				IParserPlugin pp = FrameworkPlugin.getParserPlugin(typename);
				if(pp!=null){
					ITypeParser p = pp.createInstance();
					Document schemedoc = p.getScheme();
					Element s_root = schemedoc.getDocumentElement();
					Node s_node = s_root.getFirstChild();
					String value = null;
					ArrayList al2 = DomImpl.getElements(elem3,s_node.getNodeName());
					for(int j=0;j<al2.size();j++){
						value = null;
						Element e = (Element)al2.get(j);
						value = DomImpl.getAllText(e);
						if(value==null){
							value = "";
						}
						Element elem2 = importdoc.createElement("title");//アイテムタイトル
						DomImpl.setElementText(elem2,value);
						elem1.appendChild(elem2);
					}
					p = null;
				}
			}
			e_basic.appendChild(elem1);
				
			Element elem2 = importdoc.createElement("contributor");//アイテム作成者
			DomImpl.setElementText(elem2,contributor);
			e_basic.appendChild(elem2);

			Element elem11 = importdoc.createElement("keywords");//キーワード(一つのアイテムにつき複数)
			ArrayList al11 = DomImpl.getElements(datadoc,"Keywords");
			for(int i=0;i<al11.size();i++){
				Element elem3 = (Element)al11.get(i);
				String typename = elem3.getAttribute("parser");
				IParserPlugin pp = FrameworkPlugin.getParserPlugin(typename);
				if(pp!=null){
					ITypeParser p = pp.createInstance();
					Document schemedoc = p.getScheme();
					Element s_root = schemedoc.getDocumentElement();
					Node s_node = s_root.getFirstChild();
					String value = null;
					ArrayList al2 = DomImpl.getElements(elem3,s_node.getNodeName());
					for(int j=0;j<al2.size();j++){
						value = null;
						Element e = (Element)al2.get(j);
						value = DomImpl.getAllText(e);
						if(value==null){
							value = "";
						}
						Element elem21 = importdoc.createElement("keyword");//アイテムキーワード
						DomImpl.setElementText(elem21,value);
						elem11.appendChild(elem21);
					}
					p = null;
				}
			}
			e_basic.appendChild(elem11);
			
			Element elem3 = importdoc.createElement("description");//アイテム説明
			e_basic.appendChild(elem3);
			
			Element elem4 = importdoc.createElement("doi");//アイテムDOI
			// Here the DOI is the text of the first element in the first ID field, not an
			// attribute of an IDs field as in papers.
			ArrayList al12 = DomImpl.getElements(datadoc,"ID");
			if(al12.size()>0){
				Element elem31 = (Element)al12.get(0);
				String typename = elem31.getAttribute("parser");
				IParserPlugin pp = FrameworkPlugin.getParserPlugin(typename);
				if(pp!=null){
					ITypeParser p = pp.createInstance();
					Document schemedoc = p.getScheme();
					Element s_root = schemedoc.getDocumentElement();
					Node s_node = s_root.getFirstChild();
					String value = null;
					ArrayList al2 = DomImpl.getElements(elem31,s_node.getNodeName());
					if(al2.size()>0){
						Element e = (Element)al2.get(0);
						value = DomImpl.getAllText(e);
						if(value==null){
							value = "";
						}
						DomImpl.setElementText(elem4,value);
					}
					p = null;
				}
			}
			e_basic.appendChild(elem4);

			Element elem5 = importdoc.createElement("last_update_date");
			SimpleDateFormat sdf = newISO8601Format();
			String value = sdf.format(last_update_date);
			DomImpl.setElementText(elem5,value);
			e_basic.appendChild(elem5);
			
			Element elem6 = importdoc.createElement("creation_date");
			SimpleDateFormat sdf1 = newISO8601Format();
			String value1 = sdf1.format(creation_date);
			DomImpl.setElementText(elem6,value1);
			e_basic.appendChild(elem6);
			
			Element elem_y = importdoc.createElement("publication_year");//アイテム刊行年
			Element elem_m = importdoc.createElement("publication_month");
			Element elem_d = importdoc.createElement("publication_mday");
			// The publication date is the conference start date. The text is split on hyphens and
			// missing parts default to 0, so a-b gives year a, month b, day 0.
			ArrayList al13 = DomImpl.getElements(datadoc,"DateFrom");
			if(al13.size()>0){
				Element elem31 = (Element)al13.get(0);
				String typename = elem31.getAttribute("parser");
				IParserPlugin pp = FrameworkPlugin.getParserPlugin(typename);
				if(pp!=null){
					ITypeParser p = pp.createInstance();
					Document schemedoc = p.getScheme();
					Element s_root = schemedoc.getDocumentElement();
					Node s_node = s_root.getFirstChild();
					String value2 = null;
					String value_y = null;
					String value_m = null;
					String value_d = null;
					ArrayList al2 = DomImpl.getElements(elem31,s_node.getNodeName());
					if(al2.size()>0){
						Element e = (Element)al2.get(0);
						value2 = DomImpl.getAllText(e);
						if(value2!=null){
							String[] values = value2.split("-");
							value_y = values[0];
							value_m = (values.length>1)?values[1]:"0";
							value_d = (values.length>2)?values[2]:"0";
						}
						DomImpl.setElementText(elem_y,value_y);
						DomImpl.setElementText(elem_m,value_m);
						DomImpl.setElementText(elem_d,value_d);
					}
					p = null;
				}
			}
			e_basic.appendChild(elem_y);
			e_basic.appendChild(elem_m);
			e_basic.appendChild(elem_d);
			
			Element elem7 = importdoc.createElement("lang");//言語
			DomImpl.setElementText(elem7,language);
			e_basic.appendChild(elem7);

			Element elem8 = importdoc.createElement("url");//アイテムURL
			e_basic.appendChild(elem8);

			Element elem12 = importdoc.createElement("changelogs");
			e_basic.appendChild(elem12);

			// An empty index element is added to basic for conferences only.
			Element elem9 = importdoc.createElement("index");
			e_basic.appendChild(elem9);

			Element e_detail = importdoc.createElement("detail");
			e_detail.setAttribute("id", String.valueOf(xoonipsimportdata.getItemID()));
			e_detail.setAttribute("version", "1.01");
			e_root.appendChild(e_detail);
			
			// Parses DateFrom again in the same way for the detail's start date, so publication
			// and start dates agree.
			Element elem_y1 = importdoc.createElement("conference_from_year");//開始年
			Element elem_m1 = importdoc.createElement("conference_from_month");
			Element elem_d1 = importdoc.createElement("conference_from_mday");
			ArrayList al14 = DomImpl.getElements(datadoc,"DateFrom");
			if(al14.size()>0){
				Element elem31 = (Element)al14.get(0);
				String typename = elem31.getAttribute("parser");
				IParserPlugin pp = FrameworkPlugin.getParserPlugin(typename);
				if(pp!=null){
					ITypeParser p = pp.createInstance();
					Document schemedoc = p.getScheme();
					Element s_root = schemedoc.getDocumentElement();
					Node s_node = s_root.getFirstChild();
					String value2 = null;
					String value_y = null;
					String value_m = null;
					String value_d = null;
					ArrayList al2 = DomImpl.getElements(elem31,s_node.getNodeName());
					if(al2.size()>0){
						Element e = (Element)al2.get(0);
						value2 = DomImpl.getAllText(e);
						if(value2!=null){
							String[] values = value2.split("-");
							value_y = values[0];
							value_m = (values.length>1)?values[1]:"0";
							value_d = (values.length>2)?values[2]:"0";
						}
						DomImpl.setElementText(elem_y1,value_y);
						DomImpl.setElementText(elem_m1,value_m);
						DomImpl.setElementText(elem_d1,value_d);
					}
					p = null;
				}
			}
			e_detail.appendChild(elem_y1);
			e_detail.appendChild(elem_m1);
			e_detail.appendChild(elem_d1);

			// The end date comes from DateTo, with the same split and the same 0 defaults.
			Element elem_y2 = importdoc.createElement("conference_to_year");//終了年
			Element elem_m2 = importdoc.createElement("conference_to_month");
			Element elem_d2 = importdoc.createElement("conference_to_mday");
			ArrayList al15 = DomImpl.getElements(datadoc,"DateTo");
			if(al15.size()>0){
				Element elem31 = (Element)al15.get(0);
				String typename = elem31.getAttribute("parser");
				IParserPlugin pp = FrameworkPlugin.getParserPlugin(typename);
				if(pp!=null){
					ITypeParser p = pp.createInstance();
					Document schemedoc = p.getScheme();
					Element s_root = schemedoc.getDocumentElement();
					Node s_node = s_root.getFirstChild();
					String value2 = null;
					String value_y = null;
					String value_m = null;
					String value_d = null;
					ArrayList al2 = DomImpl.getElements(elem31,s_node.getNodeName());
					if(al2.size()>0){
						Element e = (Element)al2.get(0);
						value2 = DomImpl.getAllText(e);
						if(value2!=null){
							String[] values = value2.split("-");
							value_y = values[0];
							value_m = (values.length>1)?values[1]:"0";
							value_d = (values.length>2)?values[2]:"0";
						}
						DomImpl.setElementText(elem_y2,value_y);
						DomImpl.setElementText(elem_m2,value_m);
						DomImpl.setElementText(elem_d2,value_d);
					}
					p = null;
				}
			}
			e_detail.appendChild(elem_y2);
			e_detail.appendChild(elem_m2);
			e_detail.appendChild(elem_d2);

			// presentation_type is fixed to other.
			Element elem10 = importdoc.createElement("presentation_type");
			DomImpl.setElementText(elem10,"other");
			e_detail.appendChild(elem10);

			Element elem13 = importdoc.createElement("conference_title");//会議・シンポジウム名
			ArrayList al16 = DomImpl.getElements(datadoc,"ConferenceTitle");
			if(al16.size()>0){
				Element elem31 = (Element)al16.get(0);
				String typename = elem31.getAttribute("parser");
				IParserPlugin pp = FrameworkPlugin.getParserPlugin(typename);
				if(pp!=null){
					ITypeParser p = pp.createInstance();
					Document schemedoc = p.getScheme();
					Element s_root = schemedoc.getDocumentElement();
					Node s_node = s_root.getFirstChild();
					String value2 = null;
					ArrayList al2 = DomImpl.getElements(elem31,s_node.getNodeName());
					if(al2.size()>0){
						Element e = (Element)al2.get(0);
						value2 = DomImpl.getAllText(e);
						if(value2==null){
							value2 = "";
						}
						DomImpl.setElementText(elem13,value2);
					}
					p = null;
				}
			}
			e_detail.appendChild(elem13);

			Element elem14 = importdoc.createElement("place");//開催地
			ArrayList al17 = DomImpl.getElements(datadoc,"Place");
			if(al17.size()>0){
				Element elem31 = (Element)al17.get(0);
				String typename = elem31.getAttribute("parser");
				IParserPlugin pp = FrameworkPlugin.getParserPlugin(typename);
				if(pp!=null){
					ITypeParser p = pp.createInstance();
					Document schemedoc = p.getScheme();
					Element s_root = schemedoc.getDocumentElement();
					Node s_node = s_root.getFirstChild();
					String value2 = null;
					ArrayList al2 = DomImpl.getElements(elem31,s_node.getNodeName());
					if(al2.size()>0){
						Element e = (Element)al2.get(0);
						value2 = DomImpl.getAllText(e);
						if(value2==null){
							value2 = "";
						}
						DomImpl.setElementText(elem14,value2);
					}
					p = null;
				}
			}
			e_detail.appendChild(elem14);

			// Presenters come from Authors fields, plural, with the same auth: tags and name order
			// as papers, one author element each.
			Element elem15 = importdoc.createElement("authors");//発表者
			ArrayList al18 = DomImpl.getElements(datadoc,"Authors");
			for(int i=0;i<al18.size();i++){
				Element elem31 = (Element)al18.get(i);
				String typename = elem31.getAttribute("parser");
				IParserPlugin pp = FrameworkPlugin.getParserPlugin(typename);
				if(pp!=null){
					ArrayList al2 = DomImpl.getElements(elem31,"auth:author");
					for(int j=0;j<al2.size();j++){
						String firstname = null;
						String middlename = null;
						String lastname = null;
						String preposition = null;
						Element elem41 = (Element)al2.get(j);
						ArrayList al3 = DomImpl.getElements(elem41,"auth:firstname");
						firstname = (al3.size()>0)?DomImpl.getElementText((Element)al3.get(0)):"";
						ArrayList al31 = DomImpl.getElements(elem41,"auth:middlename");
						middlename = (al31.size()>0)?DomImpl.getElementText((Element)al31.get(0)):"";
						ArrayList al32 = DomImpl.getElements(elem41,"auth:lastname");
						lastname = (al32.size()>0)?DomImpl.getElementText((Element)al32.get(0)):"";
						ArrayList al33 = DomImpl.getElements(elem41,"auth:preposition");
						preposition = (al33.size()>0)?DomImpl.getElementText((Element)al33.get(0)):"";
						
						String value2 = "";
						if(preposition.length()>0){
							value2 += preposition;
						}
						if(lastname.length()>0){
							if(value2.length()>0){
								value2 += " ";
							}
							value2 += lastname;
						}
						if(middlename.length()>0){
							if(value2.length()>0){
								value2 += " ";
							}
							value2 += middlename;
						}
						if(firstname.length()>0){
							if(value2.length()>0){
								value2 += " ";
							}
							value2 += firstname;
						}
						
						Element elem21 = importdoc.createElement("author");
						DomImpl.setElementText(elem21,value2);
						elem15.appendChild(elem21);
					}
				}
			}
			e_detail.appendChild(elem15);
			
			Element elem16 = importdoc.createElement("abstract");//アブストラクト
			ArrayList al19 = DomImpl.getElements(datadoc,"Abstract");
			if(al19.size()>0){
				Element elem31 = (Element)al19.get(0);
				String typename = elem31.getAttribute("parser");
				IParserPlugin pp = FrameworkPlugin.getParserPlugin(typename);
				if(pp!=null){
					ITypeParser p = pp.createInstance();
					Document schemedoc = p.getScheme();
					Element s_root = schemedoc.getDocumentElement();
					Node s_node = s_root.getFirstChild();
					String value2 = null;
					ArrayList al2 = DomImpl.getElements(elem31,s_node.getNodeName());
					if(al2.size()>0){
						Element e = (Element)al2.get(0);
						value2 = DomImpl.getAllText(e);
						if(value2==null){
							value2 = "";
						}
						DomImpl.setElementText(elem16,value2);
					}
					p = null;
				}
			}
			e_detail.appendChild(elem16);
			
			Element elem17 = importdoc.createElement("attachment_dl_limit");//"0":everybody, "1":login user only 
			ArrayList al110 = DomImpl.getElements(datadoc,"DownloadLimit");
			if(al110.size()>0){
				Element elem31 = (Element)al110.get(0);
				String typename = elem31.getAttribute("parser");
				IParserPlugin pp = FrameworkPlugin.getParserPlugin(typename);
				if(pp!=null){
					ITypeParser p = pp.createInstance();
					Document schemedoc = p.getScheme();
					Element s_root = schemedoc.getDocumentElement();
					Node s_node = s_root.getFirstChild();
					String value2 = null;
					ArrayList al2 = DomImpl.getElements(elem31,s_node.getNodeName());
					if(al2.size()>0){
						Element e = (Element)al2.get(0);
						value2 = DomImpl.getAllText(e);
						if(value2==null){
							value2 = "";
						}
						// Maps Everyone to 0 and LoginUser to 1; any other text is written
						// unchanged, so a stored 1 stays 1 and an empty value stays empty.
						if(value2.equals("Everyone")){
							value2 = "0";
						}
						if(value2.equals("LoginUser")){
							value2 = "1";
						}
						DomImpl.setElementText(elem17,value2);
					}
					p = null;
				}
			}
			e_detail.appendChild(elem17);
			
			//file
			createXooNIpsImportDocument_Detail_AttachFile(typedoc,datadoc,importdoc,e_detail,xoonipsimportdata);
			
			//concierge-xml
			createXooNIpsImportDocument_Detail_ConciergeXML(typedoc,datadoc,importdoc,e_detail,xoonipsimportdata);
			
			return xoonipsimportdata;
		}catch(Exception e){
			System.err.println(e.getMessage());
		}
		return null;
	}
	/**
	 * Reads the action fields, so it must run after makeActions. Only the preference and delete
	 * actions go on the view toolbar, while upload is reached through the button.
	 */
	private void contributeToActionBars() {
		IActionBars bars = getViewSite().getActionBars();
		fillLocalToolBar(bars.getToolBarManager());
	}

	private void fillLocalToolBar(IToolBarManager manager){
		manager.add(openPreferenceAction);
		manager.add(deleteAction);
	}

	/**
	 * Creates the three actions with their text, tooltips and shared workbench icons; the Upload
	 * button and the toolbar depend on these fields being set.
	 */
	private void makeActions() {
		openPreferenceAction = new Action(){
			public void run() {
				// Opens the workbench preference dialog with only the page ID given, passing no
				// shell, no list of displayed page IDs and no data.
				PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(
						null,
						"jp.quadevex.concierge.plugin.XooNIpsClientPlatform",
						null,
						null);
				dialog.open();
			}
		};
		openPreferenceAction.setText("XooNIpsPlatform");
		openPreferenceAction.setToolTipText("XooNIps Platform on Preferences");
		openPreferenceAction.setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor("IMG_ETOOL_HELP_CONTENTS"));
		
		
		// A null or empty table list only shows a notice; otherwise the list itself is handed to
		// DoExport, which may clear it.
		uploadAction = new Action(){
			public void run() {
				ArrayList datadoclist = (ArrayList)itemTableViewer.getInput();
				if(datadoclist==null || datadoclist.size()<=0){
					String msg = "There are not item. Please add item to a table.";
					MessageDialog.openInformation(_parent.getShell(),"XooNIps Client",msg);
				}else{
					DoExport(_parent,datadoclist);
				}
			}
		};
		uploadAction.setText("Upload");
		uploadAction.setToolTipText("Upload metadata to XooNIps");
		uploadAction.setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor("IMG_OBJS_INFO_TSK"));
		
		// Asks for confirmation only when rows are selected, then removes each selected element
		// from the input list.
		deleteAction = new Action(){
			public void run(){
				int[] indexs = itemTableViewer.getTable().getSelectionIndices();
				String msg = "Do you really delete item?";
				if(indexs.length>0){
					boolean ans = MessageDialog.openQuestion(itemTableViewer.getTable().getShell(),"Delete Item",msg);
					if(!ans){
						return;
					}
					ArrayList al = (ArrayList)itemTableViewer.getInput();
					for(int i=0;i<indexs.length;i++){
						// getElementAt reads the table items, not the list, so the selected
						// indices stay valid while removals shift the list; the viewer changes
						// only at setInput.
						Object obj = itemTableViewer.getElementAt(indexs[i]);
						al.remove(obj);
					}
					itemTableViewer.setInput(al);
				}
			}
		};
		deleteAction.setText("Delete");
		deleteAction.setToolTipText("Delete");
		deleteAction.setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor("IMG_TOOL_DELETE"));
	}

	/*
	 * @see org.eclipse.ui.part.WorkbenchPart#setFocus()
	 */
	public void setFocus(){
		// Gives keyboard focus to the item table when the view is activated.
		itemTableViewer.getControl().setFocus();
	}
	
	/**
	 * Queries every type document and indexes it by type name. Hashtable.put replaces an earlier
	 * entry with the same name, so the last one wins, and a null name would throw
	 * NullPointerException.
	 */
	protected void catchTypeDocuments() {
		String xpath = "/type";
		System.out.println("CSVImporter xpath = "+xpath);
		Request req = new Request(Request.CMD_XPATHQUERY,xpath,"type");
		ArrayList<Document> list = FrameworkPlugin.getDefault().getDocumentsOfQuery(req);
		
		Hashtable<String,Document> ht = new Hashtable<String,Document>();
		for(int i=0;i<list.size();i++){
			String key = TypeDomImpl.getTypeName(list.get(i));
			ht.put(key,list.get(i));
		}
		
	}
}
