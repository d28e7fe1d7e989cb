/*
 * Builds a modal, resizable dialog that turns a source data document into a new XooNIps item and
 * uploads it. The left pane is a checkbox tree of repository indexes whose checked entries are
 * kept in a list; the source index is checked on open when it is found, and it cannot be
 * unchecked. The right pane is a combo of item types over a scrolled form that is rebuilt for each
 * selected type. Each form row is prefilled from the document's elements through their registered
 * parsers or the export mapping, and every editor writes its current value into one shared map
 * keyed by field name. Pressing OK copies that map and the checked indexes into a new item, checks
 * the required fields and sends it, keeping the dialog open on any failure.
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
import jp.quadevex.concierge.plugin.xoonipslink2.preferences.MappingField;
import jp.quadevex.concierge.plugin.xoonipslink2.preferences.exportpreference.ExportMappingData;
import jp.quadevex.xoonips.XooNIpsException;
import jp.quadevex.xoonips.XooNIpsFile;
import jp.quadevex.xoonips.XooNIpsIndex;
import jp.quadevex.xoonips.XooNIpsItem;
import jp.quadevex.xoonips.XooNIpsItemType;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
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
import org.eclipse.swt.graphics.Rectangle;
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
 * Dialog that uploads a new item to XooNIps
 * 
 */
public class UploadNewXooNIpsItemDialog extends Dialog {
	/**
	 * Scrolled panel holding one row per field of the current item type; init_ItemView disposes
	 * and rebuilds its children on every type change, and the file and upload handlers use its
	 * shell as the parent of their message dialogs.
	 */
	private Composite detailComposite = null;
	/**
	 * Checkbox tree of repository indexes, rooted at the connection; its check listener keeps
	 * dstXnpIndexArrayList in step with the boxes.
	 */
	private CheckboxTreeViewer xoonipsIndexTreeViewer = null;
	/**
	 * Element names of the source document's type, scanned in list order by the lookup helpers, so
	 * an earlier name wins when several match a field.
	 */
	private ArrayList<String> srcTypeElemNames = null;
	/**
	 * Source document, read for its default type (export mapping lookup), its created time
	 * (creation_date) and its file name and path (main file field).
	 */
	private org.w3c.dom.Document srcDataDoc = null;
	/**
	 * Root element passed to every DataDomImpl.getElement lookup when prefilling the form.
	 */
	private Element srcDataElem = null;
	/**
	 * Form values keyed by field name, shared by every editor of the current form. Each value is a
	 * String, an ArrayList<String>, a Calendar or an XnpFileData, and UploadNewXooNIpsItem reads
	 * them back by those types. A fresh map is made on each rebuild; it is null while no item type
	 * is shown.
	 */
	private Hashtable<String, Object> controlDataHT = null;
	/**
	 * Indexes checked in the tree, in check order; initIndexTreeViewer replaces it, and on upload
	 * it becomes the new item's index numbers.
	 */
	private ArrayList<XooNIpsIndex> dstXnpIndexArrayList = null;
	/**
	 * Type name to preselect in the combo; createDialogArea overrides it with the export mapping's
	 * item type when a mapping exists.
	 */
	private String defaultXnpItemType = null;
	/**
	 * Item types loaded from the session; combo position i always refers to element i, which the
	 * combo listener relies on.
	 */
	private XooNIpsItemType[] xnpItemTypes = null;
	/**
	 * Index the new item starts in: it is checked when the dialog opens, and the check listener
	 * refuses to uncheck it.
	 */
	private XooNIpsIndex srcXnpIndex = null;
	/**
	 * Item type whose form is on screen. init_ItemView sets it before building rows, since
	 * getMultiStringWithParser compares it with the mapping's type; while it is null, OK closes
	 * without uploading.
	 */
	private XooNIpsItemType dstXnpItemType = null;
	/**
	 * Source of the server session, the export mapping list and the user ID shown in the username
	 * row.
	 */
	private XooNIpsConnection xoonipsConnection = null;
	/** The export mapping of the document's type: its XooNIps item type and the sources of each field. */
	private ExportMappingData exportMappingData = null;

	/**
	 * @param parentShell
	 */
	protected UploadNewXooNIpsItemDialog(Shell parentShell) {
		// Sets no connection, index or document, all of which createDialogArea reads; the other
		// constructor supplies them.
		super(parentShell);
	}

	protected UploadNewXooNIpsItemDialog(Shell parentShell,
			XooNIpsConnection xoonipsConnection, String defaultXnpItemType,
			XooNIpsIndex srcXnpIndex, ArrayList<String> srcTypeElemNames,
			Document srcDataDoc, Element srcDataElem) {
		super(parentShell);
		// Resizable, application-modal dialog with the standard title bar trim.
		this.setShellStyle(SWT.DIALOG_TRIM | SWT.RESIZE | SWT.APPLICATION_MODAL
				| getDefaultOrientation());
		this.xoonipsConnection = xoonipsConnection;
		this.defaultXnpItemType = defaultXnpItemType;
		this.srcXnpIndex = srcXnpIndex;
		this.srcTypeElemNames = srcTypeElemNames;
		this.srcDataDoc = srcDataDoc;
		this.srcDataElem = srcDataElem;
	}

	/**
	 * get initial Size
	 */
	protected Point getInitialSize() {
		// Fixed starting size of 640 by 640 pixels, regardless of how large the form turns out to
		// be.
		return new Point(640, 640);
	}

