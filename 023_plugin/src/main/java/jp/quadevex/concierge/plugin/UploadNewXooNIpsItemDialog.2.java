/*
 * Builds and runs a modal dialog that turns one source data element into a new XooNIps item. The
 * left pane is a checkbox tree of repository indexes, and its checked entries are mirrored into
 * dstXnpIndexArrayList. The right pane has an item-type combo and a scrolled form that
 * init_ItemView rebuilds for the chosen type through createItemFields. Each form widget keeps its
 * current value in the shared controlDataHT under the field name, as a String, an ArrayList of
 * strings, a Calendar or an XnpFileData. On OK, UploadNewXooNIpsItem copies that map and the
 * checked indexes into a new item, reports any required field left empty, and sends the item only
 * after every check passes; any failure keeps the dialog open.
 */
package jp.quadevex.concierge.plugin;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Stack;

import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.mdocument.DataDomImpl;
import jp.quadevex.concierge.mdocument.DomImpl;
import jp.quadevex.concierge.parser.AuthorsParser;
import jp.quadevex.concierge.parser.ITypeParser;
import jp.quadevex.concierge.parser.IdentifiersParser;
import jp.quadevex.xoonips.XooNIpsException;
import jp.quadevex.xoonips.XooNIpsFile;
import jp.quadevex.xoonips.XooNIpsIndex;
import jp.quadevex.xoonips.XooNIpsItem;
import jp.quadevex.xoonips.XooNIpsItemType;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Color;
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
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The OK button closes the dialog only after a successful upload; Cancel closes it at once with
 * the cancel return code.
 */
public class UploadNewXooNIpsItemDialog extends Dialog {
	/**
	 * Content of the scrolled form; every field row is a child of it, and all of them are disposed
	 * whenever the item type changes.
	 */
	private Composite detailComposite							= null;
    /**
     * A single-selection tree that also shows check marks; only the check marks matter for the
     * upload.
     */
    private CheckboxTreeViewer xoonipsIndexTreeViewer			= null;
	/**
	 * Source element names, tried in list order when a form field looks for its initial value.
	 */
	private ArrayList<String> srcTypeElemNames					= null;
	private Document srcDataDoc									= null;
	private Element srcDataElem									= null;
	/**
	 * Field name to current value, as a String, an ArrayList<String>, a Calendar or an
	 * XnpFileData. A new map is made on each form rebuild, and the field is null while no item
	 * type is shown.
	 */
	private Hashtable<String, Object> controlDataHT				= null;
	/**
	 * Indexes whose boxes are checked, in the order they were checked. It stays null until
	 * initIndexTreeViewer runs, so check events that arrive earlier are dropped.
	 */
	private ArrayList<XooNIpsIndex> dstXnpIndexArrayList		= null;
	private String defaultXnpItemType							= null;
	/**
	 * Item types fetched when the dialog area is built; combo positions index straight into this
	 * array.
	 */
	private XooNIpsItemType[] xnpItemTypes						= null;
	private XooNIpsIndex srcXnpIndex							= null;
	/**
	 * Item type the form currently shows; the OK button skips the upload while it is null.
	 */
	private XooNIpsItemType dstXnpItemType						= null;
	private XooNIpsConnection xoonipsConnection					= null;

	/**
	 * Leaves every field null.
	 */
	protected UploadNewXooNIpsItemDialog(Shell parentShell) {
		super(parentShell);
	}
	/**
	 * Only stores its arguments; the server is first contacted when the dialog area is built.
	 */
	protected UploadNewXooNIpsItemDialog(Shell parentShell,
			XooNIpsConnection xoonipsConnection,
			String defaultXnpItemType,
			XooNIpsIndex srcXnpIndex,
			ArrayList<String> srcTypeElemNames,
			Document srcDataDoc,
			Element srcDataElem) {
		super(parentShell);
		// Resizable and application-modal, on top of the usual title bar trim.
		setShellStyle(SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL | SWT.RESIZE | getDefaultOrientation());

		this.xoonipsConnection = xoonipsConnection;
		this.defaultXnpItemType = defaultXnpItemType;
		this.srcXnpIndex = srcXnpIndex;
		this.srcTypeElemNames = srcTypeElemNames;
		this.srcDataDoc = srcDataDoc;
		this.srcDataElem = srcDataElem;
	}
	/**
	 * Fixed starting size of 640 by 640 pixels, whatever the content needs.
	 */
	protected Point getInitialSize() {
		return new Point(640, 640);
	}

