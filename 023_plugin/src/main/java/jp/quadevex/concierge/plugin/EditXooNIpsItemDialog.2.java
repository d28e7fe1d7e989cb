/*
 * Shows a modal dialog for editing one repository item: a checkbox tree of indexes on the left and
 * a scrolled form of field editors on the right. createDialogArea builds both panes, then
 * initIndexTreeViewer checks the item's current indexes and initItemView rebuilds the form,
 * routing each field to a create*Area helper by field type and name. Editable helpers seed the
 * shared controlDataHT with the field's current value and attach listeners that write edits back
 * into it. On OK, UploadXooNIpsItem writes each differing editable entry and the checked indexes
 * onto the item, checks required fields, and sends the item through the session only when
 * something changed.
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
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.Stack;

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
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.TableEditor;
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
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Dialog that edits srcXooNIpsItem in place. The tree pane and the form pane share no widgets;
 * they meet only in UploadXooNIpsItem, which reads controlDataHT for field values and
 * xnpIndexArrayList for index numbers.
 */
public class EditXooNIpsItemDialog extends Dialog {

	/**
	 * Right-hand form that holds one row per shown field. initItemView empties and refills it, and
	 * its shell is the parent for every message and file dialog this class opens, so it must be
	 * created before any of those can appear.
	 */
	private Composite detailComposite = null;
	/**
	 * Left-hand tree of indexes. initIndexTreeViewer and findTreeItemFromTreeViewer search its
	 * TreeItems, and every TreeItem's data is cast to XooNIpsIndex, so the content provider must
	 * supply only XooNIpsIndex elements.
	 */
	private CheckboxTreeViewer xoonipsIndexTreeViewer = null;

	/**
	 * Maps a field name to its edited value. The value is a String for text, option, radio and
	 * formatted-date fields, an ArrayList of strings for multi-value fields, a Calendar for
	 * combo-edited dates, and an XnpFileData for file fields. Widgets keep a reference to this
	 * table through setData, so listeners write into the instance that existed when they were
	 * created.
	 */
	private Hashtable<String, Object> controlDataHT = null;
	/**
	 * Indexes that will be written to the item on upload. The check listener rebuilds this list
	 * from scratch, and its order becomes the order of the index numbers sent.
	 */
	private ArrayList<XooNIpsIndex> xnpIndexArrayList = null;
	/**
	 * Becomes true on the first check-state change and is never reset. While it stays false,
	 * UploadXooNIpsItem leaves the item's indexes untouched, even though initIndexTreeViewer has
	 * filled xnpIndexArrayList.
	 */
	private boolean updateIndex = false;
	private XooNIpsItem srcXooNIpsItem = null;
	private XooNIpsConnection xoonipsConnection = null;

	/**
	 * Leaves the connection and the item null. createDialogArea reads both, so only the
	 * three-argument constructor prepares the dialog for opening.
	 */
	protected EditXooNIpsItemDialog(Shell parentShell) {
		super(parentShell);
	}

	protected EditXooNIpsItemDialog(Shell parentShell,XooNIpsConnection xoonipsConnection, XooNIpsItem xnpItem) {
		super(parentShell);
		// Application-modal and resizable, with a close box and a title bar; the orientation
		// follows the JFace default.
		setShellStyle(SWT.APPLICATION_MODAL | SWT.BORDER | SWT.CLOSE | SWT.TITLE | SWT.RESIZE | getDefaultOrientation());

		this.xoonipsConnection = xoonipsConnection;
		this.srcXooNIpsItem = xnpItem;
	}

	/**
	 * Fixed initial size in pixels (640 by 640), independent of how many field rows the item type
	 * produces.
	 */
	protected Point getInitialSize() {
		return new Point(640, 640);
	}