	/**
	 * create DialogArea
	 */
	protected Control createDialogArea(Composite parent) {
		getShell().setText("Upload to XooNIps");
		parent.setLayout(new GridLayout(1, false));

		/** create parent composite **/
		Composite composite = (Composite) super.createDialogArea(parent);
		composite.setLayout(new GridLayout(1, false));
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));

		// Horizontal split: the index tree is its first child and the form column its second,
		// which the weights set at the end turn into 30 and 70 percent of the width.
		SashForm sf = new SashForm(composite, SWT.NULL);
		sf.setLayoutData(new GridData(GridData.FILL_BOTH));
		sf.setLayout(new FillLayout());

		// Any failure while building the tree is swallowed, leaving the tree empty or partial
		// while the form on the right still gets built.
		try {

			/** create left treeViewer **/
			xoonipsIndexTreeViewer = new CheckboxTreeViewer(sf, SWT.BORDER
					| SWT.H_SCROLL | SWT.V_SCROLL | SWT.SINGLE);
			xoonipsIndexTreeViewer
					.setContentProvider(new IndexTreeViewContentProvider());
			xoonipsIndexTreeViewer
					.setLabelProvider(new IndexTreeViewLabelProvider());
			xoonipsIndexTreeViewer.getTree().setLayoutData(
					new GridData(GridData.FILL_BOTH));
			// Checking an index adds it to the destination list and unchecking removes it, except
			// for the source index, which is checked again at once so it stays among the
			// destinations.
			xoonipsIndexTreeViewer
					.addCheckStateListener(new ICheckStateListener() {
						public void checkStateChanged(
								CheckStateChangedEvent event) {
							if (event.getChecked()) {
								dstXnpIndexArrayList.add((XooNIpsIndex) event
										.getElement());
							} else {
								// Do not remove the src IndexNo
								if (srcXnpIndex.getIndexNo() != ((XooNIpsIndex) event
										.getElement()).getIndexNo()) {
									dstXnpIndexArrayList
											.remove((XooNIpsIndex) event
													.getElement());
								} else {
									xoonipsIndexTreeViewer.setChecked(
											(XooNIpsIndex) event.getElement(),
											true);
								}
							}
						}
					});
			// The connection is the tree's input; the content provider derives the index hierarchy
			// from it, and this has to happen before initIndexTreeViewer searches the tree items.
			xoonipsIndexTreeViewer.setInput(xoonipsConnection);
		} catch (Exception e1) {
		}

		/* create right ItemView */
		Composite rightComposite = new Composite(sf, SWT.NULL);
		rightComposite.setLayout(new GridLayout(1, false));
		rightComposite.setLayoutData(new GridData(GridData.FILL_BOTH));

		try {
			// A failure here or in the mapping lookup jumps to the error dialogs below, before
			// detailComposite is created, so the right pane stays without a form.
			xnpItemTypes = xoonipsConnection.getXooNIpsSession()
					.getItemTypeList();
			// When the document's default type has an export mapping, that mapping's item type
			// becomes the preselected type, replacing the name passed to the constructor.
			exportMappingData = xoonipsConnection.getCurrentExportMappingDataList()
					.getCurrentMappingData(DataDomImpl.getDefaultType(srcDataDoc));
			if (exportMappingData != null) {
				defaultXnpItemType = exportMappingData.getDstXooNIpsItemType().getTypeName();
			}
			// create combo
			Combo itemTypeCombo = new Combo(rightComposite, SWT.READ_ONLY);
			String[] itemTypeNames = new String[xnpItemTypes.length];
			int index = -1;
			XooNIpsItemType xnpItemType = null;
			// Titles fill the combo in array order while the loop looks for the type whose name
			// equals the default; with several equal names the last one is chosen.
			for (int i = 0; i < itemTypeNames.length; i++) {
				itemTypeNames[i] = xnpItemTypes[i].getTitle();
				if (defaultXnpItemType != null
						&& defaultXnpItemType.length() > 0)
					if (xnpItemTypes[i].getTypeName().equals(defaultXnpItemType)) {
						xnpItemType = xnpItemTypes[i];
						index = i;
					}
			}

			// With no match, or no default name, the first type is used; an empty type list leaves
			// index at -1, the combo unselected and the form empty because init_ItemView receives
			// null.
			if (xnpItemType == null && xnpItemTypes.length > 0) {
				xnpItemType = xnpItemTypes[0];
				index = 0;
			}

			itemTypeCombo.setItems(itemTypeNames);
			itemTypeCombo.select(index);
			itemTypeCombo.setText("XooNIps Item Type:");
			// Picking another type rebuilds the whole form from the source document, discarding
			// anything typed for the previous type.
			itemTypeCombo.addSelectionListener(new SelectionListener() {

				public void widgetDefaultSelected(SelectionEvent e) {
				}

				public void widgetSelected(SelectionEvent e) {
					Combo combo = (Combo) e.getSource();
					int index = combo.getSelectionIndex();
					if (index >= 0 && index < xnpItemTypes.length) {
						init_ItemView(xnpItemTypes[index]);
					}
				}
			});

			// create scroll composite
			ScrolledComposite sc = new ScrolledComposite(rightComposite, SWT.V_SCROLL
					| SWT.BORDER);
			sc.setLayout(new GridLayout(1, false));
			sc.getVerticalBar().setIncrement(12);

			sc.setExpandHorizontal(true);
			sc.setLayoutData(new GridData(GridData.FILL_BOTH));
			sc.setBackground(XoonipsLink2Plugin.newColor(null, 255, 255, 255));

			// create composite
			detailComposite = new Composite(sc, SWT.NULL);
			GridLayout gl = new GridLayout(1, false);
			gl.marginWidth = 10;
			gl.marginHeight = 10;
			gl.horizontalSpacing = 1;
			gl.verticalSpacing = 2;
			detailComposite.setLayout(gl);
			detailComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
			detailComposite.setBackground(XoonipsLink2Plugin.newColor(null,
					255, 255, 255));
			sc.setContent(detailComposite);
			// First form build, now that detailComposite exists to hold the rows.
			init_ItemView(xnpItemType);
		} catch (XooNIpsException e1) {
			MessageDialog.openError(getShell(), "Upload to XooNIps",
					"Could not load the XooNIps item types: " + e1.getMessage());
		} catch (Exception e1) {
			MessageDialog.openError(getShell(), "Upload to XooNIps",
					"Could not load the XooNIps item types: " + e1.toString());
		}

		// Runs after the tree got its input, so the source index's TreeItem can be found, checked
		// and stored as the first destination.
		initIndexTreeViewer(srcXnpIndex.getIndexNo());

		sf.setWeights(new int[] { 30, 70 });
		return composite;
	}

	/**
	 * disposeControls
	 * 
	 * @param parent
	 */
	private void disposeControls(Composite parent) {
		// Depth-first: a child composite is emptied before it is disposed, and a label's image is
		// detached and disposed first because disposing the label does not free its image.
		Control[] controls = parent.getChildren();
		for (int i = 0; i < controls.length; i++) {
			if (controls[i] instanceof Composite) {
				disposeControls((Composite) controls[i]);
			} else if (controls[i] instanceof Label) {
				Label srcObj = (Label) controls[i];
				Image img = srcObj.getImage();
				srcObj.setImage(null);
				if (img != null) {
					img.dispose();
				}
				img = null;
			}
			controls[i].dispose();
			controls[i] = null;
		}
	}

	/**
	 * init tree viewer
	 * 
	 * @param index
	 */
	private void initIndexTreeViewer(int index) {
		// Every call starts a new destination list, so afterwards it holds at most the one index
		// found below.
		dstXnpIndexArrayList = new ArrayList<XooNIpsIndex>(); // clear
		try {
			Stack<XooNIpsIndex> stack = new Stack<XooNIpsIndex>();

			XooNIpsIndex xnpIndex = null;
			int count = 0;
			// Climbs from the given index through getParentIndex until -1, pushing each index, so
			// the root ends on top of the stack; the counter stops the climb after 33 pushes.
			// Example: index 7 whose parent is 3, whose parent 1 has parent -1, pushes 7, 3, 1.
			while (index != -1) {
				xnpIndex = xoonipsConnection.getXooNIpsSession().getIndex(
						index);
				stack.push(xnpIndex);
				index = xnpIndex.getParentIndex();
				if (32 <= count)
					break;
				++count;
			}
			// A null item makes the search start at the tree's top-level items.
			TreeItem item = findTreeItemFromTreeViewer(null, stack);
			// When the path is not found in the tree nothing is checked and the destination list
			// stays empty.
			if (item != null){
				xoonipsIndexTreeViewer.setChecked(item.getData(),true);
				dstXnpIndexArrayList.add((XooNIpsIndex) item.getData());
			}
			stack = null;
		} catch (XooNIpsException e) {
		} catch (Exception e) {
		}
	}

	/**
	 * Compares the stack top with each item of one tree level by index number. On a match it pops;
	 * an empty stack means this item is the target, otherwise the node is expanded and its
	 * children searched recursively. Continuing the example, 1 matches at the top level, 3 among
	 * its children, and 7 below that, which returns with the stack empty. A level without a match
	 * gives null.
	 */
	private TreeItem findTreeItemFromTreeViewer(TreeItem item, Stack stack) {
		TreeItem[] items = (TreeItem[]) null;
		if (item != null) {
			items = item.getItems();
		} else {
			items = xoonipsIndexTreeViewer.getTree().getItems();
		}

		if (items != null) {
			for (int i = 0; i < items.length; i++) {
				Object objA = items[i].getData();
				Object objB = stack.peek();
				if (((XooNIpsIndex) objA).getIndexNo() == ((XooNIpsIndex) objB).getIndexNo()) {
					stack.pop();
					if (stack.empty())
						return items[i];

					// The viewer creates child TreeItems only when a node expands, so getItems on
					// the matched item would be empty without this one-level expansion.
					xoonipsIndexTreeViewer.expandToLevel(objA, 1);
					item = findTreeItemFromTreeViewer(items[i], stack);
					if (item != null)
						return item;
				}
			}
			return (TreeItem) null;
		}
		return (TreeItem) null;
	}

	/**
	 * init_ItemView
	 * 
	 * @param xnpItemType
	 */
	private void init_ItemView(XooNIpsItemType xnpItemType) {
		// Set before the rows are built, because getMultiStringWithParser compares it with the
		// export mapping's item type.
		dstXnpItemType = xnpItemType;

		// The old rows are removed and the panel is laid out and shrunk, which resets the scroll
		// extent before any new rows are added.
		disposeControls(detailComposite);
		detailComposite.layout(true, true);
		detailComposite.setSize(detailComposite.computeSize(-1,-1));
		detailComposite.setSize(new Point(0,0));
    
		// The previous map is emptied and dropped; with a null type the method stops here, so the
		// panel stays empty and controlDataHT stays null.
		if (controlDataHT != null) {
			controlDataHT.clear();
			controlDataHT = null;
		}
		if (xnpItemType == null)
			return;

		// New map for this form; every editor created by createItemFields puts its initial value
		// in it and updates it on change.
		controlDataHT = new Hashtable<String, Object>();
		createItemFields(detailComposite, xnpItemType, srcTypeElemNames,
				srcDataDoc, srcDataElem, controlDataHT);
		// The panel is sized to its preferred size after the rows exist, so the scrolled area
		// covers every row.
		detailComposite.layout(true, true);
		detailComposite.setSize(detailComposite.computeSize(-1,-1));
	}

	/**
	 * Builds one two-column form row: a grey label cell about 100 pixels wide and a lighter editor
	 * cell about 300 pixels wide. It returns the editor cell, into which each caller puts its own
	 * controls.
	 */
	private Composite createField(Composite parent, XooNIpsItemType xnpItemType,
			String fieldName) {
		Composite fieldComp = new Composite(parent, SWT.NONE);
		GridLayout gl = new GridLayout(2, false);
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		gl.verticalSpacing = 0;
		gl.horizontalSpacing = 0;
		fieldComp.setLayout(gl);
		fieldComp.setLayoutData(new GridData(GridData.FILL_BOTH));
		Color darkColor = XoonipsLink2Plugin.newColor(null, 222, 227, 231);

		Composite labelGroupComp = new Composite(fieldComp, SWT.NONE);
		GridLayout gl1 = new GridLayout(1, false);
		gl1.marginWidth = 2;
		gl1.verticalSpacing = 0;
		gl1.horizontalSpacing = 0;
		labelGroupComp.setLayout(gl1);
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.widthHint = 100;
		labelGroupComp.setLayoutData(gd);
		labelGroupComp.setBackground(darkColor);

		Label keyLabel = new Label(labelGroupComp, SWT.NONE);
		GridData gd1 = new GridData(GridData.FILL_HORIZONTAL);
		keyLabel.setLayoutData(gd1);
		keyLabel.setBackground(darkColor);
		try {
			// Required fields get a trailing asterisk; if the item type cannot describe the field,
			// the raw field name is shown instead.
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

		Composite editGroupComp = new Composite(fieldComp, SWT.NONE);
		GridLayout gl2 = new GridLayout(1, false);
		gl2.verticalSpacing = 1;
		gl2.horizontalSpacing = 1;
		editGroupComp.setLayout(gl2);
		GridData gd2 = new GridData(GridData.FILL_BOTH);
		gd2.widthHint = 300;
		editGroupComp.setLayoutData(gd2);
		Color lightColor = XoonipsLink2Plugin.newColor(null, 233, 233, 233);
		editGroupComp.setBackground(lightColor);
		return editGroupComp;
	}

	/**
	 * Always uses the 100-pixel multi-line editor, whatever the length; a null value is stored and
	 * shown as an empty string.
	 */
	private void createStringWideArea(Composite parent, String value,
			XooNIpsItemType xnpItemType, String fieldName,
			Hashtable<String, Object> outHT) {
		// create composite
		Composite editGroupComp = createField(parent, xnpItemType, fieldName);

		Color lightColor = XoonipsLink2Plugin.newColor(null, 233, 233, 233);
		try {
			if (value == null) {
				value = "";
			}
			// The value must be in the map before createEditStringPart runs, because that method
			// reads its initial text back from the map.
			outHT.put(fieldName, value);
			createEditStringPart(editGroupComp, lightColor, fieldName, outHT,
					true);
			editGroupComp.layout();
		} catch (Exception excp) {
			excp.printStackTrace();
		}
	}

	private void createStringWideArea(Composite parent, ArrayList<String> al,
			XooNIpsItemType xnpItemType, String fieldName,
			Hashtable<String, Object> outHT) {
		// multi text
		String value = "";
		// Trims each entry and joins them with a comma and a space, so the entries "A " and " B"
		// give "A, B"; a null list gives an empty field.
		if (al != null) {
			for (int n = 0; n < al.size(); n++) {
				if (value.length() > 0) {
					value = value + ", ";
				}
				value = value + al.get(n).trim();
			}
		}
		createStringWideArea(parent, value, xnpItemType, fieldName, outHT);
	}

	/**
	 * Chooses the editor size from the initial text: more than 127 characters gives the multi-line
	 * box, anything shorter a single-line field. A 128-character value is therefore shown wide and
	 * a 127-character one is not.
	 */
	private void createStringArea(Composite parent, String value,
			XooNIpsItemType xnpItemType, String fieldName,
			Hashtable<String, Object> outHT) {
		// create composite
		Composite editGroupComp = createField(parent, xnpItemType, fieldName);

		Color lightColor = XoonipsLink2Plugin.newColor(null, 233, 233, 233);
		try {
			if (value == null) {
				value = "";
			}
			outHT.put(fieldName, value);
			boolean isWide = false;
			if (value != null)
				isWide = (value.length() > 127) ? true : false;
			createEditStringPart(editGroupComp, lightColor, fieldName, outHT,
					isWide);
			editGroupComp.layout();
		} catch (Exception excp) {
			excp.printStackTrace();
		}
	}

	/**
	 * Joins the parsed texts into one value, as the wide overload does, before choosing the editor
	 * by length.
	 */
	private void createStringArea(Composite parent, ArrayList<String> al,
			XooNIpsItemType xnpItemType, String fieldName,
			Hashtable<String, Object> outHT) {
		// multi text
		String value = "";
		if (al != null) {
			for (int n = 0; n < al.size(); n++) {
				if (value.length() > 0) {
					value = value + ", ";
				}
				value = value + al.get(n).trim();
			}
		}
		createStringArea(parent, value, xnpItemType, fieldName, outHT);
	}

	/**
	 * Display-only row: nothing goes into the map here, so a value reaches the item only if the
	 * caller stores one itself, as the itemtype branch does.
	 */
	private void createReadStringArea(Composite parent, String value,
			XooNIpsItemType xnpItemType, String fieldName) {
		// create composite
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
	 * The list stored in the map is the same object the table edits, so whatever the add, del, up
	 * and down buttons leave in it is what gets uploaded; a null list becomes an empty one.
	 */
	private void createMultiStringArea(Composite parent,
			ArrayList<String> al,
			XooNIpsItemType xnpItemType, String fieldName,
			Hashtable<String, Object> outHT) {
		// create composite
		Composite editGroupComp = createField(parent, xnpItemType, fieldName);

		Color lightColor = XoonipsLink2Plugin.newColor(null, 233, 233, 233);
		try {
			if (al == null) {
				al = new ArrayList<String>();
			}
			// set value
			outHT.put(fieldName, al);

			// create contents
			createEditStringMultiPart(editGroupComp, lightColor, al);
			editGroupComp.layout();
		} catch (Exception excp) {
			excp.printStackTrace();
		}
	}

	/**
	 * A missing date becomes the current date and time. The Calendar stored in the map is the same
	 * object the month, day and year controls change, so the map reflects every edit without
	 * separate write-back.
	 */
	private void createDateArea(Composite parent, Calendar srcCal,
			XooNIpsItemType xnpItemType, String fieldName,
			Hashtable<String, Object> outHT) {
		// create composite
		Composite editGroupComp = createField(parent, xnpItemType, fieldName);

		Color lightColor = XoonipsLink2Plugin.newColor(null, 233, 233, 233);
		try {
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
	 * Unparseable or null text gives a null Calendar, which the Calendar overload replaces with
	 * the current date.
	 */
	private void createDateArea(Composite parent, String value,
			XooNIpsItemType xnpItemType, String fieldName,
			Hashtable<String, Object> outHT) {
		Calendar srcCal = StringToCalendar(value);
		try {
			createDateArea(parent, srcCal, xnpItemType, fieldName, outHT); // create
		} catch (Exception excp) {
			excp.printStackTrace();
		}
	}

	/**
	 * Only the first parsed text is used; when there is none, or StringToCalendar cannot read it,
	 * the row starts at the current date.
	 */
	private void createDateArea(Composite parent, ArrayList<String> al,
			XooNIpsItemType xnpItemType, String fieldName,
			Hashtable<String, Object> outHT) {
		// create composite
		Composite editGroupComp = createField(parent, xnpItemType, fieldName);

		Color lightColor = XoonipsLink2Plugin.newColor(null, 233, 233, 233);
		try {
			Calendar srcCal = null;
			if (al != null && al.size() > 0) {
				String value = al.get(0);
				srcCal = StringToCalendar(value);
			}
			if (srcCal == null) {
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
	 * Read-only version of the list overload: the first text, or the current date, is shown as
	 * yyyy-MM-dd and nothing is written to a map.
	 */
	private void createReadDateArea(Composite parent, ArrayList inAL,
			XooNIpsItemType xnpItemType, String fieldName) {
		// create composite
		Composite editGroupComp = createField(parent, xnpItemType, fieldName);
		Color lightColor = XoonipsLink2Plugin.newColor(null, 233, 233, 233);
		try {
			Calendar srcCal = null;
			if (inAL.size() > 0) {
				String value = (String) inAL.get(0);
				srcCal = StringToCalendar(value);
			}
			if (srcCal == null) {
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
	 * The combo shows display names, but the map holds internal option names: choosing position n
	 * stores getOptionNames()[n], so the two arrays must be index-aligned. A value equal to no
	 * option name leaves the combo unselected and keeps that value in the map unchanged.
	 */
	private void createOptionsArea(Composite parent, String value,
			XooNIpsItemType xnpItemType, String fieldName,
			Hashtable<String, Object> outHT) {
		// create composite
		Composite editGroupComp = createField(parent, xnpItemType, fieldName);

		try {
			Combo valueCombo = new Combo(editGroupComp, SWT.READ_ONLY);
			valueCombo.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_CENTER));
			valueCombo.setItems(xnpItemType.getOptionDisplayNames(fieldName));
			String[] optionNames = xnpItemType.getOptionNames(fieldName);
			for (int n = 0; n < optionNames.length; n++) {
				if (optionNames[n].equals(value)) {
					valueCombo.select(n);
					break;
				}
			}
			outHT.put(fieldName, value);
			valueCombo.setData("fieldName", fieldName);
			valueCombo.setData("outHT", outHT);
			valueCombo.setData("OptionNames", optionNames);
			valueCombo.addSelectionListener(new SelectionListener() {
				public void widgetDefaultSelected(SelectionEvent e) {
				}

				@SuppressWarnings("unchecked")
				public void widgetSelected(SelectionEvent e) {
					Combo combo = (Combo) e.getSource();
					String[] values = (String[]) combo.getData("OptionNames");
					int index = combo.getSelectionIndex();
					String fieldName = (String) combo.getData("fieldName");
					Hashtable<String, Object> outHT = (Hashtable) combo
							.getData("outHT");
					outHT.put(fieldName, values[index]);
				}

			});
		} catch (Exception excp) {
			excp.printStackTrace();
		}
		editGroupComp.layout();
	}

	/**
	 * Shows the display name of the option whose internal name equals the value; a value equal to
	 * no option name is shown as it is.
	 */
	private void createReadOptionsArea(Composite parent, String value,
			XooNIpsItemType xnpItemType, String fieldName) {
		// create composite
		Composite editGroupComp = createField(parent, xnpItemType, fieldName);
		Color lightColor = XoonipsLink2Plugin.newColor(null, 233, 233, 233);
		try {
			String[] optionNames = xnpItemType.getOptionNames(fieldName);
			for (int n = 0; n < optionNames.length; n++) {
				if (optionNames[n].equals(value)) {
					String[] optionDisplayNames = xnpItemType
							.getOptionDisplayNames(fieldName);
					value = optionDisplayNames[n];
					break;
				}
			}
			int style = SWT.MULTI | SWT.WRAP | SWT.READ_ONLY;
			Text valueText = new Text(editGroupComp, style);
			valueText.setLayoutData(new GridData(GridData.FILL_BOTH
					| GridData.VERTICAL_ALIGN_CENTER));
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
	 * Month, day and year editors on one Calendar held in each control's data. The month combo
	 * position is Calendar.MONTH, which starts at 0, and the day position is the day of the month
	 * minus one.
	 */
	private void createEditDatePart(Composite parent, Color color,
			Calendar srcCal) {
		Composite dateComp = new Composite(parent, SWT.NONE);
		GridLayout gl = new GridLayout(3, false);
		gl.verticalSpacing = 1;
		gl.horizontalSpacing = 1;
		dateComp.setLayout(gl);
		GridData gd = new GridData(GridData.FILL_BOTH);
		dateComp.setLayoutData(gd);
		dateComp.setBackground(color);
		Combo monthCombo = new Combo(dateComp, SWT.READ_ONLY);
		monthCombo.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_CENTER));
		String[] monthString = { "Jan", "Feb", "Mar", "Apr", "May", "Jun",
				"Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };
		monthCombo.setItems(monthString);
		monthCombo.select(srcCal.get(Calendar.MONTH));
		monthCombo.setData(srcCal);
		monthCombo.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			// Keeps the day within the new month. Example: a calendar on the 31st of January
			// switched to February in a non-leap year keeps day 31, moves to day 1, sets month 1,
			// clamps 31 to the actual maximum 28 and selects day entry 27.
			public void widgetSelected(SelectionEvent e) {
				Combo combo = (Combo) e.getSource();
				try {
					Calendar cal = (Calendar) combo.getData();
					int day = cal.get(Calendar.DAY_OF_MONTH);
					// Moving to day 1 before changing the month stops an old day that the new
					// month lacks from rolling the calendar into the following month.
					cal.set(Calendar.DAY_OF_MONTH, 1);
					cal.set(Calendar.MONTH, combo.getSelectionIndex());
					day = Math.min(day, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
					cal.set(Calendar.DAY_OF_MONTH, day);
					Combo dayCombo = (Combo) combo.getData("dayCombo");
					if (dayCombo != null) {
						dayCombo.select(day - 1);
					}
				} catch (Exception e1) {
				}
			}
		});
		Combo dayCombo = new Combo(dateComp, SWT.READ_ONLY);
		dayCombo.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_CENTER));
		// Always 31 entries whatever the month; only the month handler clamps the day and
		// reselects it.
		String[] dayString = new String[31];
		for (int i = 0; i < 31; ++i) {
			dayString[i] = String.valueOf(i + 1);
		}
		dayCombo.setItems(dayString);
		dayCombo.select(srcCal.get(Calendar.DAY_OF_MONTH) - 1);
		dayCombo.setData(srcCal);
		// Lets the month handler move the day selection after clamping.
		monthCombo.setData("dayCombo", dayCombo);
		dayCombo.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {
				Combo combo = (Combo) e.getSource();
				try {
					Calendar cal = (Calendar) combo.getData();
					cal.set(Calendar.DAY_OF_MONTH, combo.getSelectionIndex()
							+ 1);
				} catch (Exception e1) {
				}
			}
		});
		Text yearText = new Text(dateComp, SWT.BORDER);
		yearText.setLayoutData(new GridData());
		yearText.setEditable(true);
		yearText.setText(String.valueOf(srcCal.get(Calendar.YEAR)));
		yearText.setData(srcCal);
		// Typed characters other than the digits 0 to 9, backspace and delete are rejected, so the
		// year field only receives numbers through typing.
		yearText.addVerifyListener(new VerifyListener() {
			public void verifyText(VerifyEvent e) {
				e.doit = true;
				if ((e.character == '\b') || (e.character == SWT.DEL)) {
					return; // (0x7f = DEL)
				}
				String numberCharacters = "0123456789";
				if (numberCharacters.indexOf(Character.toString(e.character)) == -1)
					e.doit = false;
			}
		});
		// Empty or unparseable text makes valueOf throw, which is ignored, so the calendar keeps
		// the last year that parsed.
		yearText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				Text text = (Text) e.getSource();
				try {
					String year = text.getText();
					int value = Integer.valueOf(year).intValue();
					Calendar cal = (Calendar) text.getData();
					cal.set(Calendar.YEAR, value);
				} catch (Exception e1) {
				}
			}
		});
	}

	/**
	 * Shows the calendar as yyyy-MM-dd, or an empty string when it is null.
	 */
	private void createReadDatePart(Composite parent, Color color,
			Calendar srcCal) {
		String value = "";
		if (srcCal != null) {
			DateFormat myformat = new SimpleDateFormat("yyyy-MM-dd");
			Date date = srcCal.getTime();
			value = myformat.format(date);
		}
		createReadStringPart(parent, color, value);
	}

	/**
	 * List editor of a table plus add, del, up and down buttons. The table, every button and the
	 * default-selection handler all reach the same ArrayList through the table's data, and each
	 * action changes table and list at the same position so they stay index-aligned.
	 */
	private void createEditStringMultiPart(Composite parent,
			Color color,
			ArrayList<String> al) {
		Composite comp = new Composite(parent, SWT.NONE);
		GridLayout gl = new GridLayout(2, false);
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		comp.setLayout(gl);
		comp.setLayoutData(new GridData(GridData.FILL_BOTH));
		if (color != null) {
			comp.setBackground(color);
		}

		// table up down
		Table table = new Table(comp, SWT.BORDER | SWT.FULL_SELECTION
				| SWT.H_SCROLL | SWT.V_SCROLL);
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.heightHint = 100;
		table.setLayoutData(gd);
		table.setLinesVisible(true);
		TableColumn tc = new TableColumn(table, SWT.LEFT, 0);
		tc.setText("");
		// Keeps the single column as wide as the table's client area on every resize, so entries
		// use the whole row.
		table.addControlListener(new ControlAdapter() {
			public void controlResized(ControlEvent e) {
				Table table = (Table) e.getSource();
				Rectangle r = table.getClientArea();
				TableColumn[] col = table.getColumns();
				if (col.length > 0) {
					col[0].setWidth(r.width);
				}
			}
		});
		for (int n = 0; n < al.size(); n++) {
			TableItem item = new TableItem(table, SWT.NONE);
			item.setText(al.get(n));
		}
		table.setData(al);
		// Double-click or Enter on a row opens TextDialog with its text; on OK the row and the
		// list entry at the same position are replaced.
		table.addSelectionListener(new SelectionAdapter() {
			public void widgetDefaultSelected(SelectionEvent e) {
				Table table = (Table) e.getSource();
				TableItem item = table.getItem(table.getSelectionIndex());
				TextDialog dlg = new TextDialog(table.getShell(), item
						.getText());
				if (dlg.open() == Dialog.OK) {
					item.setText(dlg.getValue());
					@SuppressWarnings("unchecked")
					ArrayList<String> al = (ArrayList) table.getData();
					al.remove(table.getSelectionIndex());
					al.add(table.getSelectionIndex(), dlg.getValue());
				}
			}
		});
		// action part
		Composite actioncomp = new Composite(comp, SWT.NONE);
		GridLayout gl1 = new GridLayout(1, false);
		gl1.verticalSpacing = 1;
		actioncomp.setLayout(gl1);
		actioncomp.setLayoutData(new GridData(GridData.FILL_VERTICAL));
		if (color != null) {
			actioncomp.setBackground(color);
		}
		// add button
		Button addButton = new Button(actioncomp, SWT.PUSH);
		addButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		addButton.setText("add");
		if (color != null) {
			addButton.setBackground(color);
		}
		addButton.setData(table);
		// Adds a non-empty text from TextDialog just below the selected row, or at the end; an
		// empty entry is not added.
		addButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				Button button = (Button) e.getSource();
				Table table = (Table) button.getData();
				@SuppressWarnings("unchecked")
				ArrayList<String> al = (ArrayList) table.getData();
				TextDialog dlg = new TextDialog(table.getShell(),
						"");
				if (dlg.open() == Dialog.OK) {
					String value = dlg.getValue();
					if (value != null && value.length() > 0) {
						int index = table.getSelectionIndex();
						// The incremented index decides placement. Example with three rows: row 0
						// selected gives 1, inserted below it; row 2 selected gives 3, not below
						// the count, so it is appended; no selection gives 0, which is also
						// appended.
						if ((++index) > 0 && index < table.getItemCount()) {
							al.add(index, value);
							TableItem item = new TableItem(table, SWT.NONE, index);
							item.setText(value);
							table.select(index);
						} else {
							al.add(value);
							TableItem item = new TableItem(table, SWT.NONE);
							item.setText(value);
							table.select(table.indexOf(item));
						}
					}
				}
			}
		});
		// del button
		Button delButton = new Button(actioncomp, SWT.PUSH);
		delButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		delButton.setText("del");
		if (color != null) {
			delButton.setBackground(color);
		}
		delButton.setData(table);
		// Removes the selected row from both table and list; with no selection it does nothing.
		delButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				Button button = (Button) e.getSource();
				Table table = (Table) button.getData();
				@SuppressWarnings("unchecked")
				ArrayList<String> al = (ArrayList) table.getData();
				int index = table.getSelectionIndex();
				if (index < 0)
					return;
				al.remove(index);
				table.remove(index);
			}
		});

		// up button
		Button upButton = new Button(actioncomp, SWT.PUSH);
		upButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		upButton.setText("up");
		if (color != null) {
			upButton.setBackground(color);
		}
		upButton.setData(table);
		// Swaps the selected row with the one above by removing it and reinserting at index minus
		// one; the top row stays put.
		upButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				Button button = (Button) e.getSource();
				Table table = (Table) button.getData();
				@SuppressWarnings("unchecked")
				ArrayList<String> al = (ArrayList) table.getData();
				int index = table.getSelectionIndex();
				if (index < 0)
					return;
				TableItem item = table.getItem(index);
				String data = item.getText();
				int pos = index - 1;
				if (pos >= 0) {
					al.remove(index);
					table.remove(index);

					al.add(pos, data);
					TableItem newItem = new TableItem(table, SWT.NONE, pos);
					newItem.setText(data);
					table.select(pos);
				}
			}
		});
		// down button
		Button downButton = new Button(actioncomp, SWT.PUSH);
		downButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		downButton.setText("down");
		if (color != null) {
			downButton.setBackground(color);
		}
		downButton.setData(table);
		// Moves the selected row one down by removal and reinsertion; the last row stays put.
		downButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				Button button = (Button) e.getSource();
				Table table = (Table) button.getData();
				@SuppressWarnings("unchecked")
				ArrayList<String> al = (ArrayList) table.getData();
				int index = table.getSelectionIndex();
				if (index < 0)
					return;
				TableItem item = table.getItem(index);
				String data = item.getText();
				if (index < (table.getItemCount() - 1)) {
					int pos = index + 1;
					al.remove(index);
					table.remove(index);
					// The removal lowered the count by one, so a row moving into the last place
					// appends instead. Example: three rows, row 1 selected: pos is 2, the count is
					// now 2, so the entry is appended and ends up as row 2.
					if (pos > 0 && pos < table.getItemCount()) {
						al.add(pos, data);
						TableItem newItem = new TableItem(table, SWT.NONE, pos);
						newItem.setText(data);
						table.select(pos);
					} else {
						al.add(data);
						TableItem newItem = new TableItem(table, SWT.NONE);
						newItem.setText(data);
						table.select(table.indexOf(newItem));
					}
				}
			}
		});
	}

	/**
	 * Text editor whose initial value comes from the map and which writes the full text back under
	 * fieldName on every modification. Wide editors wrap and scroll vertically at 100 pixels high,
	 * others are single-line.
	 */
	private void createEditStringPart(Composite parent, Color color,
			String fieldName, Hashtable<String, Object> outHT, boolean isWide) {
		GridData gd = new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_CENTER);
		int style = 0;
		if (isWide) {
			style = SWT.MULTI | SWT.WRAP | SWT.BORDER | SWT.V_SCROLL;
			gd.heightHint = 100;
		} else {
			style = SWT.BORDER;
		}
		Text valueText = new Text(parent, style);
		valueText.setLayoutData(gd);
		valueText.setEditable(true);
		// The cast assumes the caller stored a String under fieldName before this call.
		String value = (String) outHT.get(fieldName);
		valueText.setText(value);
		valueText.setData("fieldName", fieldName);
		valueText.setData("outHT", outHT);
		valueText.addModifyListener(new ModifyListener() {
			@SuppressWarnings("unchecked")
			public void modifyText(ModifyEvent e) {
				Text text = (Text) e.getSource();
				String fieldName = (String) text.getData("fieldName");
				Hashtable<String, Object> outHT = (Hashtable) text
						.getData("outHT");
				outHT.put(fieldName, text.getText());
			}
		});
	}

	/**
	 * Read-only text that wraps; text longer than 128 characters gets a vertical bar, 100 pixels
	 * of height and the default background instead of the given color.
	 */
	private void createReadStringPart(Composite parent, Color color,
			String srcValue) {
		GridData gd = new GridData(GridData.FILL_BOTH | GridData.VERTICAL_ALIGN_CENTER);
		int style = 0;
		if (srcValue.length() > 128) {
			style = SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.READ_ONLY;
			gd.heightHint = 100;
			color = null;
		} else {
			style = SWT.MULTI | SWT.WRAP | SWT.READ_ONLY;
		}
		Text valueText = new Text(parent, style);
		valueText.setLayoutData(gd);

		if (color != null) {
			valueText.setBackground(color);
		}
		valueText.setText(srcValue);
	}

	/**
	 * Two radio buttons storing "0" or "1" under the field name, for the download limit and the
	 * download notification fields only; any other name gets an empty editor cell. Both radios
	 * share the editor cell, so choosing one clears the other.
	 */
	private void createFileDownloadRuleArea(Composite parent, String value,
			XooNIpsItemType xnpItemType, String fieldName,
			Hashtable<String, Object> outHT) {
		// create composite
		Composite editGroupComp = createField(parent, xnpItemType, fieldName);

		if (fieldName.equals("detail_field.attachment_dl_limit")) {
			try {
				outHT.put(fieldName, value);
				Button button0 = new Button(editGroupComp, SWT.RADIO);
				button0.setData("outHT", outHT);
				button0.setData("fieldName", fieldName);
				button0.setText("Everyone");
				// The initial selection follows the value: "0" selects Everyone and "1" selects
				// Login User, which is the default createItemFields passes.
				button0.setSelection(value.equals("0"));
				button0.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						Button button = (Button) e.getSource();
						if (button.getSelection()) {
							@SuppressWarnings("unchecked")
							Hashtable<String, Object> outHT = (Hashtable) button
									.getData("outHT");
							String fieldName = (String) button
									.getData("fieldName");
							outHT.put(fieldName, "0");
						}
					}
				});
				Button button1 = new Button(editGroupComp, SWT.RADIO);
				button1.setData("outHT", outHT);
				button1.setData("fieldName", fieldName);
				button1.setText("Login User");
				button1.setSelection(value.equals("1"));
				button1.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						Button button = (Button) e.getSource();
						if (button.getSelection()) {
							@SuppressWarnings("unchecked")
							Hashtable<String, Object> outHT = (Hashtable) button
									.getData("outHT");
							String fieldName = (String) button
									.getData("fieldName");
							outHT.put(fieldName, "1");
						}
					}
				});
			} catch (Exception excp) {
				excp.printStackTrace();
			}
		} else if (fieldName.equals("detail_field.attachment_dl_notify")) {
			try {
				outHT.put(fieldName, value);
				Button button0 = new Button(editGroupComp, SWT.RADIO);
				button0.setData("outHT", outHT);
				button0.setData("fieldName", fieldName);
				button0.setText("No");
				// "0" selects No, the default createItemFields passes, and "1" selects Yes.
				button0.setSelection(value.equals("0"));
				button0.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						Button button = (Button) e.getSource();
						if (button.getSelection()) {
							@SuppressWarnings("unchecked")
							Hashtable<String, Object> outHT = (Hashtable) button
									.getData("outHT");
							String fieldName = (String) button
									.getData("fieldName");
							outHT.put(fieldName, "0");
						}
					}
				});
				Button button1 = new Button(editGroupComp, SWT.RADIO);
				button1.setData("outHT", outHT);
				button1.setData("fieldName", fieldName);
				button1.setText("Yes");
				button1.setSelection(value.equals("1"));
				button1.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						Button button = (Button) e.getSource();
						if (button.getSelection()) {
							@SuppressWarnings("unchecked")
							Hashtable<String, Object> outHT = (Hashtable) button
									.getData("outHT");
							String fieldName = (String) button
									.getData("fieldName");
							outHT.put(fieldName, "1");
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
	 * Read-only variant: "0" shows the first label, and every other value shows the second.
	 */
	private void createReadFileDownloadRuleArea(Composite parent, String value,
			XooNIpsItemType xnpItemType, String fieldName) {
		// create composite
		Composite editGroupComp = createField(parent, xnpItemType, fieldName);
		Color lightColor = XoonipsLink2Plugin.newColor(null, 233, 233, 233);

		if (fieldName.equals("detail_field.attachment_dl_limit")) {
			try {
				if (value.equals("0"))
					value = "Everyone";
				else
					value = "Login User";
				createReadStringPart(editGroupComp, lightColor, value);
			} catch (Exception excp) {
				excp.printStackTrace();
			}
		} else if (fieldName.equals("detail_field.attachment_dl_notify")) {
			try {
				if (value.equals("0"))
					value = "No";
				else
					value = "Yes";
				createReadStringPart(editGroupComp, lightColor, value);
			} catch (Exception excp) {
				excp.printStackTrace();
			}
		}
		editGroupComp.layout();
	}

	/**
	 * Draws the rights, use_cc, cc_commercial_use and cc_modification fields as one row and seeds
	 * all four map keys here, which is why createItemFields skips the other three. The two outer
	 * radios share editGroupComp and exclude each other, while each inner group is exclusive only
	 * within its own composite.
	 */
	private void createRightsArea(Composite parent, String rightsStr,
			String useccStr, String cccommercialuseStr,
			String ccmodificationStr, XooNIpsItemType xnpItemType,
			Hashtable<String, Object> outHT) {
		// create composite
		Composite editGroupComp = createField(parent, xnpItemType,
				"detail_field.rights");
		Color lightColor = XoonipsLink2Plugin.newColor(null, 233, 233, 233);

		outHT.put("detail_field.use_cc", useccStr);

		Button SomeRightsReservedButton = new Button(editGroupComp, SWT.RADIO);
		SomeRightsReservedButton.setText("Some rights reserved");
		// Selected for use_cc "1"; the All rights reserved radio at the end is its pair and is
		// selected for "0".
		SomeRightsReservedButton.setSelection(useccStr.equals("1"));
		SomeRightsReservedButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		SomeRightsReservedButton.setData(outHT);
		SomeRightsReservedButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				Button button = (Button) e.getSource();
				if (button.getSelection()) {
					@SuppressWarnings("unchecked")
					Hashtable<String, Object> outHT = (Hashtable) button
							.getData();
					outHT.put("detail_field.use_cc", "1");
				}
			}
		});

		Composite ccComp = new Composite(editGroupComp, SWT.NONE);
		GridLayout gl = new GridLayout(1, false);
		gl.marginWidth = 30;
		gl.marginHeight = 5;
		ccComp.setLayout(gl);
		ccComp.setLayoutData(new GridData(GridData.FILL_BOTH));
		ccComp.setBackground(lightColor);

		Label label = new Label(ccComp, SWT.NONE);
		label.setText("Allow commercial uses of your resource?");
		label.setBackground(lightColor);

		Composite commercialuseComp = new Composite(ccComp, SWT.NONE);
		GridLayout gl1 = new GridLayout(1, false);
		gl1.marginWidth = 20;
		gl1.marginHeight = 0;
		commercialuseComp.setLayout(gl1);
		commercialuseComp.setLayoutData(new GridData(GridData.FILL_BOTH));
		commercialuseComp.setBackground(lightColor);

		// Commercial use is stored as "1" for Yes and "0" for No.
		outHT.put("detail_field.cc_commercial_use", cccommercialuseStr);
		Button yesButton = new Button(commercialuseComp, SWT.RADIO);
		yesButton.setText("Yes");
		yesButton.setSelection(cccommercialuseStr.equals("1"));
		yesButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		yesButton.setData(outHT);
		yesButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				Button button = (Button) e.getSource();
				if (button.getSelection()) {
					@SuppressWarnings("unchecked")
					Hashtable<String, Object> outHT = (Hashtable) button
							.getData();
					outHT.put("detail_field.cc_commercial_use", "1");
				}
			}
		});
		Button noButton = new Button(commercialuseComp, SWT.RADIO);
		noButton.setText("No");
		noButton.setSelection(cccommercialuseStr.equals("0"));
		noButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		noButton.setData(outHT);
		noButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				Button button = (Button) e.getSource();
				if (button.getSelection()) {
					@SuppressWarnings("unchecked")
					Hashtable<String, Object> outHT = (Hashtable) button
							.getData();
					outHT.put("detail_field.cc_commercial_use", "0");
				}
			}
		});

		Label label1 = new Label(ccComp, SWT.NONE);
		label1.setText("Allow modifications of your resource?");
		label1.setBackground(lightColor);

		Composite modificationComp = new Composite(ccComp, SWT.NONE);
		GridLayout gl2 = new GridLayout(1, false);
		gl2.marginWidth = 20;
		gl2.marginHeight = 0;
		modificationComp.setLayout(gl2);
		modificationComp.setLayoutData(new GridData(GridData.FILL_BOTH));
		modificationComp.setBackground(lightColor);

		// Modification is stored as "2" for Yes, "1" for share alike and "0" for No.
		outHT.put("detail_field.cc_modification", ccmodificationStr);
		Button yesButton1 = new Button(modificationComp, SWT.RADIO);
		yesButton1.setText("Yes");
		yesButton1.setSelection(ccmodificationStr.equals("2"));
		yesButton1.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		yesButton1.setData(outHT);
		yesButton1.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				Button button = (Button) e.getSource();
				if (button.getSelection()) {
					@SuppressWarnings("unchecked")
					Hashtable<String, Object> outHT = (Hashtable) button
							.getData();
					outHT.put("detail_field.cc_modification", "2");
				}
			}
		});

		Button shareButton = new Button(modificationComp, SWT.RADIO);
		shareButton.setText("Yes, as long as others share alike");
		shareButton.setSelection(ccmodificationStr.equals("1"));
		shareButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		shareButton.setData(outHT);
		shareButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				Button button = (Button) e.getSource();
				if (button.getSelection()) {
					@SuppressWarnings("unchecked")
					Hashtable<String, Object> outHT = (Hashtable) button
							.getData();
					outHT.put("detail_field.cc_modification", "1");
				}
			}
		});

		Button noButton1 = new Button(modificationComp, SWT.RADIO);
		noButton1.setText("No");
		noButton1.setSelection(ccmodificationStr.equals("0"));
		noButton1.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		noButton1.setData(outHT);
		noButton1.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				Button button = (Button) e.getSource();
				if (button.getSelection()) {
					@SuppressWarnings("unchecked")
					Hashtable<String, Object> outHT = (Hashtable) button
							.getData();
					outHT.put("detail_field.cc_modification", "0");
				}
			}
		});

		Button AllrightsReservedButton = new Button(editGroupComp, SWT.RADIO);
		AllrightsReservedButton.setText("All rights reserved");
		AllrightsReservedButton.setSelection(useccStr.equals("0"));
		AllrightsReservedButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		AllrightsReservedButton.setData(outHT);
		AllrightsReservedButton
				.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						Button button = (Button) e.getSource();
						if (button.getSelection()) {
							@SuppressWarnings("unchecked")
							Hashtable<String, Object> outHT = (Hashtable) button
									.getData();
							outHT.put("detail_field.use_cc", "0");
						}
					}
				});

		Composite rightsComp = new Composite(editGroupComp, SWT.NONE);
		GridLayout gl3 = new GridLayout(1, false);
		gl3.marginWidth = 30;
		gl3.marginHeight = 0;
		rightsComp.setLayout(gl3);
		rightsComp.setLayoutData(new GridData(GridData.FILL_BOTH));
		rightsComp.setBackground(lightColor);

		// The rights text is seeded with the given string and replaced in the map on every edit.
		outHT.put("detail_field.rights", rightsStr);
		String rights = rightsStr;
		int style = 0;
		GridData gd = new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_CENTER);
		style = SWT.MULTI | SWT.WRAP | SWT.BORDER | SWT.V_SCROLL;
		gd.heightHint = 100;
		Text rightsText = new Text(rightsComp, style);
		rightsText.setLayoutData(gd);
		rightsText.setEditable(true);
		rightsText.setText(rights);
		rightsText.setData(outHT);
		rightsText.addModifyListener(new ModifyListener() {
			@SuppressWarnings("unchecked")
			public void modifyText(ModifyEvent e) {
				Text text = (Text) e.getSource();
				Hashtable<String, Object> outHT = (Hashtable) text.getData();
				outHT.put("detail_field.rights", text.getText());
			}
		});
	}

	/**
	 * Wraps the field's XnpFileData; a null one becomes empty, and the stored object is the one
	 * the button handler changes, so the upload sees the result of every choice.
	 */
	private void createChangeFileArea(Composite parent,
			XnpFileData xnpFileData, XooNIpsItemType xnpItemType,
			String fieldName, Hashtable<String, Object> outHT) {
		Composite editGroupComp = createField(parent, xnpItemType, fieldName);
		Color lightColor = XoonipsLink2Plugin.newColor(null, 233, 233, 233);
		try {
			if (xnpFileData == null) {
				xnpFileData = new XnpFileData();
			}
			outHT.put(fieldName, xnpFileData);
			createChangeFilePart(editGroupComp, lightColor, xnpItemType
					.isRequired(fieldName), xnpFileData);
		} catch (Exception excp) {
			excp.printStackTrace();
		}
		editGroupComp.layout();
	}

	/**
	 * One button and a file-name label. For a required field the button always reads Select File
	 * and replaces the single file; for an optional one it toggles between Select File and Delete
	 * File according to whether a file is attached.
	 */
	private void createChangeFilePart(Composite parent, Color color,
			boolean isRequired, XnpFileData xnpFileData) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout gl = new GridLayout(2, false);
		composite.setLayout(gl);
		composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		if (color != null) {
			composite.setBackground(color);
		}
		Button button = new Button(composite, SWT.PUSH);

		if (isRequired) {
			button.setText("Select File");
		} else {
			if (xnpFileData.oldFiles.size() == 0
					&& xnpFileData.newFiles.size() == 0) {
				button.setText("Select File");
			} else {
				button.setText("Delete File");
			}
		}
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
					XnpFileData xnpFileData = (XnpFileData) button
							.getData("XnpFileData");
					String isRequired = (String) button.getData("isRequired");
					Label label = (Label) button.getData("Label");
					// Handlers tell the modes apart by the string "true" or "false" stored on the
					// button.
					if (isRequired.equals("true")) {
						FileDialog dialog = new FileDialog(detailComposite
								.getShell(), SWT.OPEN);
						String path = dialog.open();
						if (path != null) {
							long maxFileSize = xoonipsConnection
									.getXooNIpsSession().getMaximumFileSize();
							maxFileSize *= 1000; // original 1Kbyte Unit
							File file = new File(path);
							// The chosen file must fit the session's limit multiplied by 1000: a
							// limit of 500 admits files up to 500000 bytes, and a larger file
							// brings a warning and changes nothing.
							if (maxFileSize >= file.length()) {
								XooNIpsFile o = null;
								// Replacing rather than adding: the first old file, or failing
								// that the first new one, is deleted before the chosen file is
								// added.
								if (xnpFileData.oldFiles.size() > 0) {
									o = xnpFileData.oldFiles
											.get(0);
								}
								if (o == null) {
									if (xnpFileData.newFiles.size() > 0) {
										o = xnpFileData.newFiles
												.get(0);
									}
								}
								if (o != null) {
									xnpFileData.delete(o);
								}

								xnpFileData.addNew(new XooNIpsFile(file, file
										.getName()));
								label.setText(file.getName());
							} else {
								MessageDialog.openWarning(detailComposite
										.getShell(), "File",
										"The file size is too big to upload.");
							}
						}
					} else {
						// The button's own text says which mode it is in: Delete File asks for
						// confirmation, then removes the first old file, or else the first new
						// one, and clears the label.
						if (button.getText().equals("Delete File")) {
							boolean ans = MessageDialog
									.openQuestion(detailComposite.getShell(),
											"Delete File",
											"May I delete a file from this item?");
							if (ans) {
								XooNIpsFile o = null;
								if (xnpFileData.oldFiles.size() > 0) {
									o = xnpFileData.oldFiles
											.get(0);
								}
								if (o == null) {
									if (xnpFileData.newFiles.size() > 0) {
										o = xnpFileData.newFiles
												.get(0);
									}
								}

								if (o != null) {
									xnpFileData.delete(o);
								}
								label.setText("");
								button.setText("Select File");
							}
						} else {
							FileDialog dialog = new FileDialog(detailComposite
									.getShell(), SWT.OPEN);
							String path = dialog.open();
							if (path != null) {
								File file = new File(path);
								long maxFileSize = xoonipsConnection
										.getXooNIpsSession()
										.getMaximumFileSize();
								maxFileSize *= 1000; // original 1Kbyte Unit
								if (maxFileSize >= file.length()) {
									xnpFileData.addNew(new XooNIpsFile(file,
											file.getName()));
									label.setText(file.getName());
									button.setText("Delete File");
								} else {
									MessageDialog
											.openWarning(
													detailComposite.getShell(),
													"File",
													"The file size is too big to upload.");
								}
							}
						}
					}
				} catch (XooNIpsException e1) {
					// Session or file errors while attaching end in the same error message,
					// leaving the file data as far as it got.
					MessageDialog.openError(detailComposite.getShell(), "File", "The file could not be attached.");
				} catch (Exception e1) {
					MessageDialog.openError(detailComposite.getShell(), "File", "The file could not be attached.");
				}

			}

		});
		Label filenameLabel = new Label(composite, SWT.NONE);
		filenameLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		if (xnpFileData.oldFiles.size() == 0
				&& xnpFileData.newFiles.size() == 0) {
			filenameLabel.setText("");
		} else {
			String filename = "";
			// Old files take precedence over new ones when choosing the name to show.
			XooNIpsFile xnpFile = (xnpFileData.oldFiles.size() > 0 ? xnpFileData.oldFiles
					.get(0)
					: xnpFileData.newFiles.get(0));
			try {
				filename = xnpFile.getFileName();
			} catch (Exception e1) {
			}
			filenameLabel.setText(filename);
		}
		if (color != null) {
			filenameLabel.setBackground(color);
		}
		// The button handler finds this label through the button's data at click time, so it is
		// stored here, once the label exists.
		button.setData("Label", filenameLabel);
	}

	/**
	 * create Buttons For Button Bar
	 */
	protected void createButtonsForButtonBar(Composite parent) {
		// OK is the default button, so Enter in the dialog triggers the upload.
		createButton(parent, OK, IDialogConstants.OK_LABEL, true);
		createButton(parent, CANCEL, IDialogConstants.CANCEL_LABEL, false);
	}

	/**
	 * button pressed
	 */
	protected void buttonPressed(int buttonId) {
		// OK with a form uploads first and returns early, leaving the dialog open, when the upload
		// reports failure; Cancel, or OK with no item type, closes at once.
		if (buttonId == OK) {
			if (dstXnpItemType != null) {
				boolean success = UploadNewXooNIpsItem(dstXnpItemType,
						controlDataHT);
				if (!success)
					return;
			}
		}
		// The pressed button's id becomes the dialog's return code.
		this.setReturnCode(buttonId);
		close();
		super.buttonPressed(buttonId);
	}

	/**
	 * UploadNewXooNIpsItem
	 * 
	 * @param xnpItemType
	 * @param outHT
	 */
	@SuppressWarnings("unchecked")
	private boolean UploadNewXooNIpsItem(XooNIpsItemType xnpItemType,
			Hashtable<String, Object> outHT) {
		try {
			// Builds a fresh item of the chosen type from the map, field by field, then validates
			// it; every failure reports in a dialog and returns false.
			XooNIpsItem newXnpItem = xnpItemType.getInstance();
			String[] fieldNames = xnpItemType.getFieldNames();
			for (int i = 0; i < fieldNames.length; i++) {
				String fieldName = fieldNames[i];
				// Only the field named indexes and STRING values are handled for multiple fields.
				if (xnpItemType.isMultiple(fieldName)) {
					// Index numbers come from the tree's checked list in check order, not from the
					// map, which has no entry for this field.
					if (fieldName.equals("indexes")) {
						int[] indexes = new int[dstXnpIndexArrayList.size()];
						for (int j = 0; j < dstXnpIndexArrayList.size(); ++j) {
							XooNIpsIndex xnpIndex = dstXnpIndexArrayList
									.get(j);
							indexes[j] = xnpIndex.getIndexNo();
						}
						newXnpItem.setIndexes(indexes);
					}

					// A String value is added once and an ArrayList adds each entry in order, so
					// an author list of three names gives three values.
					if (xnpItemType.getFieldType(fieldName).equals("STRING")) {
						// Multiple String
						Object obj = outHT.get(fieldName);
						if (obj != null) {
							if (obj instanceof String) {
								String dst = (String) obj;
								newXnpItem.addValue(fieldName, dst);
							} else if (obj instanceof ArrayList) {
								ArrayList<String> al = (ArrayList<String>) obj;
								for (int n = 0; n < al.size(); n++) {
									String dst = al.get(n);
									newXnpItem.addValue(fieldName, dst);
								}
							}
						}
					}
				} else {
					// Single-valued STRING fields accept the same two shapes as multiple ones, so
					// a list from a table editor is added entry by entry.
					if (xnpItemType.getFieldType(fieldName).equals("STRING")) {
						// Non-Multiple String
						Object obj = outHT.get(fieldName);
						if (obj != null) {
							if (obj instanceof String) {
								String dst = (String) obj;
								newXnpItem.addValue(fieldName, dst);
							} else if (obj instanceof ArrayList) {
								ArrayList<String> al = (ArrayList<String>) obj;
								for (int n = 0; n < al.size(); n++) {
									String dst = al.get(n);
									newXnpItem.addValue(fieldName, dst);
								}
							}
						}
					} else if (xnpItemType.getFieldType(fieldName).equals(
							"DATE")) {
						// Non-Multiple DATE
						Object obj = outHT.get(fieldName);
						// Date rows usually hold a Calendar, but creation_date is stored as a
						// yyyy-MM-dd string and is parsed here; text that does not parse leaves
						// the date unset.
						if (obj != null) {
							Calendar dstCal = null;
							if (obj instanceof String) {
								String dst = (String) obj;
								dstCal = StringToCalendar(dst);
							} else if (obj instanceof Calendar) {
								dstCal = (Calendar) obj;
							}
							if (dstCal != null) {
								newXnpItem.putDateValue(fieldName, dstCal);
							}
						}
					} else if (xnpItemType.getFieldType(fieldName).equals(
							"FILE")) {
						// Non-Multiple FILE
						Object obj = outHT.get(fieldName);
						// Only newly added files are put on the item; files listed as old are not
						// sent.
						if (obj != null && obj instanceof XnpFileData) {
							XnpFileData dstXnpFileData = (XnpFileData) obj;
							for (int j = 0; j < dstXnpFileData.newFiles.size(); ++j) {
								newXnpItem.addFile(fieldName,
										dstXnpFileData.newFiles
												.get(j));
							}
						}
					}
				}
			}

			// Check Input Field
			StringBuffer notDefinedFields = new StringBuffer();
			// Collects the display names of every empty required field into one message instead of
			// stopping at the first.
			Boolean xoonipsItemCheck = true;

			String[] requiredFields = xnpItemType.getRequiredFields();
			for (int n = 0; n < requiredFields.length; n++) {
				String fieldName = requiredFields[n];
				// A required STRING named indexes needs at least one checked index; any other
				// required STRING except itemtype and related_to needs a non-empty first value.
				if (xnpItemType.getFieldType(fieldName).equals("STRING")) {
					if (fieldName.equals("indexes")) {
						int[] indexes = newXnpItem.getIndexes();
						if (indexes == null) {
							if (notDefinedFields.length() > 0) {
								notDefinedFields.append(", ");
							}
							notDefinedFields.append(xnpItemType
									.getDisplayName(fieldName));
							System.out.println("Not defined:" + fieldName);
							xoonipsItemCheck = false;
						} else {
							if (indexes.length == 0) {
								if (notDefinedFields.length() > 0) {
									notDefinedFields.append(", ");
								}
								notDefinedFields.append(xnpItemType
										.getDisplayName(fieldName));
								System.out.println("Not defined:" + fieldName);
								xoonipsItemCheck = false;
							}
						}
					} else if (!fieldName.equals("itemtype")
							&& !fieldName.equals("related_to")) {
						try {
							// A field with no value makes getValue throw, and the catch below
							// counts it as missing.
							String value = newXnpItem.getValue(fieldName, 0);
							if (value.length() == 0) {
								if (notDefinedFields.length() > 0) {
									notDefinedFields.append(", ");
								}
								notDefinedFields.append(xnpItemType
										.getDisplayName(fieldName));
								System.out.println("Not defined:" + fieldName);
								xoonipsItemCheck = false;
							}
						} catch (Exception e) {
							if (notDefinedFields.length() > 0) {
								notDefinedFields.append(", ");
							}
							notDefinedFields.append(xnpItemType
									.getDisplayName(fieldName));
							System.out.println("Not defined:" + fieldName);
							xoonipsItemCheck = false;
						}
					}
				} else if (xnpItemType.getFieldType(fieldName).equals("DATE")) {
					try {
						// A required date counts as missing when it is null or when reading it
						// throws.
						Calendar value = newXnpItem.getDateValue(fieldName);
						if (value == null) {
							if (notDefinedFields.length() > 0) {
								notDefinedFields.append(", ");
							}
							notDefinedFields.append(xnpItemType
									.getDisplayName(fieldName));
							System.out.println("Not defined:" + fieldName);
							xoonipsItemCheck = false;
						}
					} catch (Exception e) {
						if (notDefinedFields.length() > 0) {
							notDefinedFields.append(", ");
						}
						notDefinedFields.append(xnpItemType
								.getDisplayName(fieldName));
						System.out.println("Not defined:" + fieldName);
						xoonipsItemCheck = false;
					}
				} else if (xnpItemType.getFieldType(fieldName).equals("FILE")) {
					try {
						// A required file needs at least one attached file whose first entry is
						// non-null.
						if (newXnpItem.getCount(fieldName) > 0) {
							XooNIpsFile xnpFile = newXnpItem.getFile(fieldName,
									0);
							if (xnpFile == null) {
								if (notDefinedFields.length() > 0) {
									notDefinedFields.append(", ");
								}
								notDefinedFields.append(xnpItemType
										.getDisplayName(fieldName));
								System.out.println("Not defined:" + fieldName);
								xoonipsItemCheck = false;
							}
						} else {
							if (notDefinedFields.length() > 0) {
								notDefinedFields.append(", ");
							}
							notDefinedFields.append(xnpItemType
									.getDisplayName(fieldName));
							System.out.println("Not defined:" + fieldName);
							xoonipsItemCheck = false;
						}
					} catch (Exception e) {
						if (notDefinedFields.length() > 0) {
							notDefinedFields.append(", ");
						}
						notDefinedFields.append(xnpItemType
								.getDisplayName(fieldName));
						System.out.println("Not defined:" + fieldName);
						xoonipsItemCheck = false;
					}
				}
			}

			// Missing fields are listed by display name, so two empty fields A and B produce
			// "Please input A, B".
			if (!xoonipsItemCheck) {
				MessageDialog.openError(detailComposite.getShell(),
						"Upload of XooNIpsItem failed", "Please input "
								+ notDefinedFields.toString());
				return false;
			} else {
				// Even when every required field is filled, the item's own readiness check can
				// still refuse it.
				xoonipsItemCheck = newXnpItem.isReadyToSend();
				if (!xoonipsItemCheck) {
					System.out.println("isReadyToSend:" + xoonipsItemCheck);
					MessageDialog.openError(detailComposite.getShell(),
							"Upload of New Item failed", "Fail");
					return false;
				}
			}
			// Sends the new item to the server; reaching the next line means the upload succeeded
			// and the dialog may close.
			xoonipsConnection.getXooNIpsSession().putXooNIpsItem(newXnpItem,
					false);
			return true;
		} catch (XooNIpsException excp) {
			// A fault reply carries a list of code and message pairs; each gets its own warning,
			// with codes 103 and 105 labelled and other codes shown by number.
			if (excp.getMessage() == "Error Server Returns Fault") {
				int count = excp.countMessage();
				for (int n = 0; n < count; n++) {
					String msg = "";
					if (excp.getCode(n) == 103) {
						msg = "Error Server Returns Fault:(ACCESS FORBIDDEN):"
								+ excp.getMessage(n);
					} else if (excp.getCode(n) == 105) {
						msg = "Error Server Returns Fault:(INCOMPLETE_PARAM):"
								+ excp.getMessage(n);
					} else {
						msg = "Error Server Returns Fault:(" + excp.getCode(n)
								+ "):" + excp.getMessage(n);
					}
					MessageDialog.openWarning(getShell(),
							"Error:Upload of New Item failed", msg);
					System.err.println(excp.getCode(n) + ":"
							+ excp.getMessage(n));
				}
			} else {
				MessageDialog.openWarning(getShell(),
						"Error:Upload of New Item failed", String.valueOf(excp
								.getMessage()));
			}
		} catch (Exception e) {
			MessageDialog.openWarning(getShell(),
					"Error:Upload of New Item failed", e.toString());
		}
		// Every path that did not send the item returns false, which keeps the dialog open.
		// Exceptions are reported in a warning dialog before returning.
		return false;
	}

	/**
	 * StringToCalendar
	 * 
	 * @param value
	 * @return
	 */
	private Calendar StringToCalendar(String value) {
		// Tries four patterns from most to least detailed and keeps the first that parses: date
		// with time, date, year and month, then year alone. Text with only year and month
		// therefore lands on the first day of that month, and a year alone on the first of
		// January; text no pattern reads, or null, gives null.
		Calendar srcCal = null;
		if (value != null) {
			if (srcCal == null) {
				try {
					DateFormat myformat = new SimpleDateFormat(
							"yyyy-MM-dd'T'HH:mm:ss");
					Date theDay = myformat.parse(value);
					srcCal = new GregorianCalendar();
					srcCal.setTime(theDay);
				} catch (Exception e) {
				}
			}
			if (srcCal == null) {
				try {
					DateFormat myformat = new SimpleDateFormat("yyyy-MM-dd");
					Date theDay = myformat.parse(value);
					srcCal = new GregorianCalendar();
					srcCal.setTime(theDay);
				} catch (Exception e) {
				}
			}
			if (srcCal == null) {
				try {
					DateFormat myformat = new SimpleDateFormat("yyyy-MM");
					Date theDay = myformat.parse(value);
					srcCal = new GregorianCalendar();
					srcCal.setTime(theDay);
				} catch (Exception e) {
				}
			}
			if (srcCal == null) {
				try {
					DateFormat myformat = new SimpleDateFormat("yyyy");
					Date theDay = myformat.parse(value);
					srcCal = new GregorianCalendar();
					srcCal.setTime(theDay);
				} catch (Exception e) {
				}
			}
		}
		return srcCal;
	}

	/**
	 * createItemFields
	 * 
	 * @param parent
	 * @param xnpItemType
	 * @param ccgTypeElemNames
	 * @param ccgDataDoc
	 * @param ccgDataElem
	 * @param outHT
	 */
	private void createItemFields(Composite parent,
			XooNIpsItemType xnpItemType, ArrayList<String> ccgTypeElemNames,
			org.w3c.dom.Document ccgDataDoc, Element ccgDataElem,
			Hashtable<String, Object> outHT) {
		/** check and create xnpItemType fields ***/
		String[] fieldNames = xnpItemType.getFieldNames();
		// One row per field in the type's field order, chosen by field type and then by field
		// name; each row seeds outHT with its initial value.
		for (int i = 0; i < fieldNames.length; i++) {
			String fieldName = fieldNames[i];
			boolean hasOptions = false;
			try {
				// If any lookup fails the field is treated as having no options, an empty type,
				// which falls through to the last branch, and not read-only.
				hasOptions = xnpItemType.hasOptions(fieldName);
			} catch (XooNIpsException e) {
				// do nothing
			}
			String fieldType = "";
			try {
				fieldType = xnpItemType.getFieldType(fieldName);
			} catch (XooNIpsException e) {
				// do nothing
			}
			boolean readOnly = false;
			try {
				readOnly = xnpItemType.isReadOnly(fieldName);
			} catch (XooNIpsException e) {
				// do nothing
			}
			if (fieldType.equals("STRING")) {
				// No row for these: the item id is not set by the form, indexes come from the tree
				// and related_to is not offered.
				if (fieldName.equals("item_id") || fieldName.equals("indexes")
						|| fieldName.equals("related_to")) {
					continue;
				} else if (fieldName.equals("itemtype")) {
					// The row shows the type's title, but the map holds the type's name.
					if (xnpItemType != null) {
						outHT.put(fieldName, xnpItemType.getTypeName());
						String value = xnpItemType.getTitle();
						createReadStringArea(parent, value, xnpItemType,
								fieldName);
					}
				} else if (fieldName.equals("username")) {
					// Shows the connection's user ID in parentheses; nothing is stored in the map
					// for this field.
					String value = "(" + xoonipsConnection.getUserID() + ")";
					createReadStringArea(parent, value, xnpItemType,
							fieldName);
				} else if (fieldName.equals("titles")) {
					// Titles come from the export mapping or the first element whose name matches,
					// joined into one comma-separated string.
					ArrayList<String> al = getMultiStringWithParser(fieldName,
							ccgTypeElemNames, ccgDataElem);
					createStringArea(parent, al, xnpItemType,/* Title */
					fieldName, outHT);
				} else if (fieldName.equals("ext_id")) {
					// The first identifier element whose parser returns a doi value supplies the
					// external id; with none the row starts empty.
					String value = getIdentifiersStringWithParser(
							ccgTypeElemNames, ccgDataElem, "doi");
					createStringArea(parent, value, xnpItemType,/* DOI */
							fieldName, outHT);
				} else if (fieldName.equals("detail_field.pubmed_id")) {
					String value = getIdentifiersStringWithParser(
							ccgTypeElemNames, ccgDataElem, "pubmed");
					createStringArea(parent, value, xnpItemType,/* PubMed ID */
							fieldName, outHT);
				} else if (fieldName.equals("comment")) {
					ArrayList<String> al = getMultiStringWithParser(fieldName,
							ccgTypeElemNames, ccgDataElem);
					createStringWideArea(parent, al, xnpItemType,
							/* Description */fieldName, outHT);
				} else if (fieldName.equals("detail_field.readme")) {
					ArrayList<String> al = getMultiStringWithParser(fieldName,
							ccgTypeElemNames, ccgDataElem);
					createStringWideArea(parent, al, xnpItemType,
							/* ReadMe_file */fieldName, outHT);
				} else if (fieldName.equalsIgnoreCase("detail_field.author")
						|| fieldName.equals("detail_field.creator")
						|| fieldName.equals("detail_field.experimenter")
						|| fieldName.equals("detail_field.developer")) {
					ArrayList<String> al = getAuthorsStringWithParser(
							ccgTypeElemNames, ccgDataElem);
					createMultiStringArea(parent, al, xnpItemType,
							/* Authors */fieldName, outHT);
				} else if (fieldName.equals("detail_field.use_cc")) {
					// Defaults select Some rights reserved, commercial use Yes and modifications
					// Yes, with empty rights text.
					String useccStr = "1";
					String cccommercialuseStr = "1";
					String ccmodificationStr = "2";
					String rightsStr = "";

					createRightsArea(parent, rightsStr, useccStr,
							cccommercialuseStr, ccmodificationStr, xnpItemType,
							outHT);
				} else if (fieldName.equals("detail_field.rights")
						|| fieldName.equals("detail_field.cc_commercial_use")
						|| fieldName.equals("detail_field.cc_modification")) {
					// Already drawn and seeded by the use_cc branch above.
					continue;
				} else if (fieldName.equals("detail_field.attachment_dl_limit")) {
					String value = "1";
					createFileDownloadRuleArea(parent, value,
							xnpItemType,/* Privilege */fieldName, outHT);
				} else if (fieldName.equals("detail_field.attachment_dl_notify")) {
					String value = "0";
					createFileDownloadRuleArea(parent, value,
							xnpItemType,/* Notification_of_Download */fieldName,
							outHT);
				} else {
					// Read-only fields without a named branch get no row at all.
					if (readOnly) {
						continue;
					}
					if (hasOptions) {
						ArrayList<String> al = getMultiStringWithParser(
								fieldName, ccgTypeElemNames, ccgDataElem);
						String value = "";
						// A language field defaults to "eng" unless the source supplies a value.
						if (fieldName.equals("lang")) {
							value = "eng";
						}
						if (al != null && al.size() > 0) {
							value = al.get(0);
						}
						createOptionsArea(parent, value, xnpItemType,
								/* Options */fieldName, outHT);
					} else {
						ArrayList<String> al = getMultiStringWithParser(
								fieldName, ccgTypeElemNames, ccgDataElem);
						try {
							if (xnpItemType.isMultiple(fieldName)) {
								createMultiStringArea(parent, al, xnpItemType,
										fieldName, outHT);
							} else {
								createStringArea(parent, al, xnpItemType,
										fieldName, outHT);
							}
						} catch (XooNIpsException e) {
						}
					}
				}
			} else if (fieldType.equals("DATE")) {
				if (fieldName.equals("creation_date")) {
					// The document's created time is shown as an editable yyyy-MM-dd string, and
					// the upload parses it back into a date.
					long createTime = DomImpl.getCreatedTime(ccgDataDoc);
					DateFormat myformat = new SimpleDateFormat("yyyy-MM-dd");
					String value = myformat.format(Long.valueOf(createTime));
					createStringArea(parent, value, xnpItemType,
							/* Creation Date */fieldName, outHT);
				} else {
					if (readOnly) {
						continue;
					}
					ArrayList<String> al = getMultiStringWithParser(fieldName,
							ccgTypeElemNames, ccgDataElem);
					createDateArea(parent, al, xnpItemType,
							/* Date */fieldName, outHT);
				}
			} else if (fieldType.equals("FILE")) {
				// No row for the preview file.
				if (fieldName.equals("detail_field.preview")) {
					continue;
				}

				XnpFileData xnpFileData = null;
				// Only the type's main file field is prefilled, from the source document's file;
				// every other file field starts empty.
				if (xnpItemType.getMainFileField().equals(fieldName)) {
					// main file
					String filename = DataDomImpl.getFileName(ccgDataDoc);
					String path = DataDomImpl.getFilePath(ccgDataDoc);
					// An empty stored path falls back to the path FrameworkPlugin derives from the
					// document's ID.
					if (path.length() == 0) {
						path = FrameworkPlugin.getPathFromID(DomImpl
								.getID(ccgDataDoc));
					}
					File file = null;
					if (path != null && path.length() > 0) {
						file = new File(path);
					}
					// Prefilled only when the name is non-empty and the path is an existing file
					// within the upload limit; otherwise the row starts empty.
					if (filename.length() > 0 && (file != null) && file.isFile()
							&& file.exists()) {
						try {
							long maxFileSize = xoonipsConnection
									.getXooNIpsSession().getMaximumFileSize();
							maxFileSize *= 1000; // original 1Kbyte Unit
							// A main file above the limit is silently left out, unlike a file
							// picked by hand, which brings a warning.
							if (maxFileSize >= file.length()) {
								xnpFileData = new XnpFileData();
								xnpFileData.addNew(new XooNIpsFile(file,
										filename));
							}
						} catch (XooNIpsException e) {
						} catch (Exception e) {
						}
					}
				}
				createChangeFileArea(parent, xnpFileData, xnpItemType,
						fieldName, outHT);
			} else {
				// Any other field type is edited as text: a list editor when the field is
				// multiple, a single string otherwise.
				if (readOnly) {
					continue;
				}

				ArrayList<String> al = getMultiStringWithParser(fieldName,
						ccgTypeElemNames, ccgDataElem);
				try {
					if (xnpItemType.isMultiple(fieldName)) {
						createMultiStringArea(parent, al, xnpItemType,
								fieldName, outHT);
					} else {
						createStringArea(parent, al, xnpItemType,
								fieldName, outHT);
					}
				} catch (XooNIpsException e) {
				}
			}
		}
	}

	/**
	 * getMultiStringWithParser
	 * 
	 * @param xnpFieldName
	 * @param ccgTypeElemNames
	 * @param ccgDataElem
	 * @return
	 */
	private ArrayList<String> getMultiStringWithParser(String xnpFieldName,
			ArrayList<String> ccgTypeElemNames, Element ccgDataElem) {
		// Strips the "detail_field." prefix, then matches case-insensitively in either direction:
		// "detail_field.keywords" matches an element named "keyword", and "titles" matches
		// "title". The first element name in list order wins, and its parser's text list is
		// returned. Returns null when nothing matches. A field of the export mapping's item type
		// takes the texts of the mapping's sources instead.
		if (exportMappingData != null && exportMappingData.getDstXooNIpsItemType().getTypeName()
				.equals(dstXnpItemType.getTypeName())) {
			// Reached only when the form's type is the mapping's item type. The first mapping
			// field whose destination equals this field collects the parsed texts of all its
			// sources in order and returns them, even when empty, without trying the name match
			// below.
			for (MappingField field : exportMappingData.getFields()) {
				if (field.getDst().equals(xnpFieldName)) {
					ArrayList<String> al = new ArrayList<String>();
					for (String src : field.getSrc()) {
						ArrayList<String> values = getMultiStringWithParser(DataDomImpl.getElement(ccgDataElem, src));
						if (values != null) {
							al.addAll(values);
						}
					}
					return al;
				}
			}
		}
		// The shorter of the stripped field name and the element name must be a prefix of the
		// longer, ignoring case.
		for (int j = 0; j < ccgTypeElemNames.size(); j++) {
			String typeElemName = ccgTypeElemNames.get(j);
			String value = null;
			if (xnpFieldName.startsWith("detail_field.")) {
				value = xnpFieldName.substring("detail_field.".length(),
						xnpFieldName.length());
			} else {
				value = xnpFieldName;
			}
			if (typeElemName.length() <= value.length()) {
				if (value.toLowerCase().startsWith(typeElemName.toLowerCase())) {
					Element elem = DataDomImpl.getElement(ccgDataElem,
							typeElemName);
					return getMultiStringWithParser(elem);
				}
			} else {
				if (typeElemName.toLowerCase().startsWith(value.toLowerCase())) {
					Element elem = DataDomImpl.getElement(ccgDataElem,
							typeElemName);
					return getMultiStringWithParser(elem);
				}
			}
		}
		return null;
	}

	/**
	 * getMultiStringWithParser
	 * 
	 * @param dataElem
	 * @return
	 */
	private ArrayList<String> getMultiStringWithParser(Element dataElem) {
		// Each element names its parser; with no element, or no parser registered under that name,
		// the result is null.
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
	 * getAuthorsStringWithParser
	 * 
	 * @param ccgTypeElemNames
	 * @param ccgDataElem
	 * @return
	 */
	private ArrayList<String> getAuthorsStringWithParser(
			ArrayList<String> ccgTypeElemNames, Element ccgDataElem) {
		// Returns the text list of the first element, in name order, whose parser is an
		// AuthorsParser; null when there is none.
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
	 * getIdentifiersStringWithParser
	 * 
	 * @param ccgTypeElemNames
	 * @param ccgDataElem
	 * @param option
	 * @return
	 */
	private String getIdentifiersStringWithParser(
			ArrayList<String> ccgTypeElemNames, Element ccgDataElem,
			String option) {
		// Returns the first value that the first identifier element able to supply one gives for
		// the option, such as doi or pubmed; an empty option or no value gives null.
		for (int j = 0; j < ccgTypeElemNames.size(); j++) {
			String elemName = ccgTypeElemNames.get(j);
			Element elem = DataDomImpl.getElement(ccgDataElem, elemName);
			if (elem != null) {
				String parsername = DataDomImpl.getParserName(elem);
				ITypeParser p = FrameworkPlugin.getParser(parsername);
				if (p != null) {
					if (p instanceof IdentifiersParser) {
						if (option != null && option.length() > 0) {
							ArrayList<String> al = p.getIndexValues(elem,
									option);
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