	/**
	 * ダイアログエリア作成
	 *
	 * 	@param parent
	 */
	protected Control createDialogArea(Composite parent) {
		getShell().setText("Upload to XooNIps");

		GridLayout layout = null;
		GridData griddata = null;
		
		// The parent gets a one-column grid so the composite from super can fill it on both axes.
		parent.setLayout(new GridLayout(1, false));
		Composite composite = (Composite)super.createDialogArea(parent);

		layout = new GridLayout(1, false);
		composite.setLayout(layout);
		griddata = new GridData(GridData.FILL_BOTH);
		composite.setLayoutData(griddata);

		// Splits the area into the index tree on the left and the form on the right; the 30/70
		// weights are applied only after both sides exist.
		SashForm sf = new SashForm(composite, SWT.NONE);
		griddata = new GridData(GridData.FILL_BOTH);
		sf.setLayoutData(griddata);
		sf.setLayout(new FillLayout());

		// Any exception while building the tree is swallowed, so the form side is still built.
		try {
			xoonipsIndexTreeViewer = new CheckboxTreeViewer(sf, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
			xoonipsIndexTreeViewer.setContentProvider(new IndexTreeViewContentProvider());
			xoonipsIndexTreeViewer.setLabelProvider((new IndexTreeViewLabelProvider()));
			griddata = new GridData(GridData.FILL_BOTH);
			xoonipsIndexTreeViewer.getTree().setLayoutData(griddata);

			// Keeps dstXnpIndexArrayList in step with the check marks. Unchecking removes the
			// first equal entry.
			xoonipsIndexTreeViewer.addCheckStateListener(new ICheckStateListener() {
				public void checkStateChanged(CheckStateChangedEvent event) {
					Object setObj = event.getElement();
					// Only XooNIpsIndex elements are counted; any other tree element is ignored.
					if (setObj instanceof XooNIpsIndex)  {
						if (event.getChecked()) {
							if (dstXnpIndexArrayList != null) {
								dstXnpIndexArrayList.add((XooNIpsIndex)setObj);
							}
						} else {
							if (dstXnpIndexArrayList != null) {
								dstXnpIndexArrayList.remove((XooNIpsIndex)setObj);
							}
						}
					}
				}
			});

			// The connection is the root input, and the content provider expands it into the index
			// hierarchy.
			xoonipsIndexTreeViewer.setInput(xoonipsConnection);
		} catch (Exception excp) {}

		Composite rightComposite = new Composite(sf, SWT.NULL);

		layout = new GridLayout(1, false);
		rightComposite.setLayout(layout);
		griddata = new GridData(GridData.FILL_BOTH);
		rightComposite.setLayoutData(griddata);

		try {
			// A XooNIpsException from the server goes to the error dialog below, and in that case
			// the form and item-type combo are left unbuilt.
			xnpItemTypes = xoonipsConnection.getXooNIpsSession().getItemTypeList();

// XooNIps Item Type:
			Combo itemTypeCombo = new Combo(rightComposite, SWT.READ_ONLY);
			String[] itemTypeNames = new String[xnpItemTypes.length];
			int index = -1;
			XooNIpsItemType xnpItemType = null;
			// Fills the combo labels with type titles and picks the last type whose name equals
			// defaultXnpItemType. For example, with names [a, b, c] and default "b", the index
			// becomes 1.
			for (int i = 0; i < itemTypeNames.length; i++) {
				itemTypeNames[i] = xnpItemTypes[i].getTitle();
				if (defaultXnpItemType != null && defaultXnpItemType.length() > 0) {
					if (xnpItemTypes[i].getTypeName().equals(defaultXnpItemType)) {
						xnpItemType = xnpItemTypes[i];
						index = i;
					}
				}
			}
			// Falls back to the first type when the default is empty or matches nothing. With no
			// types at all, index stays -1 and the form is empty, so OK closes without uploading.
			if (xnpItemType == null && xnpItemTypes.length > 0) {
				xnpItemType = xnpItemTypes[0];
				index = 0;
			}
			itemTypeCombo.setItems(itemTypeNames);
			itemTypeCombo.select(index);
			itemTypeCombo.setText("XooNIps Item Type:");
			// Choosing another type rebuilds the whole form, and any values typed for the previous
			// type are lost.
			itemTypeCombo.addSelectionListener(new SelectionListener () {
				public void widgetSelected(SelectionEvent e) {
					try {
						Combo combo = (Combo) e.getSource();
						int index = combo.getSelectionIndex();
						// The selection index maps one to one onto xnpItemTypes because the combo
						// items were built from that array in the same order.
						XooNIpsItemType xnpItemType = xnpItemTypes[index];
						if (xnpItemType != null) {
							init_ItemView(xnpItemType);
						} else {
							init_ItemView(null);
						}
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
				public void widgetDefaultSelected(SelectionEvent e) {}
			});

// detailComposite
			ScrolledComposite sc = new ScrolledComposite(rightComposite, SWT.V_SCROLL | SWT.BORDER);
			layout = new GridLayout(1, false);
			sc.setLayout(layout);
			// Each click on the scroll arrow moves the form by 12 pixels.
			sc.getVerticalBar().setIncrement(12);
			sc.setExpandHorizontal(true);
			griddata = new GridData(GridData.FILL_BOTH);
			sc.setLayoutData(griddata);
			// White background on both the scroller and its content, so the form area reads as one
			// surface.
			sc.setBackground(XoonipsLink2Plugin.newColor(null, 255, 255, 255));

			detailComposite = new Composite(sc, SWT.NULL);
			GridLayout gl = new GridLayout(1, false);
			gl.marginWidth = 10;
			gl.marginHeight = 10;
			gl.horizontalSpacing = 1;
			gl.verticalSpacing = 2;
			detailComposite.setLayout(gl);
			griddata = new GridData(GridData.FILL_BOTH);
			detailComposite.setLayoutData(griddata);
			detailComposite.setBackground(XoonipsLink2Plugin.newColor(null, 255, 255, 255));
			// The content must be attached before init_ItemView sizes it, or the scroller would
			// have nothing to show.
			sc.setContent(detailComposite);

			// First build of the form for the initially selected type.
			init_ItemView(xnpItemType);
		} catch (XooNIpsException excp) {
			MessageDialog.openError(getShell(), "Upload to XooNIps", "Could not load the XooNIps item types: " + excp.getMessage());
		} catch (Exception excp) {
			MessageDialog.openError(getShell(), "Upload to XooNIps", "Could not load the XooNIps item types: " + excp.toString());
		}
		
		// Runs after the form is built, even when loading the types failed. It checks the source
		// index in the tree and seeds the destination list with it.
		initIndexTreeViewer(srcXnpIndex.getIndexNo());

		// Left pane 30 percent, right pane 70 percent of the width.
		sf.setWeights(new int [] { 30, 70 });

		return composite;
	}
	/**
	 * Depth first: child composites are emptied and then disposed themselves. The parent passed in
	 * is kept and only loses its children.
	 */
	private void disposeControls(Composite parent) {
		Control[] controls = parent.getChildren();
		for (int i = 0; i < controls.length; i++) {
			// Recursing first means nested labels also have their images released before their
			// composite goes away.
			if (controls[i] instanceof Composite) {
				disposeControls((Composite)controls[i]);
			} else if (controls[i] instanceof Label) {
				Label srcObj =(Label)controls[i];
				Image img = srcObj.getImage();
				srcObj.setImage(null);
				if (img != null) {
					img.dispose();
				}
				img = null;
			}
	        // Every child, composite or not, is disposed after its own children are handled.
	        controls[i].dispose();
	        controls[i] = null;
		}
	}

	/**
	 * Walks from the given index up its parent chain, then uses the path to find and check that
	 * index in the tree. Any server error ends the walk silently and leaves the list empty.
	 */
	private void initIndexTreeViewer(int index) {
		// A new list on each call, so only the index checked here is counted as a destination at
		// first.
		dstXnpIndexArrayList = new ArrayList<XooNIpsIndex>();

		try {
			Stack<XooNIpsIndex> stack = new Stack<XooNIpsIndex>();

			int count = 0;
			// Pushes each index and moves to its parent until a parent of -1 is reached, so the
			// top of the stack ends up as the outermost ancestor.
			while(index != -1) {
				XooNIpsIndex xnpIndex = xoonipsConnection.getXooNIpsSession().getIndex(index);
				stack.push(xnpIndex);

				// Example: start 5 whose parent is 3 whose parent is -1; the stack becomes [5, 3]
				// with 3 on top.
				index = xnpIndex.getParentIndex();

				// Caps the walk at 33 fetched indexes (counts 0 to 32), which also stops a looping
				// parent chain.
				if (32 <= count) {
					break;
				} else {
					count++;
				}
			}

			// Starts at the tree's top-level items and follows the stack downward.
			TreeItem item = findTreeItemFromTreeViewer(null, stack);
			if (item != null) {
				// A programmatic setChecked does not fire the check listener, so the index is also
				// added to the list by hand.
				xoonipsIndexTreeViewer.setChecked(item.getData(), true);
				dstXnpIndexArrayList.add((XooNIpsIndex)item.getData());
			}
			stack = null;
		} catch (XooNIpsException excp) {
		} catch (Exception excp) {}
	}
	/**
	 * Matches items to the stack top by index number. On a match it pops the stack and returns the
	 * item when the path is used up; otherwise it descends into that item's children.
	 */
	private TreeItem findTreeItemFromTreeViewer(TreeItem item, Stack stack) {
		TreeItem[] items = (TreeItem[])null;
		if (item != null) {
			items = item.getItems();
		} else {
			items = xoonipsIndexTreeViewer.getTree().getItems();
		}

		if (items != null) {
			for (int i = 0; i < items.length; i++) {
				Object objA = items[i].getData();
				// peek, not pop: the entry is removed only when an item matches it.
				Object objB = stack.peek();

				// Compares index numbers rather than object identity, because tree elements and
				// the fetched indexes are separate objects.
				if (((XooNIpsIndex)objA).getIndexNo() == ((XooNIpsIndex)objB).getIndexNo()) {
					stack.pop();
					if (stack.empty()) {
						return items[i];
					} else {
						// Tree items for children exist only after their parent has been expanded,
						// so one level is expanded before searching the children.
						xoonipsIndexTreeViewer.expandToLevel(objA, 1);
						item = findTreeItemFromTreeViewer(items[i], stack);
						if (item != null) {
							return item;
						}
					}
				}
			}
		} else {
			return null;
		}
		return null;
	}

	/**
	 * Replaces the form with fields for the given type; null leaves the form empty and the value
	 * map null.
	 */
	private void init_ItemView(XooNIpsItemType xnpItemType) {
		dstXnpItemType = xnpItemType;

		// Disposes the old field rows, including label images, before anything new is added.
		disposeControls(detailComposite);
		detailComposite.layout(true, true);
		// Lays out and shrinks the emptied content to zero size so a null type shows a blank area
		// instead of stale space.
		detailComposite.setSize(detailComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		detailComposite.setSize(new Point(0, 0));

		// Clearing drops references to old values; the field is then replaced by a new map below.
		if (controlDataHT != null) {
			controlDataHT.clear();
			controlDataHT = null;
		}
		// With no type, controlDataHT stays null and the OK button skips the upload.
		if (xnpItemType == null) return;

		// A new map per type keeps values of fields that the new type lacks out of the upload.
		controlDataHT = new Hashtable<String, Object>();
		createItemFields(detailComposite, xnpItemType, srcTypeElemNames, srcDataDoc, srcDataElem, controlDataHT);

		detailComposite.layout(true, true);
		// The scroller does not size its content, so the content is set to its preferred size
		// after every rebuild.
		detailComposite.setSize(detailComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
	}

	/**
	 * Adds one two-column row: a shaded label cell about 100 pixels wide and a lighter edit cell
	 * about 300 pixels wide. It returns the edit cell for the caller's value widgets.
	 */
	private Composite createField(Composite parent,
			XooNIpsItemType xnpItemType,
			String fieldName) {

		GridLayout gl;
		GridData gd;

		Composite fieldComp = new Composite(parent, SWT.NULL);
		gl = new GridLayout(2, false);
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		gl.verticalSpacing = 0;
		gl.horizontalSpacing = 0;
		fieldComp.setLayout(gl);
		gd = new GridData(GridData.FILL_BOTH);
		fieldComp.setLayoutData(gd);

// Label
		Color darkColor = XoonipsLink2Plugin.newColor(null, 222, 227, 231);
		Composite labelGroupComp = new Composite(fieldComp, SWT.NONE);

		gl = new GridLayout(1, false);
		gl.marginWidth = 2;
		gl.verticalSpacing = 0;
		gl.horizontalSpacing = 0;
		labelGroupComp.setLayout(gl);
		gd = new GridData(GridData.FILL_BOTH);
		// Width hint for the label column, so label widths line up across rows.
		gd.widthHint = 100;
		labelGroupComp.setLayoutData(gd);
		labelGroupComp.setBackground(darkColor);

		Label keyLabel = new Label(labelGroupComp, SWT.NONE);
		GridData gd1 = new GridData(GridData.FILL_HORIZONTAL);
		keyLabel.setLayoutData(gd1);
		keyLabel.setBackground(darkColor);

		try {
			// Required fields get " *" after the display name. If the type lookup throws, the raw
			// field name is shown instead.
			String displayName = xnpItemType.getDisplayName(fieldName);
			if (xnpItemType.isRequired(fieldName)) {
				keyLabel.setText(displayName + " *");
			} else {
				keyLabel.setText(displayName);
			}
		} catch (Exception excp) {
			excp.printStackTrace();
			keyLabel.setText(fieldName);
		}

// GroupComp
		Composite editGroupComp = new Composite(fieldComp, SWT.NONE);

		gl = new GridLayout(1, false);
		gl.verticalSpacing = 1;
		gl.horizontalSpacing = 1;
		editGroupComp.setLayout(gl);
		gd = new GridData(GridData.FILL_BOTH);
		// Width hint for the edit column.
		gd.widthHint = 300;
		editGroupComp.setLayoutData(gd);
		Color lightColor = XoonipsLink2Plugin.newColor(null, 233, 233, 233);

		editGroupComp.setBackground(lightColor);

		return editGroupComp;
	}
	/**
	 * Always multi-line with a scroll bar, whatever the value length.
	 */
	private void createStringWideArea(Composite parent,
			String value,
			XooNIpsItemType xnpItemType,
			String fieldName,
			Hashtable<String, Object> outHT) {

		Composite editGroupComp = createField(parent, xnpItemType, fieldName);
		Color lightColor = XoonipsLink2Plugin.newColor(null, 233, 233, 233);

		try {
			// The map entry must exist before createEditStringPart runs, because that method reads
			// its starting text from the map.
			if (value == null) value = "";
			outHT.put(fieldName, value);

			createEditStringPart(editGroupComp, lightColor, fieldName, outHT, true);
			editGroupComp.layout();
		} catch (Exception excp) {
			excp.printStackTrace();
		}
	}
	/**
	 * Joins the list with ", " after trimming each entry: [" A ", "B"] becomes "A, B". A null or
	 * empty list gives an empty string.
	 */
	private void createStringWideArea(Composite parent,
			ArrayList<String> al,
			XooNIpsItemType xnpItemType,
			String fieldName,
			Hashtable<String, Object> outHT) {

		// A new string is built on each join; fine for the short lists it gets.
		String value = "";
		if (al != null) {
			for (int n = 0; n < al.size(); n++) {
				if (value.length() > 0) {
					value += ", ";
				}
				value += al.get(n).trim();
			}
		}
		createStringWideArea(parent, value, xnpItemType, fieldName, outHT);
	}
	/**
	 * Single-line when the value has at most 127 characters, otherwise multi-line: a 128-character
	 * value gets the wide box.
	 */
	private void createStringArea(Composite parent,
			String value,
			XooNIpsItemType xnpItemType,
			String fieldName,
			Hashtable<String, Object> outHT) {

		Composite editGroupComp = createField(parent, xnpItemType, fieldName);
		Color lightColor = XoonipsLink2Plugin.newColor(null, 233, 233, 233);

		try {
			if (value == null) value = "";
			outHT.put(fieldName, value);

			// Width is chosen once from the starting value; later typing does not switch the
			// style.
			boolean isWide = false;
			if (value != null) {
				isWide = (value.length() > 127) ? true : false;
			}
			createEditStringPart(editGroupComp, lightColor, fieldName, outHT, isWide);
			editGroupComp.layout();
		} catch (Exception excp) {
			excp.printStackTrace();
		}
	}
	private void createStringArea(Composite parent,
			ArrayList<String> al,
			XooNIpsItemType xnpItemType,
			String fieldName,
			Hashtable<String, Object> outHT) {

		String value = "";
		if (al != null) {
			for (int n = 0; n < al.size(); n++) {
				if (value.length() > 0) {
					value += ", ";
				}
				value += al.get(n).trim();
			}
		}
		createStringArea(parent, value, xnpItemType, fieldName, outHT);
	}
	/**
	 * Only shows the value; nothing goes into the map, so the upload takes this field's value from
	 * elsewhere or omits it.
	 */
	private void createReadStringArea(Composite parent,
			String value,
			XooNIpsItemType xnpItemType,
			String fieldName) {

		Composite editGroupComp = createField(parent, xnpItemType, fieldName);
		Color lightColor = XoonipsLink2Plugin.newColor(null, 233, 233, 233);

		try {
			createReadStringPart(editGroupComp, lightColor, value);
			editGroupComp.layout();
		} catch (Exception excp) {
			excp.printStackTrace();
		}
	}
	/**
	 * The same ArrayList is stored in the map and attached to the table. Table buttons edit the
	 * list in place, so the map sees every change without further puts.
	 */
	private void createMultiStringArea(Composite parent,
			ArrayList<String> al,
			XooNIpsItemType xnpItemType,
			String fieldName,
			Hashtable<String, Object> outHT) {

		Composite editGroupComp = createField(parent, xnpItemType, fieldName);
		Color lightColor = XoonipsLink2Plugin.newColor(null, 233, 233, 233);

		try {
			// A null list becomes an empty one, so the table starts empty but still has a list to
			// edit.
			if (al == null) al = new ArrayList<String>();
			outHT.put(fieldName, al);

			createEditStringMultiPart(editGroupComp, lightColor, al);
			editGroupComp.layout();
		} catch (Exception excp) {
			excp.printStackTrace();
		}
	}
	/**
	 * The Calendar placed in the map is the one the date widgets change in place, so the upload
	 * reads the latest choice.
	 */
	private void createDateArea(Composite parent,
			Calendar srcCal,
			XooNIpsItemType xnpItemType,
			String fieldName,
			Hashtable<String, Object> outHT) {

		Composite editGroupComp = createField(parent, xnpItemType, fieldName);
		Color lightColor = XoonipsLink2Plugin.newColor(null, 233, 233, 233);

		try {
			// No date given means today.
			if (srcCal == null) {
				Date theDay = new Date();
				srcCal = new GregorianCalendar();
				srcCal.setTime(theDay);
			}
			outHT.put(fieldName, srcCal);
			createEditDatePart(editGroupComp, lightColor, srcCal);
		} catch (Exception excp) {
			excp.printStackTrace();
		}

		editGroupComp.layout();
	}
	/**
	 * Parses the text with StringToCalendar; a null or unparseable value ends up as today in the
	 * overload below.
	 */
	private void createDateArea(Composite parent,
			String value,
			XooNIpsItemType xnpItemType,
			String fieldName,
			Hashtable<String, Object> outHT) {
		// Parsing happens before the row is created, so a parse failure cannot leave a half-built
		// row.
		Calendar srcCal = StringToCalendar(value);
		try {
			createDateArea(parent, srcCal, xnpItemType, fieldName, outHT);
		} catch (Exception excp) {
			excp.printStackTrace();
		}
	}
	/**
	 * Only the first list entry is parsed; later entries are ignored.
	 */
	private void createDateArea(Composite parent,
			ArrayList<String> al,
			XooNIpsItemType xnpItemType,
			String fieldName,
			Hashtable<String, Object> outHT) {

		Composite editGroupComp = createField(parent, xnpItemType, fieldName);
		Color lightColor = XoonipsLink2Plugin.newColor(null, 233, 233, 233);

		try {
			Calendar srcCal = null;

			// A null or empty list skips parsing and falls to the today default.
			if (al != null && al.size() > 0) {
				String value = al.get(0);
				srcCal = StringToCalendar(value);
			}
			if(srcCal == null) {
				Date theDay = new Date();
				srcCal = new GregorianCalendar();
				srcCal.setTime(theDay);
			}
			outHT.put(fieldName, srcCal);
			createEditDatePart(editGroupComp, lightColor, srcCal);
			editGroupComp.layout();
		} catch (Exception excp) {
			excp.printStackTrace();
		}
	}
	/**
	 * Shows the first entry formatted as yyyy-MM-dd, or today when it is absent or unparseable;
	 * the map is not touched.
	 */
	private void createReadDateArea(Composite parent,
			ArrayList inAL,
			XooNIpsItemType xnpItemType,
			String fieldName) {

		Composite editGroupComp = createField(parent, xnpItemType, fieldName);
		Color lightColor = XoonipsLink2Plugin.newColor(null, 233, 233, 233);

		try {
			Calendar srcCal = null;

			// Entries are cast to String, so the list is expected to hold strings.
			if (inAL.size() > 0) {
				String value = (String)inAL.get(0);
				srcCal = StringToCalendar(value);
			}
			if(srcCal == null) {
				Date theDay = new Date();
				srcCal = new GregorianCalendar();
				srcCal.setTime(theDay);
			}
			createReadDatePart(editGroupComp, lightColor, srcCal);
			editGroupComp.layout();
		} catch (Exception excp) {
			excp.printStackTrace();
		}
	}
	/**
	 * The combo shows display names but stores internal option names; the two arrays from the item
	 * type are taken to be index-aligned. Example: names [eng, jpn] with value "jpn" selects
	 * position 1.
	 */
	private void createOptionsArea(Composite parent,
			String value,
			XooNIpsItemType xnpItemType,
			String fieldName,
			Hashtable<String, Object> outHT) {

		Composite editGroupComp = createField(parent, xnpItemType, fieldName);

		try {
			Combo valueCombo = new Combo(editGroupComp, SWT.READ_ONLY);
			GridData gd = new GridData(GridData.VERTICAL_ALIGN_CENTER);
			valueCombo.setLayoutData(gd);
			// Display names become the visible items; positions are the link back to optionNames.
			valueCombo.setItems(xnpItemType.getOptionDisplayNames(fieldName));

			// If the starting value matches no option, nothing is selected, yet the value itself
			// is still stored below.
			String[] optionNames = xnpItemType.getOptionNames(fieldName);
			for (int n = 0; n < optionNames.length; n++) {
				if (optionNames[n].equals(value)) {
					valueCombo.select(n);
					break;
				}
			}

			// Stored whatever the match result, so an unmatched source value is uploaded unless
			// the user picks an option.
			outHT.put(fieldName, value);

			// Field name, map and option names ride on the widget so the listener can find them
			// through the event source.
			valueCombo.setData("fieldName", fieldName);
			valueCombo.setData("outHT", outHT);
			valueCombo.setData("OptionNames", optionNames);

			// Writes the internal name of the chosen option into the map.
			valueCombo.addSelectionListener(new SelectionListener () {
				public void widgetSelected(SelectionEvent e) {
					try {
						Combo combo = (Combo) e.getSource();
						int index = combo.getSelectionIndex();
						// The selection index is used on optionNames, not on the display names.
						String[] optNames = (String[])combo.getData("OptionNames");
						String optName = optNames[index];
						if (optName != null) {
							String fieldName = (String)combo.getData("fieldName");
							Hashtable<String, Object> outHT = (Hashtable<String, Object>)combo.getData("outHT");
							outHT.remove(fieldName);
							outHT.put(fieldName, optName);
						}
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
				public void widgetDefaultSelected(SelectionEvent e) {}
			});
		} catch (Exception excp) {
			excp.printStackTrace();
		}
		editGroupComp.layout();
	}
	/**
	 * Shows the display name that matches the stored option name, or the raw value when no option
	 * matches.
	 */
	private void createReadOptionsArea(Composite parent,
			String value,
			XooNIpsItemType xnpItemType,
			String fieldName) {

		Composite editGroupComp = createField(parent, xnpItemType, fieldName);
		Color lightColor = XoonipsLink2Plugin.newColor(null, 233, 233, 233);

		try {
			// Two lookups keep the mapping consistent with the editable combo: find the position
			// by name, then read the display name at that position.
			String[] optionNames = xnpItemType.getOptionNames(fieldName);
			for (int n = 0; n < optionNames.length; n++) {
				if (optionNames[n].equals(value)) {
					String[] optionDisplayNames = xnpItemType.getOptionDisplayNames(fieldName);	
					value = optionDisplayNames[n];
					break;
				}
			}

			Text valueText = null;

			int style = SWT.MULTI | SWT.READ_ONLY | SWT.WRAP;
			valueText = new Text(editGroupComp, style);
			GridData gd = new GridData(GridData.FILL_BOTH | GridData.VERTICAL_ALIGN_CENTER);
			valueText.setLayoutData(gd);
			if (lightColor != null) {
				valueText.setBackground(lightColor);
			}
			valueText.setText(value);
		} catch (Exception excp) {
			excp.printStackTrace();
		}
		editGroupComp.layout();
	}
	/**
	 * Month combo, day combo (1 to 31) and an editable year box, all sharing one Calendar that is
	 * also the map value.
	 */
	private void createEditDatePart(Composite parent,
			Color color,
			Calendar srcCal) {

		GridData gd;

		Composite dateComp = new Composite(parent, SWT.NONE);
		GridLayout gl = new GridLayout(3, false);
		gl.verticalSpacing = 1;
		gl.horizontalSpacing = 1;
		dateComp.setLayout(gl);
		gd = new GridData(GridData.FILL_BOTH);
		dateComp.setLayoutData(gd);
		dateComp.setBackground(color);

		// Month positions 0 to 11 line up with Calendar.MONTH values, so select and
		// getSelectionIndex need no offset.
		Combo monthCombo = new Combo(dateComp, SWT.READ_ONLY);
		gd = new GridData(GridData.VERTICAL_ALIGN_CENTER);
		monthCombo.setLayoutData(gd);
		String[] monthString = new String[] {"Jan", "Feb", "Mar", "Apr", "May", "Jun",
							 "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
		monthCombo.setItems(monthString);
		// Shows the stored month; the Calendar itself is hung on the combo for the listener.
		monthCombo.select(srcCal.get(Calendar.MONTH));
		monthCombo.setData(srcCal);
		// Changes the month while keeping a day that exists in the new month.
		monthCombo.addSelectionListener(new SelectionListener () {
			public void widgetSelected(SelectionEvent e) {
				Combo combo = (Combo)e.getSource();
				try {
					Calendar cal = (Calendar)combo.getData();
					int day = cal.get(Calendar.DATE);
					// The day is set to 1 first so that a month with fewer days cannot roll the
					// date over into the next month while the month changes.
					cal.set(Calendar.DATE, 1);
					cal.set(Calendar.MONTH, combo.getSelectionIndex());
					// Clamps the old day to the new month's length. Example: day 31 switched to a
					// 28-day February keeps 28, and the day combo then selects position 27.
					day = Math.min(day, cal.getActualMaximum(Calendar.DATE));
					cal.set(Calendar.DATE, day);
					Combo dayCombo = (Combo)combo.getData("dayCombo");
					if (dayCombo != null) {
						dayCombo.select(day - 1);
					}
				} catch(Exception e1) {}
			}
			public void widgetDefaultSelected(SelectionEvent e) {}
		});

		// Day combo lists 1 to 31 for every month; position n stands for day n + 1.
		Combo dayCombo = new Combo(dateComp, SWT.READ_ONLY);
		gd = new GridData(GridData.VERTICAL_ALIGN_CENTER);
		dayCombo.setLayoutData(gd);
		String[] dayString = new String[31];
		for (int i = 0; i < 31; i++) {
			dayString[i] = String.valueOf(i+1);
		}
		dayCombo.setItems(dayString);
		// Day positions are zero-based, hence the minus one.
		dayCombo.select(srcCal.get(Calendar.DATE) - 1);
		dayCombo.setData(srcCal);
		// Lets the month listener move the day combo after clamping.
		monthCombo.setData("dayCombo", dayCombo);
		// Writes the chosen day straight into the shared Calendar; the position plus one is the
		// day number.
		dayCombo.addSelectionListener(new SelectionListener () {
			public void widgetSelected(SelectionEvent e) {
				Combo combo = (Combo)e.getSource();
				try {
					Calendar cal = (Calendar)combo.getData();
					// No clamp happens here; the month listener is the only place that adjusts the
					// day.
					cal.set(Calendar.DATE, combo.getSelectionIndex() + 1);
				} catch(Exception e1) {}
			}
			public void widgetDefaultSelected(SelectionEvent e) {}
		});

		// Year is free text rather than a list, so any year can be typed.
		Text yearText = new Text(dateComp, SWT.BORDER);
		gd = new GridData();
		yearText.setLayoutData(gd);
		yearText.setEditable(true);
		yearText.setText(String.valueOf(srcCal.get(Calendar.YEAR)));
		yearText.setData(srcCal);
		// accept only digits and editing keys
		yearText.addVerifyListener(new VerifyListener() {
			public void verifyText(VerifyEvent e) {
			kouho_loop:
				switch(e.keyCode) {
					case SWT.BS:
					case SWT.DEL:
					case SWT.ARROW_LEFT:
					case SWT.ARROW_RIGHT:
					case SWT.ARROW_DOWN:
					case SWT.ARROW_UP: {
						break kouho_loop;
					}
					default:
						// The check is on the key pressed, not the text inserted: any key whose
						// character is not a digit has doit cleared, so the edit is refused.
						char keychar = e.character;
						switch (keychar) {
						case '0':
						case '1':
						case '2':
						case '3':
						case '4':
						case '5':
						case '6':
						case '7':
						case '8':
						case '9': {
							break;
						}
						default:
							e.doit = false;
						}
				}
			}
		});
		// Each change re-parses the whole text and writes it as the Calendar's year.
		yearText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				Text text = (Text)e.getSource();
				try {
					String year = text.getText();
					// Empty or out-of-range text throws, and the catch leaves the Calendar's year
					// unchanged.
					int yearNum = Integer.valueOf(year);
					Calendar cal = (Calendar)text.getData();
					cal.set(Calendar.YEAR, yearNum);
				} catch (Exception e1) {}
			}
		});
	}
	/**
	 * Formats the date as yyyy-MM-dd and shows it read-only; a null Calendar shows an empty box.
	 */
	private void createReadDatePart(Composite parent,
			Color color,
			Calendar srcCal) {

		String value = "";

		if(srcCal != null) {
			// A new formatter on each call, so none is shared between threads.
			DateFormat myformat = new SimpleDateFormat("yyyy-MM-dd");
			Date date = srcCal.getTime();
			value = myformat.format(date);
		}
		createReadStringPart(parent, color, value);
	}
	/**
	 * A one-column table plus add, del, up and down buttons. Every button updates the table rows
	 * and the backing list at the same position, so row n always equals list entry n.
	 */
	private void createEditStringMultiPart(Composite parent,
			Color color,
			ArrayList<String> al) {

		GridLayout gl;
		GridData gd;

		Composite comp = new Composite(parent, SWT.NONE);
		gl = new GridLayout(2, false);
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		comp.setLayout(gl);
		gd = new GridData(GridData.FILL_BOTH);
		comp.setLayoutData(gd);
		if (color != null) {
			comp.setBackground(color);
		}

		// Full-row selection so that a click anywhere on a row selects that row.
		Table table = new Table(comp, SWT.FULL_SELECTION | SWT.V_SCROLL
						| SWT.H_SCROLL | SWT.BORDER);
		gd = new GridData(GridData.FILL_BOTH);
		gd.heightHint = 100;
		table.setLayoutData(gd);
		table.setLinesVisible(true);

		TableColumn tc = new TableColumn(table, SWT.LEFT, 0);
		tc.setText("");

		table.addControlListener(new ControlListener() {
			public void controlMoved(ControlEvent e) {}
			// Keeps the single column 15 pixels narrower than the table, so the text follows
			// resizes.
			public void controlResized(ControlEvent e) {
				Table table = (Table)e.getSource();
				TableColumn column = table.getColumn(0);
				column.setWidth(table.getSize().x - 15);
			}
		});

		// Rows are filled from the list once; after that, the buttons keep both in step.
		for (int n = 0; n < al.size(); n++) {
			TableItem item = new TableItem(table, SWT.NULL);
			item.setText(al.get(n));
		}
		// The list rides on the table so each button's listener can reach it through the table.
		table.setData(al);

		// Redraws the sibling controls after a selection change.
		table.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				Table table = (Table)e.getSource();

				Control[] controls = table.getParent().getChildren();
				for (int i = 0; i < controls.length; i++) {
					controls[i].redraw();
				}
			}
			public void widgetDefaultSelected(SelectionEvent e) {}
		});

// actionComp
		Composite actioncomp = new Composite(comp, SWT.NONE);
		gl = new GridLayout(1, false);
		gl.verticalSpacing = 1;
		actioncomp.setLayout(gl);
		gd = new GridData(GridData.FILL_VERTICAL);
		actioncomp.setLayoutData(gd);

		if (color != null) {
			actioncomp.setBackground(color);
		}

// addButton
		Button addButton = new Button(actioncomp, SWT.PUSH);
		GridData gd1 = new GridData(GridData.FILL_HORIZONTAL);
		addButton.setLayoutData(gd1);
		addButton.setText("add");
		if (color != null) {
			addButton.setBackground(color);
		}
		addButton.setData(table);
		// Opens an input box, pre-filled with the selected row's text, and inserts the result.
		addButton.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				Button button = (Button)e.getSource();
				Table table = (Table)button.getData();
				ArrayList<String> values = (ArrayList<String>)table.getData();

				Shell aparent = table.getShell();
				TableItem tableItem = null;
				InputDialog idlg = null;

				// A selection of -1 means no row is selected.
				int selectIndex = table.getSelectionIndex();
				String showvalue = "";

				if (selectIndex >= 0) {
					TableItem data = table.getItem(selectIndex);
					showvalue = data.getText();
				}
				// No validator is given, so any text is accepted; empty text is dropped below.
				idlg = new InputDialog(aparent, "ADD Values", "ENTER VALUES:", showvalue, null);
				int result = idlg.open();
				// Empty input is ignored. A new entry goes right after
				// the selected row, or at the end when nothing is selected.
				if (result == Window.OK) {
					String text = idlg.getValue();
					if (text.length() > 0) {
						// Example: rows [A, B] with B selected (position 1), entering C inserts at
						// position 2, giving [A, B, C] with C selected.
						if (selectIndex < 0) {
							tableItem = new TableItem(table, SWT.NULL);
							values.add(text);
						} else {
							// Table row and list entry are inserted at the same position to keep
							// them aligned.
							tableItem = new TableItem(table, SWT.NULL, selectIndex + 1);
							values.add(selectIndex + 1, text);
						}
						tableItem.setText(text);
						table.setSelection(tableItem);

						Control[] controls = table.getParent().getChildren();
						for (int i = 0; i < controls.length; i++) {
							controls[i].redraw();
						}
					}
				}
			}
			public void widgetDefaultSelected(SelectionEvent e) {}
		});

// delButton
		Button delButton = new Button(actioncomp, SWT.PUSH);
		GridData gd2 = new GridData(GridData.FILL_HORIZONTAL);
		delButton.setLayoutData(gd2);
		delButton.setText("del");
		if (color != null) {
			delButton.setBackground(color);
		}
		delButton.setData(table);
		// Removes the selected row and its list entry; nothing happens with no selection.
		delButton.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				Button button = (Button)e.getSource();
				Table table = (Table)button.getData();
				ArrayList<String> values = (ArrayList<String>)table.getData();