	/**
	 * Builds the two panes and then fills them. The order matters: the tree must already have its
	 * input before initIndexTreeViewer searches its items, and detailComposite must exist before
	 * initItemView disposes and recreates its children. An exception while building either pane is
	 * swallowed, so a failure in the tree pane does not stop the form pane from being built.
	 */
	protected Control createDialogArea(Composite parent) {
		getShell().setText("Edit XooNIps Item");
		parent.setLayout(new GridLayout(1, false));

		//親Composite
		Composite composite = (Composite) super.createDialogArea(parent);
		composite.setLayout(new GridLayout(1, false));
		composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL
				| GridData.FILL_VERTICAL | GridData.GRAB_HORIZONTAL
				| GridData.GRAB_VERTICAL));

		// The sash holds exactly two children, the tree and the scrolled form. setWeights below
		// needs one weight per child, so it runs only after both children have been added.
		SashForm sf = new SashForm(composite, SWT.NULL);
		sf.setLayoutData(new GridData(GridData.FILL_HORIZONTAL
				| GridData.FILL_VERTICAL | GridData.GRAB_HORIZONTAL
				| GridData.GRAB_VERTICAL));
		sf.setLayout(new FillLayout());

		// //////////////////////////////////////////
		// XooNIpsIndexTreeViewer
		// //////////////////////////////////////////
		try {
			xoonipsIndexTreeViewer = new CheckboxTreeViewer(sf, SWT.SINGLE
					| SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
			xoonipsIndexTreeViewer
					.setContentProvider(new IndexTreeViewContentProvider());
			xoonipsIndexTreeViewer
					.setLabelProvider((IBaseLabelProvider) new IndexTreeViewLabelProvider());
			// GridData構造定義
			xoonipsIndexTreeViewer.getTree().setLayoutData(
					new GridData(GridData.FILL_HORIZONTAL
							| GridData.FILL_VERTICAL
							| GridData.GRAB_HORIZONTAL
							| GridData.GRAB_VERTICAL));

			// Rather than tracking the single element whose state changed, this rebuilds the whole
			// index list from every checked element. A check followed by an uncheck therefore
			// still leaves updateIndex true, with a list equal to the original.
			xoonipsIndexTreeViewer
					.addCheckStateListener(new ICheckStateListener() {

						public void checkStateChanged(final CheckStateChangedEvent event) {
							try {
								// チェックされているIndexで一覧を作り直す．
								updateIndex = true;
								xnpIndexArrayList.clear();
								Object[] checkedElements = xoonipsIndexTreeViewer
										.getCheckedElements();
								for (int n = 0; n < checkedElements.length; n++) {
									xnpIndexArrayList.add((XooNIpsIndex) checkedElements[n]);
								}
							} catch (Exception e1) {
							}

						}

					});
			// Passes the connection as the tree input. The content provider derives the root
			// indexes from it, and the root TreeItems it produces are where
			// findTreeItemFromTreeViewer starts.
			xoonipsIndexTreeViewer.setInput(xoonipsConnection);
		} catch (Exception e1) {

		}
		// //////////////////////////////////////////
		// ItemDetailComposite
		// //////////////////////////////////////////
		try {

			// Only vertical scrolling is enabled. setExpandHorizontal makes the content follow the
			// viewport width, while its height is set by hand in initItemView from the computed
			// size.
			ScrolledComposite sc = new ScrolledComposite(sf, SWT.V_SCROLL
					| SWT.BORDER);
			sc.setLayout(new GridLayout(1, false));
			// One arrow step scrolls 12 pixels.
			sc.getVerticalBar().setIncrement(12);
			sc.setExpandHorizontal(true);

			sc.setLayoutData(new GridData(GridData.FILL_HORIZONTAL
					| GridData.FILL_VERTICAL | GridData.GRAB_HORIZONTAL
					| GridData.GRAB_VERTICAL));
			// White background (0xff for each channel), shared by the scroller and the form so
			// that the gaps between rows stay white.
			sc.setBackground(XoonipsLink2Plugin.newColor(null, 0xff, 0xff, 0xff));

			detailComposite = new Composite(sc, SWT.NULL);
			GridLayout gl = new GridLayout(1, false);
			// Outer padding of 10 pixels around the form, with tight spacing between rows (1
			// horizontal, 2 vertical).
			gl.marginWidth = 10;
			gl.marginHeight = 10;
			gl.horizontalSpacing = 1;
			gl.verticalSpacing = 2;

			detailComposite.setLayout(gl);
			detailComposite.setLayoutData(new GridData(
					GridData.FILL_HORIZONTAL | GridData.FILL_VERTICAL
							| GridData.GRAB_HORIZONTAL
							| GridData.GRAB_VERTICAL));
			detailComposite.setBackground(XoonipsLink2Plugin.newColor(null, 0xff, 0xff, 0xff));

			// The form becomes the scroller's content. Its size is still zero here and is set in
			// initItemView once the rows exist.
			sc.setContent(detailComposite);

		} catch (Exception e1) {

		}
		// Both calls need the item. The tree must be populated first so that the item's indexes
		// can be located and checked.
		initIndexTreeViewer(srcXooNIpsItem);
		initItemView(srcXooNIpsItem);
		// //////////////////////////////////////////
		// Sash分割
		// //////////////////////////////////////////
		sf.setWeights(new int[] { 30, 70 });

		return composite;

	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// OK is the default button, so pressing Enter in a single-line text triggers the upload.
		createButton(parent, IDialogConstants.OK_ID,
				IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID,
				IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected void buttonPressed(int buttonId) {
		// On OK the upload runs first. If it fails, an error box opens, but the dialog still
		// closes with the OK return code, and every edit made in the form is discarded with it.
		// Cancel closes the dialog without touching the item.
		if (buttonId == IDialogConstants.OK_ID) {
			boolean success = UploadXooNIpsItem(srcXooNIpsItem,
					controlDataHT);
			if (success == false) {
				// The error box is parented to the form's shell, which is still open at this point
				// because close runs afterwards.
				MessageDialog.openError(this.detailComposite.getShell(),
						"Fail", "Upload of XooNIpsItem failed.");
			}
		}
		setReturnCode(buttonId);
		this.close();
		super.buttonPressed(buttonId);
	}

	/**
	 * ItemのUI上の登録している値すべてをdisposeします．
	 *
	 * @param parent
	 *            親Composite
	 */
	private void disposeControls(Composite parent) {
		// Depth-first disposal: a nested Composite is emptied before it is disposed itself. A
		// Label's image is detached and disposed explicitly, because disposing a Label does not
		// release an Image that was set on it.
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
					img = null;
				}
			}

			controls[i].dispose();
			controls[i] = null;
		}
	}

	/**
	 * XooNIpsのIndexの構造を表示します．
	 *
	 * @param xnpItem
	 *            Item
	 */
	private void initIndexTreeViewer(XooNIpsItem xnpItem) {

		// For each index number registered on the item, this collects the chain from that index up
		// to the root and walks the tree down along it, checking the leaf found. Example: an item
		// registered under index 7, whose parent is 3, whose parent is 1, whose parent is -1,
		// pushes 7, 3 and 1. The top of the stack is then 1, which matches a root item first.
		xnpIndexArrayList = new ArrayList<XooNIpsIndex>();
		// 登録してあるIndex
		int[] indexes = xnpItem.getIndexes();

		for (int i = 0; i < indexes.length; i++) {
			try {

				// IndexのStack生成
				Stack<XooNIpsIndex> stack = new Stack<XooNIpsIndex>();

				// 登録してあるIndexのステータスを取り出す．
				int index = indexes[i];

				// Indexの木を上ります．
				int count = 0;
				// A parent number of -1 marks the root. The counter lets at most 33 indexes be
				// pushed (count runs from 0 to 32). A longer or circular chain therefore stops
				// with a non-root on top of the stack, and the search from the roots then finds no
				// match.
				while (index != -1) {
					XooNIpsIndex xnpIndex = xoonipsConnection
							.getXooNIpsSession().getIndex(index);
					stack.push(xnpIndex);

					index = xnpIndex.getParentIndex();

					// 予期せず無限にループするのを防止する対処
					if (32 <= count) {
						break;
					}
					count++;
				}
				// A null start item makes the search begin at the tree's top-level items.
				TreeItem item = findTreeItemFromTreeViewer(null, stack);
				if (item != null) {
					// The index is both checked in the tree and added to the list, so the list
					// matches the tree even if the user never touches it. updateIndex stays false,
					// however, so this alone does not cause an upload.
					xoonipsIndexTreeViewer.setChecked(item.getData(), true);
					xnpIndexArrayList.add((XooNIpsIndex) item.getData());
				}

				stack = null;
			} catch (XooNIpsException e) {
			} catch (Exception e) {

			}
		}

	}

	/**
	 * IndexのTreeViewerを再帰的に検索します．
	 *
	 * @param item
	 *            起点
	 * @param stack
	 *            検索するIndexの数だけ積まれたStack
	 * @return 発見したTreeItem
	 */
	private TreeItem findTreeItemFromTreeViewer(TreeItem item, Stack stack) {
		// Matches index numbers level by level. At each level, the item whose data has the same
		// index number as the stack top pops that entry. If the stack is then empty, that item is
		// the one found; otherwise its children are searched. The stack is shared by all recursion
		// levels, and an entry popped on a branch that returns null is not pushed back.
		TreeItem[] items = (TreeItem[]) null;
		if (item != null) {
			items = item.getItems();
		} else {
			items = xoonipsIndexTreeViewer.getTree().getItems();
		}

		if (items != null) {
			// このTreeItemの子を再帰的にすべて調べる．
			for (int i = 0; i < items.length; i++) {
				Object objA = items[i].getData();
				Object objB = stack.peek();

				if (((XooNIpsIndex) objA).getIndexNo() == ((XooNIpsIndex) objB)
						.getIndexNo()) {
					stack.pop();
					// Stackの最後まで来ていたらHit
					if (stack.empty() == true) {
						return items[i];
					} else {
						// Child TreeItems are created lazily by the viewer. Expanding this element
						// one level first makes items[i].getItems() return real children for the
						// recursive search.
						xoonipsIndexTreeViewer.expandToLevel(objA, 1);
						item = findTreeItemFromTreeViewer(items[i], stack);
						if (item != null) {
							return item;
						}

					}
				}

			}

		}

		return null;
	}

	/**
	 * 指定されたItem固有の画面を構築します．
	 *
	 * @param xnpItem
	 *            Item指定
	 */
	private void initItemView(XooNIpsItem xnpItem) {

		// Rebuilds the form from scratch. Old controls and label images are disposed and the
		// content shrinks to zero, so the scroller does not keep the old extent. A new
		// controlDataHT is created before initItemFields runs, because every helper seeds it. The
		// final setSize to the preferred size (SWT.DEFAULT in both directions) gives the scroller
		// its scroll range.
		disposeControls(this.detailComposite);
		this.detailComposite.layout(true, true);
		this.detailComposite.setSize(this.detailComposite.computeSize(-1, -1));
		this.detailComposite.setSize(new Point(0, 0));
		if (controlDataHT != null) {
			controlDataHT.clear();
			controlDataHT = null;
		}
		controlDataHT = new Hashtable<String, Object>();
		initItemFields(detailComposite, xnpItem);
		this.detailComposite.layout(true, true);
		this.detailComposite.setSize(this.detailComposite.computeSize(-1, -1));
	}

	/**
	 * Creates one form row: a grey label cell 100 pixels wide holding the field's display name,
	 * and an editing cell 300 pixels wide that is returned for the caller to fill. A required
	 * field gets " *" appended, so a required field displayed as "Title" reads "Title *". If the
	 * item type cannot supply the name, the raw field name is shown instead.
	 */
	private Composite createField(Composite parent,
			XooNIpsItemType xnpItemType, String fieldName) {

		//Field全体のコンポーネント
		Composite fieldComp = new Composite(parent, SWT.NULL);
		GridLayout fieldLayout = new GridLayout(2, false);
		fieldLayout.marginWidth = 0;
		fieldLayout.marginHeight = 0;
		fieldLayout.verticalSpacing = 0;
		fieldLayout.horizontalSpacing = 0;
		fieldComp.setLayout(fieldLayout);
		fieldComp.setLayoutData(new GridData(GridData.FILL_BOTH));

		// 罫線コンポーネント
		Color darkColor = XoonipsLink2Plugin.newColor(null, 0xde, 0xe3, 0xe7);

		Composite labelGroupComp = new Composite(fieldComp, SWT.NULL);
		GridLayout labelGroupLayout = new GridLayout(1, false);
		labelGroupLayout.marginWidth = 2;
		labelGroupLayout.verticalSpacing = 0;
		labelGroupLayout.horizontalSpacing = 0;
		labelGroupComp.setLayout(labelGroupLayout);
		GridData labelGroupData = new GridData(GridData.FILL_BOTH);
		labelGroupData.widthHint = 100;
		labelGroupComp.setLayoutData(labelGroupData);
		labelGroupComp.setBackground(darkColor);

		// Label構成
		Label keyLabel = new Label(labelGroupComp, SWT.NULL);
		GridData keyLabelData = new GridData(GridData.FILL_HORIZONTAL);
		keyLabel.setLayoutData(keyLabelData);
		keyLabel.setBackground(darkColor);

		try {
			// カラム名ではなくカラムに対応する表示名をGUI上に表示する。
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

		// 入力Composite
		Composite editGroupComp = new Composite(fieldComp, SWT.NULL);
		GridLayout editGroupLayout = new GridLayout(1, false);
		editGroupLayout.verticalSpacing = 1;
		editGroupLayout.horizontalSpacing = 1;
		editGroupComp.setLayout(editGroupLayout);
		GridData editGroupData = new GridData(GridData.FILL_BOTH);
		editGroupData.widthHint = 300;

		editGroupComp.setLayoutData(editGroupData);

		// 水色
		Color lightColor = XoonipsLink2Plugin.newColor(null, 0xe9, 0xe9, 0xe9);
		editGroupComp.setBackground(lightColor);

		return editGroupComp;
	}

	/**
	 * 複数ラインのための入力フィールドを作成します
	 * 日本語等の2バイト以上の文字が入っていることを想定
	 * @param parent
	 * @param xnpItem
	 * @param xnpItemType
	 * @param fieldName
	 * @param outHT
	 */
	private void createStringWideArea(Composite parent, XooNIpsItem xnpItem,
			XooNIpsItemType xnpItemType, String fieldName,
			Hashtable<String, Object> outHT) {

		// Always uses the multi-line, scrolling text box whatever the value's length, unlike
		// createStringArea, which picks the style by length.
		Composite editGroupComp = createField(parent, xnpItemType, fieldName);

		Color lightColor = XoonipsLink2Plugin.newColor(null, 0xe9, 0xe9, 0xe9);

		try {
			String value = xnpItem.getValue(fieldName);
			// The value must be in outHT before createEditStringPart runs, because that method
			// reads its initial text from the table rather than from a parameter.
			outHT.put(fieldName, value);
			createEditStringPart(editGroupComp, lightColor, fieldName, outHT,
					true);
			editGroupComp.layout();
		} catch (XooNIpsException excp) {
			excp.printStackTrace();
		} catch (Exception excp) {
			excp.printStackTrace();
		}
	}

	/**
	 * 値を指定し，ひとつのフィールドを作成します
	 * @param parent
	 * @param value
	 * @param xnpItemType
	 * @param fieldName
	 * @param outHT
	 */
	private void createStringArea(Composite parent, String value,
			XooNIpsItemType xnpItemType, String fieldName,
			Hashtable<String, Object> outHT) {

		Composite editGroupComp = createField(parent, xnpItemType, fieldName);

		Color lightColor = XoonipsLink2Plugin.newColor(null, 0xe9, 0xe9, 0xe9);

		try {
			// Takes the value from the caller rather than from the item, so initItemFields can
			// pass an adjusted value (the creation date parts with "0" mapped to empty). Values
			// longer than 127 characters get the multi-line box: a 128-character value is wide, a
			// 127-character one is not. A null value keeps the single-line style.
			outHT.put(fieldName, value);
			boolean isWide = false;
			if (value != null) {
				isWide = value.length() > 127;
			}
			createEditStringPart(editGroupComp, lightColor, fieldName, outHT,
					isWide);
			editGroupComp.layout();
		} catch (Exception excp) {
			excp.printStackTrace();
		}
	}

	/**
	 * ひとつのフィールドを作成します
	 * @param parent
	 * @param xnpItem
	 * @param xnpItemType
	 * @param fieldName
	 * @param outHT
	 */
	private void createStringArea(Composite parent, XooNIpsItem xnpItem,
			XooNIpsItemType xnpItemType, String fieldName,
			Hashtable<String, Object> outHT) {

		Composite editGroupComp = createField(parent, xnpItemType, fieldName);

		Color lightColor = XoonipsLink2Plugin.newColor(null, 0xe9, 0xe9, 0xe9);

		try {
			// Same as the overload above, except that the value is read from the item, so a read
			// failure leaves the row without an input box and the field without an outHT entry.
			String value = xnpItem.getValue(fieldName);
			outHT.put(fieldName, value);
			boolean isWide = false;
			if (value != null){
				isWide = value.length() > 127;
			}
			createEditStringPart(editGroupComp, lightColor, fieldName, outHT, isWide);
			editGroupComp.layout();
		} catch (XooNIpsException excp) {
			excp.printStackTrace();
		} catch (Exception excp) {
			excp.printStackTrace();
		}
	}

	private void createMultiStringArea(Composite parent, XooNIpsItem xnpItem,
			XooNIpsItemType xnpItemType, String fieldName,
			Hashtable<String, Object> outHT) {
		Composite editGroupComp = createField(parent, xnpItemType, fieldName);

		Color lightColor = XoonipsLink2Plugin.newColor(null, 0xe9, 0xe9, 0xe9);

		try {
			// The list goes into outHT before it is filled, and the same list object is later
			// attached to the table. The table's buttons therefore change the very instance
			// UploadXooNIpsItem reads. Each stored value is trimmed before display, and a null
			// item yields an empty list.
			ArrayList<String> al = new ArrayList<String>();
			outHT.put(fieldName, al);

			if (xnpItem != null) {
				for (int n = 0; n < xnpItem.getCount(fieldName); n++) {
					String value = xnpItem.getValue(fieldName, n);
					al.add(value.trim());
				}
			}
			createEditStringMultiPart(editGroupComp, lightColor, al);
			editGroupComp.layout();
		} catch (Exception excp) {
			excp.printStackTrace();
		}
	}

	/**
	 * itemを指定し，ひとつのreadoly(description)フィールドを作成します
	 * @param parent
	 * @param xnpItem
	 * @param xnpItemType
	 * @param fieldName
	 */
	private void createReadStringArea(Composite parent, XooNIpsItem xnpItem,
			XooNIpsItemType xnpItemType, String fieldName) {

		// Read-only rows put nothing into outHT, so these fields never reach UploadXooNIpsItem.
		Composite editGroupComp = createField(parent, xnpItemType, fieldName);

		Color lightColor = XoonipsLink2Plugin.newColor(null, 0xe9, 0xe9, 0xe9);

		try {

			String value = xnpItem.getValue(fieldName);
			createReadStringPart(editGroupComp, lightColor, value);
			editGroupComp.layout();
		} catch (XooNIpsException excp) {
			excp.printStackTrace();
		} catch (Exception excp) {
			excp.printStackTrace();
		}
	}

	/**
	 * 値をもとに，ひとつのreadoly(description)フィールドを作成します
	 * @param parent
	 * @param value
	 * @param xnpItemType
	 * @param fieldName
	 */
	private void createReadStringArea(Composite parent, String value,
			XooNIpsItemType xnpItemType, String fieldName) {

		Composite editGroupComp = createField(parent, xnpItemType, fieldName);

		Color lightColor = XoonipsLink2Plugin.newColor(null, 0xe9, 0xe9, 0xe9);

		try {
			createReadStringPart(editGroupComp, lightColor, value);
			editGroupComp.layout();
		} catch (Exception excp) {
			excp.printStackTrace();
		}
	}

	/**
	 * 日付のフィールドを作成します
	 * @param parent
	 * @param xnpItem
	 * @param xnpItemType
	 * @param fieldName
	 * @param format
	 * @param outHT
	 */
	private void createDateArea(Composite parent, XooNIpsItem xnpItem,
			XooNIpsItemType xnpItemType, String fieldName, String format,
			Hashtable<String, Object> outHT) {
		// The stored Calendar is formatted with the given pattern in the default locale; without a
		// Calendar, the raw stored string is used. The field is kept in outHT as a String, which
		// UploadXooNIpsItem parses back with StringToCalendar and compares using isSameDateText.
		Composite editGroupComp = createField(parent, xnpItemType, fieldName);

		Color lightColor = XoonipsLink2Plugin.newColor(null, 0xe9, 0xe9, 0xe9);

		try {
			Calendar srcCal = xnpItem.getDateValue(fieldName);

			String value = null;
			if (srcCal != null) {
				// Calendarから変換
				DateFormat myformat = new SimpleDateFormat(format);
				value = myformat.format(srcCal.getTime());
			} else {
				value = xnpItem.getValue(fieldName);
			}

			outHT.put(fieldName, value);
			createEditStringPart(editGroupComp, lightColor, fieldName, outHT,
					false);

			editGroupComp.layout();
		} catch (XooNIpsException excp) {
			excp.printStackTrace();
		} catch (Exception excp) {
			excp.printStackTrace();
		}
	}

	/**
	 * Read Only　（description)の日付フィールドを作ります．
	 * フォーマットを指定できます．
	 * @param parent
	 * @param xnpItem
	 * @param xnpItemType
	 * @param fieldName
	 * @param format
	 */
	private void createReadDateArea(Composite parent, XooNIpsItem xnpItem,
			XooNIpsItemType xnpItemType, String fieldName, String format) {
		// Formats with Locale.US, so month abbreviations in the "MMM" pattern come out in English
		// whatever the system locale.
		Composite editGroupComp = createField(parent, xnpItemType, fieldName);

		Color lightColor = XoonipsLink2Plugin.newColor(null, 0xe9, 0xe9, 0xe9);

		try {

			Calendar srcCal = xnpItem.getDateValue(fieldName);
			String value = null;
			if (srcCal != null) {
				// Calendarから変換
				DateFormat myformat = new SimpleDateFormat(format, Locale.US);
				value = myformat.format(srcCal.getTime());
			} else {
				value = xnpItem.getValue(fieldName);
			}
			createReadStringPart(editGroupComp, lightColor, value);
			editGroupComp.layout();
		} catch (Exception excp) {
			excp.printStackTrace();
		}
	}

	/**
	 * フィールドを作成します（codtrol部分）
	 * @param parent
	 * @param xnpItem
	 * @param xnpItemType
	 * @param fieldName
	 * @param outHT
	 */
	private void createDateArea(Composite parent, XooNIpsItem xnpItem,
			XooNIpsItemType xnpItemType, String fieldName,
			Hashtable<String, Object> outHT) {
		// Edits the date through month and day combos and a year box. A missing stored date starts
		// from the current time. The Calendar put into outHT is the object the three controls
		// change, so UploadXooNIpsItem receives the edited date as a Calendar without any parsing.
		Composite editGroupComp = createField(parent, xnpItemType, fieldName);

		Color lightColor = XoonipsLink2Plugin.newColor(null, 0xe9, 0xe9, 0xe9);

		try {

			Calendar srcCal = xnpItem.getDateValue(fieldName);

			if (srcCal == null) {
				Date theDay = new java.util.Date();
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
	 * 選択肢から値を選ばせるためのフィールドを作成します．
	 * @param parent
	 * @param xnpItem
	 * @param xnpItemType
	 * @param fieldName
	 * @param outHT
	 */
	private void createOptionsArea(Composite parent, XooNIpsItem xnpItem,
			XooNIpsItemType xnpItemType, String fieldName,
			Hashtable<String, Object> outHT) {
		// A read-only combo shows the display names, while outHT holds the internal option name at
		// the same position, so the two arrays must be parallel. For "lang", a null or empty
		// language defaults to "eng". If no option name equals the stored value, the combo starts
		// with nothing selected and outHT keeps the stored value until a choice is made.
		Composite editGroupComp = createField(parent, xnpItemType, fieldName);

		try {
			String value = "";

			if (fieldName.equals("lang")) {
				value = xnpItem.getLang();
				if (value == null) {
					value = "eng";
				}
				if (value.length() == 0) {
					value = "eng";
				}
			} else {
				value = xnpItem.getValue(fieldName);
			}

			outHT.put(fieldName, value);

			// optionのvalueを定義する．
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
			valueCombo.setData("fieldName", fieldName);
			valueCombo.setData("outHT", outHT);
			valueCombo.setData("OptionNames", optionNames);
			valueCombo.addSelectionListener(new SelectionListener() {
				public void widgetDefaultSelected(SelectionEvent e) {
				}

				public void widgetSelected(SelectionEvent e) {
					Combo selCombo = (Combo) e.getSource();
					String fldName = (String) selCombo.getData("fieldName");
					@SuppressWarnings("unchecked")
					Hashtable<String, Object> optionOutHT = (Hashtable<String, Object>) selCombo
							.getData("outHT");
					String[] optNames = (String[]) selCombo
							.getData("OptionNames");
					int idx = selCombo.getSelectionIndex();
					// Translates the selected position back into the internal option name. For
					// example, choosing the third display name stores optNames[2].
					optionOutHT.put(fldName, optNames[idx]);
				}
			});
		} catch (Exception excp) {
			excp.printStackTrace();
		}

		editGroupComp.layout();
	}

	/**
	 * Read only の　select　を作成しています．option
	 * のnameからテーブルカラムを表示せずに手ごろな説明に直しています。
	 * @param parent
	 * @param value
	 * @param xnpItemType
	 * @param fieldName
	 */
	private void createReadOptionsArea(Composite parent, String value,
			XooNIpsItemType xnpItemType, String fieldName) {
		// Shows the display name that matches the stored option name. A value that matches no
		// option is shown unchanged.
		Composite editGroupComp = createField(parent, xnpItemType, fieldName);

		Color lightColor = XoonipsLink2Plugin.newColor(null, 0xe9, 0xe9, 0xe9);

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

			int style;
			style = SWT.MULTI | SWT.READ_ONLY | SWT.WRAP;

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
	 * 「日付」または「時刻」にあたる部分のSWTを作成します。
	 *
	 * @param parent
	 *            親Composite
	 * @param color
	 *            色
	 * @param srcCal
	 *            データ
	 */
	private void createEditDatePart(Composite parent, Color color,
			Calendar srcCal) {
		// The month combo, the day combo and the year box all hold the same Calendar through
		// setData and change it directly. Month positions 0 to 11 match Calendar.MONTH, and day
		// position n stands for day n + 1.
		Composite dateComp = new Composite(parent, SWT.NULL);
		GridLayout dateLayout = new GridLayout(3, false);
		dateLayout.verticalSpacing = 1;
		dateLayout.horizontalSpacing = 1;
		dateComp.setLayout(dateLayout);
		GridData dateData = new GridData(GridData.FILL_BOTH);
		dateComp.setLayoutData(dateData);
		dateComp.setBackground(color);

		String[] monthString = { "Jan", "Feb", "Mar", "Apr", "May", "Jun",
				"Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };

		// Combo(月)
		Combo monthCombo = new Combo(dateComp, SWT.READ_ONLY);
		monthCombo.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_CENTER));
		monthCombo.setItems(monthString);
		monthCombo.select(srcCal.get(Calendar.MONTH));
		monthCombo.setData(srcCal);

		monthCombo.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			// The day is moved to 1 before the month changes, so a lenient Calendar cannot roll
			// into the following month, and it is then clamped to the new month's length. Example:
			// day 31 with a switch to a month whose actual maximum is 30 ends as day 30, and the
			// day combo selects position 29.
			public void widgetSelected(SelectionEvent e) {
				Combo combo = (Combo) e.getSource();
				try {
					Calendar cal = (Calendar) combo.getData();
					int day = cal.get(Calendar.DAY_OF_MONTH);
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

		// Combo（日）
		Combo dayCombo = new Combo(dateComp, SWT.READ_ONLY);
		dayCombo.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_CENTER));

		String[] dayString = new String[31];
		for (int i = 0; i < 31; i++) {
			dayString[i] = String.valueOf(i + 1);
		}

		dayCombo.setItems(dayString);
		dayCombo.select(srcCal.get(Calendar.DAY_OF_MONTH) - 1);
		dayCombo.setData(srcCal);
		// The month listener finds the day combo through this key. The combo is created after the
		// month combo, which is why the listener checks it for null.
		monthCombo.setData("dayCombo", dayCombo);

		dayCombo.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {
				Combo combo = (Combo) e.getSource();
				try {
					Calendar cal = (Calendar) combo.getData();
					// Writes the chosen day unchanged; the month is not changed here.
					cal.set(Calendar.DAY_OF_MONTH, combo.getSelectionIndex() + 1);
				} catch (Exception e1) {
				}
			}
		});

		// テキストボックス(年)
		Text yearText = new Text(dateComp, SWT.BORDER);
		yearText.setLayoutData(new GridData());
		yearText.setEditable(true);
		yearText.setText(String.valueOf(srcCal.get(Calendar.YEAR)));

		yearText.setData(srcCal);
		// Each insertion is checked character by character. An empty insertion, such as a
		// deletion, passes through unchanged because the loop does not run.
		yearText.addVerifyListener(new VerifyListener() {
			public void verifyText(final VerifyEvent event) {
				String text = event.text;
				char[] str = event.text.toCharArray();
				for (int i = 0; i < str.length; i++) {
					if (Character.isDigit(str[i]) == false) {
						text = null;
						break;
					}
				}
				event.text = text;
			}
		});

		// Text that does not parse as a number, including an empty box, throws inside the try and
		// leaves the Calendar's year as it was.
		yearText.addModifyListener(new ModifyListener() {
			public void modifyText(final ModifyEvent event) {
				Text text = (Text) event.getSource();
				try {
					String year = text.getText();
					int value = Integer.valueOf(year).intValue();
					Calendar cal = (Calendar) text.getData();
					cal.set(Calendar.YEAR, value);
				} catch (Exception e) {
				}
			}
		});

	}

	/**
	 * キーワード（複数）を編集するためのSWTを作成します．
	 *
	 * @param parent
	 *            親Composite
	 * @param color
	 *            色
	 * @param al
	 *            相関SWT結合のための配列
	 */
	private void createEditStringMultiPart(Composite parent, Color color,
			ArrayList<String> al) {

		// Builds a one-column table beside add, del, up and down buttons. Every button reaches the
		// table through setData, and the table reaches the shared list the same way. After any
		// change, a handler clears the list and copies all row texts back in table order, so the
		// list mirrors the table.
		Composite comp = new Composite(parent, SWT.NULL);
		GridLayout compLayout = new GridLayout(2, false);
		compLayout.marginWidth = 0;
		compLayout.marginHeight = 0;

		comp.setLayout(compLayout);
		comp.setLayoutData(new GridData(GridData.FILL_BOTH));
		if (color != null) {
			comp.setBackground(color);
		}

		// テーブルを作成
		Table table = new Table(comp, SWT.FULL_SELECTION | SWT.BORDER
				| SWT.V_SCROLL | SWT.H_SCROLL);
		GridData tableData = new GridData(GridData.FILL_BOTH);
		tableData.heightHint = 100;
		table.setLayoutData(tableData);
		table.setLinesVisible(true);

		// テーブルカラム追加
		// 列1： 名前
		TableColumn tc = new TableColumn(table, SWT.LEFT, 0);
		tc.setText("");
		// Keeps the single column 5 pixels narrower than the table's bounds, so no horizontal
		// scrollbar appears. Tables 5 pixels wide or less are left alone.
		table.addControlListener(new ControlListener() {
			public void controlResized(ControlEvent e) {
				Table table = (Table) e.getSource();
				TableColumn tc = table.getColumn(0);
				Rectangle re = table.getBounds();
				if (re.width > 5) {
					tc.setWidth(re.width - 5);
				}
			}

			public void controlMoved(ControlEvent e) {
			}
		});

		for (int n = 0; n < al.size(); n++) {
			TableItem item = new TableItem(table, SWT.NONE);
			item.setText(al.get(n));
		}
		table.setData(al);

		table.addSelectionListener(new SelectionListener() {

			public void widgetSelected(SelectionEvent e) {
			}

			public void widgetDefaultSelected(SelectionEvent e) {
			}

		});

		Composite actioncomp = new Composite(comp, SWT.NULL);
		GridLayout actionLayout = new GridLayout(1, false);
		actionLayout.verticalSpacing = 1;
		actioncomp.setLayout(actionLayout);
		actioncomp.setLayoutData(new GridData(GridData.FILL_VERTICAL));
		if (color != null) {
			actioncomp.setBackground(color);
		}

		// 追加ボタン

		Button addButton = new Button(actioncomp, SWT.PUSH);
		addButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		addButton.setText("add");
		if (color != null) {
			addButton.setBackground(color);
		}
		addButton.setData(table);
		addButton.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			// Appends an empty row and opens an in-place text editor on it. The list is copied
			// from the table only when the text changes, so an added row that is never typed in
			// stays out of the list until another button copies the table again.
			public void widgetSelected(SelectionEvent e) {
				Button btn = (Button) e.getSource();
				Table table = (Table) btn.getData();
				String value = "";
				TableItem item = new TableItem(table, SWT.NONE);
				item.setText(value);

				// 編集へ
				TableEditor editor = new TableEditor(table);
				Text text = new Text(table, SWT.NONE);
				text.setText(value);
				text.setData("item", item);
				text.setData("editor", editor);
				text.addModifyListener(new ModifyListener() {
					public void modifyText(ModifyEvent e) {
						Text txt = (Text) e.getSource();
						TableItem item = (TableItem) txt.getData("item");
						item.setText(txt.getText());

						// テーブルの内容を配列へ反映する．
						Table tbl = item.getParent();
						@SuppressWarnings("unchecked")
						ArrayList<String> al = (ArrayList<String>) tbl.getData();
						al.clear();
						TableItem[] tableItems = tbl.getItems();
						for (int n = 0; n < tableItems.length; n++) {
							al.add(tableItems[n].getText());
						}
					}
				});
				// Losing focus writes the final text to the row and disposes both the text and its
				// editor. A later add therefore creates a fresh editor rather than reusing this
				// one.
				text.addListener(SWT.FocusOut, new Listener() {
					public void handleEvent(Event e) {
						Text txt = (Text) e.widget;
						TableEditor editor = (TableEditor) txt.getData("editor");
						TableItem item = (TableItem) txt.getData("item");
						item.setText(txt.getText());
						txt.dispose();
						editor.dispose();
					}
				});

				text.selectAll();
				text.setFocus();

				editor.horizontalAlignment = SWT.LEFT;
				editor.grabHorizontal = true;
				editor.setEditor(text, item, 0);
			}
		});

		// 削除ボタン

		Button delButton = new Button(actioncomp, SWT.PUSH);
		delButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		delButton.setText("del");
		if (color != null) {
			delButton.setBackground(color);
		}
		delButton.setData(table);
		delButton.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {
				Button btn = (Button) e.getSource();
				Table table = (Table) btn.getData();
				// Removes all selected rows and then copies the remaining rows into the list. With
				// no selection, the list is still copied again but does not change.
				TableItem[] items = table.getSelection();
				for (int n = 0; n < items.length; n++) {
					items[n].dispose();
				}

				// テーブルの内容を配列へ反映する．
				@SuppressWarnings("unchecked")
				ArrayList<String> al = (ArrayList<String>) table.getData();
				al.clear();
				TableItem[] tableItems = table.getItems();
				for (int n = 0; n < tableItems.length; n++) {
					al.add(tableItems[n].getText());
				}
			}
		});

		// 上へボタン

		Button upButton = new Button(actioncomp, SWT.PUSH);
		upButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		upButton.setText("up");
		if (color != null) {
			upButton.setBackground(color);
		}
		upButton.setData(table);
		upButton.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {
				Button btn = (Button) e.getSource();
				Table table = (Table) btn.getData();
				// Moves the first selected row up by swapping texts with the row above, so the
				// TableItems stay in place. Example: rows a, b, c with c selected become a, c, b.
				// The top row, at index 0, does not move.
				TableItem[] items = table.getSelection();
				if (items.length == 0) {
					return;
				}
				// 一番最初の選択項目を取り出す．
				TableItem item = items[0];
				int index = table.indexOf(item);
				if (index <= 0) {
					return;
				}
				TableItem item2 = table.getItem(index - 1);

				String sitem = item.getText();
				item.setText(item2.getText());
				item2.setText(sitem);

				// テーブルの内容を配列へ反映する．
				@SuppressWarnings("unchecked")
				ArrayList<String> al = (ArrayList<String>) table.getData();
				al.clear();
				TableItem[] tableItems = table.getItems();
				for (int n = 0; n < tableItems.length; n++) {
					al.add(tableItems[n].getText());
				}

				table.update();
			}
		});

		// 下へボタン

		Button downButton = new Button(actioncomp, SWT.PUSH);
		downButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		downButton.setText("down");
		downButton.setData(table);
		if (color != null) {
			downButton.setBackground(color);
		}
		downButton.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {
				Button btn = (Button) e.getSource();
				Table table = (Table) btn.getData();
				// Moves the last selected row down by swapping texts with the row below. The
				// bottom row (index equal to itemCount - 1) and a row whose index cannot be found
				// do not move.
				TableItem[] items = table.getSelection();
				if (items.length == 0) {
					return;
				}
				// 一番最後の選択項目を取り出す．
				TableItem item = items[items.length - 1];
				int index = table.indexOf(item);
				if (index < 0) {
					return;
				}
				if (index >= (table.getItemCount() - 1)) {
					return;
				}
				TableItem item2 = table.getItem(index + 1);
				String sitem = item.getText();
				item.setText(item2.getText());
				item2.setText(sitem);

				// テーブルの内容を配列へ反映する．
				@SuppressWarnings("unchecked")
				ArrayList<String> al = (ArrayList<String>) table.getData();
				al.clear();
				TableItem[] tableItems = table.getItems();
				for (int n = 0; n < tableItems.length; n++) {
					al.add(tableItems[n].getText());
				}

				table.update();
			}
		});

	}

	/**
	 * 文字列1行入力単位をフィールドとして作成します．
	 * @param parent
	 * @param lightColor
	 * @param fieldName
	 * @param outHT
	 * @param isWide
	 */
	private void createEditStringPart(Composite parent, Color lightColor,
			String fieldName, Hashtable<String, Object> outHT, boolean isWide) {

		// テキストボックス
		GridData textData = new GridData(GridData.FILL_HORIZONTAL
				| GridData.VERTICAL_ALIGN_CENTER);
		// A wide field gets a wrapping, scrolling box 100 pixels high; any other field gets a
		// single-line bordered box.
		int style = 0;
		if (isWide) {
			style = SWT.MULTI | SWT.V_SCROLL | SWT.WRAP | SWT.BORDER;
			textData.heightHint = 100;
		} else {
			style = SWT.BORDER;
		}

		// 入力Composite
		Text valueText = new Text(parent, style);
		valueText.setLayoutData(textData);
		valueText.setEditable(true);

		// The initial text comes from outHT, so the caller must put the field's value there first.
		// The modify listener later overwrites that same entry on every keystroke.
		String value = (String) outHT.get(fieldName);
		valueText.setText(value);
		valueText.setData("fieldName", fieldName);
		valueText.setData("outHT", outHT);
		// バリデートは今はない．

		valueText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent event) {
				Text txt = (Text) event.getSource();
				String fldName = (String) txt.getData("fieldName");
				@SuppressWarnings("unchecked")
				Hashtable<String, Object> outHT = (Hashtable<String, Object>) txt
						.getData("outHT");
				String value = txt.getText();
				outHT.put(fldName, value);
			}
		});
	}

	/**
	 * 文字列1行表示単位をフィールドとして作成します．
	 * @param parent
	 * @param color
	 * @param srcValue
	 */
	private void createReadStringPart(Composite parent, Color color,
			final String srcValue) {
		// テキストボックス
		GridData textData = new GridData(GridData.FILL_BOTH
				| GridData.VERTICAL_ALIGN_CENTER);
		// Values longer than 128 characters get a scrollbar, a height of 100 pixels and the
		// default background, because the color is dropped. Shorter values wrap at the cell's
		// background. A null value throws on length(), and every caller wraps this call in a catch
		// that prints the exception.
		int style = 0;
		if (srcValue.length() > 128) {
			style = SWT.MULTI | SWT.READ_ONLY | SWT.V_SCROLL | SWT.WRAP;
			textData.heightHint = 100;
			color = null;
		} else {
			style = SWT.MULTI | SWT.READ_ONLY | SWT.WRAP;
		}

		// 入力Composite
		Text valueText = new Text(parent, style);
		valueText.setLayoutData(textData);
		if (color != null) {
			valueText.setBackground(color);
		}
		valueText.setText(srcValue);
	}

	/**
	 * ファイルダウンロード権限に該当する時に選択肢をつくります．
	 * @param parent
	 * @param xnpItem
	 * @param xnpItemType
	 * @param fieldName
	 * @param outHT
	 */
	private void createFileDownloadRuleArea(Composite parent,
			XooNIpsItem xnpItem, XooNIpsItemType xnpItemType, String fieldName,
			Hashtable<String, Object> outHT) {

		// Only the two download fields get radio buttons, stored as "0" or "1". Any other field
		// name leaves an empty editing cell. A stored value other than "0" or "1" selects neither
		// button and stays in outHT until one is clicked.
		Composite editGroupComp = createField(parent, xnpItemType, fieldName);

		if (fieldName.equals("detail_field.attachment_dl_limit")) {
			try {
				// A null stored value throws on equals below, so the row keeps whatever buttons
				// were already created, and outHT keeps the value put just above.
				String value = xnpItem.getValue(fieldName);
				outHT.put(fieldName, value);

				// Everyone
				Button everyoneButton = new Button(editGroupComp, SWT.RADIO);

				everyoneButton.setData("outHT", outHT);
				everyoneButton.setData("fieldName", fieldName);
				everyoneButton.setText("Everyone");
				everyoneButton.setSelection(value.equals("0"));

				everyoneButton.addSelectionListener(new SelectionListener() {
					public void widgetDefaultSelected(SelectionEvent e) {
					}

					public void widgetSelected(SelectionEvent e) {
						Button sender = (Button) e.getSource();
						@SuppressWarnings("unchecked")
						Hashtable<String, Object> outHT = (Hashtable<String, Object>) sender
								.getData("outHT");
						String fieldName = (String) sender
								.getData("fieldName");
						outHT.put(fieldName, "0");
					}

				});

				// login user
				Button loginUserButton = new Button(editGroupComp, SWT.RADIO);

				loginUserButton.setData("outHT", outHT);
				loginUserButton.setData("fieldName", fieldName);
				loginUserButton.setText("Login User");
				loginUserButton.setSelection(value.equals("1"));

				loginUserButton.addSelectionListener(new SelectionListener() {
					public void widgetDefaultSelected(SelectionEvent e) {
					}

					public void widgetSelected(SelectionEvent e) {
						Button sender = (Button) e.getSource();
						@SuppressWarnings("unchecked")
						Hashtable<String, Object> outHT = (Hashtable<String, Object>) sender
								.getData("outHT");
						String fieldName = (String) sender
								.getData("fieldName");
						outHT.put(fieldName, "1");
					}

				});

			} catch (Exception excp) {
				excp.printStackTrace();
			}
		} else if (fieldName.equals("detail_field.attachment_dl_notify")) {
			try {
				String value = xnpItem.getValue(fieldName);
				outHT.put(fieldName, value);

				// no
				Button noButton = new Button(editGroupComp, SWT.RADIO);

				noButton.setData("outHT", outHT);
				noButton.setData("fieldName", fieldName);
				noButton.setText("No");
				noButton.setSelection(value.equals("0"));

				noButton.addSelectionListener(new SelectionListener() {
					public void widgetDefaultSelected(SelectionEvent e) {
					}

					public void widgetSelected(SelectionEvent e) {
						Button sender = (Button) e.getSource();
						@SuppressWarnings("unchecked")
						Hashtable<String, Object> outHT = (Hashtable<String, Object>) sender
								.getData("outHT");
						String fieldName = (String) sender
								.getData("fieldName");
						outHT.put(fieldName, "0");
					}

				});

				// Yes
				Button yesButton = new Button(editGroupComp, SWT.RADIO);

				yesButton.setData("outHT", outHT);
				yesButton.setData("fieldName", fieldName);
				yesButton.setText("Yes");
				yesButton.setSelection(value.equals("1"));

				yesButton.addSelectionListener(new SelectionListener() {
					public void widgetDefaultSelected(SelectionEvent e) {
					}

					public void widgetSelected(SelectionEvent e) {
						Button sender = (Button) e.getSource();
						@SuppressWarnings("unchecked")
						Hashtable<String, Object> outHT = (Hashtable<String, Object>) sender
								.getData("outHT");
						String fieldName = (String) sender
								.getData("fieldName");
						outHT.put(fieldName, "1");
					}

				});

			} catch (Exception excp) {
				excp.printStackTrace();
			}

		}
		editGroupComp.layout();
	}

	/**
	 * ファイルダウンロード権限に該当する時に選択肢をつくります．リードオンリー
	 * @param parent
	 * @param value
	 * @param xnpItemType
	 * @param fieldName
	 */
	private void createReadFileDownloadRuleArea(Composite parent,
			String value, XooNIpsItemType xnpItemType, String fieldName) {

		// Read-only form of the same two fields: "0" shows the first label, and any other value
		// shows the second.
		Composite editGroupComp = createField(parent, xnpItemType, fieldName);

		Color lightColor = XoonipsLink2Plugin.newColor(null, 0xe9, 0xe9, 0xe9);

		if (fieldName.equals("detail_field.attachment_dl_limit")) {
			try {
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
	 * 権利追加のためのSWTフィールド
	 * @param parent
	 * @param xnpItem
	 * @param xnpItemType
	 * @param outHT
	 */
	private void createRightsArea(Composite parent, XooNIpsItem xnpItem,
			XooNIpsItemType xnpItemType, Hashtable<String, Object> outHT) {
		// Reads the four rights-related values and builds one combined row. If any read fails, the
		// row is missing and none of the four fields get an outHT entry.
		try {
			String useccStr = xnpItem.getValue("detail_field.use_cc");
			String cccommercialuseStr = xnpItem
					.getValue("detail_field.cc_commercial_use");
			String ccmodificationStr = xnpItem
					.getValue("detail_field.cc_modification");
			String rightsStr = xnpItem.getValue("detail_field.rights");
			createRightsArea(parent, rightsStr, useccStr, cccommercialuseStr,
					ccmodificationStr, xnpItemType, outHT);

		} catch (XooNIpsException excp) {
			excp.printStackTrace();
		} catch (Exception excp) {
			excp.printStackTrace();
		}
	}

	/**
	 * [ボタン：　○ Some rights reserved: The resource is made available under an open copyright policy] ラジオ
	 *  - if checked
	 * 　Allow commercial uses of your resource?
	 * Allow modifications of your resource? の権利設定を入れます．
	 *
	 * @param parent
	 * @param rightsStr
	 * @param useccStr
	 * @param cccommercialuseStr
	 * @param ccmodificationStr
	 * @param xnpItemType
	 * @param outHT
	 */
	private void createRightsArea(Composite parent, String rightsStr,
			String useccStr, String cccommercialuseStr,
			String ccmodificationStr, XooNIpsItemType xnpItemType,
			Hashtable<String, Object> outHT) {
		// All four values go into outHT up front, so UploadXooNIpsItem compares them even when
		// nothing is clicked. Radio buttons are exclusive only within the parent that holds them.
		// The two top choices share editGroupComp, the commercial-use Yes and No share
		// commercialuseComp, and the three modification choices share modificationComp. The
		// sub-choices stay enabled whichever top choice is selected.
		Composite editGroupComp = createField(parent, xnpItemType,
				"detail_field.rights");

		Color lightColor = XoonipsLink2Plugin.newColor(null, 0xe9, 0xe9, 0xe9);

		// ○ Some rights reserved
		outHT.put("detail_field.use_cc", useccStr);
		Button SomeRightsReservedButton = new Button(editGroupComp, SWT.RADIO);
		SomeRightsReservedButton.setText("Some rights reserved");
		// use_cc "1" selects this button and "0" selects the all-rights button further down; any
		// other value selects neither.
		SomeRightsReservedButton.setSelection(useccStr.equals("1"));
		SomeRightsReservedButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		SomeRightsReservedButton.setData("outHT", outHT);
		SomeRightsReservedButton.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {
				Button sender = (Button) e.getSource();
				@SuppressWarnings("unchecked")
				Hashtable<String, Object> outHT = (Hashtable<String, Object>) sender
						.getData("outHT");
				outHT.put("detail_field.use_cc", "1");
			}

		});

		// - if checked
		// Allow commercial uses of your resource?
		// Allow modifications of your resource?

		Composite ccComp = new Composite(editGroupComp, SWT.NULL);
		GridLayout ccLayout = new GridLayout(1, false);
		ccLayout.marginWidth = 30;
		ccLayout.marginHeight = 5;
		ccComp.setLayout(ccLayout);
		ccComp
				.setLayoutData(new GridData(GridData.FILL_BOTH));
		ccComp.setBackground(lightColor);

		Label label = new Label(ccComp, SWT.NORMAL);
		label.setText("Allow commercial uses of your resource?");
		label.setBackground(lightColor);

		Composite commercialuseComp = new Composite(ccComp, SWT.NULL);
		GridLayout commercialLayout = new GridLayout(1, false);
		commercialLayout.marginWidth = 20;
		commercialLayout.marginHeight = 0;
		commercialuseComp.setLayout(commercialLayout);
		commercialuseComp.setLayoutData(new GridData(GridData.FILL_BOTH));
		commercialuseComp.setBackground(lightColor);

		outHT.put("detail_field.cc_commercial_use", cccommercialuseStr);
		Button yesButton = new Button(commercialuseComp, SWT.RADIO);
		yesButton.setText("Yes");
		// Commercial use is stored as "1" for Yes and "0" for No.
		yesButton.setSelection(cccommercialuseStr.equals("1"));
		yesButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		yesButton.setData("outHT", outHT);
		yesButton.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {
				Button sender = (Button) e.getSource();
				@SuppressWarnings("unchecked")
				Hashtable<String, Object> outHT = (Hashtable<String, Object>) sender
						.getData("outHT");
				outHT.put("detail_field.cc_commercial_use", "1");
			}
		});

		Button noButton = new Button(commercialuseComp, SWT.RADIO);
		noButton.setText("No");
		noButton.setSelection(cccommercialuseStr.equals("0"));
		noButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		noButton.setData("outHT", outHT);
		noButton.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {
				Button sender = (Button) e.getSource();
				@SuppressWarnings("unchecked")
				Hashtable<String, Object> outHT = (Hashtable<String, Object>) sender
						.getData("outHT");
				outHT.put("detail_field.cc_commercial_use", "0");
			}

		});

		Label commercialLabel = new Label(ccComp, SWT.NORMAL);
		commercialLabel.setText("Allow modifications of your resource?");
		commercialLabel.setBackground(lightColor);

		Composite modificationComp = new Composite(ccComp, SWT.NULL);
		GridLayout modificationLayout = new GridLayout(1, false);
		modificationLayout.marginWidth = 20;
		modificationLayout.marginHeight = 0;
		modificationComp.setLayout(modificationLayout);
		modificationComp.setLayoutData(new GridData(GridData.FILL_BOTH));
		modificationComp.setBackground(lightColor);

		outHT.put("detail_field.cc_modification", ccmodificationStr);

		Button modificationYesButton = new Button(modificationComp, SWT.RADIO);
		modificationYesButton.setText("Yes");
		// Modification is stored as "2" for Yes, "1" for share alike and "0" for No, so the button
		// order here does not follow the numeric order.
		modificationYesButton.setSelection(ccmodificationStr.equals("2"));
		modificationYesButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		modificationYesButton.setData("outHT", outHT);
		modificationYesButton
				.addSelectionListener(new SelectionListener() {
					public void widgetDefaultSelected(SelectionEvent e) {
					}

					public void widgetSelected(SelectionEvent e) {
						Button sender = (Button) e.getSource();
						@SuppressWarnings("unchecked")
						Hashtable<String, Object> outHT = (Hashtable<String, Object>) sender
								.getData("outHT");
						outHT.put("detail_field.cc_modification", "2");
					}

				});

		Button shareButton = new Button(modificationComp, SWT.RADIO);
		shareButton.setText("Yes, as long as others share alike");
		shareButton.setSelection(ccmodificationStr.equals("1"));
		shareButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		shareButton.setData("outHT", outHT);
		shareButton.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {
				Button sender = (Button) e.getSource();
				@SuppressWarnings("unchecked")
				Hashtable<String, Object> outHT = (Hashtable<String, Object>) sender
						.getData("outHT");
				outHT.put("detail_field.cc_modification", "1");
			}

		});

		Button modificationNoButton = new Button(modificationComp, SWT.RADIO);
		modificationNoButton.setText("No");
		modificationNoButton.setSelection(ccmodificationStr.equals("0"));
		modificationNoButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		modificationNoButton.setData("outHT", outHT);
		modificationNoButton.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {
				Button sender = (Button) e.getSource();
				@SuppressWarnings("unchecked")
				Hashtable<String, Object> outHT = (Hashtable<String, Object>) sender
						.getData("outHT");
				outHT.put("detail_field.cc_modification", "0");
			}

		});

		// ○ All rights reserved
		Button AllrightsReservedButton = new Button(editGroupComp, SWT.RADIO);
		AllrightsReservedButton.setText("All rights reserved");
		AllrightsReservedButton.setSelection(useccStr.equals("0"));
		AllrightsReservedButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		AllrightsReservedButton.setData("outHT", outHT);
		AllrightsReservedButton.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {
				Button sender = (Button) e.getSource();
				@SuppressWarnings("unchecked")
				Hashtable<String, Object> outHT = (Hashtable<String, Object>) sender
						.getData("outHT");
				outHT.put("detail_field.use_cc", "0");
			}

		});

		Composite rightsComp = new Composite(editGroupComp, SWT.NULL);
		GridLayout rightsLayout = new GridLayout(1, false);
		rightsLayout.marginWidth = 30;
		rightsLayout.marginHeight = 0;
		rightsComp.setLayout(rightsLayout);
		rightsComp.setLayoutData(new GridData(GridData.FILL_BOTH));
		rightsComp.setBackground(lightColor);

		outHT.put("detail_field.rights", rightsStr);

		String rights = rightsStr;
		// With use_cc "1" the box starts empty, while outHT still holds the stored rights text
		// from the line above until the user types. An untouched box therefore uploads the stored
		// text unchanged.
		if (useccStr.equals("1")) {
			rights = "";
		}

		// テキストボックス
		int style = 0;
		GridData rightsTextData = new GridData(GridData.FILL_HORIZONTAL
				| GridData.VERTICAL_ALIGN_CENTER);
		style = SWT.MULTI | SWT.V_SCROLL | SWT.WRAP | SWT.BORDER;
		rightsTextData.heightHint = 100;

		// 入力Composite
		Text rightsText = new Text(rightsComp, style);
		rightsText.setLayoutData(rightsTextData);
		rightsText.setEditable(true);

		rightsText.setText(rights);
		rightsText.setData("outHT", outHT);
		// バリデートは今はない．

		rightsText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent event) {
				Text txt = (Text) event.getSource();
				@SuppressWarnings("unchecked")
				Hashtable<String, Object> outHT = (Hashtable<String, Object>) txt
						.getData("outHT");
				String value = txt.getText();
				outHT.put("detail_field.rights", value);
			}
		});

	}

	/**
	 * FILEフィールドをつくります．
	 * @param parent
	 * @param xnpItem
	 * @param xnpItemType
	 * @param fieldName
	 * @param outHT
	 */
	private void createChangeFileArea(Composite parent, XooNIpsItem xnpItem,
			XooNIpsItemType xnpItemType, String fieldName,
			Hashtable<String, Object> outHT) {

		// Loads only the first stored file, if any, as the old file and keeps the whole state in
		// an XnpFileData in outHT. The button handler changes that object in place, and
		// UploadXooNIpsItem applies it to the item.
		Composite editGroupComp = createField(parent, xnpItemType, fieldName);

		Color lightColor = XoonipsLink2Plugin.newColor(null, 0xe9, 0xe9, 0xe9);

		try {

			XnpFileData xnpFileData = new XnpFileData();

			if (xnpItem.getCount(fieldName) > 0) {
				XooNIpsFile xnpFile = xnpItem.getFile(fieldName, 0);
				xnpFileData.addOld(xnpFile);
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
	 * BINRAYフィールドを処理します．
	 * @param parent
	 * @param color
	 * @param isRequired
	 * @param xnpFileData
	 */
	private void createChangeFilePart(Composite parent, Color color,
			boolean isRequired, XnpFileData xnpFileData) {

			// Builds a button and a file-name label. A required field keeps a "Select File" button
			// that replaces the current file. An optional field switches between "Delete File",
			// shown when an old file exists, and "Select File". The label is attached to the
			// button only at the end of this method; the listener looks it up on each click, so it
			// is there by the time any click happens.
			Composite composite = new Composite(parent, SWT.NULL);
			GridLayout gridLayout = new GridLayout(2, false);
			composite.setLayout(gridLayout);
			composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			if (color != null) {
				composite.setBackground(color);
			}
			Button button = new Button(composite, SWT.PUSH);
			if (isRequired){
				button.setText("Select File");
			}
			else{
				if (xnpFileData.oldFiles.size() == 0){
					button.setText("Select File");
				}
				else{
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
						String isRequired = (String) button
								.getData("isRequired");
						Label label = (Label) button.getData("Label");
						if (isRequired.equals("true")) {
							FileDialog dialog = new FileDialog(detailComposite
									.getShell(), SWT.OPEN);
							String path = dialog.open();
							if (path != null) {
								// path の容量チェックを行う．
								long maxFileSize = xoonipsConnection
										.getXooNIpsSession()
										.getMaximumFileSize();
								maxFileSize = maxFileSize * 1000L;

								File file = new File(path);
								if (maxFileSize >= file.length()) {
									// The current old file is removed first, or else the first new
									// file, before the chosen file is added. A required field
									// therefore never gathers more than one pending replacement.
									XooNIpsFile o = null;
									if (xnpFileData.oldFiles.size() > 0) {
										o = xnpFileData.oldFiles.get(0);
									}
									if ((o == null) && (xnpFileData.newFiles.size() > 0)) {
										o = xnpFileData.newFiles.get(0);
									}
									if (o != null) {
										xnpFileData.delete(o);
									}
									xnpFileData.addNew(new XooNIpsFile(file,	file.getName()));
									label.setText(file.getName());
								} else {
									MessageDialog.openWarning(detailComposite
											.getShell(), "File",
											"The file size is too big to upload.");
								}
							}
						} else {
							// The button text tells which mode the optional field is in.
							// Confirming the delete removes the old file, or else the first new
							// file, and turns the button back into "Select File".
							if (((Button)e.getSource()).getText().equals("Delete File")){
								boolean ans = MessageDialog.openQuestion(detailComposite
										.getShell(), "Delete File",
										"May I delete a file from this item?");
								if (ans) {
									XooNIpsFile o = null;
									if (xnpFileData.oldFiles.size() > 0) {
										o = xnpFileData.oldFiles.get(0);
									}
									if ((o == null) && (xnpFileData.newFiles.size() > 0)) {
										o = xnpFileData.newFiles.get(0);
									}
									if (o != null) {
										xnpFileData.delete(o);
									}
									label.setText("");
									button.setText("Select File");
								}

							}
							else{
								FileDialog dialog = new FileDialog(detailComposite
										.getShell(), SWT.OPEN);
								String path = dialog.open();
								// In optional select mode, nothing is removed before the new file
								// is added, and the button then offers "Delete File".
								if (path != null) {
									// path の容量チェックを行う．
									File file = new File(path);
									long maxFileSize = xoonipsConnection
											.getXooNIpsSession()
											.getMaximumFileSize();
									maxFileSize = maxFileSize * 1000L;
									if (maxFileSize >= file.length()) {
										xnpFileData.addNew(new XooNIpsFile(file,
												file.getName()));
										label.setText(file.getName());
										button.setText("Delete File");
									} else {
										MessageDialog
												.openWarning(detailComposite
														.getShell(), "File",
														"The file size is too big to upload.");
									}

								}
							}

						}
					} catch (XooNIpsException e1) {
						MessageDialog.openWarning(detailComposite.getShell(), "File",
								"The file could not be attached.");
					} catch (Exception e1) {
						MessageDialog.openWarning(detailComposite.getShell(), "File",
								"The file could not be attached.");
					}
				}
			});

			Label label = new Label(composite, SWT.NULL);
			label.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			// Shows the first old file's name. If getFileName throws, the label is left empty.
			if (xnpFileData.oldFiles.size() == 0) {
				label.setText("");
			} else {
				String filename = "";
				XooNIpsFile xnpFile = xnpFileData.oldFiles.get(0);
				try {
					filename = xnpFile.getFileName();
				} catch (Exception e) {
				}
				label.setText(filename);
			}
			if (color != null) {
				label.setBackground(color);
			}
			button.setData("Label", label);
		}

	/**
	 * 与えらえたアイテムのフィールド初期化を行います．
	 * @param parent
	 * @param xnpItem
	 */
	private void initItemFields(Composite parent, XooNIpsItem xnpItem) {
		// Routes each field of the item type to a builder by field type, then by name. A failure
		// to read hasOptions, the field type or readOnly falls back to false, "" or false, and an
		// empty type ends in the final branch as an editable or read-only text. Fields handled
		// elsewhere produce no row: item_id, indexes and related_to, the three rights subfields
		// (covered by the use_cc row), the preview file and the listed detail ID fields.
		XooNIpsItemType xnpItemType = xnpItem.getItemType();
		String[] fieldNames = xnpItemType.getFieldNames();
		for (int i = 0; i < fieldNames.length; i++) {

			String fieldName = fieldNames[i];

			boolean hasOptions = false;
			try {
				hasOptions = xnpItemType.hasOptions(fieldName);
			} catch (XooNIpsException e) {
			}

			String fieldType = "";
			try {
				fieldType = xnpItemType.getFieldType(fieldName);
			} catch (XooNIpsException e) {
			}
			boolean readOnly = false;
			try {
				readOnly = xnpItemType.isReadOnly(fieldName);
			} catch (XooNIpsException e) {
			}

			// 文字列の場合
			if (fieldType.equals("STRING")) {
				// ////////////////////////////////////////
				// なにもしない
				// ////////////////////////////////////////
				if (fieldName.equals("item_id")
						|| fieldName.equals("indexes")
						|| fieldName.equals("related_to")) {

					// ////////////////////////////////////////
					// itemtype
					// ////////////////////////////////////////
				} else if (fieldName.equals("itemtype")) {
					// The item type's title is shown instead of the stored item type value.
					String value = xnpItemType.getTitle();
					createReadStringArea(parent, value, xnpItemType, fieldName);
				// ////////////////////////////////////////
				// ユーザ名
				// ////////////////////////////////////////
				} else if (fieldName.equals("username")) {
					createReadStringArea(parent, xnpItem, xnpItemType, fieldName);

				// ////////////////////////////////////////
				// タイトル
				// ////////////////////////////////////////
				} else if (fieldName.equals("titles")) {
					createStringArea(parent, xnpItem, xnpItemType, fieldName, controlDataHT);

				// ////////////////////////////////////////
				// 説明
				// ////////////////////////////////////////
				} else if (fieldName.equals("comment")) {
					createStringWideArea(parent, xnpItem, xnpItemType, fieldName, controlDataHT);

				// ////////////////////////////////////////
				// Readme
				// ////////////////////////////////////////
				} else if (fieldName.equals("detail_field.readme")) {
					createStringWideArea(parent, xnpItem, xnpItemType, fieldName, controlDataHT);
				// ////////////////////////////////////////
				// 公開年
				// ////////////////////////////////////////
				} else if (fieldName.equals("creation_year")
						|| fieldName.equals("creation_month")
						|| fieldName.equals("creation_mday")) {
					// Each creation date part uses "0" to mean not set. It is shown as an empty
					// box, and UploadXooNIpsItem applies the same mapping when comparing.
					try {
						String value = xnpItem.getValue(fieldName);
						if (value.equals("0")) {
							value = "";
						}
						createStringArea(parent, value, xnpItemType, fieldName, controlDataHT);
					} catch (XooNIpsException excp) {
						excp.printStackTrace();
					} catch (Exception excp) {
						excp.printStackTrace();
					}

				} else if (fieldName.equals("detail_field.use_cc")) {
					// Rights（完全に手動
					createRightsArea(parent, xnpItem, xnpItemType, controlDataHT);
				// ////////////////////////////////////////
				// ファイルライセンス
				// ////////////////////////////////////////
				} else if (fieldName.equals("detail_field.rights")
						|| fieldName.equals("detail_field.cc_commercial_use")
						|| fieldName.equals("detail_field.cc_modification")) {
					// Rights の中で手動で扱うのでここは skip します．
				} else if (fieldName
						.equals("detail_field.attachment_dl_limit")) {
					// ////////////////////////////////////////
					// ファイルダウンロード権限
					// ////////////////////////////////////////
					createFileDownloadRuleArea(parent, xnpItem, xnpItemType, fieldName, controlDataHT);
				} else if (fieldName
						.equals("detail_field.attachment_dl_notify")) {
					// ////////////////////////////////////////
					// ファイルダウンロード通知
					// ////////////////////////////////////////

					createFileDownloadRuleArea(parent, xnpItem, xnpItemType, fieldName, controlDataHT);
				} else {

					// Editable strings with options become a combo. Those without options become a
					// list table when the type says the field is multiple, and a text box
					// otherwise. If isMultiple throws, no row is built for the field.
					if (readOnly == false) {
						if (hasOptions == true) {
							// ////////////////////////////////////////
							// 選択必要なもの
							// ////////////////////////////////////////
							createOptionsArea(parent, xnpItem, xnpItemType, fieldName, controlDataHT);
							// ////////////////////////////////////////
							// 文字列入力
							// ////////////////////////////////////////
						} else {

							// 複数キーワードの処理
							try {
								if (xnpItemType.isMultiple(fieldName) == true) {
									createMultiStringArea(parent, xnpItem, xnpItemType, fieldName,controlDataHT);
								} else {
									createStringArea(parent, xnpItem, xnpItemType, fieldName, controlDataHT);
								}
							} catch (XooNIpsException e) {
							}
						}

					} else { // String READ ONLY
						// Read-only detail fields named in the chain below get no row. Any other
						// read-only field gets a read-only text.
						if (fieldName.startsWith("detail_field.")) {
							// 各種IDのフィールドは表示しない．
							if(fieldNames[i].equals("detail_field.book_id") ){
							}else if(fieldNames[i].equals("detail_field.conference_id") ){
							}else if(fieldNames[i].equals("detail_field.data_id") ){
							}else if(fieldNames[i].equals("detail_field.files_id") ){
							}else if(fieldNames[i].equals("detail_field.memo_id") ){
							}else if(fieldNames[i].equals("detail_field.model_id") ){
							}else if(fieldNames[i].equals("detail_field.paper_id") ){
							}else if(fieldNames[i].equals("detail_field.presentation_id") ){
							}else if(fieldNames[i].equals("detail_field.simulator_id") ){
							}else if(fieldNames[i].equals("detail_field.stimulus_id") ){
							}else if(fieldNames[i].equals("detail_field.tool_id") ){
							}else if(fieldNames[i].equals("detail_field.url_id")){
							}else{
								// ////////////////////////////////////////
								// 文字列入力 何も出来ない．
								// ////////////////////////////////////////
								createReadStringArea(parent, xnpItem, xnpItemType, fieldName);
							}
						} else {
							createReadStringArea(parent, xnpItem, xnpItemType, fieldName);
						}
					}
				}

				// ////////////////////////////////////////
				// DATE TYPE
				// ////////////////////////////////////////
			} else if (fieldType.equals("DATE")) {

				// creation_date is edited as a four-digit year string. The two conference dates
				// use the month, day and year controls. Other editable dates become "yyyy-MM-dd"
				// strings, and read-only dates are shown as "MMM d, yyyy HH:mm:ss".
				if (fieldName.equals("creation_date")) {
					// Issued Year
					createDateArea(parent, xnpItem, xnpItemType, fieldName, "yyyy", controlDataHT);
				} else if (fieldName.equals("detail_field.conference_from")) {
					// 年月日のスタイルのまま．
					createDateArea(parent, xnpItem, xnpItemType, fieldName, controlDataHT);
				} else if (fieldName.equals("detail_field.conference_to")) {
					// 年月日のスタイルのまま
					createDateArea(parent, xnpItem, xnpItemType, fieldName, controlDataHT);
				} else {
					if (readOnly == false) {

						// DATE入力 Note. HH::MM:SSは未対応．
						createDateArea(parent, xnpItem, xnpItemType,fieldName, "yyyy-MM-dd", controlDataHT);

					} else {
						// readonly DATE
						createReadDateArea(parent, xnpItem, xnpItemType, fieldName,"MMM d, yyyy HH:mm:ss");
					}
				}

				// ////////////////////////////////////////
				// File TYPE
				// ////////////////////////////////////////
			} else if (fieldType.equals("FILE")) {
				if (fieldName.equals("detail_field.preview")) {
					// preview はここでは扱わない
				} else {
					// ////////////////////////////////////////
					// FILE BINARY TYPE
					// ////////////////////////////////////////
					createChangeFileArea(parent, xnpItem, xnpItemType, fieldName,controlDataHT);
				}

			} else {
				// その他の型
				if (readOnly == false) {
					// 複数キーワードの処理
					try {
						if (xnpItemType.isMultiple(fieldName) == true) {
							createMultiStringArea(parent, xnpItem, xnpItemType,
									fieldName, controlDataHT);
						}
						else {
							createStringArea(parent, xnpItem, xnpItemType, fieldName, controlDataHT);
						}
					} catch (XooNIpsException e) {
					}
				} else {
					createReadStringArea(parent, xnpItem, xnpItemType, fieldName);
				}
			}
		}

	}

	/**
	 * 更新されたアイテムをアップロードします．
	 * @param xnpItem
	 * @param outHT
	 * @return 成功したときtrue
	 */
	private boolean UploadXooNIpsItem(XooNIpsItem xnpItem, Hashtable<String, Object> outHT) {
		// Goes through every controlDataHT entry in the order the Hashtable yields, writing values
		// that differ onto the item and setting update. Each write changes the item in place, so
		// entries written before a later false return stay on the item. The method returns true
		// when nothing changed (nothing is sent) or when the send succeeds, and false after a
		// failed check or a reported exception.
		try {
			boolean update = false;

			Set<String> keyset = outHT.keySet();

			Iterator<String> it = keyset.iterator();

			while (it.hasNext()) {

				// xnpItem Tag
				String fieldName = it.next();

				// Read-only fields are skipped, even if a helper put an entry for them.
				if (xnpItem.isReadOnly(fieldName) == false) {
					if (fieldName.equals("creation_year")
							|| fieldName.equals("creation_month")
							|| fieldName.equals("creation_mday")) {
						// 公開年月日は "0" を未入力として比較する．
						try {
							// "0" on either side counts as empty, so a stored "0" compared with an
							// empty box is no change. An edited "0" is written as an empty string.
							String src = xnpItem.getValue(fieldName);
							if (src.equals("0")) {
								src = "";
							}
							Object obj = outHT.get(fieldName);
							if (obj != null && obj instanceof String) {
								String dst = (String) obj;
								if (dst.equals("0")) {
									dst = "";
								}
								if (src.equals(dst) == false) {
									xnpItem.putValue(fieldName, dst);
									System.out.println("Update:" + fieldName);
									update = true;
								}
							}
						} catch (XooNIpsException excp) {
							excp.printStackTrace();
						} catch (Exception excp) {
							excp.printStackTrace();
						}
					} else {

						if (xnpItem.isMultiple(fieldName) == false) {
							// 文字列型の処理（１行のみ）
							if (xnpItem.getFieldType(fieldName).equals("STRING")) {

								Object obj = outHT.get(fieldName);
								if (obj != null) {
									// A String entry is written only when it differs from the
									// stored value.
									if (obj instanceof String) {

										String dst = (String) obj;
										String src = xnpItem.getValue(fieldName);
										if (src.equals(dst) == false) {

											xnpItem.putValue(fieldName, dst);

											System.out.println("Update:" + fieldName);
											update = true;
										}

									} else if (obj instanceof ArrayList) {
										// String型を複数化した
										@SuppressWarnings("unchecked")
										ArrayList<String> al = (ArrayList<String>) obj;

										// For a required field, one empty entry anywhere in the
										// list makes the whole upload return false at once, before
										// this field is written.
										if (xnpItem.isRequired(fieldName) == true) {
											int count = al.size();
											for (int n = 0; n < al.size(); n++) {
												String dst = al.get(n);
												if (dst.length() == 0) {
													return false;
												}
											}

										}
										// 数が同じか判定する．
										int count = xnpItem.getCount(fieldName);
										int gap = al.size() - count;
										if (gap >= 0) {
											// alの数だけ処理
											int n = 0;
											for (; n < count; n++) {

												String src = xnpItem.getValue(
														fieldName, n);
												String dst = al.get(n);

												if (src.equals(dst) == false) {
													xnpItem.replaceValue(fieldName,
																	     n, dst);

													System.out.println("Update:" + fieldName);
													update = true;
												}

											}
											for (; n < al.size(); n++) {
												String dst = al.get(n);
												try {
													// A failed add is printed and still counts as an
													// update, so the send goes ahead with whatever
													// values the item holds.
													xnpItem.addValue(fieldName, dst);
												} catch (XooNIpsException xnpExcp) {
													xnpExcp.printStackTrace();
												}

												System.out.println("Update:" + fieldName);
												update = true;
											}
										} else {
											// 値を置き換える
											for (int n = 0; n < al.size(); n++) {

												String src = xnpItem.getValue(
														fieldName, n);
												String dst = al.get(n);

												if (src.equals(dst) == false) {

													xnpItem.replaceValue(fieldName,
																	     n, dst);
													System.out.println("Update:" + fieldName);
													update = true;
												}
											}

											// 規定数を超える場合は削除する．
											for (int n = count - 1; al.size() <= n; n--) {
												xnpItem.removeValue(fieldName, n);

												System.out.println("Update:"
																+ fieldName);
												update = true;
											}
										}
									}
								}
							} else if (xnpItem.getFieldType(fieldName)
									.equals("DATE")) {

								// A String entry is parsed with StringToCalendar, and a Calendar
								// entry comes from the combo editor and is used as is. Any other
								// type leaves dstCal null, and the field is skipped.
								Calendar dstCal = null;

								Object obj = outHT.get(fieldName);
								if (obj != null) {
									if (obj instanceof String) {
										// 文字列型の日付だった場合
										String dst =(String) obj;
										dstCal = StringToCalendar(dst);
									} else if (obj instanceof Calendar) {
										dstCal = (Calendar) obj;
									}

									Calendar srcCal = xnpItem
											.getDateValue(fieldName);
									// A date is written only when both the stored and edited dates
									// exist, Calendar.equals differs and an edited string differs
									// from the stored date in the editor's pattern, so an
									// unparsable or unedited string or an item with no date is
									// skipped.
									if (srcCal != null && dstCal!=null
											&& !(obj instanceof String && isSameDateText(srcCal, (String) obj))) {
										if (srcCal.equals(dstCal) == false) {
											xnpItem.putDateValue(fieldName,
													dstCal);
											System.out.println("Update:"
													+ fieldName);
											update = true;
										}
									}
								}

							} else if (xnpItem.getFieldType(fieldName).equals(
									"FILE")) {

								Object obj = outHT.get(fieldName);
								if (obj != null) {
									if (obj instanceof XnpFileData) {
										// Every stored file for which findOld returns true is
										// removed, walking from the last index down so that
										// removals do not shift the files still to be checked.
										// Each pending new file is then added. Example: with one
										// stored file that findOld matches and one new file, the
										// item ends with just the new file.
										XnpFileData dstXnpFileData = (XnpFileData) obj;

										// old を xnpitemからnullにするもの
										int fileCount = xnpItem
												.getCount(fieldName);
										for (int i = fileCount - 1; i >= 0; i--) {
											XooNIpsFile srcXnpFile = xnpItem
													.getFile(fieldName, i);
											boolean found = dstXnpFileData
													.findOld(srcXnpFile);
											if (found == true) {
												xnpItem.removeFile(fieldName,
														i);
												System.out.println("Update:"
														+ fieldName);
												update = true;
											}
										}
										// new を xnpitemに登録するもの
										for (int i = 0; i < dstXnpFileData.newFiles
												.size(); i++) {
											xnpItem
													.addFile(
															fieldName,
															dstXnpFileData.newFiles
																	.get(i));
											System.out
													.println("Update:"
															+ fieldName);
											update = true;
										}

									}
								}

							}

						} else {
							// 複数化
							if (xnpItem.getFieldType(fieldName).equals("STRING")) {

								Object obj = outHT.get(fieldName);
								if (obj != null) {
									if (obj instanceof String) {

										String src = xnpItem.getValue(fieldName);
										String dst = (String) obj;

										if (src.equals(dst) == false) {
											xnpItem.putValue(fieldName, dst);
											System.out.println("Update:"
																+ fieldName);
											update = true;
										}

									} else if (obj instanceof ArrayList) {
										// String型を複数化した
										@SuppressWarnings("unchecked")
										ArrayList<String> al = (ArrayList<String>) obj;

										if (xnpItem.isRequired(fieldName) == true) {
											int count = al.size();
											for (int n = 0; n < al.size(); n++) {
												String dst = al.get(n);
												if (dst.length() == 0) {
													return false;
												}
											}

										}
										// 数が同じか判定する．
										int count = xnpItem.getCount(fieldName);
										int gap = al.size() - count;
										if (gap >= 0) {
											// alの数だけ処理
											int n = 0;
											for (; n < count; n++) {

												String src = xnpItem.getValue(
														fieldName, n);
												String dst = al.get(n);

												if (src.equals(dst) == false) {
													xnpItem.replaceValue(fieldName,
																	     n, dst);

													System.out.println("Update:" + fieldName);
													update = true;
												}

											}
											for (; n < al.size(); n++) {
												String dst = al.get(n);
												try {
													xnpItem.addValue(fieldName, dst);
												} catch (XooNIpsException xnpExcp) {
													xnpExcp.printStackTrace();
												}

												System.out.println("Update:"+fieldName);
												update = true;
											}
										} else {
											// 値を置き換える
											for (int n = 0; n < al.size(); n++) {

												String src = xnpItem.getValue(
														fieldName, n);
												String dst = al.get(n);

												if (src.equals(dst) == false) {

													xnpItem.replaceValue(fieldName,
																	     n, dst);
													System.out.println("Update:"
																    + fieldName);
													update = true;
												}
											}

											// 規定数を超える場合は削除する．
											for (int n = count - 1; al.size() <= n; n--) {
												xnpItem.removeValue(fieldName, n);

												System.out.println("Update:"+ fieldName);
												update = true;
											}
										}
									}
								}

							}

						}

					}
				}

			}

			// Index チェック
			if (updateIndex == true) {
				// Replaces the item's indexes with the checked index numbers, in list order. An
				// empty list yields an empty array, which the required-field check below reports
				// if indexes is required.
				int[] indexes = new int[xnpIndexArrayList.size()];
				for (int i = 0; i < xnpIndexArrayList.size(); i++) {
					XooNIpsIndex xnpIndex = xnpIndexArrayList.get(i);
					indexes[i] = xnpIndex.getIndexNo();
				}
				xnpItem.setIndexes(indexes);
				update = true;
			}

			// Checks required fields only when something changed. Each missing field is logged and
			// its display name added to notDefinedFields, joined by ", " (for example "Title,
			// Index"). Any miss returns false before isReadyToSend or the send.
			if (update == true) {
				// ////////////////////////////////////////
				// データ送信の直前で検証する．
				// ////////////////////////////////////////
				boolean xoonipsItemCheck = true;
				StringBuffer notDefinedFields = new StringBuffer();

				XooNIpsItemType xnpItemType = xnpItem.getItemType();

				String[] requiredFields = xnpItemType.getRequiredFields();

				for (int n = 0; n < requiredFields.length; n++) {
					// Item が必須項目を満たしているかどうか．
					String fieldName = requiredFields[n];

					if (xnpItemType.getFieldType(fieldName).equals("STRING")) {

						if (fieldName.equals("indexes")) {
							int[] indexes = xnpItem.getIndexes();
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
									System.out.println("Not defined:"
											+ fieldName);
									xoonipsItemCheck = false;

								}
							}
						} else if (fieldName.equals("itemtype") || fieldName.equals("related_to")) {
							// あらかじめチェックから落とす
						} else {
							// Only the first value of a required string is checked, and a field
							// with no values is not flagged here. An exception while reading
							// counts as missing.
							try {
								int count = xnpItem.getCount(fieldName);
								if (count > 0) {
									String value = xnpItem.getValue(fieldName,
											0);

									if (value.length() == 0) {
										if (notDefinedFields.length() > 0) {
											notDefinedFields.append(", ");
										}
										notDefinedFields.append(xnpItemType
												.getDisplayName(fieldName));
										System.out.println("Not defined:"
												+ fieldName);
										xoonipsItemCheck = false;

									}
								}
							} catch (Exception excp) {
								if (notDefinedFields.length() > 0) {
									notDefinedFields.append(", ");
								}
								notDefinedFields.append(xnpItemType
										.getDisplayName(fieldName));
								System.out.println("Not defined:" + fieldName);
								xoonipsItemCheck = false;
							}
						}
					} else if (xnpItemType.getFieldType(fieldName).equals(
							"DATE")) {

						try {
							Calendar value = xnpItem.getDateValue(fieldName);
							if (value == null) {
								if (notDefinedFields.length() > 0) {
									notDefinedFields.append(", ");
								}
								notDefinedFields.append(xnpItemType
										.getDisplayName(fieldName));
								System.out.println("Not defined:" + fieldName);
								xoonipsItemCheck = false;
							}
						} catch (Exception excp) {
							if (notDefinedFields.length() > 0) {
								notDefinedFields.append(", ");
							}
							notDefinedFields.append(xnpItemType
									.getDisplayName(fieldName));
							System.out.println("Not defined:" + fieldName);
							xoonipsItemCheck = false;
						}
					} else if (xnpItemType.getFieldType(fieldName).equals(
							"FILE")) {
						// FILE
						try {
							// A required file field with no files, or whose first file is null,
							// counts as missing.
							if (xnpItem.getCount(fieldName) > 0) {
								XooNIpsFile xnpFile = xnpItem.getFile(
										fieldName, 0);
								if (xnpFile == null) {
									if (notDefinedFields.length() > 0) {
										notDefinedFields.append(", ");
									}
									notDefinedFields.append(xnpItemType
											.getDisplayName(fieldName));
									System.out.println("Not defined:"
											+ fieldName);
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
						} catch (Exception excp) {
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

				if (xoonipsItemCheck == false) {
					System.out.println("program check:" + xoonipsItemCheck);
					return false;
				}

				// 送信前チェック
				xoonipsItemCheck = xnpItem.isReadyToSend();

				if (xoonipsItemCheck == false) {
					System.out.println("isReadyToSend:" + xoonipsItemCheck);
					return false;
				}
				xoonipsConnection.getXooNIpsSession().putXooNIpsItem(xnpItem,
						true);

			}

			return true;

		} catch (XooNIpsException excp) {
			// Known fault codes 103 and 105 get the labels shown in the message text, and other
			// codes show the number itself. Each message is shown in its own warning box and also
			// printed to standard error.
			if (excp.getMessage() == "Error Server Returns Fault") {
				int count = excp.countMessage();
				for (int n = 0; n < count; n++) {
					String msg = "";
					if (excp.getCode(n) == 103) {
						msg = "Error Server Returns Fault:(ACCESS FORBIDDEN):"
								+ excp.getMessage(n);
					} else if (excp.getCode(n) == 105) {
						msg = "Error Server Returns Fault:"
								+ "(INCOMPLETE_PARAM):" + excp.getMessage(n);
					} else {
						msg = "Error Server Returns Fault:(" + excp.getCode(n)
								+ "):" + excp.getMessage(n);
					}
					MessageDialog.openWarning(this.detailComposite.getShell(),
							"Error Update Item", msg);
					System.err.println(excp.getCode(n) + ":"
							+ excp.getMessage(n));

				}
			} else {
				MessageDialog.openWarning(this.detailComposite.getShell(),
						"Error Update Item", String.valueOf(excp.getMessage()));
			}

			excp.printStackTrace();
		} catch (Exception excp) {
			// Any other exception is shown by its toString text, and the method returns false.
			MessageDialog.openWarning(this.detailComposite.getShell(),
					"Error Update Item", excp.toString());
			excp.printStackTrace();
		}
		return false;
	}

	/**
	 * Tells whether the text equals the date in one of the editable string patterns.
	 */
	private boolean isSameDateText(Calendar cal, String text) {
		// Formats the stored date with the two editable patterns, "yyyy" and "yyyy-MM-dd", in the
		// default locale and time zone. Text that matches either formatting counts as unchanged,
		// so an untouched year box or date box is not written back.
		return text.equals(new SimpleDateFormat("yyyy").format(cal.getTime()))
				|| text.equals(new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime()));
	}

	/**
	 * StringをCalendarに変えるメソッドです．
	 * @param value
	 * @return 変換できなかったときはnull
	 */
	private Calendar StringToCalendar(String value){
		// Tries four patterns, most specific first, and keeps the first that parses; a null value
		// or text that fits none gives null. Parsing stops once the pattern is satisfied, so text
		// shaped like "yyyy-MM-dd" fails the first pattern for lack of the 'T' and then parses
		// with the second. A bare four-digit year fails the first three and parses with "yyyy" as
		// midnight on the first day of that year.
		Calendar srcCal = null;
		if (value != null) {
			if (srcCal == null) {
				try {
					// 文字列から変換
					DateFormat myformat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
					java.util.Date theDay = myformat.parse(value);
					srcCal = new GregorianCalendar();
					srcCal.setTime(theDay);
				} catch (Exception ex) {
				}
			}
			if (srcCal == null) {
				try {
					// 文字列から変換
					DateFormat myformat = new SimpleDateFormat("yyyy-MM-dd");
					java.util.Date theDay = myformat.parse(value);
					srcCal = new GregorianCalendar();
					srcCal.setTime(theDay);
				} catch (Exception ex) {
				}
			}
			if (srcCal == null) {
				try {
					// 文字列から変換
					DateFormat myformat = new SimpleDateFormat("yyyy-MM");
					java.util.Date theDay = myformat.parse(value);
					srcCal = new GregorianCalendar();
					srcCal.setTime(theDay);
				} catch (Exception ex) {
				}
			}
			if (srcCal == null) {
				try {
					// 文字列から変換
					DateFormat myformat = new SimpleDateFormat("yyyy");
					java.util.Date theDay = myformat.parse(value);
					srcCal = new GregorianCalendar();
					srcCal.setTime(theDay);
				} catch (Exception ex) {
				}
			}
		}
		return srcCal;
	}
}
