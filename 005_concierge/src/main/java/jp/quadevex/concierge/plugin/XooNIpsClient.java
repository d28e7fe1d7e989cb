/*
 * An Eclipse view that gathers data documents into a table by drag and drop and writes them to a
 * ZIP archive of XooNIps item XML files plus their attached files. createPartControl builds a
 * connect bar, three tabbed index trees and the item table, then creates the toolbar actions. The
 * table's input ArrayList is the state that several paths share: the drop adapter adds to it,
 * deleteAction and Update remove from it, and a successful export clears it. Upload runs DoExport,
 * which turns each document into a XooNIpsImportData by looking up its type document and branching
 * on that type's plugin ID. CreateZipFileWithHead then streams each item's XML, one files/
 * directory entry and each attachment into the archive.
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
import jp.quadevex.concierge.mdocument.AccountsDomImpl;
import jp.quadevex.concierge.mdocument.DataDomImpl;
import jp.quadevex.concierge.util.DataDomTransfer;
import jp.quadevex.concierge.mdocument.DomImpl;
import jp.quadevex.concierge.mdocument.TypeDomImpl;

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
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * 
 * XooNIpsClient class.
 * 
 */
@SuppressWarnings("unchecked")
public class XooNIpsClient extends ConciergeViewPart {

	/**
	 * Parent composite.
	 */
	private Composite _parent = null;

	/**
	 * TableViewer for receiving.
	 */
	private TableViewer itemTableViewer = null;

	/**
	 * TreeViewer for public.
	 */
	private TreeViewer publicTreeViewer = null;

	/**
	 * TreeViewer for private.
	 */
	private TreeViewer privateTreeViewer = null;

	/**
	 * TreeViewer for group.
	 */
	private TreeViewer groupTreeViewer = null;

	/**
	 * URL label.
	 */
	private Label urlLabel = null;

	/**
	 * deleteAction.
	 */
	private Action deleteAction = null;

	/**
	 * uploadAction.
	 */
	private Action uploadAction = null;

	/**
	 * openPreferenceAction.
	 */
	private Action openPreferenceAction = null;

	/**
	 * table column headers.
	 * 
	 */
	private static final int ID_INDEX = 0;
	private static final int CONTENTS_INDEX = 1;
	private static final int FILE_INDEX = 2;
	private static final int TYPE_INDEX = 3;
	private static final int DATE_INDEX = 4;
	/**
	 * Column titles, in the same order as the *_INDEX constants. createItemPart makes one column
	 * per entry, so a new header also needs an index constant and a branch in getColumnText;
	 * without them the new column falls back to the plain LabelProvider text.
	 */
	private String[] tableHead = { "ID", "Contents", "File", "Type", "Date" };

	/**
	 * TableViewContentProvider class.
	 * 
	 */
	class TableViewContentProvider implements IStructuredContentProvider {

		/**
		 * 
		 * inInputChanged method.
		 * 
		 * @param v
		 *            viewer
		 * @param oldInput
		 *            old
		 * @param newInput
		 *            new
		 */
		public void inputChanged(Viewer v, Object oldInput, Object newInput) {
		}

		/**
		 * 
		 * dispose method.
		 * 
		 */
		public void dispose() {
		}

		/**
		 * 
		 * getElements method.
		 * 
		 * @param parent
		 *            element
		 * @return elements
		 */
		public Object[] getElements(Object parent) {
			// The input is the ArrayList of Documents that the drop adapter builds, so each list
			// element becomes one table row, in list order.
			return ((ArrayList) parent).toArray();
		}
	}

	/**
	 * TableViewLabelProvider class.
	 * 
	 */
	class TableViewLabelProvider extends LabelProvider implements
			ITableLabelProvider {

		/**
		 * 
		 * getColumnText method.
		 * 
		 * @param obj
		 *            object
		 * @param index
		 *            index
		 * @return text
		 */
		public String getColumnText(Object obj, int index) {
			// Rows are Document objects, and the column index picks one value from them. Indices
			// come from the creation order in createItemPart, so moving a column on screen does
			// not change which branch serves it.
			if (obj instanceof Document) {
				Document datadoc = (Document) obj;
				if (index == ID_INDEX) {
					long id = DomImpl.getID(datadoc);
					return String.valueOf(id);
				} else if (index == CONTENTS_INDEX) {
					// The Contents cell shows all the text of the data document, joined by
					// DataDomImpl.
					return DataDomImpl.getAllText(datadoc);
				} else if (index == FILE_INDEX) {
					try {
						// The File cell shows the local path registered for the document's ID. A
						// null or empty path, or an exception thrown by the lookup, leaves the
						// cell empty, and the exception text goes only to standard error.
						String filepath = FrameworkPlugin
								.getPathFromID(DomImpl.getID(datadoc));
						if ((filepath != null) && (filepath.length() > 0)) {
							return filepath;
						}
					} catch (Exception e) {
						System.err.println(e.getMessage());
					}
					return null;
				} else if (index == TYPE_INDEX) {
					return DataDomImpl.getDefaultType(datadoc);
				} else if (index == DATE_INDEX) {
					// The last-modified value is read as milliseconds since the epoch and shown in
					// Date's default toString form, in the local time zone.
					return (new Date(DomImpl.getLastModifiedTime(datadoc)))
							.toString();
				}
			}
			// Elements that are not Documents, and any index outside 0 to 4, fall back to
			// LabelProvider.getText, which gives the element's toString.
			return getText(obj);
		}

		/**
		 * 
		 * getColumnImage method.
		 * 
		 * @param obj
		 *            object
		 * @param index
		 *            int
		 * @return image
		 */
		public Image getColumnImage(Object obj, int index) {
			// Only the File column gets an icon: the workbench's shared file image. It appears
			// under the same condition as the text in getColumnText, a non-empty registered path
			// for the document's ID.
			Document datadoc = (Document) obj;

			if (index == ID_INDEX) {
				return null;
			} else if (index == FILE_INDEX) {
				String filepath = FrameworkPlugin.getPathFromID(DomImpl
						.getID(datadoc));
				if ((filepath != null) && (filepath.length() > 0)) {
					return PlatformUI.getWorkbench().getSharedImages()
							.getImage(ISharedImages.IMG_OBJ_FILE);
				}
			}
			return null;
		}
	}

	/**
	 * TreeViewerSorter class.
	 * 
	 */
	class NameSorter extends ViewerSorter {
	}

	/**
	 * TreeObject class.
	 * 
	 */
	class TreeObject {
		/**
		 * A node of the index trees. The parent link lets the content provider walk upward, and
		 * the children list keeps insertion order, which is the order in which the tree shows
		 * them.
		 */
		private TreeObject parent = null;
		private ArrayList<TreeObject> children = null;
		private String name = null;

		/**
		 * 
		 * constructor.
		 * 
		 * @param parent
		 *            parent
		 * @param name
		 *            name
		 */
		public TreeObject(TreeObject parent, String name) {
			// The constructor does not add the node to its parent's children. Callers must also
			// call addChild on the parent, as InitializeSettings does, or the node never appears
			// in the tree.
			this.parent = parent;
			children = new ArrayList<TreeObject>();
			this.name = name;
		}

		/**
		 * 
		 * getParent method.
		 * 
		 * @return TreeObject
		 */
		public TreeObject getParent() {
			return parent;
		}

		/**
		 * 
		 * getChildren method.
		 * 
		 * @return TreeObject
		 */
		public TreeObject[] getChildren() {
			// Returns a new array on each call, so callers cannot change the children list through
			// it.
			return children.toArray(new TreeObject[children.size()]);
		}

		/**
		 * 
		 * addChild method.
		 * 
		 * @param to
		 *            TreeObject
		 */
		public void addChild(TreeObject to) {
			children.add(to);
		}

		/**
		 * 
		 * hasChildren method.
		 * 
		 * @return has or not
		 */
		public boolean hasChildren() {
			// A node counts as a leaf exactly when no child has been added, so the viewer shows an
			// expand arrow only on nodes that have children.
			if (children.size() > 0) {
				return true;
			}
			return false;
		}

		/**
		 * 
		 * getName method.
		 * 
		 * @return String
		 */
		public String getName() {
			return name;
		}

		/**
		 * 
		 * toString method.
		 * 
		 * @return String
		 */
		public String toString() {
			// The label provider's text comes from toString, so the node's name is what the tree
			// shows. The root made with a null name is only the viewer input and is never shown as
			// a row.
			return getName();
		}

		/**
		 * 
		 * getImage method.
		 * 
		 * @return image
		 */
		public Image getImage() {
			// No node has an icon. TreeViewLabelProvider passes this null on for every column.
			return null;
		}
	}

	/**
	 * TreeViewContentProvider class.
	 * 
	 */
	class TreeViewContentProvider implements IStructuredContentProvider,
			ITreeContentProvider {

		/**
		 * 
		 * getElements method.
		 * 
		 * @param inputElement
		 *            element
		 * @return element
		 */
		public Object[] getElements(Object inputElement) {
			// The input object is the hidden root, and its children are the top-level rows. Any
			// other kind of input yields null, and the tree then has no rows.
			if (inputElement instanceof TreeObject) {
				return ((TreeObject) inputElement).getChildren();
			}
			return null;
		}

		/**
		 * 
		 * dispose method.
		 * 
		 */
		public void dispose() {
		}

		/**
		 * 
		 * inputChanged method.
		 * 
		 * @param viewer
		 *            viewer
		 * @param oldInput
		 *            old
		 * @param newInput
		 *            new
		 */
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}

		/**
		 * 
		 * getChildren method.
		 * 
		 * @param parentElement
		 *            parent
		 * @return children
		 */
		public Object[] getChildren(Object parentElement) {
			// Children come straight from TreeObject, so the tree mirrors the node graph built
			// with addChild.
			if (parentElement instanceof TreeObject) {
				return ((TreeObject) parentElement).getChildren();
			}
			return null;
		}

		/**
		 * 
		 * getParent method.
		 * 
		 * @param element
		 *            element
		 * @return parent
		 */
		public Object getParent(Object element) {
			// The parent links let the viewer reveal and expand nodes upward. The chain ends at
			// the root, whose parent is null.
			if (element instanceof TreeObject) {
				return ((TreeObject) element).getParent();
			}
			return null;
		}