				int selectIndex = table.getSelectionIndex();
				if (selectIndex >= 0) {
					TableItem tableItem = table.getItem(selectIndex);
					tableItem.dispose();
					// Removed by position, which is the same position as the disposed row.
					values.remove(selectIndex);

					Control[] controls = table.getParent().getChildren();
					for (int i = 0; i < controls.length; i++) {
						controls[i].redraw();
					}
				}
			}
			public void widgetDefaultSelected(SelectionEvent e) {}
		});

// upButton
		Button upButton = new Button(actioncomp, SWT.PUSH);
		GridData gd3 = new GridData(GridData.FILL_HORIZONTAL);
		upButton.setLayoutData(gd3);
		upButton.setText("up");
		if (color != null) {
			upButton.setBackground(color);
		}
		upButton.setData(table);
		// Swaps the selected row with the one above, in the table and in the list.
		upButton.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				Button button = (Button)e.getSource();
				Table table = (Table)button.getData();
				ArrayList<String> values = (ArrayList<String>)table.getData();
				int selectIndex = table.getSelectionIndex();
				// Row 0 cannot move up. Example: [A, B, C] with position 2 selected becomes [A, C,
				// B] with position 1 selected.
				if (selectIndex > 0) {
					TableItem curItem = table.getItem(selectIndex);
					TableItem preItem = table.getItem(selectIndex-1);
					String curText = curItem.getText();
					String preText = preItem.getText();
					curItem.setText(preText);
					preItem.setText(curText);
					// The list swap mirrors the text swap so the map value keeps the new order.
					values.set(selectIndex, preText);
					values.set(selectIndex - 1, curText);
					table.setSelection(selectIndex - 1);

					Control[] controls = table.getParent().getChildren();
					for (int i = 0; i < controls.length; i++) {
						controls[i].redraw();
					}
				}
			}
			public void widgetDefaultSelected(SelectionEvent e) {}
		});