		/**
		 * 
		 * hasChildren method.
		 * 
		 * @param element
		 *            element
		 * @return has or not
		 */
		public boolean hasChildren(Object element) {
			// Decides whether an expand arrow is drawn, without the viewer having to fetch the
			// children.
			if (element instanceof TreeObject) {
				return ((TreeObject) element).hasChildren();
			}
			return false;
		}
	};

	/**
	 * TreeViewLabelProvider class.
	 * 
	 */
	class TreeViewLabelProvider extends LabelProvider implements
			ITableLabelProvider {

		/**
		 * 
		 * getColumnText method.
		 * 
		 * @param obj
		 *            object
		 * @param index
		 *            index
		 * @return text
		 */
		public String getColumnText(Object obj, int index) {
			// The column index is ignored because the trees have a single column; the text is the
			// node's name, through toString.
			return getText(obj);
		}

		/**
		 * 
		 * getColumnImage method.
		 * 
		 * @param obj
		 *            object
		 * @param index
		 *            index
		 * @return image
		 */
		public Image getColumnImage(Object obj, int index) {
			// Every element placed in these trees is a TreeObject, so the cast matches the inputs
			// this class sets.
			return ((TreeObject) obj).getImage();
		}
	}

	/**
	 * 
	 * createPartControl method.
	 * 
	 * @param parent
	 *            parent
	 */
	public void createPartControl(Composite parent) {
		// The parent is kept because later handlers need its shell: the Connect dialog, and
		// DoExport through the upload action.
		_parent = parent;

		// A one-column grid stacks the connect bar above the sash. The bar fills only
		// horizontally, while the sash below takes all the remaining height.
		_parent.setLayout(new GridLayout(1, false));

		Composite topComposite = new Composite(_parent, SWT.NONE);
		topComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		{
			// Two columns with zero margins place the Connect button and the URL label side by
			// side, flush with the view's edges.
			GridLayout gl = new GridLayout(2, false);
			gl.marginWidth = 0;
			gl.marginHeight = 0;
			topComposite.setLayout(gl);

			createTopPart(topComposite);
		}

		// The SashForm lets the user drag the split between the index trees and the item table.
		SashForm sf = new SashForm(_parent, SWT.NONE);
		{
			sf.setLayoutData(new GridData(GridData.FILL_BOTH));
			sf.setLayout(new FillLayout());
			{
				// SashForm lays out its children in creation order, so the left pane holds the
				// tabbed trees and the right pane holds the item table with its Upload button.
				Composite leftComposite = new Composite(sf, SWT.NONE);
				{
					GridLayout gl = new GridLayout(1, false);
					gl.marginWidth = 0;
					gl.marginHeight = 0;
					leftComposite.setLayout(gl);

					createIndexTreePart(leftComposite);
				}

				Composite rightComposite = new Composite(sf, SWT.NONE);
				{
					GridLayout gl = new GridLayout(1, false);
					gl.marginWidth = 0;
					gl.marginHeight = 0;
					rightComposite.setLayout(gl);

					createItemPart(rightComposite);
				}
			}

			// The weights are relative parts of the sash width: 30 for the trees and 70 for the
			// table. In a view about 1000 pixels wide, that gives roughly 300 and 700 pixels.
			sf.setWeights(new int[] { 30, 70 });
		}

		// The actions must exist before contributeToActionBars puts them on the toolbar. The
		// Upload button's handler also calls uploadAction.run(), so the actions are created here,
		// before the view returns to the workbench.
		makeActions();
		contributeToActionBars();

		// Runs last because it sets the input of privateTreeViewer, which createIndexTreePart must
		// already have built.
		InitializeSettings();
	}

	/**
	 * InputPlatformDialog class.
	 * 
	 */
	public class InputPlatformDialog extends Dialog {
		/**
		 * These widgets are created in createDialogArea and read in buttonPressed and in the combo
		 * listener. The String fields below keep the accepted values, so the getters still work
		 * after close() has disposed the widgets.
		 */
		private Text urlText = null;
		private Text userText = null;
		private Text passwdText = null;
		private Button saveSignCheckButton = null;

		/**
		 * The accepted values, set only when OK passes all three checks in buttonPressed.
		 */
		private String url = null;
		private String user = null;
		private String passwd = null;
		private boolean saveSign = false;

		/**
		 * Holds one entry per account document, in the same order as the combo items, so a combo
		 * selection index maps straight into this list. It stays null when no account documents
		 * exist.
		 */
		private ArrayList<XooNIpsPlatformData> platformList = null;

		/**
		 * Constructor.
		 * 
		 * @param parentShell
		 *            Shell
		 */
		protected InputPlatformDialog(Shell parentShell) {
			// Empty strings rather than null, so each getter returns "" if the dialog is cancelled
			// or never confirmed.
			super(parentShell);
			url = "";
			user = "";
			passwd = "";
			saveSign = false;
		}

		/**
		 * 
		 * getURL method.
		 * 
		 * @return String
		 */
		public String getURL() {
			return url;
		}

		/**
		 * 
		 * getUser method.
		 * 
		 * @return String
		 */
		public String getUser() {
			return user;
		}

		/**
		 * 
		 * getPasswd method.
		 * 
		 * @return String
		 */
		public String getPasswd() {
			return passwd;
		}

		/**
		 * 
		 * isSaveSign method.
		 * 
		 * @return boolean
		 */
		public boolean isSaveSign() {
			return saveSign;
		}

		/**
		 * 
		 * getInitialSize method.
		 * 
		 * @see org.eclipse.jface.window.Window#getInitialSize()
		 * @return Point
		 */
		protected Point getInitialSize() {
			// Opens at a fixed 640 by 320 pixels instead of the computed preferred size.
			final int w = 640;
			final int h = 320;
			return new Point(w, h);
		}

		/**
		 * 
		 * createDialogArea method.
		 * 
		 * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
		 * @param parent
		 *            Composite
		 * @return Control
		 */
		protected Control createDialogArea(Composite parent) {
			parent.setLayout(new GridLayout(1, false));

			// super.createDialogArea returns the standard dialog area. Its layout is replaced with
			// two columns so each label sits to the left of its text field.
			Composite composite = (Composite) super.createDialogArea(parent);
			{
				composite.setLayout(new GridLayout(2, false));
				composite.setLayoutData(new GridData(GridData.FILL_BOTH));

				{
					// Read-only, so the user can pick a stored platform but cannot type a new
					// name.
					Combo pfCombo = new Combo(composite, SWT.READ_ONLY);
					pfCombo.setToolTipText("XooNIps Platform");

					// Each stored account document of kind xoonipsplatform becomes one
					// XooNIpsPlatformData and one combo item, added in list order. A null list
					// leaves both the combo and platformList empty.
					ArrayList<Document> al = AccountsDomImpl
							.getAccountDocuments("xoonipsplatform");
					if (al != null) {
						for (int i = 0; i < al.size(); i++) {
							Document doc = al.get(i);

							XooNIpsPlatformData data = new XooNIpsPlatformData(
									doc);
							if (platformList == null) {
								platformList = new ArrayList<XooNIpsPlatformData>();
							}
							platformList.add(data);

							pfCombo.add(data.getPlatformName());
						}
					}

					// Spans both grid columns so the combo sits on a row of its own, above the
					// label and field pairs.
					GridData gd = new GridData(GridData.FILL_HORIZONTAL);
					gd.horizontalSpan = 2;
					pfCombo.setLayoutData(gd);

					pfCombo.addSelectionListener(new SelectionListener() {
						public void widgetSelected(SelectionEvent e) {
							Combo combo = (Combo) e.getSource();
							// An index of -1 means nothing is selected. Otherwise the platform's
							// URL always replaces the URL field, while the user name and password
							// are filled in only when that platform has auto-fill on; if not,
							// whatever the user typed stays.
							int index = combo.getSelectionIndex();
							if (index >= 0) {
								XooNIpsPlatformData data = platformList
										.get(index);
								urlText.setText(data.getURL());
								if (data.isAutoFill()) {
									userText.setText(data.getUserName());
									passwdText.setText(data.getPasswd());
								}
							}
						}

						public void widgetDefaultSelected(SelectionEvent e) {

						}
					});
				}

				{
					Label label = new Label(composite, SWT.NONE);
					label.setText("URL:");
				}
				{
					// The fields are members rather than locals because the combo listener and
					// buttonPressed read them after this method has returned.
					urlText = new Text(composite, SWT.BORDER);
					{
						urlText.setLayoutData(new GridData(
								GridData.FILL_HORIZONTAL));
					}
					// Prefills each field with the value kept in the dialog, which is "" for a
					// newly made dialog.
					if (url != null) {
						urlText.setText(url);
					}
				}
				{
					Label label = new Label(composite, SWT.RIGHT);
					label.setText("User:");
				}
				{
					userText = new Text(composite, SWT.BORDER);
					{
						userText.setLayoutData(new GridData(
								GridData.FILL_HORIZONTAL));
					}
					if (user != null) {
						userText.setText(user);
					}
				}
				{
					Label label2 = new Label(composite, SWT.RIGHT);
					label2.setText("Password:");
				}
				{
					passwdText = new Text(composite, SWT.BORDER);
					{
						passwdText.setLayoutData(new GridData(
								GridData.FILL_HORIZONTAL));
					}
					// The echo character masks the typed password on screen. The text itself is
					// kept in full and stored in passwd on OK.
					passwdText.setEchoChar('*');
					if (passwd != null) {
						passwdText.setText(passwd);
					}
				}

			}
			return composite;
		}

		/**
		 * 
		 * createButtonsForButtonBar method.
		 * 
		 * @see org.eclipse.jface.dialogs.Dialog#
		 *      createButtonsForButtonBar(org.eclipse.swt.widgets.Composite)
		 * @param parent
		 *            Composite
		 */
		protected void createButtonsForButtonBar(Composite parent) {
			// OK is the default button, so pressing Enter in a field triggers the same checks as
			// clicking OK.
			createButton(parent, IDialogConstants.OK_ID,
					IDialogConstants.OK_LABEL, true);
			createButton(parent, IDialogConstants.CANCEL_ID,
					IDialogConstants.CANCEL_LABEL, false);
		}

		/**
		 * 
		 * buttonPressed method.
		 * 
		 * @param buttonId
		 *            button id
		 */
		protected void buttonPressed(int buttonId) {
			// On OK every field must be non-empty. The first empty one makes the method return
			// early, so the dialog stays open and none of the fields after it are stored. For
			// example, with a URL and user filled in but no password, url and user are stored but
			// the dialog stays open.
			if (buttonId == IDialogConstants.OK_ID) {
				if (urlText.getText().length() > 0) {
					url = urlText.getText();
				} else {
					urlText.setText("");
					return;
				}
				if (userText.getText().length() > 0) {
					user = userText.getText();
				} else {
					userText.setText("");
					return;
				}
				if (passwdText.getText().length() > 0) {
					passwd = passwdText.getText();
				} else {
					passwdText.setText("");
					return;
				}
			}

			// Cancel skips the checks and closes with its own ID. open() returns this code to the
			// Connect handler, which changes the URL label only for OK_ID.
			setReturnCode(buttonId);
			close();
			super.buttonPressed(buttonId);
		}
	}

	/**
	 * 
	 * create Top Part method.
	 * 
	 * @param parent
	 *            Composite
	 */
	private void createTopPart(Composite parent) {
		{
			// The Connect button opens the platform dialog. The handler below reads only the URL;
			// the user name and password it collects are not read anywhere else in this class.
			Button button = new Button(parent, SWT.NONE);
			button.setLayoutData(new GridData(
					GridData.HORIZONTAL_ALIGN_BEGINNING
							| GridData.VERTICAL_ALIGN_CENTER));
			button.setText("Connect");

			button.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					InputPlatformDialog dlg = new InputPlatformDialog(
							_parent.getShell());
					// open() blocks until the dialog closes, so the label changes only after an OK
					// with all three fields filled in.
					if (dlg.open() == IDialogConstants.OK_ID) {
						urlLabel.setText(dlg.getURL());
					}
				}
			});
		}

		{
			// Starts empty and takes the rest of the row, so a long URL has room.
			urlLabel = new Label(parent, SWT.NONE);
			urlLabel.setText("");
			urlLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL
					| GridData.VERTICAL_ALIGN_CENTER));
		}
	}

	/**
	 * 
	 * createIndexTreePart method.
	 * 
	 * @param parent
	 *            Composite
	 */
	private void createIndexTreePart(Composite parent) {
		// Three single-selection trees share one CTabFolder. Each tree becomes one tab's control,
		// so only the tree of the selected tab is visible.
		CTabFolder tabFolder = new CTabFolder(parent, SWT.BORDER);
		tabFolder.setLayoutData(new GridData(GridData.FILL_BOTH));
		{
			// SWT.SINGLE allows one selected node per tree; the scroll bars appear when the tree
			// is larger than its tab.
			int styles = SWT.SINGLE | SWT.V_SCROLL | SWT.H_SCROLL;

			// Tree
			publicTreeViewer = new TreeViewer(tabFolder, styles);
			publicTreeViewer.setContentProvider(new TreeViewContentProvider());
			publicTreeViewer.setLabelProvider(new TreeViewLabelProvider());

			publicTreeViewer.getTree().setLayoutData(
					new GridData(GridData.FILL_BOTH));

			groupTreeViewer = new TreeViewer(tabFolder, styles);
			groupTreeViewer.setContentProvider(new TreeViewContentProvider());
			groupTreeViewer.setLabelProvider(new TreeViewLabelProvider());

			groupTreeViewer.getTree().setLayoutData(
					new GridData(GridData.FILL_BOTH));

			privateTreeViewer = new TreeViewer(tabFolder, styles);
			privateTreeViewer.setContentProvider(new TreeViewContentProvider());
			privateTreeViewer.setLabelProvider(new TreeViewLabelProvider());

			privateTreeViewer.getTree().setLayoutData(
					new GridData(GridData.FILL_BOTH));

			{
				// Tabs appear in creation order: Public, Group, Private.
				CTabItem tabItem = new CTabItem(tabFolder, SWT.NONE);
				tabItem.setText("Public");
				tabItem.setControl(publicTreeViewer.getControl());
			}
			{
				CTabItem tabItem = new CTabItem(tabFolder, SWT.NONE);
				tabItem.setText("Group");
				tabItem.setControl(groupTreeViewer.getControl());
			}
			{
				CTabItem tabItem = new CTabItem(tabFolder, SWT.NONE);
				tabItem.setText("Private");
				tabItem.setControl(privateTreeViewer.getControl());

				// The Private tab is selected at start; it is the only tree that
				// InitializeSettings gives an input.
				tabFolder.setSelection(tabItem);
			}
		}
	}

	/**
	 * 
	 * create ItemPart method.
	 * 
	 * @param parent
	 *            Composite
	 */
	private void createItemPart(Composite parent) {
		{
			// MULTI lets deleteAction remove several rows at once. FULL_SELECTION highlights the
			// whole row rather than only the first cell.
			int styles = SWT.FULL_SELECTION | SWT.MULTI | SWT.V_SCROLL
					| SWT.H_SCROLL;
			itemTableViewer = new TableViewer(parent, styles);
			itemTableViewer.getTable().setLayoutData(
					new GridData(GridData.FILL_BOTH));
			itemTableViewer.setContentProvider(new TableViewContentProvider());
			itemTableViewer.setLabelProvider(new TableViewLabelProvider());

			itemTableViewer.getTable().setLinesVisible(true);
			itemTableViewer.getTable().setHeaderVisible(true);

			{
				// Columns are created at explicit indices 0 to 4, which match the *_INDEX
				// constants, each 150 pixels wide. They are movable, so the identity order, here
				// [0, 1, 2, 3, 4], is set explicitly.
				int[] orders = new int[tableHead.length];
				for (int i = 0; i < tableHead.length; i++) {
					TableColumn tc = new TableColumn(
							itemTableViewer.getTable(), SWT.LEFT, i);
					tc.setWidth(150);
					tc.setText(tableHead[i]);
					tc.setMoveable(true);
					tc.setResizable(true);

					orders[i] = i;
				}
				// The column order changes only the display. getColumnText still receives the
				// creation index, so a column keeps its content when the user moves it.
				itemTableViewer.getTable().setColumnOrder(orders);
			}
			{
				// Drops are accepted only as DataDomTransfer data with the move operation, and
				// DropTableAdapter adds the dropped documents to the table input.
				DataDomTransfer dataDomTransfer = DataDomTransfer.getInstance();
				Transfer[] transferTypes = new Transfer[] { dataDomTransfer };
				itemTableViewer.addDropSupport(DND.DROP_MOVE, transferTypes,
						new DropTableAdapter());
			}
		}
		{
			// The Upload button and uploadAction share one run method, so the empty-table check
			// and the export behave the same whichever is used.
			Button uploadButton = new Button(parent, SWT.NONE);
			uploadButton
					.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
			uploadButton.setText("Upload");

			uploadButton.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					// uploadAction is created later, in makeActions. createPartControl calls
					// makeActions before it returns, so the field is set before any click can
					// arrive.
					uploadAction.run();
				}
			});
		}
	}

	/**
	 * 
	 * InitializeSettings method.
	 * 
	 */
	private void InitializeSettings() {
		// An unnamed root serves only as the viewer input, and its single child "Private" is the
		// one visible node. The Public and Group trees get no input here and stay empty.
		TreeObject root = new TreeObject(null, null);
		{
			root.addChild(new TreeObject(root, "Private"));
		}
		// Setting the input makes the viewer ask TreeViewContentProvider for the root's children.
		privateTreeViewer.setInput(root);
	}

	/**
	 * UpdateTableviewer method.
	 * 
	 * @param requests
	 *            ArrayList
	 * @param sender
	 *            Object
	 */
	public void Update(ArrayList requests, Object sender) {
		// Handles a batch of framework requests in order. Only requests for the "data" collection
		// are used; requests for other collections are ignored.
		for (int r = 0; r < requests.size(); r++) {
			Request req = (Request) requests.get(r);

			if (req.collection.compareTo("data") == 0) {
				// For data requests, the payload is taken to be the data Document. The table holds
				// the same objects, so remove and update find the row by equality.
				Document datadoc = (Document) req.data;

				// A deleted document is removed from the input list, and setInput redraws the
				// table. With no input yet, or a document that is not in the list, nothing
				// changes.
				if (req.command == Request.CMD_DELDOCUMENT) {
					ArrayList al = (ArrayList) itemTableViewer.getInput();
					if (al != null) {
						al.remove(datadoc);
						itemTableViewer.setInput(al);
					}

				} else if (req.command == Request.CMD_UPDDOCUMENT) {
					// An updated document is only relabelled in place. A null property list makes
					// the viewer refresh all of that row's columns.
					itemTableViewer.update(datadoc, null);
				}
			}
		}
	}

	/**
	 * DropTableAdapter class.
	 * 
	 */
	private class DropTableAdapter extends DropTargetAdapter {

		/**
		 * 
		 * Constructor.
		 * 
		 */
		public DropTableAdapter() {
			super();
		}

		/**
		 * 
		 * drop method.
		 * 
		 * @param e
		 *            DropTargetEvent
		 */
		public void drop(DropTargetEvent e) {
			System.out.println("Drop");
			// Only DataDomTransfer data is accepted, and e.data is then an array of Documents:
			// slot 0 holds the item table's type document, the items start at 1.
			if (DataDomTransfer.getInstance().isSupportedType(e.currentDataType)) {
				// The current input list is extended in place. The first drop, when there is no
				// input yet, creates a new list.
				ArrayList<Document> al = (ArrayList) itemTableViewer.getInput();
				if (al == null) {
					al = new ArrayList<Document>();
				}
				Document[] docs = (Document[]) e.data;
				// The loop starts at 1 to skip the type document in slot 0. A document already in
				// the list is not added again, so dropping the same item twice still leaves one
				// row. Example: dropping [type, A, B] onto a table holding [A] gives [A, B].
				for (int i = 1; i < docs.length; i++) {
					Document datadoc = docs[i];
					if (al.contains(datadoc) == false) {
						al.add(datadoc);
					}
				}

				// Giving the same list back to the viewer makes it rebuild the rows, so the newly
				// added documents appear.
				itemTableViewer.setInput(al);
			}
		}

		/**
		 * 
		 * dragOver method.
		 * 
		 * @param e
		 *            DropTargetEvent
		 */
		public void dragOver(DropTargetEvent e) {
			// Adds scroll feedback, so dragging near the table's edge scrolls it. The proposed
			// drop operation is left as it is.
			e.feedback |= DND.FEEDBACK_SCROLL;
		}
	}

	/**
	 * 
	 * DoExport method.
	 * 
	 * @param parent
	 *            Composite
	 * @param datadoclist
	 *            ArrayList
	 */
	public void DoExport(final Composite parent, ArrayList datadoclist) {
		// Asks for the target ZIP path. The offered file name is the current local time as a
		// 14-digit yyyyMMddHHmmss stamp followed by .zip.
		FileDialog dialog = new FileDialog(parent.getShell(), SWT.SAVE);
		String[] filterNames = new String[] { "ZIP Files", "All Files (*.*)" };
		String[] filterExtensions = new String[] { "*.zip", "*.*" };

		dialog.setFilterNames(filterNames);
		dialog.setFilterExtensions(filterExtensions);

		Date dNow = new Date();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		// The same dNow is later used as both the update and the creation date of every item, so
		// all items in one export carry the same timestamps.
		dialog.setFileName(dateFormat.format(dNow) + ".zip");

		dialog.setText("Export XooNIps ImportFile");
		String resultPath = dialog.open();
		// A cancelled dialog returns null, and the export stops before anything is built or
		// written.
		if (resultPath == null) {
			return;
		}
		System.out.println("Save to: " + resultPath);

		ArrayList<XooNIpsImportData> importdoclist = new ArrayList<XooNIpsImportData>();
		{
			for (int i = 0; i < datadoclist.size(); i++) {
				// Each table document becomes one import item, stamped with the user.name system
				// property as contributor and "eng" as language. Documents of unsupported types,
				// or whose build failed, give null. That null is still added, so the ZIP writer
				// skips it and the check below can report it.
				Document datadoc = (Document) datadoclist.get(i);

				XooNIpsImportData xoonipsimportdata = createXooNIpsImportDocument(
						datadoc, System.getProperty("user.name"), "eng", dNow,
						dNow);

				importdoclist.add(xoonipsimportdata);
			}
		}
		// Null entries count toward the size, so only an empty input list gives 0 here.
		// uploadAction already refuses to run on an empty table.
		if (importdoclist.size() == 0) {
			return;
		}
		File zipFile = new File(resultPath);
		try {
			// Nothing is written unless the target folder is writable. If it is not, the method
			// returns without any message.
			if (zipFile.getParentFile().canWrite()) {
				CreateZipFileWithHead(importdoclist, zipFile);

				// A null entry means a document could not be turned into an item. The archive
				// holds the others, but the table is left untouched, so those documents, and the
				// exported ones as well, remain listed.
				if (importdoclist.contains(null)) {
					MessageDialog.openWarning(parent.getShell(), "Export",
							"Some items could not be exported and remain in the table.");
					return;
				}

				// Only a fully successful export clears the table. The input list is emptied and
				// the viewer input set to null, so the next drop starts a new list.
				String msg = "Export is successful.";
				MessageDialog.openInformation(parent.getShell(), "Export", msg);

				// Table clear
				{
					ArrayList al = (ArrayList) itemTableViewer.getInput();
					al.clear();
					al = null;

					itemTableViewer.setInput(null);
				}
			}
		} catch (Exception e) {
			// Any exception during writing ends in an error dialog, including the RuntimeException
			// that CreateZipFileWithHead throws when an item's XML fails. The table keeps all its
			// items.
			MessageDialog.openError(parent.getShell(), "Export", "Export failed.");
			return;
		}
	}

	/**
	 * 
	 * CreateZipFileWithHead method.
	 * 
	 * @param importdoclist
	 *            ArrayList
	 * @param outFile
	 *            File
	 */
	private void CreateZipFileWithHead(ArrayList importdoclist, File outFile) {
		// The file stream and ZIP stream are opened lazily, on the first entry, and all items
		// share them. They are closed after the loop, or in the outer catch on failure.
		ZipOutputStream zosAll = null;
		FileOutputStream fos = null;
		{
			{
				try {
					// Stays null until the files/ directory entry has been tried, so that entry is
					// written once, right after the first item's XML.
					String filesEntryName = null;
					// Each item writes its XML, then the "files/" directory the first time round,
					// then its attachment. A failure writing an item's XML aborts the export; a
					// failure in the other steps skips only that step and the loop goes on.
					for (int i = 0; i < importdoclist.size(); i++) {
						XooNIpsImportData xid = (XooNIpsImportData) importdoclist
								.get(i);
						// Null items, from documents that could not be converted, produce no entry
						// at all.
						if (xid == null) {
							continue;
						}

						try {
							Document importdoc = xid.getImportDoc();
							// Each item's XML sits at the archive root and is named after its item
							// ID; for example, item ID 7 gives 7.xml.
							String entryName = String
									.valueOf(xid.getItemID()) + ".xml";

							// An identity Transformer serialises the DOM into memory. The bytes
							// are then read twice: once to work out the entry's size and CRC, and
							// once for the real write.
							TransformerFactory tf = TransformerFactory
									.newInstance();
							Transformer transformer = tf.newTransformer();

							DOMSource domSource = new DOMSource();
							domSource.setNode(importdoc);

							StreamResult result = new StreamResult();
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							result.setOutputStream(baos);
							transformer.transform(domSource, result);

							ByteArrayInputStream bais = null;
							try {
								byte[] buf = baos.toByteArray();
								bais = new ByteArrayInputStream(buf);

								// createTempZipEntry reads bais to the end to fill in the entry's
								// size and CRC. That is why a new stream over the same buffer is
								// made below for the copy into the archive.
								ZipEntry ze = createTempZipEntry(entryName,
										bais);

								if (bais != null) {
									try {
										bais.close();
									} catch (Exception e) {
									}
									bais = null;
								}

								// write the item xml into the output zip
								{
									// Opening the target file here, only once an entry is ready,
									// means nothing is created on disk if the first item fails
									// before this point.
									if (fos == null) {
										fos = new FileOutputStream(outFile);
									}
									if (zosAll == null) {
										zosAll = new ZipOutputStream(fos);
									}

									// A fresh stream over the same bytes, because the first one
									// was used up by createTempZipEntry.
									bais = new ByteArrayInputStream(buf);

									zosAll.putNextEntry(ze);

									int count;
									// Copies in chunks of 1 MiB (1,048,576 bytes). The last read
									// returns fewer bytes, and the loop ends when read returns -1.
									final int BUFSIZE = 1024 * 1024;
									byte[] buff = new byte[BUFSIZE];
									while ((count = bais.read(buff, 0, BUFSIZE)) != -1) {
										zosAll.write(buff, 0, count);
									}

									zosAll.closeEntry();

									buff = null;
								}
							} catch (Exception e) {
								// Rethrowing here carries any failure while writing an item's XML
								// out of the item loop to the outer catch, which aborts the whole
								// export.
								throw new RuntimeException(e);
							}

							if (bais != null) {
								try {
									bais.close();
								} catch (Exception e) {
								}
								bais = null;
							}

							// Closes the in-memory buffer behind the StreamResult. For a
							// ByteArrayOutputStream this releases nothing outside the JVM.
							result.getOutputStream().close();
						} catch (Exception e) {
							throw new RuntimeException(e);
						}

						if (filesEntryName == null) {
							// zip entry names always use '/'
							filesEntryName = "files" + "/";
							try {
								// A directory entry: passing a null stream writes no data, only
								// the name ending in "/".
								ZipEntry ze = createTempZipEntry(filesEntryName,
										null);
								if (fos == null) {
									fos = new FileOutputStream(outFile);
								}
								if (zosAll == null) {
									zosAll = new ZipOutputStream(fos);
								}

								zosAll.putNextEntry(ze);
								zosAll.closeEntry();
							} catch (Exception e) {
							}
						}

						// attached file
						FileInputStream fis = null;
						BufferedInputStream bis = null;
						try {
							// The attachment path comes from the import data. A missing file or a
							// directory gets no file entry, while the item's XML is already in the
							// archive.
							File srcFile = new File(xid.getFilePath());
							if (srcFile.exists() && srcFile.isFile()) {
								fis = new FileInputStream(srcFile);
								bis = new BufferedInputStream(fis);

								// Attachments sit under files/ and are named by the file ID alone.
								// The file_name attribute written into the item XML uses the same
								// form, for example files/12 for file ID 12.
								String entryName = filesEntryName + xid.getFileID();
								// The attachment is read once in full to compute its size and CRC,
								// closed, and then opened again for the copy, so each attachment
								// is read twice.
								ZipEntry ze = createTempZipEntry(entryName, bis);

								if (bis != null) {
									try {
										bis.close();
									} catch (Exception e) {
									}
									bis = null;
								}
								if (fis != null) {
									try {
										fis.close();
									} catch (Exception e) {
									}
									fis = null;
								}

								// write the file into the output zip
								{
									if (fos == null) {
										fos = new FileOutputStream(outFile);
									}
									if (zosAll == null) {
										zosAll = new ZipOutputStream(fos);
									}
									// Reopened because the first pair of streams was closed after
									// createTempZipEntry.
									fis = new FileInputStream(srcFile);
									bis = new BufferedInputStream(fis);

									zosAll.putNextEntry(ze);
									int count;
									final int BUFSIZE = 1024 * 1024;
									byte[] buff = new byte[BUFSIZE];
									while ((count = bis.read(buff, 0, BUFSIZE)) != -1) {
										zosAll.write(buff, 0, count);
									}

									zosAll.closeEntry();
									buff = null;
								}
							}
						} catch (Exception e) {
						}
						// Closed after each item, whether or not the copy succeeded, so no file
						// handle stays open into the next pass of the loop.
						if (bis != null) {
							try {
								bis.close();
							} catch (Exception e) {
							}
							bis = null;
						}
						if (fis != null) {
							try {
								fis.close();
							} catch (Exception e) {
							}
							fis = null;
						}
					}
					// finish writes the archive's central directory. Closing the ZIP stream also
					// closes fos beneath it, so the later close on fos finds it already closed.
					zosAll.finish();

					if (zosAll != null) {
						try {
							zosAll.close();
						} catch (Exception e) {
						}
						zosAll = null;
					}
					if (fos != null) {
						try {
							fos.close();
						} catch (Exception e) {
						}
						fos = null;
					}

					return;
				} catch (Exception e) {
					// On any failure, both streams are closed and the cause is rethrown wrapped.
					// The partly written file stays on disk at the chosen path.
					if (zosAll != null) {
						try {
							zosAll.close();
						} catch (Exception e2) {
						}
						zosAll = null;
					}
					if (fos != null) {
						try {
							fos.close();
						} catch (Exception e2) {
						}
						fos = null;
					}
					throw new RuntimeException(e);
				}
			}
		}
	}

	/**
	 * 
	 * createTempZipEntry method. Writes the data into a throwaway zip
	 * stream so that the returned entry carries its size and CRC.
	 * 
	 * @param entryName
	 *            String
	 * @param is
	 *            InputStream
	 * @return ZipEntry
	 */
	private ZipEntry createTempZipEntry(String entryName, InputStream is) {
		// Only the ZipEntry object is returned; the compressed bytes in tos are thrown away. The
		// caller writes the same data a second time into the real archive.
		ByteArrayOutputStream tos = null;
		ZipOutputStream zos = null;
		ZipEntry ze = null;
		try {
			tos = new ByteArrayOutputStream();
			zos = new ZipOutputStream(tos);

			try {
				ze = new ZipEntry(entryName);

				zos.putNextEntry(ze);

				// A null stream gives an entry with no data, which is how the files/ directory
				// entry is made.
				if (is != null) {
					int count;
					final int BUFSIZE = 1024 * 1024;
					byte[] buff = new byte[BUFSIZE];
					while ((count = is.read(buff, 0, BUFSIZE)) != -1) {
						zos.write(buff, 0, count);
					}

					buff = null;
				}

				zos.closeEntry();
			} catch (Exception e) {
			}
			// A failure while copying is caught by the inner catch and still leaves ze set. Only a
			// failure outside that block, such as in finish, makes the method return null.
			zos.finish();
		} catch (Exception e) {
			// A null result passed on to putNextEntry in the caller ends in an exception there.
			ze = null;
		}

		// Both streams write only to memory, so closing them releases nothing outside the JVM. The
		// captured bytes are dropped.
		if (tos != null) {
			try {
				tos.close();
			} catch (Exception e) {
			}
			tos = null;
		}
		if (zos != null) {
			try {
				zos.close();
			} catch (Exception e) {
			}
			zos = null;
		}

		return ze;
	}

	/**
	 * 
	 * createXooNIpsImportDocument method.
	 * 
	 * @param datadoc
	 *            Document
	 * @param contributor
	 *            String
	 * @param lang
	 *            String
	 * @param last_update_date
	 *            Date
	 * @param creation_date
	 *            Date
	 * @return XooNIpsImportData
	 */
	private XooNIpsImportData createXooNIpsImportDocument(Document datadoc,
			String contributor, String lang, Date last_update_date,
			Date creation_date) {
		// Returns null unless the data document's default type resolves to a type document whose
		// plugin ID is one of the three handled below.
		XooNIpsImportData xoonipsimportdata = null;

		// The default type name of the data document is the key for finding its type document.
		String name = DataDomImpl.getDefaultType(datadoc);
		{
			// The type name is placed inside single quotes in the XPath; for example, type Paper
			// gives /type[@name='Paper']. Only the first matching type document is used.
			String xpath = "/type[@name='" + name + "']";
			System.out.println("xpath = " + xpath);

			Request req = new Request(Request.CMD_XPATHQUERY, xpath, "type");

			ArrayList<Document> typedocs = FrameworkPlugin.getDefault()
					.getDocumentsOfQuery(req);
			System.out.println("Result size = " + typedocs.size());

			// With no matching type document, the result stays null and the item counts as not
			// exported.
			if (typedocs.size() > 0) {
				Document typedoc = typedocs.get(0);
				{
					String pluginid = TypeDomImpl.getPluginID(typedoc);
					if (pluginid != null) {
						// Dispatch by plugin ID: papers, books and conference files each have a
						// builder. Any other ID leaves the result null, and DoExport then shows
						// its warning and keeps the table.
						if (pluginid
								.equals("jp.quadevex.concierge.plugin.ipapers")) {
							xoonipsimportdata = createXooNIpsImportDocument_Paper(
									typedoc, datadoc, contributor, lang,
									last_update_date, creation_date);
						} else if (pluginid
								.equals("jp.quadevex.concierge.plugin.ibooks")) {
							xoonipsimportdata = createXooNIpsImportDocument_Book(
									typedoc, datadoc, contributor, lang,
									last_update_date, creation_date);
						} else if (pluginid
								.equals("jp.quadevex.concierge.plugin.conferencefile")) {
							xoonipsimportdata = createXooNIpsImportDocument_Conference(
									typedoc, datadoc, contributor, lang,
									last_update_date, creation_date);
						}
					}
				}
			}
		}
		return xoonipsimportdata;
	}

	/**
	 * 
	 * createRootElement method.
	 * 
	 * @param importdoc
	 *            Document
	 * @return Element
	 */
	private Element createRootElement(Document importdoc) {
		// Each item XML has a single root element, "item", with version 1.00. The builders append
		// the basic and detail sections to it.
		Element e_root = importdoc.createElement("item");
		{
			e_root.setAttribute("version", "1.00");
		}
		importdoc.appendChild(e_root);
		return e_root;
	}

	/**
	 * 
	 * newISO8601Format.
	 * 
	 * @return SimpleDateFormat
	 */
	private SimpleDateFormat newISO8601Format() {
		// Gives local time as yyyy-MM-dd'T'HH:mm:ss, with no time zone offset and no milliseconds.
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	}

	/**
	 * 
	 * createXooNIpsImportDocument_Detail_AttachFile method.
	 * 
	 * @param typedoc
	 *            Document
	 * @param datadoc
	 *            Document
	 * @param importdoc
	 *            Document
	 * @param e_detail
	 *            Element
	 * @param xoonipsimportdata
	 *            XooNIpsImportData
	 */
	private void createXooNIpsImportDocument_Detail_AttachFile(
			Document typedoc, Document datadoc, Document importdoc,
			Element e_detail, XooNIpsImportData xoonipsimportdata) {
		// Attached-file
		{
			// Looks up the local file registered for the document's ID. A null or empty path, a
			// missing file or a directory adds neither a file element nor an attachment.
			String filepath = FrameworkPlugin.getPathFromID(DomImpl
					.getID(datadoc));
			System.out.println("filepath = " + filepath);

			if ((filepath != null) && (filepath.length() > 0)) {
				File file = new File(filepath);
				if (file.exists() && file.isFile()) {
					// The import data records the absolute path of the attachment. The element
					// below refers to the file by the file ID of the same XooNIpsImportData.
					xoonipsimportdata.addAttachment(file.getAbsolutePath());

					Element e_file = importdoc.createElement("file");
					{
						e_file.setAttribute("item_id",
								String.valueOf(xoonipsimportdata.getItemID()));

						// The file type name follows the type's plugin ID, using the same three
						// IDs as the dispatch in createXooNIpsImportDocument. Any other ID leaves
						// it empty.
						String file_type_name = "";
						String pluginid = TypeDomImpl.getPluginID(typedoc);
						if (pluginid != null) {
							if (pluginid
									.equals("jp.quadevex.concierge.plugin.ipapers")) {
								file_type_name = "paper_pdf_reprint";
							} else if (pluginid
									.equals("jp.quadevex.concierge.plugin.ibooks")) {
								file_type_name = "book_pdf";
							} else if (pluginid
									.equals("jp.quadevex.concierge.plugin.conferencefile")) {
								file_type_name = "conference_paper";
							}
						}

						// original_file_name keeps the file's own name, while file_name below
						// gives the archive path.
						e_file.setAttribute("file_type_name", file_type_name);
						e_file.setAttribute("original_file_name",
								file.getName());

						// file_name must match the entry that CreateZipFileWithHead writes for the
						// attachment: files/ followed by the file ID.
						String file_name = "files/"
								+ String.valueOf(xoonipsimportdata.getFileID());
						e_file.setAttribute("file_name", file_name);
						// The size in bytes, as the file system reports it at the time of
						// building.
						String filesize = String.valueOf(file.length());
						e_file.setAttribute("file_size", filesize);
						// The MIME type is guessed from the file name's extension using the JDK's
						// file name map. When there is no match, the attribute is written empty
						// rather than left out.
						String mimeType = URLConnection.getFileNameMap()
								.getContentTypeFor(file.getAbsolutePath());
						if (mimeType == null) {
							mimeType = "";
						}
						e_file.setAttribute("mime_type", mimeType);

						// Every file element gets an empty caption child.
						Element elem = importdoc.createElement("caption");
						e_file.appendChild(elem);
					}

					e_detail.appendChild(e_file);
				}
			}
		}
	}

	/**
	 * 
	 * createXooNIpsImportDocument_Detail_ConciergeXML method.
	 * 
	 * @param typedoc
	 *            Document
	 * @param datadoc
	 *            Document
	 * @param importdoc
	 *            Document
	 * @param e_detail
	 *            Element
	 * @param xoonipsimportdata
	 *            XooNIpsImportData
	 */
	private void createXooNIpsImportDocument_Detail_ConciergeXML(
			Document typedoc, Document datadoc, Document importdoc,
			Element e_detail, XooNIpsImportData xoonipsimportdata) {
	}

	/**
	 * 
	 * createXooNIpsImportDocument_Bulletin method.
	 * 
	 * @param typedoc
	 *            Document
	 * @param datadoc
	 *            Document
	 * @param contributor
	 *            String
	 * @param language
	 *            String
	 * @param last_update_date
	 *            Date
	 * @param creation_date
	 *            Date
	 * @return XooNIpsImportData
	 */
	private XooNIpsImportData createXooNIpsImportDocument_Bulletin(
			Document typedoc, Document datadoc, String contributor,
			String language, Date last_update_date, Date creation_date) {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();

			Document importdoc = db.newDocument();
			XooNIpsImportData xoonipsimportdata = new XooNIpsImportData(
					importdoc);

			Element e_root = createRootElement(importdoc);

			// basic
			{
				Element e_basic = importdoc.createElement("basic");
				{
					e_basic.setAttribute("id",
							String.valueOf(xoonipsimportdata.getItemID()));
					e_root.appendChild(e_basic);

					{ // itemtype
						Element elem = importdoc.createElement("itemtype");
						{
							DomImpl.setElementText(elem, "xnpbulletin");
						}
						e_basic.appendChild(elem);
					}

					{ // title
						Element elem = importdoc.createElement("titles");
						{
							ArrayList al1 = DomImpl.getAllElements(datadoc,
									"Title");
							for (int i = 0; i < al1.size(); i++) {
								Element elem3 = (Element) al1.get(i);
								String typename = elem3.getAttribute("parser");
								ITypeParser p = FrameworkPlugin
										.getParser(typename);
								if (p != null) {
									ArrayList al2 = DataDomImpl.getAllParsersElements(elem3);
									for (int j = 0; j < al2.size(); j++) {
										String value = null;

										Element e = (Element) al2.get(j);
										value = DomImpl.getAllText(e);
										if (value == null) {
											value = "";
										}

										Element elem2 = importdoc
												.createElement("title");
										{
											DomImpl.setElementText(elem2, value);
										}
										elem.appendChild(elem2);
									}
									p = null;
								}
							}
						}
						e_basic.appendChild(elem);
					}
					{ // contributor
						Element elem = importdoc.createElement("contributor");
						{
							DomImpl.setElementText(elem, contributor);
						}
						e_basic.appendChild(elem);
					}
					{ // keyword
						Element elem = importdoc.createElement("keywords");
						{
							ArrayList al1 = DomImpl.getAllElements(datadoc,
									"Keywords");
							for (int i = 0; i < al1.size(); i++) {
								Element elem3 = (Element) al1.get(i);
								String typename = elem3.getAttribute("parser");
								ITypeParser p = FrameworkPlugin
										.getParser(typename);
								if (p != null) {
									ArrayList al2 = DataDomImpl.getAllParsersElements(elem3);
									for (int j = 0; j < al2.size(); j++) {
										String value = null;

										Element e = (Element) al2.get(j);
										value = DomImpl.getAllText(e);
										if (value == null) {
											value = "";
										}

										Element elem2 = importdoc
												.createElement("keyword");
										{
											DomImpl.setElementText(elem2, value);
										}
										elem.appendChild(elem2);
									}
									p = null;
								}
							}
						}
						e_basic.appendChild(elem);
					}
					{ // description
						Element elem = importdoc.createElement("description");
						e_basic.appendChild(elem);
					}
					{ // doi
						Element elem = importdoc.createElement("doi");
						e_basic.appendChild(elem);
					}
					{ // last_update_date
						Element elem = importdoc
								.createElement("last_update_date");
						{
							SimpleDateFormat sdf = newISO8601Format();
							String value = sdf.format(last_update_date);
							DomImpl.setElementText(elem, value);
						}
						e_basic.appendChild(elem);
					}
					{ // creation_date
						Element elem = importdoc.createElement("creation_date");
						{
							SimpleDateFormat sdf = newISO8601Format();
							String value = sdf.format(creation_date);
							DomImpl.setElementText(elem, value);
						}
						e_basic.appendChild(elem);
					}
					{ // publication_year
						Element elem = importdoc
								.createElement("publication_year");
						{
							ArrayList al1 = DomImpl
									.getAllElements(datadoc, "Year");
							if (al1.size() > 0) {
								Element elem3 = (Element) al1.get(0);
								String typename = elem3.getAttribute("parser");
								ITypeParser p = FrameworkPlugin
										.getParser(typename);
								if (p != null) {
									ArrayList al2 = DataDomImpl.getAllParsersElements(elem3);
									if (al2.size() > 0) {
										String value = null;

										Element e = (Element) al2.get(0);
										value = DomImpl.getAllText(e);
										if (value == null) {
											value = "";
										}

										DomImpl.setElementText(elem, value);
									}
									p = null;
								}
							}
						}
						e_basic.appendChild(elem);
					}
					{ // publication_month
						Element elem = importdoc
								.createElement("publication_month");
						{
							String value = String.valueOf(0);
							DomImpl.setElementText(elem, value);
						}
						e_basic.appendChild(elem);
					}
					{ // publication_mday
						Element elem = importdoc
								.createElement("publication_mday");
						{
							String value = String.valueOf(0);
							DomImpl.setElementText(elem, value);
						}
						e_basic.appendChild(elem);
					}
					{ // lang
						Element elem = importdoc.createElement("lang");
						{
							DomImpl.setElementText(elem, language);
						}
						e_basic.appendChild(elem);
					}
					{ // url
						Element elem = importdoc.createElement("url");
						e_basic.appendChild(elem);
					}
					{ // changelogs
						Element elem = importdoc.createElement("changelogs");
						e_basic.appendChild(elem);
					}
				}
			}

			// detail
			{
				Element e_detail = importdoc.createElement("detail");
				{
					e_detail.setAttribute("id",
							String.valueOf(xoonipsimportdata.getItemID()));
					e_root.appendChild(e_detail);

					// attached-file
					createXooNIpsImportDocument_Detail_AttachFile(typedoc,
							datadoc, importdoc, e_detail, xoonipsimportdata);

					// concierge xml
					createXooNIpsImportDocument_Detail_ConciergeXML(typedoc,
							datadoc, importdoc, e_detail, xoonipsimportdata);
				}
			}

			return null;
		} catch (Exception e) {
			System.err.println(e.getMessage());
		}
		return null;
	}

	/**
	 * 
	 * createXooNIpsImportDocument_Diary method.
	 * 
	 * @param typedoc
	 *            Document
	 * @param datadoc
	 *            Document
	 * @param contributor
	 *            String
	 * @param lang
	 *            String
	 * @param last_update_date
	 *            Date
	 * @param creation_date
	 *            Date
	 * @return XooNIpsImportData
	 */
	private XooNIpsImportData createXooNIpsImportDocument_Diary(Document typedoc,
			Document datadoc, String contributor, String lang,
			Date last_update_date, Date creation_date) {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();

			Document importdoc = db.newDocument();
			XooNIpsImportData xoonipsimportdata = new XooNIpsImportData(
					importdoc);
			Element e_root = createRootElement(importdoc);

			// basic
			{
				Element e_basic = importdoc.createElement("basic");
				{
					e_basic.setAttribute("id",
							String.valueOf(xoonipsimportdata.getItemID()));
					e_root.appendChild(e_basic);
				}
			}

			// detail
			{
				Element e_detail = importdoc.createElement("detail");
				{
					e_detail.setAttribute("id",
							String.valueOf(xoonipsimportdata.getItemID()));
					e_root.appendChild(e_detail);

					// attached-file
					createXooNIpsImportDocument_Detail_AttachFile(typedoc,
							datadoc, importdoc, e_detail, xoonipsimportdata);

					// concierge xml
					createXooNIpsImportDocument_Detail_ConciergeXML(typedoc,
							datadoc, importdoc, e_detail, xoonipsimportdata);
				}
			}
		} catch (Exception e) {
			System.err.println(e.getMessage());
		}
		return null;
	}

	/**
	 * 
	 * createXooNIpsImportDocument_File method.
	 * 
	 * @param typedoc
	 *            Document
	 * @param datadoc
	 *            Document
	 * @param contributor
	 *            String
	 * @param language
	 *            String
	 * @param last_update_date
	 *            Date
	 * @param creation_date
	 *            Date
	 * @return XooNIpsImportData
	 */
	private XooNIpsImportData createXooNIpsImportDocument_File(Document typedoc,
			Document datadoc, String contributor, String language,
			Date last_update_date, Date creation_date) {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();

			Document importdoc = db.newDocument();
			XooNIpsImportData xoonipsimportdata = new XooNIpsImportData(
					importdoc);

			Element e_root = createRootElement(importdoc);

			// basic
			{
				Element e_basic = importdoc.createElement("basic");
				{
					e_basic.setAttribute("id",
							String.valueOf(xoonipsimportdata.getItemID()));
					e_root.appendChild(e_basic);

					{ // itemtype
						Element elem = importdoc.createElement("itemtype");
						{
							DomImpl.setElementText(elem, "xnpfile");
						}
						e_basic.appendChild(elem);
					}

					{ // title
						Element elem = importdoc.createElement("titles");
						{
							ArrayList al1 = DomImpl.getAllElements(datadoc,
									"Title");
							for (int i = 0; i < al1.size(); i++) {
								Element elem3 = (Element) al1.get(i);
								String typename = elem3.getAttribute("parser");
								ITypeParser p = FrameworkPlugin
										.getParser(typename);
								if (p != null) {
									ArrayList al2 = DataDomImpl.getAllParsersElements(elem3);
									for (int j = 0; j < al2.size(); j++) {
										String value = null;

										Element e = (Element) al2.get(j);
										value = DomImpl.getAllText(e);
										if (value == null) {
											value = "";
										}

										Element elem2 = importdoc
												.createElement("title");
										{
											DomImpl.setElementText(elem2, value);
										}
										elem.appendChild(elem2);
									}
									p = null;
								}
							}
						}
						e_basic.appendChild(elem);
					}
					{ // contributor
						Element elem = importdoc.createElement("contributor");
						{
							DomImpl.setElementText(elem, contributor);
						}
						e_basic.appendChild(elem);
					}
					{ // keyword
						Element elem = importdoc.createElement("keywords");
						{
							ArrayList al1 = DomImpl.getAllElements(datadoc,
									"Keywords");
							for (int i = 0; i < al1.size(); i++) {
								Element elem3 = (Element) al1.get(i);
								String typename = elem3.getAttribute("parser");
								ITypeParser p = FrameworkPlugin
										.getParser(typename);
								if (p != null) {
									ArrayList al2 = DataDomImpl.getAllParsersElements(elem3);
									for (int j = 0; j < al2.size(); j++) {
										String value = null;

										Element e = (Element) al2.get(j);
										value = DomImpl.getAllText(e);
										if (value == null) {
											value = "";
										}

										Element elem2 = importdoc
												.createElement("keyword");
										{
											DomImpl.setElementText(elem2, value);
										}
										elem.appendChild(elem2);
									}
									p = null;
								}
							}
						}
						e_basic.appendChild(elem);
					}
					{ // description
						Element elem = importdoc.createElement("description");
						e_basic.appendChild(elem);
					}
					{ // doi
						Element elem = importdoc.createElement("doi");
						e_basic.appendChild(elem);
					}
					{ // last_update_date
						Element elem = importdoc
								.createElement("last_update_date");
						{
							SimpleDateFormat sdf = newISO8601Format();
							String value = sdf.format(last_update_date);
							DomImpl.setElementText(elem, value);
						}
						e_basic.appendChild(elem);
					}
					{ // creation_date
						Element elem = importdoc.createElement("creation_date");
						{
							SimpleDateFormat sdf = newISO8601Format();
							String value = sdf.format(creation_date);
							DomImpl.setElementText(elem, value);
						}
						e_basic.appendChild(elem);
					}
					{ // publication_year
						Element elem = importdoc
								.createElement("publication_year");
						{
							ArrayList al1 = DomImpl
									.getAllElements(datadoc, "Year");
							if (al1.size() > 0) {
								Element elem3 = (Element) al1.get(0);
								String typename = elem3.getAttribute("parser");
								ITypeParser p = FrameworkPlugin
										.getParser(typename);
								if (p != null) {
									ArrayList al2 = DataDomImpl.getAllParsersElements(elem3);
									if (al2.size() > 0) {
										String value = null;

										Element e = (Element) al2.get(0);
										value = DomImpl.getAllText(e);
										if (value == null) {
											value = "";
										}

										DomImpl.setElementText(elem, value);
									}
									p = null;
								}
							}
						}
						e_basic.appendChild(elem);
					}
					{ // publication_month
						Element elem = importdoc
								.createElement("publication_month");
						{
							String value = String.valueOf(0);
							DomImpl.setElementText(elem, value);
						}
						e_basic.appendChild(elem);
					}
					{ // publication_mday
						Element elem = importdoc
								.createElement("publication_mday");
						{
							String value = String.valueOf(0);
							DomImpl.setElementText(elem, value);
						}
						e_basic.appendChild(elem);
					}
					{ // lang
						Element elem = importdoc.createElement("lang");
						{
							DomImpl.setElementText(elem, language);
						}
						e_basic.appendChild(elem);
					}
					{ // url
						Element elem = importdoc.createElement("url");
						e_basic.appendChild(elem);
					}
					{ // changelogs
						Element elem = importdoc.createElement("changelogs");
						e_basic.appendChild(elem);
					}
				}
			}

			// detail
			{
				Element e_detail = importdoc.createElement("detail");
				{
					e_detail.setAttribute("id",
							String.valueOf(xoonipsimportdata.getItemID()));
					e_root.appendChild(e_detail);

					// attached-file
					createXooNIpsImportDocument_Detail_AttachFile(typedoc,
							datadoc, importdoc, e_detail, xoonipsimportdata);

					// concierge xml
					createXooNIpsImportDocument_Detail_ConciergeXML(typedoc,
							datadoc, importdoc, e_detail, xoonipsimportdata);
				}
			}

			return null;
		} catch (Exception e) {
			System.err.println(e.getMessage());
		}
		return null;
	}

	/**
	 * 
	 * createXooNIpsImportDocument_Book method.
	 * 
	 * @param typedoc
	 *            Document
	 * @param datadoc
	 *            Document
	 * @param contributor
	 *            String
	 * @param language
	 *            String
	 * @param last_update_date
	 *            Date
	 * @param creation_date
	 *            Date
	 * @return XooNIpsImportData
	 */
	private XooNIpsImportData createXooNIpsImportDocument_Book(Document typedoc,
			Document datadoc, String contributor, String language,
			Date last_update_date, Date creation_date) {
		// Builds the item XML in a new DOM and wraps it in XooNIpsImportData, which supplies the
		// item ID used in both id attributes. Any exception is printed, null is returned, and the
		// export then treats the item as not exported.
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();

			Document importdoc = db.newDocument();
			// The wrapper is created before any element, because the id attributes below need its
			// item ID.
			XooNIpsImportData xoonipsimportdata = new XooNIpsImportData(
					importdoc);

			Element e_root = createRootElement(importdoc);

			// basic
			{
				Element e_basic = importdoc.createElement("basic");
				{
					e_basic.setAttribute("id",
							String.valueOf(xoonipsimportdata.getItemID()));
					e_root.appendChild(e_basic);

					{ // itemtype
						Element elem = importdoc.createElement("itemtype");
						{
							DomImpl.setElementText(elem, "xnpbook");
						}
						e_basic.appendChild(elem);
					}

					{ // title
						Element elem = importdoc.createElement("titles");
						{
							// Each Title entry whose parser name resolves adds one title element
							// per parsed value, in document order. Entries with an unknown parser
							// are skipped. Example: two Title entries with one value each give two
							// title elements.
							ArrayList al1 = DomImpl.getAllElements(datadoc,
									"Title");
							for (int i = 0; i < al1.size(); i++) {
								Element elem3 = (Element) al1.get(i);
								String typename = elem3.getAttribute("parser");
								ITypeParser p = FrameworkPlugin
										.getParser(typename);
								if (p != null) {
									ArrayList al2 = DataDomImpl.getAllParsersElements(elem3);
									for (int j = 0; j < al2.size(); j++) {
										String value = null;

										Element e = (Element) al2.get(j);
										value = DomImpl.getAllText(e);
										if (value == null) {
											value = "";
										}

										Element elem2 = importdoc
												.createElement("title");
										{
											DomImpl.setElementText(elem2, value);
										}
										elem.appendChild(elem2);
									}
									p = null;
								}
							}
						}
						e_basic.appendChild(elem);
					}
					{ // contributor
						// The contributor is the user.name system property passed in by DoExport.
						Element elem = importdoc.createElement("contributor");
						{
							DomImpl.setElementText(elem, contributor);
						}
						e_basic.appendChild(elem);
					}
					{ // keyword
						Element elem = importdoc.createElement("keywords");
						{
							// Keywords follow the same pattern as titles: one keyword element per
							// parsed value, across all Keywords entries.
							ArrayList al1 = DomImpl.getAllElements(datadoc,
									"Keywords");
							for (int i = 0; i < al1.size(); i++) {
								Element elem3 = (Element) al1.get(i);
								String typename = elem3.getAttribute("parser");
								ITypeParser p = FrameworkPlugin
										.getParser(typename);
								if (p != null) {
									ArrayList al2 = DataDomImpl.getAllParsersElements(elem3);
									for (int j = 0; j < al2.size(); j++) {
										String value = null;

										Element e = (Element) al2.get(j);
										value = DomImpl.getAllText(e);
										if (value == null) {
											value = "";
										}

										Element elem2 = importdoc
												.createElement("keyword");
										{
											DomImpl.setElementText(elem2, value);
										}
										elem.appendChild(elem2);
									}
									p = null;
								}
							}
						}
						e_basic.appendChild(elem);
					}
					{ // description
						// For books, description and doi are written as empty elements.
						Element elem = importdoc.createElement("description");
						e_basic.appendChild(elem);
					}
					{ // doi
						Element elem = importdoc.createElement("doi");
						e_basic.appendChild(elem);
					}
					{ // last_update_date
						Element elem = importdoc
								.createElement("last_update_date");
						{
							// Both dates come from the same moment in DoExport, so they are always
							// equal.
							SimpleDateFormat sdf = newISO8601Format();
							String value = sdf.format(last_update_date);
							DomImpl.setElementText(elem, value);
						}
						e_basic.appendChild(elem);
					}
					{ // creation_date
						Element elem = importdoc.createElement("creation_date");
						{
							SimpleDateFormat sdf = newISO8601Format();
							String value = sdf.format(creation_date);
							DomImpl.setElementText(elem, value);
						}
						e_basic.appendChild(elem);
					}
					{ // publication_year/publication_month/publication_mday

						// Only the first parsed value of the first Year entry is used, and it may
						// hold a full date with hyphens.
						String publication_date = null;
						{
							ArrayList al1 = DomImpl
									.getAllElements(datadoc, "Year");
							if (al1.size() > 0) {
								Element elem3 = (Element) al1.get(0);
								String typename = elem3.getAttribute("parser");
								ITypeParser p = FrameworkPlugin
										.getParser(typename);
								if (p != null) {
									ArrayList al2 = DataDomImpl.getAllParsersElements(elem3);
									if (al2.size() > 0) {
										Element e = (Element) al2.get(0);
										publication_date = DomImpl
												.getAllText(e);
										if (publication_date == null) {
											publication_date = "";
										}
									}
									p = null;
								}
							}
						}

						String year = null;
						String month = null;
						String day = null;
						// The value is split on "-". "A" gives year A, with month and mday "0";
						// "A-B" also fills the month; "A-B-C" fills all three. With no Year, all
						// three are "0". An empty value splits to one empty string, so the year is
						// then written empty, not as "0".
						String[] values = (publication_date != null) ? publication_date
								.split("-") : new String[0];
						if (values.length > 0) {
							year = values[0];
						}
						if (values.length > 1) {
							month = values[1];
						}
						if (values.length > 2) {
							day = values[2];
						}

						{
							Element elem = importdoc
									.createElement("publication_year");
							// A part missing after the split is written as "0" rather than left
							// empty.
							if (year != null) {
								DomImpl.setElementText(elem, year);
							} else {
								DomImpl.setElementText(elem, "0");
							}
							e_basic.appendChild(elem);
						}
						{
							Element elem = importdoc
									.createElement("publication_month");
							if (month != null) {
								DomImpl.setElementText(elem, month);
							} else {
								DomImpl.setElementText(elem, "0");
							}
							e_basic.appendChild(elem);
						}
						{
							Element elem = importdoc
									.createElement("publication_mday");
							if (day != null) {
								DomImpl.setElementText(elem, day);
							} else {
								DomImpl.setElementText(elem, "0");
							}
							e_basic.appendChild(elem);
						}
					}
					{ // lang
						// The language is the value DoExport passes in, "eng" for every item.
						Element elem = importdoc.createElement("lang");
						{
							DomImpl.setElementText(elem, language);
						}
						e_basic.appendChild(elem);
					}
					{ // url
						// For books, url and changelogs in basic are written as empty elements.
						Element elem = importdoc.createElement("url");
						e_basic.appendChild(elem);
					}
					{ // changelogs
						Element elem = importdoc.createElement("changelogs");
						e_basic.appendChild(elem);
					}
				}
			}

			// detail
			{
				// Detail children come in a fixed order: the book fields first, then the
				// attachment's file element.
				Element e_detail = importdoc.createElement("detail");
				{
					e_detail.setAttribute("id",
							String.valueOf(xoonipsimportdata.getItemID()));
					e_root.appendChild(e_detail);

					// Book detail
					createXooNIpsImportDocument_Book_Detail(typedoc, datadoc,
							importdoc, e_detail, xoonipsimportdata);

					// attached-file
					createXooNIpsImportDocument_Detail_AttachFile(typedoc,
							datadoc, importdoc, e_detail, xoonipsimportdata);

					// concierge xml
					createXooNIpsImportDocument_Detail_ConciergeXML(typedoc,
							datadoc, importdoc, e_detail, xoonipsimportdata);
				}
			}

			return xoonipsimportdata;
		} catch (Exception e) {
			System.err.println(e.getMessage());
		}
		return null;
	}

	/**
	 * 
	 * createXooNIpsImportDocument_Book_Detail method.
	 * 
	 * @param typedoc
	 *            Document
	 * @param datadoc
	 *            Document
	 * @param importdoc
	 *            Document
	 * @param e_detail
	 *            Element
	 * @param xoonipsimportdata
	 *            XooNIpsImportData
	 */
	private void createXooNIpsImportDocument_Book_Detail(Document typedoc,
			Document datadoc, Document importdoc, Element e_detail,
			XooNIpsImportData xoonipsimportdata) {
		{ // author
			// All the authors are joined into one author element as comma-separated names. Each
			// name is written as preposition, last, middle and first name, with single spaces
			// between them and empty parts left out.
			Element elem = importdoc.createElement("author");
			{
				String value1 = "";
				{
					ArrayList al1 = DomImpl.getAllElements(datadoc, "Author");
					for (int i = 0; i < al1.size(); i++) {
						Element elem3 = (Element) al1.get(i);
						String typename = elem3.getAttribute("parser");
						ITypeParser pp = FrameworkPlugin
								.getParser(typename);
						// The parser plugin only decides whether an Author entry is read at all.
						// The person parts are then read by their fixed auth: element names of the authors parser, not
						// through the scheme.
						if (pp != null) {
							ArrayList al2 = DomImpl.getElements(elem3,
									"auth:author");
							for (int j = 0; j < al2.size(); j++) {
								String firstname = null;
								String middlename = null;
								String lastname = null;
								String preposition = null;

								Element elem4 = (Element) al2.get(j);
								{
									ArrayList al3 = DomImpl.getElements(elem4,
											"auth:firstname");
									firstname = (al3.size() > 0) ? DomImpl
											.getElementText((Element) al3
													.get(0)) : "";
									ArrayList al31 = DomImpl.getElements(
											elem4, "auth:middlename");
									middlename = (al31.size() > 0) ? DomImpl
											.getElementText((Element) al31
													.get(0)) : "";
									ArrayList al32 = DomImpl.getElements(
											elem4, "auth:lastname");
									lastname = (al32.size() > 0) ? DomImpl
											.getElementText((Element) al32
													.get(0)) : "";
									ArrayList al33 = DomImpl.getElements(
											elem4, "auth:preposition");
									preposition = (al33.size() > 0) ? DomImpl
											.getElementText((Element) al33
													.get(0)) : "";
								}

								// Example: parts P, L and F with no middle name give "P L F". A
								// person with no name parts adds nothing, so no extra comma
								// appears in the joined text.
								String name = "";
								if (preposition.length() > 0) {
									name += preposition;
								}
								if (lastname.length() > 0) {
									if (name.length() > 0) {
										name += " ";
									}
									name += lastname;
								}
								if (middlename.length() > 0) {
									if (name.length() > 0) {
										name += " ";
									}
									name += middlename;
								}
								if (firstname.length() > 0) {
									if (name.length() > 0) {
										name += " ";
									}
									name += firstname;
								}

								// The comma goes only between two non-empty names, so two people
								// give "N1,N2", with no space after the comma.
								if (name.length() > 0) {
									if (value1.length() > 0) {
										value1 += ",";
									}
									value1 += name;
								}
							}
						}
					}
				}
				DomImpl.setElementText(elem, value1);
			}
			e_detail.appendChild(elem);
		}
		{ // editor
			// For books, the editor element is written empty.
			Element elem = importdoc.createElement("editor");
			e_detail.appendChild(elem);
		}
		{ // publisher
			Element elem = importdoc.createElement("publisher");
			{
				// Publisher, ISBN and URL each take the first parsed value of their first entry. A
				// missing entry, an unknown parser or no parsed value leaves the element empty.
				ArrayList al1 = DomImpl.getAllElements(datadoc, "Publisher");
				if (al1.size() > 0) {
					Element elem3 = (Element) al1.get(0);
					String typename = elem3.getAttribute("parser");
					ITypeParser p = FrameworkPlugin
							.getParser(typename);
					if (p != null) {
						ArrayList al2 = DataDomImpl.getAllParsersElements(elem3);
						if (al2.size() > 0) {
							String value = null;

							Element e = (Element) al2.get(0);
							value = DomImpl.getAllText(e);
							if (value == null) {
								value = "";
							}

							DomImpl.setElementText(elem, value);
						}
						p = null;
					}
				}
			}
			e_detail.appendChild(elem);
		}
		{ // isbn
			Element elem = importdoc.createElement("isbn");
			{
				// The ISBN is copied as text, with no check of its form.
				ArrayList al1 = DomImpl.getAllElements(datadoc, "ISBN");
				if (al1.size() > 0) {
					Element elem3 = (Element) al1.get(0);
					String typename = elem3.getAttribute("parser");
					ITypeParser p = FrameworkPlugin
							.getParser(typename);
					if (p != null) {
						ArrayList al2 = DataDomImpl.getAllParsersElements(elem3);
						if (al2.size() > 0) {
							String value = null;

							Element e = (Element) al2.get(0);
							value = DomImpl.getAllText(e);
							if (value == null) {
								value = "";
							}

							DomImpl.setElementText(elem, value);
						}
						p = null;
					}
				}
			}
			e_detail.appendChild(elem);
		}
		{ // url
			Element elem = importdoc.createElement("url");
			{
				// This detail url is separate from the empty url element in basic.
				ArrayList al1 = DomImpl.getAllElements(datadoc, "URL");
				if (al1.size() > 0) {
					Element elem3 = (Element) al1.get(0);
					String typename = elem3.getAttribute("parser");
					ITypeParser p = FrameworkPlugin
							.getParser(typename);
					if (p != null) {
						ArrayList al2 = DataDomImpl.getAllParsersElements(elem3);
						if (al2.size() > 0) {
							String value = null;

							Element e = (Element) al2.get(0);
							value = DomImpl.getAllText(e);
							if (value == null) {
								value = "";
							}

							DomImpl.setElementText(elem, value);
						}
						p = null;
					}
				}
			}
			e_detail.appendChild(elem);
		}
	}

	/**
	 * 
	 * createXooNIpsImportDocument_Paper method.
	 * 
	 * @param typedoc
	 *            Document
	 * @param datadoc
	 *            Document
	 * @param contributor
	 *            String
	 * @param language
	 *            String
	 * @param last_update_date
	 *            Date
	 * @param creation_date
	 *            Date
	 * @return XooNIpsImportData
	 */
	private XooNIpsImportData createXooNIpsImportDocument_Paper(
			Document typedoc, Document datadoc, String contributor,
			String language, Date last_update_date, Date creation_date) {
		// Follows the same pattern as the book builder. Papers differ in taking the DOI from the
		// IDs entry, in writing the year value without splitting it, and in adding their own
		// detail fields.
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();

			Document importdoc = db.newDocument();
			XooNIpsImportData xoonipsimportdata = new XooNIpsImportData(
					importdoc);

			Element e_root = createRootElement(importdoc);

			// basic
			{
				Element e_basic = importdoc.createElement("basic");
				{
					e_basic.setAttribute("id",
							String.valueOf(xoonipsimportdata.getItemID()));
					e_root.appendChild(e_basic);

					{ // itemtype
						Element elem = importdoc.createElement("itemtype");
						{
							DomImpl.setElementText(elem, "xnppaper");
						}
						e_basic.appendChild(elem);
					}

					{ // title
						Element elem = importdoc.createElement("titles");
						{
							ArrayList al1 = DomImpl.getAllElements(datadoc,
									"Title");
							for (int i = 0; i < al1.size(); i++) {
								Element elem3 = (Element) al1.get(i);
								String typename = elem3.getAttribute("parser");
								ITypeParser p = FrameworkPlugin
										.getParser(typename);
								if (p != null) {
									ArrayList al2 = DataDomImpl.getAllParsersElements(elem3);
									for (int j = 0; j < al2.size(); j++) {
										String value = null;

										Element e = (Element) al2.get(j);
										value = DomImpl.getAllText(e);
										if (value == null) {
											value = "";
										}

										Element elem2 = importdoc
												.createElement("title");
										{
											DomImpl.setElementText(elem2, value);
										}
										elem.appendChild(elem2);
									}
									p = null;
								}
							}
						}
						e_basic.appendChild(elem);
					}
					{ // contributor
						Element elem = importdoc.createElement("contributor");
						{
							DomImpl.setElementText(elem, contributor);
						}
						e_basic.appendChild(elem);
					}
					{ // keyword
						Element elem = importdoc.createElement("keywords");
						{
							ArrayList al1 = DomImpl.getAllElements(datadoc,
									"Keywords");
							for (int i = 0; i < al1.size(); i++) {
								Element elem3 = (Element) al1.get(i);
								String typename = elem3.getAttribute("parser");
								ITypeParser p = FrameworkPlugin
										.getParser(typename);
								if (p != null) {
									ArrayList al2 = DataDomImpl.getAllParsersElements(elem3);
									for (int j = 0; j < al2.size(); j++) {
										String value = null;

										Element e = (Element) al2.get(j);
										value = DomImpl.getAllText(e);
										if (value == null) {
											value = "";
										}

										Element elem2 = importdoc
												.createElement("keyword");
										{
											DomImpl.setElementText(elem2, value);
										}
										elem.appendChild(elem2);
									}
									p = null;
								}
							}
						}
						e_basic.appendChild(elem);
					}
					{ // description
						Element elem = importdoc.createElement("description");
						e_basic.appendChild(elem);
					}
					{ // doi
						Element elem = importdoc.createElement("doi");
						{
							// The DOI is the text of the first identifier under the first IDs entry
							// whose type is "doi" in any case. If no identifier has it, the element
							// stays empty.
							ArrayList al1 = DomImpl.getAllElements(datadoc, "IDs");
							if (al1.size() > 0) {
								Element elem3 = (Element) al1.get(0);
								String typename = elem3.getAttribute("parser");
								ITypeParser p = FrameworkPlugin
										.getParser(typename);
								if (p != null) {
									ArrayList al2 = DataDomImpl.getAllParsersElements(elem3);
									for (int i = 0; i < al2.size(); i++) {
										String value = null;

										Element e = (Element) al2.get(i);
										// Elements without a type attribute can never match, since
										// equalsIgnoreCase with a null argument returns false.
										if ("doi".equalsIgnoreCase(DomImpl.getAttribute(e, "type"))) {
											value = DomImpl.getAllText(e);
										}
										if (value != null) {
											DomImpl.setElementText(elem, value);
											break;
										}
									}
									p = null;
								}
							}
						}
						e_basic.appendChild(elem);
					}
					{ // last_update_date
						Element elem = importdoc
								.createElement("last_update_date");
						{
							SimpleDateFormat sdf = newISO8601Format();
							String value = sdf.format(last_update_date);
							DomImpl.setElementText(elem, value);
						}
						e_basic.appendChild(elem);
					}
					{ // creation_date
						Element elem = importdoc.createElement("creation_date");
						{
							SimpleDateFormat sdf = newISO8601Format();
							String value = sdf.format(creation_date);
							DomImpl.setElementText(elem, value);
						}
						e_basic.appendChild(elem);
					}
					{ // publication_year
						Element elem = importdoc
								.createElement("publication_year");
						{
							// The first Year value is written as it is, with no splitting. The
							// month and mday that follow are always "0" for papers.
							ArrayList al1 = DomImpl
									.getAllElements(datadoc, "Year");
							if (al1.size() > 0) {
								Element elem3 = (Element) al1.get(0);
								String typename = elem3.getAttribute("parser");
								ITypeParser p = FrameworkPlugin
										.getParser(typename);
								if (p != null) {
									ArrayList al2 = DataDomImpl.getAllParsersElements(elem3);
									if (al2.size() > 0) {
										String value = null;

										Element e = (Element) al2.get(0);
										value = DomImpl.getAllText(e);
										if (value == null) {
											value = "";
										}

										DomImpl.setElementText(elem, value);
									}
									p = null;
								}
							}
						}
						e_basic.appendChild(elem);
					}
					{ // publication_month
						Element elem = importdoc
								.createElement("publication_month");
						{
							String value = String.valueOf(0);
							DomImpl.setElementText(elem, value);
						}
						e_basic.appendChild(elem);
					}
					{ // publication_mday
						Element elem = importdoc
								.createElement("publication_mday");
						{
							String value = String.valueOf(0);
							DomImpl.setElementText(elem, value);
						}
						e_basic.appendChild(elem);
					}
					{ // lang
						Element elem = importdoc.createElement("lang");
						{
							DomImpl.setElementText(elem, language);
						}
						e_basic.appendChild(elem);
					}
					{ // url
						Element elem = importdoc.createElement("url");
						e_basic.appendChild(elem);
					}
					{ // changelogs
						Element elem = importdoc.createElement("changelogs");
						e_basic.appendChild(elem);
					}
				}
			}

			// detail
			{
				// For papers, the detail fields come before the attachment's file element.
				Element e_detail = importdoc.createElement("detail");
				{
					e_detail.setAttribute("id",
							String.valueOf(xoonipsimportdata.getItemID()));
					e_root.appendChild(e_detail);

					// Paper detail
					createXooNIpsImportDocument_Paper_Detail(typedoc, datadoc,
							importdoc, e_detail, xoonipsimportdata);

					// attached-file
					createXooNIpsImportDocument_Detail_AttachFile(typedoc,
							datadoc, importdoc, e_detail, xoonipsimportdata);

					// concierge xml
					createXooNIpsImportDocument_Detail_ConciergeXML(typedoc,
							datadoc, importdoc, e_detail, xoonipsimportdata);
				}
			}

			return xoonipsimportdata;
		} catch (Exception e) {
			System.err.println(e.getMessage());
		}
		return null;
	}

	/**
	 * 
	 * createXooNIpsImportDocument_Paper_Detail method.
	 * 
	 * @param typedoc
	 *            Document
	 * @param datadoc
	 *            Document
	 * @param importdoc
	 *            Document
	 * @param e_detail
	 *            Element
	 * @param xoonipsimportdata
	 *            XooNIpsImportData
	 */
	private void createXooNIpsImportDocument_Paper_Detail(Document typedoc,
			Document datadoc, Document importdoc, Element e_detail,
			XooNIpsImportData xoonipsimportdata) {
		{ // author
			// Unlike books, each person gets a separate author element inside authors.
			Element elem1 = importdoc.createElement("authors");
			{
				ArrayList al1 = DomImpl.getAllElements(datadoc, "Author");
				for (int i = 0; i < al1.size(); i++) {
					Element elem3 = (Element) al1.get(i);
					String typename = elem3.getAttribute("parser");
					ITypeParser pp = FrameworkPlugin
							.getParser(typename);
					if (pp != null) {
						ArrayList al2 = DomImpl.getElements(elem3,
								"auth:author");
						for (int j = 0; j < al2.size(); j++) {
							String firstname = null;
							String middlename = null;
							String lastname = null;
							String preposition = null;

							Element elem4 = (Element) al2.get(j);
							{
								ArrayList al3 = DomImpl.getElements(elem4,
										"auth:firstname");
								firstname = al3.size() > 0 ? DomImpl
										.getElementText((Element) al3.get(0))
										: "";
								ArrayList al31 = DomImpl.getElements(elem4,
										"auth:middlename");
								middlename = al31.size() > 0 ? DomImpl
										.getElementText((Element) al31.get(0))
										: "";
								ArrayList al32 = DomImpl.getElements(elem4,
										"auth:lastname");
								lastname = al32.size() > 0 ? DomImpl
										.getElementText((Element) al32.get(0))
										: "";
								ArrayList al33 = DomImpl.getElements(elem4,
										"auth:preposition");
								preposition = al33.size() > 0 ? DomImpl
										.getElementText((Element) al33.get(0))
										: "";
							}

							// Names are put together in the same order as for books: preposition,
							// last, middle, first.
							String value = "";
							if (preposition.length() > 0) {
								value += preposition;
							}
							if (lastname.length() > 0) {
								if (value.length() > 0) {
									value += " ";
								}
								value += lastname;
							}
							if (middlename.length() > 0) {
								if (value.length() > 0) {
									value += " ";
								}
								value += middlename;
							}
							if (firstname.length() > 0) {
								if (value.length() > 0) {
									value += " ";
								}
								value += firstname;
							}

							// The author element is appended even when the name is empty, so a
							// person with no name parts still gives an empty author element.
							Element elem2 = importdoc.createElement("author");
							{
								DomImpl.setElementText(elem2, value);
							}
							elem1.appendChild(elem2);
						}
					}
				}
			}
			e_detail.appendChild(elem1);
		}
		{ // journal
			// Journal, volume, number, page and abstract each take the first parsed value of their
			// first entry. A missing entry leaves the element empty.
			Element elem = importdoc.createElement("journal");
			{
				ArrayList al1 = DomImpl.getAllElements(datadoc, "Journal");
				if (al1.size() > 0) {
					Element elem3 = (Element) al1.get(0);
					String typename = elem3.getAttribute("parser");
					ITypeParser p = FrameworkPlugin
							.getParser(typename);
					if (p != null) {
						ArrayList al2 = DataDomImpl.getAllParsersElements(elem3);
						if (al2.size() > 0) {
							String value = null;

							Element e = (Element) al2.get(0);
							value = DomImpl.getAllText(e);
							if (value == null) {
								value = "";
							}

							DomImpl.setElementText(elem, value);
						}
						p = null;
					}
				}
			}
			e_detail.appendChild(elem);
		}
		{ // volume
			Element elem = importdoc.createElement("volume");
			{
				ArrayList al1 = DomImpl.getAllElements(datadoc, "Volume");
				if (al1.size() > 0) {
					Element elem3 = (Element) al1.get(0);
					String typename = elem3.getAttribute("parser");
					ITypeParser p = FrameworkPlugin
							.getParser(typename);
					if (p != null) {
						ArrayList al2 = DataDomImpl.getAllParsersElements(elem3);
						if (al2.size() > 0) {
							String value = null;

							Element e = (Element) al2.get(0);
							value = DomImpl.getAllText(e);
							if (value == null) {
								value = "";
							}

							DomImpl.setElementText(elem, value);
						}
						p = null;
					}
				}
			}
			e_detail.appendChild(elem);
		}
		{ // number
			Element elem = importdoc.createElement("number");
			{
				ArrayList al1 = DomImpl.getAllElements(datadoc, "Number");
				if (al1.size() > 0) {
					Element elem3 = (Element) al1.get(0);
					String typename = elem3.getAttribute("parser");
					ITypeParser p = FrameworkPlugin
							.getParser(typename);
					if (p != null) {
						ArrayList al2 = DataDomImpl.getAllParsersElements(elem3);
						if (al2.size() > 0) {
							String value = null;

							Element e = (Element) al2.get(0);
							value = DomImpl.getAllText(e);
							if (value == null) {
								value = "";
							}

							DomImpl.setElementText(elem, value);
						}
						p = null;
					}
				}
			}
			e_detail.appendChild(elem);
		}
		{ // page
			Element elem = importdoc.createElement("page");
			{
				// The page element is filled from the Pages entry.
				ArrayList al1 = DomImpl.getAllElements(datadoc, "Pages");
				if (al1.size() > 0) {
					Element elem3 = (Element) al1.get(0);
					String typename = elem3.getAttribute("parser");
					ITypeParser p = FrameworkPlugin
							.getParser(typename);
					if (p != null) {
						ArrayList al2 = DataDomImpl.getAllParsersElements(elem3);
						if (al2.size() > 0) {
							String value = null;

							Element e = (Element) al2.get(0);
							value = DomImpl.getAllText(e);
							if (value == null) {
								value = "";
							}

							DomImpl.setElementText(elem, value);
						}
						p = null;
					}
				}
			}
			e_detail.appendChild(elem);
		}
		{ // abstract
			Element elem = importdoc.createElement("abstract");
			{
				// Only the first parsed value of the abstract is used; any further values are
				// dropped.
				ArrayList al1 = DomImpl.getAllElements(datadoc, "Abstract");
				if (al1.size() > 0) {
					Element elem3 = (Element) al1.get(0);
					String typename = elem3.getAttribute("parser");
					ITypeParser p = FrameworkPlugin
							.getParser(typename);
					if (p != null) {
						ArrayList al2 = DataDomImpl.getAllParsersElements(elem3);
						if (al2.size() > 0) {
							String value = null;

							Element e = (Element) al2.get(0);
							value = DomImpl.getAllText(e);
							if (value == null) {
								value = "";
							}

							DomImpl.setElementText(elem, value);
						}
						p = null;
					}
				}
			}
			e_detail.appendChild(elem);
		}
		{ // PUBMED ID
			Element elem = importdoc.createElement("pubmed_id");
			{
				// The PubMed ID is read from the same IDs entry as the DOI: the text of the
				// first identifier whose type is "pubmed" in any case.
				ArrayList al1 = DomImpl.getAllElements(datadoc, "IDs");
				if (al1.size() > 0) {
					Element elem3 = (Element) al1.get(0);
					String typename = elem3.getAttribute("parser");
					ITypeParser p = FrameworkPlugin
							.getParser(typename);
					if (p != null) {
						ArrayList al2 = DataDomImpl.getAllParsersElements(elem3);
						for (int i = 0; i < al2.size(); i++) {
							String value = null;

							Element e = (Element) al2.get(i);
							// The same rule as for the DOI applies: a missing type attribute never
							// matches, and the search stops at the first hit.
							if ("pubmed".equalsIgnoreCase(DomImpl.getAttribute(e, "type"))) {
								value = DomImpl.getAllText(e);
							}
							if (value != null) {
								DomImpl.setElementText(elem, value);
								break;
							}
						}
						p = null;
					}
				}
			}
			e_detail.appendChild(elem);
		}
	}

	/**
	 * 
	 * createXooNIpsImportDocument_Conference method.
	 * 
	 * @param typedoc
	 *            Document
	 * @param datadoc
	 *            Document
	 * @param contributor
	 *            String
	 * @param language
	 *            String
	 * @param last_update_date
	 *            Date
	 * @param creation_date
	 *            Date
	 * @return XooNIpsImportData
	 */
	private XooNIpsImportData createXooNIpsImportDocument_Conference(
			Document typedoc, Document datadoc, String contributor,
			String language, Date last_update_date, Date creation_date) {
		// Conference items take their titles from PresentationTitle and the DOI from the first ID
		// entry. Their publication and conference dates come from DateFrom and DateTo.
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();

			Document importdoc = db.newDocument();
			XooNIpsImportData xoonipsimportdata = new XooNIpsImportData(
					importdoc);

			Element e_root = createRootElement(importdoc);

			// basic
			{
				Element e_basic = importdoc.createElement("basic");
				{
					e_basic.setAttribute("id",
							String.valueOf(xoonipsimportdata.getItemID()));
					e_root.appendChild(e_basic);

					{ // itemtype
						Element elem = importdoc.createElement("itemtype");
						{
							DomImpl.setElementText(elem, "xnpconference");
						}
						e_basic.appendChild(elem);
					}

					{ // title
						Element elem = importdoc.createElement("titles");
						{
							// The titles come from PresentationTitle entries, not Title; otherwise
							// the loop matches the other builders.
							ArrayList al1 = DomImpl.getAllElements(datadoc,
									"PresentationTitle");
							for (int i = 0; i < al1.size(); i++) {
								Element elem3 = (Element) al1.get(i);
								String typename = elem3.getAttribute("parser");
								ITypeParser p = FrameworkPlugin
										.getParser(typename);
								if (p != null) {
									ArrayList al2 = DataDomImpl.getAllParsersElements(elem3);
									for (int j = 0; j < al2.size(); j++) {
										String value = null;

										Element e = (Element) al2.get(j);
										value = DomImpl.getAllText(e);
										if (value == null) {
											value = "";
										}

										Element elem2 = importdoc
												.createElement("title");
										{
											DomImpl.setElementText(elem2, value);
										}
										elem.appendChild(elem2);
									}
									p = null;
								}
							}
						}
						e_basic.appendChild(elem);
					}
					{ // contributor
						Element elem = importdoc.createElement("contributor");
						{
							DomImpl.setElementText(elem, contributor);
						}
						e_basic.appendChild(elem);
					}
					{ // keyword
						Element elem = importdoc.createElement("keywords");
						{
							ArrayList al1 = DomImpl.getAllElements(datadoc,
									"Keywords");
							for (int i = 0; i < al1.size(); i++) {
								Element elem3 = (Element) al1.get(i);
								String typename = elem3.getAttribute("parser");
								ITypeParser p = FrameworkPlugin
										.getParser(typename);
								if (p != null) {
									ArrayList al2 = DataDomImpl.getAllParsersElements(elem3);
									for (int j = 0; j < al2.size(); j++) {
										String value = null;

										Element e = (Element) al2.get(j);
										value = DomImpl.getAllText(e);
										if (value == null) {
											value = "";
										}

										Element elem2 = importdoc
												.createElement("keyword");
										{
											DomImpl.setElementText(elem2, value);
										}
										elem.appendChild(elem2);
									}
									p = null;
								}
							}
						}
						e_basic.appendChild(elem);
					}
					{ // description
						Element elem = importdoc.createElement("description");
						e_basic.appendChild(elem);
					}
					{ // doi
						Element elem = importdoc.createElement("doi");
						{
							// Unlike papers, the doi here takes the first parsed value of the
							// first ID entry, whatever its type.
							ArrayList al1 = DomImpl.getAllElements(datadoc, "ID");
							if (al1.size() > 0) {
								Element elem3 = (Element) al1.get(0);
								String typename = elem3.getAttribute("parser");
								ITypeParser p = FrameworkPlugin
										.getParser(typename);
								if (p != null) {
									ArrayList al2 = DataDomImpl.getAllParsersElements(elem3);
									if (al2.size() > 0) {
										String value = null;

										Element e = (Element) al2.get(0);
										value = DomImpl.getAllText(e);
										if (value == null) {
											value = "";
										}

										DomImpl.setElementText(elem, value);
									}
									p = null;
								}
							}
						}
						e_basic.appendChild(elem);
					}
					{ // last_update_date
						Element elem = importdoc
								.createElement("last_update_date");
						{
							SimpleDateFormat sdf = newISO8601Format();
							String value = sdf.format(last_update_date);
							DomImpl.setElementText(elem, value);
						}
						e_basic.appendChild(elem);
					}
					{ // creation_date
						Element elem = importdoc.createElement("creation_date");
						{
							SimpleDateFormat sdf = newISO8601Format();
							String value = sdf.format(creation_date);
							DomImpl.setElementText(elem, value);
						}
						e_basic.appendChild(elem);
					}
					{ // publication_year/publication_month/publication_mday

						// The three publication elements are always appended, but get text only
						// when DateFrom has a parsed value.
						Element elem_y = importdoc
								.createElement("publication_year");
						Element elem_m = importdoc
								.createElement("publication_month");
						Element elem_d = importdoc
								.createElement("publication_mday");

						ArrayList al1 = DomImpl.getAllElements(datadoc,
								"DateFrom");
						if (al1.size() > 0) {
							Element elem3 = (Element) al1.get(0);
							String typename = elem3.getAttribute("parser");
							ITypeParser p = FrameworkPlugin
									.getParser(typename);
							if (p != null) {
								ArrayList al2 = DataDomImpl.getAllParsersElements(elem3);
								if (al2.size() > 0) {
									String value = null;
									String value_y = null;
									String value_m = null;
									String value_d = null;

									Element e = (Element) al2.get(0);
									value = DomImpl.getAllText(e);
									if (value != null) {
										// "YYYY-MM-DD" gives year, month and mday; a missing
										// month or mday is "0".
										String[] values = value.split("-");
										// split always returns at least one element, so values[0]
										// exists. For empty text it is the empty string, which
										// then becomes the year.
										value_y = values[0];
										value_m = (values.length > 1) ? values[1] : "0";
										value_d = (values.length > 2) ? values[2] : "0";
									}

									DomImpl.setElementText(elem_y, value_y);
									DomImpl.setElementText(elem_m, value_m);
									DomImpl.setElementText(elem_d, value_d);
								}
								p = null;
							}
						}

						// The three elements are appended together, so year, month and mday always
						// appear in that order.
						e_basic.appendChild(elem_y);
						e_basic.appendChild(elem_m);
						e_basic.appendChild(elem_d);
					}
					{ // lang
						Element elem = importdoc.createElement("lang");
						{
							DomImpl.setElementText(elem, language);
						}
						e_basic.appendChild(elem);
					}
					{ // url
						Element elem = importdoc.createElement("url");
						e_basic.appendChild(elem);
					}
					{ // changelogs
						Element elem = importdoc.createElement("changelogs");
						e_basic.appendChild(elem);
					}
					{ // index
						// Conferences also carry an empty index element at the end of basic.
						Element elem = importdoc.createElement("index");
						e_basic.appendChild(elem);
					}
				}
			}

			// detail
			{
				Element e_detail = importdoc.createElement("detail");
				{
					e_detail.setAttribute("id",
							String.valueOf(xoonipsimportdata.getItemID()));
					// The conference detail carries its own version attribute, 1.01, separate from
					// the root's 1.00.
					e_detail.setAttribute("version", "1.01");

					e_root.appendChild(e_detail);

					{ // conference_from_year/Month/day
						// The conference start uses the same DateFrom value as the publication
						// date, so both sets of three values are the same.
						Element elem_y = importdoc
								.createElement("conference_from_year");
						Element elem_m = importdoc
								.createElement("conference_from_month");
						Element elem_d = importdoc
								.createElement("conference_from_mday");

						ArrayList al1 = DomImpl.getAllElements(datadoc,
								"DateFrom");
						if (al1.size() > 0) {
							Element elem3 = (Element) al1.get(0);
							String typename = elem3.getAttribute("parser");
							ITypeParser p = FrameworkPlugin
									.getParser(typename);
							if (p != null) {
								ArrayList al2 = DataDomImpl.getAllParsersElements(elem3);
								if (al2.size() > 0) {
									String value = null;
									String value_y = null;
									String value_m = null;
									String value_d = null;

									Element e = (Element) al2.get(0);
									value = DomImpl.getAllText(e);
									if (value != null) {
										String[] values = value.split("-");
										value_y = values[0];
										value_m = (values.length > 1) ? values[1] : "0";
										value_d = (values.length > 2) ? values[2] : "0";
									}

									DomImpl.setElementText(elem_y, value_y);
									DomImpl.setElementText(elem_m, value_m);
									DomImpl.setElementText(elem_d, value_d);
								}
								p = null;
							}
						}
						e_detail.appendChild(elem_y);
						e_detail.appendChild(elem_m);
						e_detail.appendChild(elem_d);
					}
					{ // conference_to_year/month/day
						Element elem_y = importdoc
								.createElement("conference_to_year");
						Element elem_m = importdoc
								.createElement("conference_to_month");
						Element elem_d = importdoc
								.createElement("conference_to_mday");

						// The end date comes from DateTo, split the same way. With no DateTo, the
						// three elements stay empty.
						ArrayList al1 = DomImpl.getAllElements(datadoc, "DateTo");
						if (al1.size() > 0) {
							Element elem3 = (Element) al1.get(0);
							String typename = elem3.getAttribute("parser");
							ITypeParser p = FrameworkPlugin
									.getParser(typename);
							if (p != null) {
								ArrayList al2 = DataDomImpl.getAllParsersElements(elem3);
								if (al2.size() > 0) {
									String value = null;
									String value_y = null;
									String value_m = null;
									String value_d = null;

									Element e = (Element) al2.get(0);
									value = DomImpl.getAllText(e);
									if (value != null) {
										String[] values = value.split("-");
										value_y = values[0];
										value_m = (values.length > 1) ? values[1] : "0";
										value_d = (values.length > 2) ? values[2] : "0";
									}

									DomImpl.setElementText(elem_y, value_y);
									DomImpl.setElementText(elem_m, value_m);
									DomImpl.setElementText(elem_d, value_d);
								}
								p = null;
							}
						}
						e_detail.appendChild(elem_y);
						e_detail.appendChild(elem_m);
						e_detail.appendChild(elem_d);
					}
					{ // presentation_type
						Element elem = importdoc
								.createElement("presentation_type");
						{
							// The presentation type is always written as "other".
							DomImpl.setElementText(elem, "other");
						}
						e_detail.appendChild(elem);
					}
					{ // conference_title
						Element elem = importdoc
								.createElement("conference_title");
						{
							// The conference title takes the first parsed value of the first
							// ConferenceTitle entry.
							ArrayList al1 = DomImpl.getAllElements(datadoc,
									"ConferenceTitle");
							if (al1.size() > 0) {
								Element elem3 = (Element) al1.get(0);
								String typename = elem3.getAttribute("parser");
								ITypeParser p = FrameworkPlugin
										.getParser(typename);
								if (p != null) {
									ArrayList al2 = DataDomImpl.getAllParsersElements(elem3);
									if (al2.size() > 0) {
										String value = null;

										Element e = (Element) al2.get(0);
										value = DomImpl.getAllText(e);
										if (value == null) {
											value = "";
										}

										DomImpl.setElementText(elem, value);
									}
									p = null;
								}
							}
						}
						e_detail.appendChild(elem);
					}
					{ // place
						Element elem = importdoc.createElement("place");
						{
							ArrayList al1 = DomImpl
									.getAllElements(datadoc, "Place");
							if (al1.size() > 0) {
								Element elem3 = (Element) al1.get(0);
								String typename = elem3.getAttribute("parser");
								ITypeParser p = FrameworkPlugin
										.getParser(typename);
								if (p != null) {
									ArrayList al2 = DataDomImpl.getAllParsersElements(elem3);
									if (al2.size() > 0) {
										String value = null;

										Element e = (Element) al2.get(0);
										value = DomImpl.getAllText(e);
										if (value == null) {
											value = "";
										}

										DomImpl.setElementText(elem, value);
									}
									p = null;
								}
							}
						}
						e_detail.appendChild(elem);
					}
					{ // authors
						Element elem = importdoc.createElement("authors");
						{
							// Authors here come from Authors entries, not Author as for papers and
							// books. Otherwise the rule is the one in the paper detail: one author
							// element per person.
							ArrayList al1 = DomImpl
									.getAllElements(datadoc, "Authors");
							for (int i = 0; i < al1.size(); i++) {
								Element elem3 = (Element) al1.get(i);
								String typename = elem3.getAttribute("parser");
								ITypeParser pp = FrameworkPlugin
										.getParser(typename);
								if (pp != null) {
									ArrayList al2 = DomImpl.getElements(elem3,
											"auth:author");
									for (int j = 0; j < al2.size(); j++) {
										String firstname = null;
										String middlename = null;
										String lastname = null;
										String preposition = null;

										Element elem4 = (Element) al2.get(j);
										{
											ArrayList al3 = DomImpl
													.getElements(elem4,
															"auth:firstname");
											firstname = al3.size() > 0 ? DomImpl
													.getElementText((Element) al3
															.get(0))
													: "";
											ArrayList al31 = DomImpl
													.getElements(elem4,
															"auth:middlename");
											middlename = al31.size() > 0 ? DomImpl
													.getElementText((Element) al31
															.get(0))
													: "";
											ArrayList al32 = DomImpl
													.getElements(elem4,
															"auth:lastname");
											lastname = al32.size() > 0 ? DomImpl
													.getElementText((Element) al32
															.get(0))
													: "";
											ArrayList al33 = DomImpl
													.getElements(elem4,
															"auth:preposition");
											preposition = al33.size() > 0 ? DomImpl
													.getElementText((Element) al33
															.get(0))
													: "";
										}

										String value = "";
										if (preposition.length() > 0) {
											value += preposition;
										}
										if (lastname.length() > 0) {
											if (value.length() > 0) {
												value += " ";
											}
											value += lastname;
										}
										if (middlename.length() > 0) {
											if (value.length() > 0) {
												value += " ";
											}
											value += middlename;
										}
										if (firstname.length() > 0) {
											if (value.length() > 0) {
												value += " ";
											}
											value += firstname;
										}

										Element elem2 = importdoc
												.createElement("author");
										{
											DomImpl.setElementText(elem2, value);
										}
										elem.appendChild(elem2);
									}
								}
							}
						}
						e_detail.appendChild(elem);
					}
					{ // abstract
						Element elem = importdoc.createElement("abstract");
						{
							ArrayList al1 = DomImpl.getAllElements(datadoc,
									"Abstract");
							if (al1.size() > 0) {
								Element elem3 = (Element) al1.get(0);
								String typename = elem3.getAttribute("parser");
								ITypeParser p = FrameworkPlugin
										.getParser(typename);
								if (p != null) {
									ArrayList al2 = DataDomImpl.getAllParsersElements(elem3);
									if (al2.size() > 0) {
										String value = null;

										Element e = (Element) al2.get(0);
										value = DomImpl.getAllText(e);
										if (value == null) {
											value = "";
										}

										DomImpl.setElementText(elem, value);
									}
									p = null;
								}
							}
						}
						e_detail.appendChild(elem);
					}
					{ // attachment_dl_limit
						Element elem = importdoc
								.createElement("attachment_dl_limit");
						{
							// The download limit comes from the first parsed value of the first
							// DownloadLimit entry.
							ArrayList al1 = DomImpl.getAllElements(datadoc,
									"DownloadLimit");
							if (al1.size() > 0) {
								Element elem3 = (Element) al1.get(0);
								String typename = elem3.getAttribute("parser");
								ITypeParser p = FrameworkPlugin
										.getParser(typename);
								if (p != null) {
									ArrayList al2 = DataDomImpl.getAllParsersElements(elem3);
									if (al2.size() > 0) {
										String value = null;

										Element e = (Element) al2.get(0);
										value = DomImpl.getAllText(e);
										if (value == null) {
											value = "";
										}
										// Two known labels are turned into codes: Everyone becomes
										// "0" and LoginUser becomes "1". Any other text, including
										// an empty one, is written unchanged.
										if (value.equals("Everyone")) {
											value = "0";
										}
										if (value.equals("LoginUser")) {
											value = "1";
										}

										DomImpl.setElementText(elem, value);
									}
									p = null;
								}
							}
						}
						e_detail.appendChild(elem);
					}

					// attached-file
					createXooNIpsImportDocument_Detail_AttachFile(typedoc,
							datadoc, importdoc, e_detail, xoonipsimportdata);

					// concierge xml
					createXooNIpsImportDocument_Detail_ConciergeXML(typedoc,
							datadoc, importdoc, e_detail, xoonipsimportdata);
				}
			}

			return xoonipsimportdata;
		} catch (Exception e) {
			System.err.println(e.getMessage());
		}
		return null;
	}

	/**
	 * 
	 * contributeToActionBars method.
	 * 
	 */
	private void contributeToActionBars() {
		// Only the view's local toolbar is filled; the pull-down menu gets nothing.
		IActionBars bars = getViewSite().getActionBars();
		fillLocalToolBar(bars.getToolBarManager());
	}

	/**
	 * 
	 * fillLocalToolBar method.
	 * 
	 * @param manager
	 *            IToolBarManager
	 */
	private void fillLocalToolBar(IToolBarManager manager) {
		// The upload action is not on the toolbar; the button under the table runs it.
		manager.add(openPreferenceAction);
		manager.add(deleteAction);
	}

	/**
	 * 
	 * makeActions method.
	 * 
	 */
	private void makeActions() {
		{
			openPreferenceAction = new Action() {
				public void run() {
					// The second argument names the preference page to show first; the other
					// arguments are left null.
					PreferenceDialog dialog = PreferencesUtil
							.createPreferenceDialogOn(
									null,
									"jp.quadevex.concierge.plugin.XooNIpsClientPlatform",
									null, null);
					dialog.open();
				}
			};
			openPreferenceAction.setText("XooNIpsPlatform");
			openPreferenceAction.setToolTipText("XooNIps Platform on Preferences");
			openPreferenceAction.setImageDescriptor(PlatformUI.getWorkbench()
					.getSharedImages().getImageDescriptor(
							ISharedImages.IMG_LCL_LINKTO_HELP));
		}

		{
			uploadAction = new Action() {
				public void run() {
					// Exports whatever list is the table's input. A missing or empty list shows
					// only a message and writes nothing.
					ArrayList datadoclist = (ArrayList) itemTableViewer
							.getInput();
					if ((datadoclist != null) && (datadoclist.size() > 0)) {
						DoExport(_parent, datadoclist);
					} else {
						String msg = "There are not item. Please add item to a table.";
						MessageDialog.openInformation(_parent.getShell(),
								"XooNIps Client", msg);
					}
				}
			};
			uploadAction.setText("Upload");
			uploadAction.setToolTipText("Upload metadata to XooNIps");
			uploadAction.setImageDescriptor(PlatformUI.getWorkbench()
					.getSharedImages().getImageDescriptor(
							ISharedImages.IMG_OBJS_INFO_TSK));
		}

		{
			deleteAction = new Action() {
				public void run() {
					// Nothing happens without a selection. After a Yes, each selected row's
					// element is removed from the input list by equality, and setInput then
					// redraws the table.
					int indexs[] = itemTableViewer.getTable()
							.getSelectionIndices();
					String msg = "Do you really delete item?";
					if (indexs.length > 0) {
						boolean ans = MessageDialog.openQuestion(
								itemTableViewer.getTable().getShell(),
								"Delete Item", msg);
						if (ans == true) {
							ArrayList al = (ArrayList) itemTableViewer
									.getInput();
							for (int i = 0; i < indexs.length; i++) {
								Object obj = itemTableViewer
										.getElementAt(indexs[i]);
								// The table is not refreshed inside the loop, so each selection
								// index still points at its original row while elements are being
								// removed.
								al.remove(obj);
							}
							itemTableViewer.setInput(al);
						}
					}
				}
			};
			deleteAction.setText("Delete");
			deleteAction.setToolTipText("Delete");
			deleteAction.setImageDescriptor(PlatformUI.getWorkbench()
					.getSharedImages().getImageDescriptor(
							ISharedImages.IMG_TOOL_DELETE));
		}
	}

	/**
	 * 
	 * setFocus.
	 * 
	 */
	public void setFocus() {
		// Whenever the view is activated, focus goes to the item table.
		itemTableViewer.getControl().setFocus();
	}

	/**
	 * 
	 * catchTypeDocuments method.
	 * 
	 */
	@SuppressWarnings("unused")
	protected void catchTypeDocuments() {
		/*
		 * getting type ArrayList
		 */
		{
			String xpath = "/type";
			System.out.println("CSVImporter xpath = " + xpath);

			Request req = new Request(Request.CMD_XPATHQUERY, xpath, "type");
			final ArrayList<Document> list = FrameworkPlugin.getDefault()
					.getDocumentsOfQuery(req);

			Hashtable<String, Document> ht = new Hashtable<String, Document>();
			for (int i = 0; i < list.size(); i++) {
				String key = TypeDomImpl.getTypeName(list.get(i));
				ht.put(key, list.get(i));
			}
		}
	}

}