// downButton
		Button downButton = new Button(actioncomp, SWT.PUSH);
		GridData gd4 = new GridData(GridData.FILL_HORIZONTAL);
		downButton.setLayoutData(gd4);
		downButton.setText("down");
		if (color != null) {
			downButton.setBackground(color);
		}
		downButton.setData(table);
		// Swaps the selected row with the one below it.
		downButton.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				Button button = (Button)e.getSource();
				Table table = (Table)button.getData();
				ArrayList<String> values = (ArrayList<String>)table.getData();
				int selectIndex = table.getSelectionIndex();
				// The last row cannot move down, and nothing happens with no selection.
				if (selectIndex >= 0 && selectIndex < table.getItemCount() - 1) {
					TableItem curItem = table.getItem(selectIndex);
					TableItem nextItem = table.getItem(selectIndex+1);
					String curText = curItem.getText();
					String nextText = nextItem.getText();
					curItem.setText(nextText);
					nextItem.setText(curText);
					values.set(selectIndex, nextText);
					values.set(selectIndex + 1, curText);
					table.setSelection(selectIndex + 1);

					Control[] controls = table.getParent().getChildren();
					for (int i = 0; i < controls.length; i++) {
						controls[i].redraw();
					}
				}
			}
			public void widgetDefaultSelected(SelectionEvent e) {}
		});
	}

	/**
	 * An editable text box whose starting text comes from the map. The caller must have stored a
	 * non-null String under fieldName, since setText rejects null.
	 */
	private void createEditStringPart(Composite parent,
			Color color,
			String fieldName,
			Hashtable<String, Object> outHT,
			boolean isWide) {

		Text valueText = null;
		GridData gd = new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_CENTER);
		int style = SWT.NULL;

		// Wide boxes wrap, scroll and are 100 pixels high; narrow ones are a single bordered line.
		if (isWide) {
			style = SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER;
			gd.heightHint = 100;
		} else {
			style = SWT.BORDER;
		}

		valueText = new Text(parent, style);
		valueText.setLayoutData(gd);
		valueText.setEditable(true);

		// Reading from the map rather than a parameter keeps the shown text and the stored value
		// identical from the start.
		String value = (String)outHT.get(fieldName);
		valueText.setText(value);
		valueText.setData("fieldName", fieldName);
		valueText.setData("outHT", outHT);

		valueText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				Text text = (Text)e.getSource();
				try {
					String fieldName = (String)text.getData("fieldName");
					Hashtable<String, Object> outHT = (Hashtable<String, Object>)text.getData("outHT");
					String value = text.getText();

					// Removing first has the same effect as a plain put; either way the map holds
					// the full current text after every change.
					outHT.remove(fieldName);
					outHT.put(fieldName, value);
				} catch (Exception e1) {}
			}
		});
	}
	/**
	 * Read-only text. Values over 128 characters get a scroll bar, a 100-pixel height and the
	 * default background; shorter ones take the given color. srcValue must not be null.
	 */
	private void createReadStringPart(Composite parent,
			Color color,
			String srcValue) {

		Text valueText = null;

		GridData gd = new GridData(GridData.FILL_BOTH | GridData.VERTICAL_ALIGN_CENTER);
		int style = SWT.NULL;

		String value = srcValue;

		// Example: a 200-character value gets the scrolling style, and a 50-character one wraps
		// without a scroll bar.
		if (value.length() > 128) {
			style = SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.READ_ONLY;
			gd.heightHint = 100;
			// Dropping the color leaves the scrolling box on the default background.
			color = null;
		} else {
			style = SWT.MULTI | SWT.WRAP | SWT.READ_ONLY;
		}
		valueText = new Text(parent, style);
		valueText.setLayoutData(gd);
		if (color != null) {
			valueText.setBackground(color);
		}
		valueText.setText(value);
	}

	/**
	 * Two radio buttons that store "0" or "1" in the map. A field name other than the two handled
	 * here gets an empty edit cell and no map entry.
	 */
	private void createFileDownloadRuleArea(Composite parent,
			String value,
			XooNIpsItemType xnpItemType,
			String fieldName,
			Hashtable<String, Object> outHT) {

		Composite editGroupComp = createField(parent, xnpItemType, fieldName);	

		// Limit field: "0" is shown as Everyone and "1" as Login User.
		if (fieldName.equals("detail_field.attachment_dl_limit")) {
			try {
				// Starting value is stored before the buttons exist, so the map has an entry even
				// if neither button is touched.
				outHT.put(fieldName, value);

				Button button0 = new Button(editGroupComp, SWT.RADIO);
				button0.setData("outHT",outHT);
				button0.setData("fieldName", fieldName);
				button0.setText("Everyone");
				// A value that is neither "0" nor "1" leaves both buttons unselected, while still
				// being stored.
				button0.setSelection(value.equals("0"));
				button0.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						try {
							Button button0 = (Button)e.getSource();
							String value = "0";
							if (button0.getSelection()) {
								Hashtable<String, Object> outHT = (Hashtable<String, Object>)button0.getData("outHT");
								String fieldName = (String)button0.getData("fieldName");
								outHT.remove(fieldName);
								outHT.put(fieldName, value);
							}
						} catch (Exception e1) {
							e1.printStackTrace();
						}
					}
				});
				Button button1 = new Button(editGroupComp, SWT.RADIO);
				button1.setData("outHT",outHT);
				button1.setData("fieldName", fieldName);
				button1.setText("Login User");
				button1.setSelection(value.equals("1"));
				button1.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						try {
							Button button1 = (Button)e.getSource();
							String value = "1";
							if (button1.getSelection()) {
								Hashtable<String, Object> outHT = (Hashtable<String, Object>)button1.getData("outHT");
								String fieldName = (String)button1.getData("fieldName");
								outHT.remove(fieldName);
								outHT.put(fieldName, value);
							}
						} catch (Exception e1) {
							e1.printStackTrace();
						}
					}
				});
			} catch (Exception excp) {
				excp.printStackTrace();
			}
		} else if (fieldName.equals("detail_field.attachment_dl_notify")) {
			// Notify field: "0" is shown as No and "1" as Yes.
			try {
				outHT.put(fieldName, value);

				Button button0 = new Button(editGroupComp, SWT.RADIO);
				button0.setData("outHT",outHT);
				button0.setData("fieldName", fieldName);
				button0.setText("No");
				button0.setSelection(value.equals("0"));
				button0.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						try {
							Button button0 = (Button)e.getSource();
							String value = "0";
							if (button0.getSelection()) {
								Hashtable<String, Object> outHT = (Hashtable<String, Object>)button0.getData("outHT");
								String fieldName = (String)button0.getData("fieldName");
								outHT.remove(fieldName);
								outHT.put(fieldName, value);
							}
						} catch (Exception e1) {
							e1.printStackTrace();
						}
					}
				});
				Button button1 = new Button(editGroupComp, SWT.RADIO);
				button1.setData("outHT",outHT);
				button1.setData("fieldName", fieldName);
				button1.setText("Yes");
				button1.setSelection(value.equals("1"));
				button1.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						try {
							Button button1 = (Button)e.getSource();
							String value = "1";
							if (button1.getSelection()) {
								Hashtable<String, Object> outHT = (Hashtable<String, Object>)button1.getData("outHT");
								String fieldName = (String)button1.getData("fieldName");
								outHT.remove(fieldName);
								outHT.put(fieldName, value);
							}
						} catch (Exception e1) {
							e1.printStackTrace();
						}
					}
				});
			} catch (Exception excp) {
				excp.printStackTrace();
			}
		}
		editGroupComp.layout();
	}
	/**
	 * Text-only form of the same two fields; any value other than "0" shows the second label.
	 */
	private void createReadFileDownloadRuleArea(Composite parent,
			String value,
			XooNIpsItemType xnpItemType,
			String fieldName) {

		Composite editGroupComp = createField(parent, xnpItemType, fieldName);
		Color lightColor = XoonipsLink2Plugin.newColor(null, 233, 233, 233);

		if (fieldName.equals("detail_field.attachment_dl_limit")) {
			try {
				// The value must not be null, as equals is called on it.
				if (value.equals("0")) {
					value = "Everyone";
				} else {
					value = "Login User";
				}
				createReadStringPart(editGroupComp, lightColor, value);
			} catch (Exception excp) {
				excp.printStackTrace();
			}
		} else if (fieldName.equals("detail_field.attachment_dl_notify")) {
			try {
				if (value.equals("0")) {
					value = "No";
				} else {
					value = "Yes";
				}
				createReadStringPart(editGroupComp, lightColor, value);
			} catch (Exception excp) {
				excp.printStackTrace();
			}
		}
		editGroupComp.layout();
	}

	/**
	 * Stores all four rights keys in the map first, then builds three separate radio groups. SWT
	 * groups radio buttons by parent composite, so the use_cc pair, the commercial-use pair and
	 * the three modification choices each toggle independently.
	 */
	private void createRightsArea(Composite parent,
			String rightsStr,
			String useccStr,
			String cccommercialuseStr,
			String ccmodificationStr,
			XooNIpsItemType xnpItemType,
			Hashtable<String, Object> outHT) {

		Composite editGroupComp = createField(parent, xnpItemType, "detail_field.rights");	
		Color lightColor = XoonipsLink2Plugin.newColor(null, 233, 233, 233);

		// The four starting strings must be non-null, since equals is called on each of them.
		outHT.put("detail_field.use_cc", useccStr);
		Button SomeRightsReservedButton = new Button(editGroupComp, SWT.RADIO);
		SomeRightsReservedButton.setText("Some rights reserved");
		// Some rights reserved stores use_cc "1"; All rights reserved further down stores "0".
		SomeRightsReservedButton.setSelection(useccStr.equals("1"));
		SomeRightsReservedButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		SomeRightsReservedButton.setData(outHT);
		SomeRightsReservedButton.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				Button button = (Button)e.getSource();
				if (button.getSelection()) {
					Hashtable<String, Object> outHT = (Hashtable<String, Object>)button.getData();
					outHT.remove("detail_field.use_cc");
					outHT.put("detail_field.use_cc", "1");
				}
			}
			public void widgetDefaultSelected(SelectionEvent e) {}
		});

		// Indented block holding the commercial-use and modification questions.
		Composite ccComp = new Composite(editGroupComp, SWT.NONE);
		GridLayout gl = new GridLayout(1, false);
		gl.marginWidth = 30;
		gl.marginHeight = 5;
		ccComp.setLayout(gl);
		GridData gd = new GridData(GridData.FILL_BOTH);
		ccComp.setLayoutData(gd);
		ccComp.setBackground(lightColor);

		Label label = new Label(ccComp, SWT.NONE);
		label.setText("Allow commercial uses of your resource?");
		label.setBackground(lightColor);

		// A separate parent, so Yes and No here form their own radio group.
		Composite commercialuseComp = new Composite(ccComp, SWT.NONE);
		GridLayout gl1 = new GridLayout(1, false);
		gl1.marginWidth = 20;
		gl1.marginHeight = 0;
		commercialuseComp.setLayout(gl1);
		gd = new GridData(GridData.FILL_BOTH);
		commercialuseComp.setLayoutData(gd);
		commercialuseComp.setBackground(lightColor);

		// Commercial use: Yes stores "1" and No stores "0".
		outHT.put("detail_field.cc_commercial_use", cccommercialuseStr);

		Button yesButton = new Button(commercialuseComp, SWT.RADIO);
		yesButton.setText("Yes");
		yesButton.setSelection(cccommercialuseStr.equals("1"));
		yesButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		yesButton.setData(outHT);
		yesButton.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				Button button = (Button)e.getSource();
				if (button.getSelection()) {
					Hashtable<String, Object> outHT = (Hashtable<String, Object>)button.getData();
					outHT.remove("detail_field.cc_commercial_use");
					outHT.put("detail_field.cc_commercial_use", "1");
				}
			}
			public void widgetDefaultSelected(SelectionEvent e) {}
		});

		Button noButton = new Button(commercialuseComp, SWT.RADIO);
		noButton.setText("No");
		noButton.setSelection(cccommercialuseStr.equals("0"));
		noButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		noButton.setData(outHT);
		noButton.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				Button button = (Button)e.getSource();
				if (button.getSelection()) {
					Hashtable<String, Object> outHT = (Hashtable<String, Object>)button.getData();
					outHT.remove("detail_field.cc_commercial_use");
					outHT.put("detail_field.cc_commercial_use", "0");
				}
			}
			public void widgetDefaultSelected(SelectionEvent e) {}
		});

		Label label1 = new Label(ccComp, SWT.NONE);
		label1.setText("Allow modifications of your resource?");
		label1.setBackground(lightColor);

		Composite modificationComp = new Composite(ccComp, SWT.NONE);
		GridLayout gl2 = new GridLayout(1, false);
		gl2.marginWidth = 20;
		gl2.marginHeight = 0;
		modificationComp.setLayout(gl2);
		gd = new GridData(GridData.FILL_BOTH);
		modificationComp.setLayoutData(gd);
		modificationComp.setBackground(lightColor);
		// Modification: Yes stores "2", share alike stores "1" and No stores "0".
		outHT.put("detail_field.cc_modification", ccmodificationStr);

		Button yesButton1  = new Button(modificationComp, SWT.RADIO);
		yesButton1.setText("Yes");
		// Each button selects itself only when the starting string matches its own code.
		yesButton1.setSelection(ccmodificationStr.equals("2"));
		yesButton1.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		yesButton1.setData(outHT);
		yesButton1.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				Button button = (Button)e.getSource();
				if (button.getSelection()) {
					Hashtable<String, Object> outHT = (Hashtable<String, Object>)button.getData();
					outHT.remove("detail_field.cc_modification");
					outHT.put("detail_field.cc_modification", "2");
				}
			}
			public void widgetDefaultSelected(SelectionEvent e) {}
		});

		Button shareButton = new Button(modificationComp, SWT.RADIO);
		shareButton.setText("Yes, as long as others share alike");
		shareButton.setSelection(ccmodificationStr.equals("1"));
		shareButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		shareButton.setData(outHT);
		shareButton.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				Button button = (Button)e.getSource();
				if (button.getSelection()) {
					Hashtable<String, Object> outHT = (Hashtable<String, Object>)button.getData();
					outHT.remove("detail_field.cc_modification");
					outHT.put("detail_field.cc_modification", "1");
				}
			}
			public void widgetDefaultSelected(SelectionEvent e) {}
		});

		Button noButton1 = new Button(modificationComp, SWT.RADIO);
		noButton1.setText("No");
		noButton1.setSelection(ccmodificationStr.equals("0"));
		noButton1.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		noButton1.setData(outHT);
		noButton1.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				Button button = (Button)e.getSource();
				if (button.getSelection()) {
					Hashtable<String, Object> outHT = (Hashtable<String, Object>)button.getData();
					outHT.remove("detail_field.cc_modification");
					outHT.put("detail_field.cc_modification", "0");
				}
			}
			public void widgetDefaultSelected(SelectionEvent e) {}
		});

		// A sibling of the Some rights reserved button under the same parent, so the two exclude
		// each other.
		Button AllrightsReservedButton = new Button(editGroupComp, SWT.RADIO);
		AllrightsReservedButton.setText("All rights reserved");
		AllrightsReservedButton.setSelection(useccStr.equals("0"));
		AllrightsReservedButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		AllrightsReservedButton.setData(outHT);
		AllrightsReservedButton.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				Button button = (Button)e.getSource();
				if (button.getSelection()) {
					Hashtable<String, Object> outHT = (Hashtable<String, Object>)button.getData();
					outHT.remove("detail_field.use_cc");
					outHT.put("detail_field.use_cc", "0");
				}
			}
			public void widgetDefaultSelected(SelectionEvent e) {}
		});

		Composite rightsComp = new Composite(editGroupComp, SWT.NONE);

		GridLayout gl3 = new GridLayout(1, false);
		gl3.marginWidth = 30;
		gl3.marginHeight = 0;
		rightsComp.setLayout(gl3);
		gd = new GridData(GridData.FILL_BOTH);
		rightsComp.setLayoutData(gd);
		rightsComp.setBackground(lightColor);
		// The free-text rights box starts from rightsStr and writes its full text on every change.
		outHT.put("detail_field.rights", rightsStr);

		String rights = rightsStr;
		int style = SWT.NULL;
		GridData gd2 = new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_CENTER);
		style = SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER;
		gd2.heightHint = 100;

		Text rightsText = new Text(rightsComp, style);
		rightsText.setLayoutData(gd2);
		rightsText.setEditable(true);
		rightsText.setText(rights);
		rightsText.setData(outHT);
		rightsText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				Text text = (Text)e.getSource();
				try {
					Hashtable<String, Object> outHT = (Hashtable<String, Object>)text.getData();
					String value = text.getText();
					outHT.remove("detail_field.rights");
					outHT.put("detail_field.rights", value);
				} catch (Exception e1) {
				}
			}
		});
	}
	/**
	 * Attaches a file holder to the map and builds the select/delete control for it; a null holder
	 * is replaced by an empty one so the map always holds an XnpFileData.
	 */
	private void createChangeFileArea(Composite parent,
			XnpFileData xnpFileData,
			XooNIpsItemType xnpItemType,
			String fieldName,
			Hashtable<String, Object> outHT){

		Composite editGroupComp = createField(parent, xnpItemType, fieldName);	

		Color lightColor = XoonipsLink2Plugin.newColor(null, 233, 233, 233);

		try {
			// The same holder object is later changed by the button listener, so the map needs no
			// update after a click.
			if (xnpFileData == null) {
				xnpFileData = new XnpFileData();
			}
			// Stored before the control is built so the upload sees the field even if the user
			// does nothing.
			outHT.put(fieldName, xnpFileData);

			boolean isRequired = xnpItemType.isRequired(fieldName);
			createChangeFilePart(editGroupComp, lightColor, isRequired, xnpFileData);
		} catch(Exception excp) {
			excp.printStackTrace();
		}
		editGroupComp.layout();
	}
	/**
	 * Required fields always show Select File, and picking a file replaces the current one.
	 * Optional fields toggle between Select File and Delete File.
	 */
	private void createChangeFilePart(Composite parent,
			Color color,
			boolean isRequired,
			XnpFileData xnpFileData) {

		GridData gd;

		Composite composite = new Composite(parent, SWT.NONE);

		GridLayout gl = new GridLayout(2, false);
		composite.setLayout(gl);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		composite.setLayoutData(gd);
		if (color != null) {
			composite.setBackground(color);
		}

//valueButton
		Button button = new Button(composite, SWT.PUSH);

		// Optional fields start with Delete File when the holder already has any old or new file.
		if (isRequired) {
			button.setText("Select File");
		} else {
			if (xnpFileData.oldFiles.size() == 0 && xnpFileData.newFiles.size() == 0) {
				button.setText("Select File");
			} else {
				button.setText("Delete File");
			}
		}

		// Holder and required flag ride on the button, and the flag is stored as the string "true"
		// or "false".
		button.setData("XnpFileData", xnpFileData);
		if (isRequired) {
			button.setData("isRequired", "true");
		} else {
			button.setData("isRequired", "false");
		}

		button.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				try {
					Button button = (Button) e.getSource();
					XnpFileData xnpFileData = (XnpFileData) button.getData("XnpFileData");
					String isRequired = (String) button.getData("isRequired");
					// The label is attached at the end of this method, before any click can
					// happen, so it is present when the listener runs.
					Label label = (Label) button.getData("Label");

					// Required branch: a new pick replaces the current file, and the field is
					// never emptied.
					if (isRequired.equals("true")) {
							FileDialog dialog = new FileDialog(detailComposite.getShell(), SWT.OPEN);
							String path = dialog.open();

							if (path != null) {
								// The server limit is multiplied by 1000 and compared with the
								// file length in bytes; a larger file is refused with a warning.
								long maxFileSize = xoonipsConnection.getXooNIpsSession().getMaximumFileSize();
								maxFileSize = maxFileSize * 1000;
								File file = new File(path);
								if (maxFileSize >= file.length()) {
									XooNIpsFile o = null;
									// The first old file is removed if one exists, otherwise the
									// first new one, so the holder keeps at most one file for this
									// field.
									if (xnpFileData.oldFiles.size() > 0) {
										o = xnpFileData.oldFiles.get(0);
									}
									if (o == null && xnpFileData.newFiles.size() > 0) {
										o = xnpFileData.newFiles.get(0);
									} 
									if (o != null) {
										xnpFileData.delete(o);
									}
									// The chosen file's own name is used as the upload name and
									// shown in the label.
									xnpFileData.addNew(new XooNIpsFile(file, file.getName()));
									label.setText(file.getName());
								} else {
									MessageDialog.openWarning(detailComposite.getShell(), "File", "The file size is too big to upload.");
								}
							}
						} else {
							// Optional branch: the button text decides whether this click deletes
							// or selects.
							if (button.getText().equals("Delete File")) {
								boolean ans = MessageDialog.openQuestion(detailComposite.getShell(), "Delete File", "May I delete a file from this item?");
								if (ans) {
									XooNIpsFile o = null;
									if (xnpFileData.oldFiles.size() > 0) {
										o = xnpFileData.oldFiles.get(0);
									}
									if (o == null && xnpFileData.newFiles.size() > 0) {
										o = xnpFileData.newFiles.get(0);
									} 
									if (o != null) {
										xnpFileData.delete(o);
									}
									label.setText("");
									button.setText("Select File");
								}
							} else {
								// Selecting for an optional field only adds; the button then
								// switches to Delete File.
								FileDialog dialog = new FileDialog(detailComposite.getShell(), SWT.OPEN);
								String path = dialog.open();

								if (path != null) {
									File file = new File(path);

									long maxFileSize = xoonipsConnection.getXooNIpsSession().getMaximumFileSize();
									maxFileSize = maxFileSize * 1000;
									if (maxFileSize >= file.length()) {
										xnpFileData.addNew(new XooNIpsFile(file, file.getName()));
										label.setText(file.getName());
										button.setText("Delete File");
									} else {
										MessageDialog.openWarning(detailComposite.getShell(), "File", "The file size is too big to upload.");
									}
								}
							}
						}
				} catch (XooNIpsException excp) {
					MessageDialog.openWarning(detailComposite.getShell(), "File", "The file could not be attached.");
				} catch (Exception excp) {
				}
			}
		});

// filename label
		Label filenameLabel = new Label(composite, SWT.NONE);
		filenameLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// Shows the first old file name, or the first new one when there are no old files.
		if (xnpFileData.oldFiles.size() == 0 && xnpFileData.newFiles.size() == 0) {
			filenameLabel.setText("");
		} else {
			String filename = "";

			// At least one list is non-empty here, so the fallback get(0) has an entry to read.
			XooNIpsFile xnpFile = (xnpFileData.oldFiles.size() > 0 ? xnpFileData.oldFiles.get(0) : xnpFileData.newFiles.get(0));

			try {
				filename = xnpFile.getFileName();
			} catch (Exception e1) {
			}
			filenameLabel.setText(filename);
		}

		if (color != null) {
			filenameLabel.setBackground(color);
		}
		// Completes the state the button listener needs.
		button.setData("Label", filenameLabel);

	}
	/**
	 * OK is the default button, so Enter triggers the upload.
	 */
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	/**
	 * Uploads on OK when an item type is shown. A failed upload returns early, so the dialog stays
	 * open with the entered values.
	 */
	protected void buttonPressed(int buttonId) {
		if (buttonId == IDialogConstants.OK_ID) {
			if (dstXnpItemType != null) {
				// controlDataHT is non-null whenever dstXnpItemType is, since both are set in
				// init_ItemView.
				boolean success = UploadNewXooNIpsItem(dstXnpItemType, controlDataHT);
				if (!success) return;
			}
		}

		// Cancel, and OK after a successful upload or with no type, set the return code and close.
		setReturnCode(buttonId);
		close();
		super.buttonPressed(buttonId);
	}

	/**
	 * Two passes: copy the map and the checked indexes into a new item by field type, then report
	 * required fields still empty. The item is sent only if that check and isReadyToSend both
	 * pass.
	 */
	private boolean UploadNewXooNIpsItem(XooNIpsItemType xnpItemType, Hashtable<String,Object> outHT) {

		try {
			// A new, empty item of the selected type.
			XooNIpsItem newXnpItem = xnpItemType.getInstance();

			String[] fieldNames = xnpItemType.getFieldNames();
			for(int i = 0; i < fieldNames.length; i++) {
				String fieldName = fieldNames[i];

				// Multiple fields copy only the index list and STRING values; other field types
				// marked multiple are not copied.
				if ( xnpItemType.isMultiple(fieldName) ) {

					// Indexes come from the tree's check marks, not from the map, in the order
					// they were checked.
					if (fieldName.equals("indexes")) {
						int[] indexes = new int[dstXnpIndexArrayList.size()];
						for (int j = 0; j < dstXnpIndexArrayList.size(); j++) {
							XooNIpsIndex xnpIndex = dstXnpIndexArrayList.get(j);
							indexes[j] = xnpIndex.getIndexNo();
						}
						newXnpItem.setIndexes(indexes);
					}
					// A String value is added once; a list adds one value per entry, in table
					// order.
					if (xnpItemType.getFieldType(fieldName).equals("STRING")) {
						Object obj = outHT.get(fieldName);
						if (obj != null) {
							if (obj instanceof String) {
								String dst = (String)obj;
								newXnpItem.addValue(fieldName, dst);
							} else if (obj instanceof ArrayList) {
								ArrayList<String> al = (ArrayList<String>)obj;
								for (int n = 0; n < al.size(); n++) {
									String dst = al.get(n);
									newXnpItem.addValue(fieldName, dst);
								}
							}
						}
					}
				} else {
					if (xnpItemType.getFieldType(fieldName).equals("STRING")) {
						Object obj = outHT.get(fieldName);
						if (obj != null) {
							if (obj instanceof String) {
								String dst = (String)obj;
								newXnpItem.addValue(fieldName, dst);
							} else if (obj instanceof ArrayList) {
								ArrayList<String> al = (ArrayList<String>)obj;
								for (int n = 0; n < al.size(); n++) {
									String dst = al.get(n);
									newXnpItem.addValue(fieldName, dst);
								}
							}
						}
					} else if (xnpItemType.getFieldType(fieldName).equals("DATE")) {
						Object obj = outHT.get(fieldName);
						if (obj != null) {
							Calendar dstCal = null;
							if (obj instanceof String) {
								String dst = (String)obj;
								dstCal = StringToCalendar(dst);
							} else if (obj instanceof Calendar) {
								dstCal = (Calendar)obj;
							}
							if (dstCal != null) {
								newXnpItem.putDateValue(fieldName, dstCal);
							}
						}
					} else if (xnpItemType.getFieldType(fieldName).equals("FILE")) {
						Object obj = outHT.get(fieldName);
						if (obj != null) {
							if (obj instanceof XnpFileData) {
								XnpFileData dstXnpFileData = (XnpFileData)obj;

								// Only newly added files are attached; old files in the holder are
								// not sent.
								for (int j = 0; j < dstXnpFileData.newFiles.size(); j++) {
									newXnpItem.addFile(fieldName, dstXnpFileData.newFiles.get(j));
								}
							}
						}
					}
				}
			}
			// Every missing required field is collected before any error is shown, so one message
			// lists them all.
			StringBuffer notDefinedFields = new StringBuffer();
			Boolean xoonipsItemCheck = true;
			String fieldName;

			String requiredFields[] = xnpItemType.getRequiredFields();
			for (int n = 0; n < requiredFields.length; n++) {
				fieldName = requiredFields[n];
				if (xnpItemType.getFieldType(fieldName).equals("STRING")) {
					// The index list counts as a required STRING field and needs at least one
					// checked index.
					if (fieldName.equals("indexes")) {

						int indexes[] = newXnpItem.getIndexes();
						if (indexes == null) {
							if (notDefinedFields.length() > 0) {
								notDefinedFields.append(", ");
							}
							notDefinedFields.append(xnpItemType.getDisplayName(fieldName));
							System.out.println("Not defined:" + fieldName);
							xoonipsItemCheck = false;
						} else if (indexes.length == 0) {
							if (notDefinedFields.length() > 0) {
								notDefinedFields.append(", ");
							}
							notDefinedFields.append(xnpItemType.getDisplayName(fieldName));
							System.out.println("Not defined:" + fieldName);
							xoonipsItemCheck = false;
						}
					} else if (fieldName.equals("itemtype")) {
					} else if (fieldName.equals("related_to")) {
					} else {
						try {
							// A missing first value throws, and the catch counts that as not
							// defined, the same as an empty string.
							String value = newXnpItem.getValue(fieldName, 0);
							if (value.length() == 0) {
								if (notDefinedFields.length() > 0) {
									notDefinedFields.append(", ");
								}
								notDefinedFields.append(xnpItemType.getDisplayName(fieldName));
								System.out.println("Not defined:" + fieldName);
								xoonipsItemCheck = false;
							}
						} catch (Exception excp) {
							if (notDefinedFields.length() > 0) {
								notDefinedFields.append(", ");
							}
							notDefinedFields.append(xnpItemType.getDisplayName(fieldName));
							System.out.println("Not defined:" + fieldName);
							xoonipsItemCheck = false;
						}
					}
				} else if (xnpItemType.getFieldType(fieldName).equals("DATE")) {
					try {
						Calendar value = newXnpItem.getDateValue(fieldName);
						if (value == null) {
							if (notDefinedFields.length() > 0) {
								notDefinedFields.append(", ");
							}
							notDefinedFields.append(xnpItemType.getDisplayName(fieldName));
							System.out.println("Not defined:" + fieldName);
							xoonipsItemCheck = false;
						}
					} catch(Exception excp) {
						if (notDefinedFields.length() > 0) {
							notDefinedFields.append(", ");
						}
						notDefinedFields.append(xnpItemType.getDisplayName(fieldName));
						System.out.println("Not defined:" + fieldName);
						xoonipsItemCheck = false;
					}
				} else if (xnpItemType.getFieldType(fieldName).equals("FILE")) {
					try {
						// A FILE field needs at least one attached file whose first entry is
						// non-null.
						if (newXnpItem.getCount(fieldName) > 0) {
							XooNIpsFile xnpFile = newXnpItem.getFile(fieldName, 0);
							if (xnpFile == null) {
								if (notDefinedFields.length() > 0) {
									notDefinedFields.append(", ");
								}
								notDefinedFields.append(xnpItemType.getDisplayName(fieldName));
								System.out.println("Not defined:" + fieldName);
								xoonipsItemCheck = false;
							}
						} else {
							if (notDefinedFields.length() > 0) {
								notDefinedFields.append(", ");
							}
							notDefinedFields.append(xnpItemType.getDisplayName(fieldName));
							System.out.println("Not defined:" + fieldName);
							xoonipsItemCheck = false;
						}
					} catch(Exception excp) {
						if (notDefinedFields.length() > 0) {
							notDefinedFields.append(", ");
						}
						notDefinedFields.append(xnpItemType.getDisplayName(fieldName));
						System.out.println("Not defined:" + fieldName);
						xoonipsItemCheck = false;
					}
				}
			}

			// Shows every missing display name joined by ", " and keeps the dialog open.
			if (xoonipsItemCheck == false) {
				MessageDialog.openError(detailComposite.getShell(), "Upload of XooNIpsItem failed", "Please input " + notDefinedFields.toString());
				return false;
			}
			// The item's own final check runs only after all required fields are present.
			xoonipsItemCheck = newXnpItem.isReadyToSend();
			if (xoonipsItemCheck == false) {
				System.out.println("isReadyToSend:" + xoonipsItemCheck);
				MessageDialog.openError(detailComposite.getShell(), "Upload of New Item failed", "Fail");
				return false;
			}
			// The item is sent through the current session; only if this returns does the method
			// return true.
			xoonipsConnection.getXooNIpsSession().putXooNIpsItem(newXnpItem, false);
			return true;
		} catch (XooNIpsException excp) {
			// The fault text is matched against one fixed message; for each fault entry a warning
			// is shown, with codes 103 and 105 given a readable label. Any other failure,
			// including other XooNIps errors, shows an error and returns false, so the dialog stays
			// open.
			if (excp.getMessage() == "Error Server Returns Fault") {
				int count = excp.countMessage();
				for (int n = 0; n < count; n++) {
					String msg = "";
					if (excp.getCode(n) == 103) {
						msg = "Error Server Returns Fault:(ACCESS FORBIDDEN):" + excp.getMessage(n);
					} else if (excp.getCode(n) == 105) {
						msg = "Error Server Returns Fault:(INCOMPLETE_PARAM):" + excp.getMessage(n);
					} else {
						msg = "Error Server Returns Fault:(" + excp.getCode(n) + "):" + excp.getMessage(n);
					}
					MessageDialog.openWarning(getShell(), "Error:Upload of New Item failed", msg);
					System.err.println(excp.getCode(n) + ":" + excp.getMessage(n));
				}
				return false;
			}
			// Any other XooNIps error shows its message as an error and returns false.
			MessageDialog.openError(getShell(), "Error:Upload of New Item failed", String.valueOf(excp.getMessage()));
		} catch (Exception excp) {
			MessageDialog.openError(getShell(), "Error:Upload of New Item failed", String.valueOf(excp.getMessage()));
		}
		return false;
	}
	/**
	 * Tries four patterns from most to least specific and keeps the first that parses; null input
	 * or no match returns null. Parsing reads from the start of the text and may stop early, so
	 * order matters: a value shaped like yyyy-MM-dd fails the first pattern for lack of the T and
	 * matches the second.
	 */
	private Calendar StringToCalendar(String value) {
		Calendar srcCal = null;

		if (value != null) {
			if (srcCal == null) {
				try {
					// Full date and time with a literal T between them.
					DateFormat myformat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
					Date theDay = myformat.parse(value);
					srcCal = new GregorianCalendar();
					srcCal.setTime(theDay);
				} catch (Exception excp) {
				}
			}
			if (srcCal == null) {
				try {
					// Date only; time fields are zero.
					DateFormat myformat = new SimpleDateFormat("yyyy-MM-dd");
					Date theDay = myformat.parse(value);
					srcCal = new GregorianCalendar();
					srcCal.setTime(theDay);
				} catch (Exception excp) {
				}
			}
			if (srcCal == null) {
				try {
					// Year and month only; the day becomes 1.
					DateFormat myformat = new SimpleDateFormat("yyyy-MM");
					Date theDay = myformat.parse(value);
					srcCal = new GregorianCalendar();
					srcCal.setTime(theDay);
				} catch (Exception excp) {
				}
			}
			if (srcCal == null) {
				try {
					// Year only; month and day fall to the first of January.
					DateFormat myformat = new SimpleDateFormat("yyyy");
					Date theDay = myformat.parse(value);
					srcCal = new GregorianCalendar();
					srcCal.setTime(theDay);
				} catch (Exception excp) {
				}
			}
		}
		return srcCal;
	}
	/**
	 * Builds one row per field of the type, choosing the widget by field type and then by field
	 * name. Some names produce no row: item_id, indexes, related_to, the three rights parts (built
	 * together under use_cc) and the preview file.
	 */
	private void createItemFields(Composite parent,
			XooNIpsItemType xnpItemType,
			ArrayList<String> ccgTypeElemNames,
			Document ccgDataDoc,
			Element ccgDataElem,
			Hashtable<String, Object> outHT) {

		String[] fieldNames = xnpItemType.getFieldNames();
		for(int i = 0; i < fieldNames.length; i++) {
			String fieldName = fieldNames[i];

			// If a type query throws, the defaults are used: no options, an empty type, and not
			// read-only.
			boolean hasOptions = false;
			try {
				hasOptions = xnpItemType.hasOptions(fieldName);
			} catch(XooNIpsException excp) {}

			String fieldType = "";
			try {
				fieldType = xnpItemType.getFieldType(fieldName);
			} catch(XooNIpsException excp) {}

			boolean readOnly = false;
			try {
				readOnly = xnpItemType.isReadOnly(fieldName);
			} catch(XooNIpsException excp) {}

			// Named cases are tested before the read-only and option checks, so a named field gets
			// its own widget even when the type marks it read-only.
			if (fieldType.equals("STRING")) {
				if (fieldName.equals("item_id")) {
				} else if (fieldName.equals("indexes")) {
				} else if (fieldName.equals("related_to")) {
				} else if (fieldName.equals("itemtype")) {
					if (xnpItemType != null) {
						outHT.put(fieldName, xnpItemType.getTypeName());
						String value = xnpItemType.getTitle();
						createReadStringArea(parent, value, xnpItemType, fieldName);
					}
				} else if (fieldName.equals("username")) {
					// The connection's user id is shown in parentheses and is not stored in the
					// map.
					String value = "(" + xoonipsConnection.getUserID() + ")";
					createReadStringArea(parent, value, xnpItemType, fieldName);
				} else if (fieldName.equals("titles")) {
					// Multiple titles from the source are joined into one comma-separated string.
					ArrayList<String> al = getMultiStringWithParser(fieldName, ccgTypeElemNames,  ccgDataElem);
					createStringArea(parent, al, xnpItemType, fieldName, outHT);
				} else if (fieldName.equals("ext_id")) {
					String value = getIdentifiersStringWithParser(ccgTypeElemNames,  ccgDataElem, "doi");
					createStringArea(parent, value, xnpItemType, fieldName, outHT);
				} else if (fieldName.equals("detail_field.pubmed_id")) {
					String value = getIdentifiersStringWithParser(ccgTypeElemNames,  ccgDataElem, "pubmed");
					createStringArea(parent, value, xnpItemType, fieldName, outHT);
				} else if (fieldName.equals("comment")) {
					ArrayList<String> al = getMultiStringWithParser(fieldName, ccgTypeElemNames,  ccgDataElem);
					createStringWideArea(parent, al, xnpItemType, fieldName, outHT);
				} else if (fieldName.equals("detail_field.readme")) {
					ArrayList<String> al = getMultiStringWithParser(fieldName, ccgTypeElemNames,  ccgDataElem);
					createStringWideArea(parent, al, xnpItemType, fieldName, outHT);
				} else if (fieldName.equalsIgnoreCase("detail_field.author")) {
					ArrayList<String> al = getAuthorsStringWithParser(ccgTypeElemNames,  ccgDataElem);
					createMultiStringArea(parent, al, xnpItemType, fieldName, outHT);
				} else if (fieldName.equals("detail_field.creator")) {
					ArrayList<String> al = getAuthorsStringWithParser(ccgTypeElemNames,  ccgDataElem);
					createMultiStringArea(parent, al, xnpItemType, fieldName, outHT);
				} else if (fieldName.equals("detail_field.experimenter")) {
					ArrayList<String> al = getAuthorsStringWithParser(ccgTypeElemNames,  ccgDataElem);
					createMultiStringArea(parent, al, xnpItemType, fieldName, outHT);
				} else if (fieldName.equals("detail_field.developer")) {
					ArrayList<String> al = getAuthorsStringWithParser(ccgTypeElemNames,  ccgDataElem);
					createMultiStringArea(parent, al, xnpItemType, fieldName, outHT);
				} else if (fieldName.equals("detail_field.use_cc")) {
					// New items start with Some rights reserved, commercial use allowed,
					// modification Yes, and empty rights text.
					String useccStr = "1";
					String cccommercialuseStr = "1";
					String ccmodificationStr = "2";
					String rightsStr = "";
					createRightsArea(parent, rightsStr, useccStr, cccommercialuseStr, ccmodificationStr, xnpItemType, outHT);
				} else if (fieldName.equals("detail_field.rights")) {
				} else if (fieldName.equals("detail_field.cc_commercial_use")) {
				} else if (fieldName.equals("detail_field.cc_modification")) {
				} else if (fieldName.equals("detail_field.attachment_dl_limit")) {
					// Limit starts as "1" (Login User) and notify as "0" (No).
					String value = "1";
					createFileDownloadRuleArea(parent, value, xnpItemType, fieldName, outHT);
				} else if (fieldName.equals("detail_field.attachment_dl_notify")) {
					String value = "0";
					createFileDownloadRuleArea(parent, value, xnpItemType, fieldName, outHT);
				} else if (readOnly) {
				} else if (hasOptions) {
					// An option field takes the source's first value. Field lang falls back to
					// "eng" when the source has none; other fields fall back to empty text.
					ArrayList<String> al = getMultiStringWithParser(fieldName, ccgTypeElemNames,  ccgDataElem);
					String value = "";
					if (fieldName.equals("lang")) {
						value = "eng";
					}
					if (al != null && al.size() > 0) {
						value = al.get(0);
					}
					createOptionsArea(parent, value, xnpItemType, fieldName, outHT);
				} else {
					ArrayList<String> al = getMultiStringWithParser(fieldName, ccgTypeElemNames,  ccgDataElem);
					try {
						if (xnpItemType.isMultiple(fieldName)) {
							createMultiStringArea(parent, al, xnpItemType, fieldName, outHT);
						} else {
							createStringArea(parent, al, xnpItemType, fieldName, outHT);
						}
					} catch(XooNIpsException excp) {}
				}
			} else if (fieldType.equals("DATE")) {
				// The source document's creation time becomes a yyyy-MM-dd string in a text area.
				// Upload then turns that string back into a Calendar through StringToCalendar.
				if (fieldName.equals("creation_date")) {
					long createTime = DomImpl.getCreatedTime(ccgDataDoc);
					DateFormat myformat = new SimpleDateFormat("yyyy-MM-dd");
					String value = myformat.format(createTime);
					createStringArea(parent, value, xnpItemType, fieldName, outHT);
				} else if (readOnly) {
				} else {
					ArrayList<String> al = getMultiStringWithParser(fieldName, ccgTypeElemNames,  ccgDataElem);
					createDateArea(parent, al, xnpItemType, fieldName, outHT);
				}
			} else if (fieldType.equals("FILE")) {
				if (fieldName.equals("detail_field.preview")) {
				} else {
					XnpFileData xnpFileData = null;
					// Only the type's main file field is pre-filled, with the source document's
					// file when it exists and is within the size limit. Other file fields start
					// empty.
					if (xnpItemType.getMainFileField().equals(fieldName)) {
						String filename = DataDomImpl.getFileName(ccgDataDoc);
						String path = DataDomImpl.getFilePath(ccgDataDoc);
						// An empty stored path falls back to the path the framework maps from the
						// document id.
						if (path.length() == 0) {
							path = FrameworkPlugin.getPathFromID(DomImpl.getID(ccgDataDoc));
						}

						File file = null;
						if (path != null && path.length() > 0) {
							file = new File(path);
						}
						// Needs a non-empty file name and an existing regular file; otherwise the
						// field starts empty.
						if (filename.length() > 0 && file != null && file.isFile() && file.exists()) {
						try {
								long maxFileSize = xoonipsConnection.getXooNIpsSession().getMaximumFileSize();
								maxFileSize = maxFileSize * 1000;
								// Same size rule as manual selection: limit times 1000 against the
								// length in bytes. A larger file is skipped silently.
								if (maxFileSize >= file.length()) {
									xnpFileData = new XnpFileData();
									xnpFileData.addNew(new XooNIpsFile(file, filename));
								}
							} catch (XooNIpsException excp) {
							} catch (Exception excp) {
							}
						}
					}
					createChangeFileArea(parent, xnpFileData, xnpItemType, fieldName, outHT);
				}
			} else {
				// Unknown types, including the empty type from a failed lookup, get a plain or
				// multi-value string row unless read-only.
				if (readOnly) {
				} else  {
					ArrayList<String> al = getMultiStringWithParser(fieldName, ccgTypeElemNames,  ccgDataElem);
					try {
						if (xnpItemType.isMultiple(fieldName)) {
							createMultiStringArea(parent, al, xnpItemType, fieldName, outHT);
						} else {
							createStringArea(parent, al, xnpItemType, fieldName, outHT);
						}
					} catch(XooNIpsException excp) {}
				}
			}
		}
	}
	/**
	 * Finds the first source element whose name is a case-insensitive prefix of the field name
	 * (with any "detail_field." prefix removed), or the other way round, and returns that
	 * element's parser text.
	 */
	private ArrayList<String> getMultiStringWithParser(String xnpFieldName,
			ArrayList<String> ccgTypeElemNames,
			Element ccgDataElem) {
		for (int j = 0; j < ccgTypeElemNames.size(); j++) {
			String typeElemName = ccgTypeElemNames.get(j);
			String value = null;
			// Example: "detail_field.abstract" is compared as "abstract", so an element named
			// "abstracts" matches because it starts with "abstract".
			if (xnpFieldName.startsWith("detail_field.")) {
				value = xnpFieldName.substring("detail_field.".length(), xnpFieldName.length());
			} else {
				value = xnpFieldName;
			}
			// The shorter name is always tested as the prefix of the longer one.
			if (typeElemName.length() <= value.length()) {
				if (value.toLowerCase().startsWith(typeElemName.toLowerCase())) {
					Element elem = DataDomImpl.getElement(ccgDataElem, typeElemName);
					// Returns on the first name match even if the element or its parser is
					// missing, so later names are not tried.
					return getMultiStringWithParser(elem);
				}
			} else {
				if (typeElemName.toLowerCase().startsWith(value.toLowerCase())) {
					Element elem = DataDomImpl.getElement(ccgDataElem, typeElemName);
					return getMultiStringWithParser(elem);
				}
			}
		}
		return null;
	}
	/**
	 * The parser is chosen by the name stored on the element; a missing element or unknown parser
	 * gives null.
	 */
	private ArrayList<String> getMultiStringWithParser(Element dataElem) {
		if (dataElem != null) {
			String parsername = DataDomImpl.getParserName(dataElem);
			ITypeParser p = FrameworkPlugin.getParser(parsername);
			if (p != null) {
				return p.getMultiText(dataElem);
			}
		}
		return null;
	}
	/**
	 * Returns the multi-text of the first element whose parser is an AuthorsParser, or null when
	 * there is none.
	 */
	private ArrayList<String> getAuthorsStringWithParser(ArrayList<String> ccgTypeElemNames,
			Element ccgDataElem) {
		for (int j = 0; j < ccgTypeElemNames.size(); j++) {
			String elemName = ccgTypeElemNames.get(j);
			Element elem = DataDomImpl.getElement(ccgDataElem, elemName);
			if (elem != null) {
				String parsername = DataDomImpl.getParserName(elem);
				ITypeParser p = FrameworkPlugin.getParser(parsername);
				if (p != null) {
					if (p instanceof AuthorsParser) {
						return p.getMultiText(elem);
					}
				}
			}
		}
		return null;
	}
	/**
	 * Returns the first value under the given option key (for example "doi" or "pubmed") from an
	 * element whose parser is an IdentifiersParser.
	 */
	private String getIdentifiersStringWithParser(ArrayList<String> ccgTypeElemNames,
			Element ccgDataElem, 
			String option) {
		for (int j = 0; j < ccgTypeElemNames.size(); j++) {
			String elemName = ccgTypeElemNames.get(j);
			Element elem = DataDomImpl.getElement(ccgDataElem, elemName);
			if (elem != null) {
				String parsername = DataDomImpl.getParserName(elem);
				ITypeParser p = FrameworkPlugin.getParser(parsername);
				if (p != null) {
					if (p instanceof IdentifiersParser) {
						// An element with no value for the key does not end the search; the loop
						// moves on to the next element.
						if (option != null && option.length() > 0) {
							ArrayList<String> al = p.getIndexValues(elem, option);
							if (al != null && al.size() > 0) {
								return al.get(0);
							}
						}
					}
				}
			}
		}
		return null;
	}
}
