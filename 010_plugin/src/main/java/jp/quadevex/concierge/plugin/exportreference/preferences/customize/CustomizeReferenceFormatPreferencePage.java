/*
 * Provides a preference page where the user builds, for each document type, a list of named
 * reference formats. Each format is an ordered row of field elements, literal text and
 * escape-sequence items, with a font, a size and per-element bold and italic.
 * setFirstDataToControls makes one ReferenceDataFormatList per type document and fills it through
 * readDoc, which queries stored referencedataformat documents by typeid. Choosing a type fills the
 * data-set combo, and choosing a format loads its element list into formatEditTableViewer as a
 * single table row with one column per element. Buttons, a context menu, double-click and drag and
 * drop edit that row through the shared elementSelectIndex. performOk runs DoSave, which deletes
 * every stored format document, writes new ones and records each type's current format.
 */
package jp.quadevex.concierge.plugin.exportreference.preferences.customize;

import java.util.ArrayList;

import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.framework.Request;
import jp.quadevex.concierge.mdocument.DomImpl;
import jp.quadevex.concierge.mdocument.TypeDomImpl;
import jp.quadevex.concierge.mdocument.TypeManager;
import jp.quadevex.concierge.plugin.customize.ReferenceDataFormat;
import jp.quadevex.concierge.plugin.customize.ReferenceDataFormatAuthorsElement;
import jp.quadevex.concierge.plugin.customize.ReferenceDataFormatDomImpl;
import jp.quadevex.concierge.plugin.customize.ReferenceDataFormatElement;
import jp.quadevex.concierge.plugin.customize.ReferenceDataFormatElementTransfer;
import jp.quadevex.concierge.plugin.customize.ReferenceDataFormatEscapeSequenceElement;
import jp.quadevex.concierge.plugin.customize.ReferenceDataFormatIdentifiersElement;
import jp.quadevex.concierge.plugin.customize.ReferenceDataFormatList;
import jp.quadevex.concierge.util.SystemUtil;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.resource.FontRegistry;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableColorProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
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
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Three viewers work together: typeTableViewer on the left, then datasetListCombo and
 * formatEditTableViewer on the right. Most handlers reach the current type and format only through
 * their selections, so the order in which those selections are set matters.
 */
public class CustomizeReferenceFormatPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {

	/**
	 * Kept so the label provider can reach the display when it builds type images for the type
	 * table.
	 */
	private Composite _parent = null;
	/**
	 * Left pane with one row per type document; each row object is a ReferenceDataFormatList.
	 */
	private TableViewer typeTableViewer = null;
	/**
	 * Lists the formats of the selected type. Its selection is the format that the font combo, the
	 * size spinner, the add actions and the width calculation read through
	 * getSelectionFormatListControl.
	 */
	private ComboViewer datasetListCombo = null;
	private Button datasetEditButton = null;
	private CheckboxTableViewer formatListTableViewerA = null;
	private Button boldButton = null;
	private Button italicButton = null;
	private Combo fontCombo = null;
	private Spinner fontSizeSpinner = null;

	/**
	 * Its input is a list that holds one element list, so the table has exactly one row; each
	 * element of that list is drawn in its own column.
	 */
	private TableViewer formatEditTableViewer = null;

	/**
	 * Column index of the element clicked in the edit row, or -1 when none is clicked. Mouse down,
	 * the add actions and drag and drop set it; loading a format and deleting reset it. The add
	 * actions insert before it when it is in range and append otherwise.
	 */
	private int elementSelectIndex = -1;

	/**
	 * Outline and fill colour pairs for the rounded boxes that the PaintItem handler draws: one
	 * pair for text items, one for field elements and one for escape-sequence items. They are
	 * created in createFormatEditTableViewer and released in dispose.
	 */
	private Color rectTextElemColor;
	private Color fillTextElemColor;
	private Color rectElemColor;
	private Color fillElemColor;
	private Color rectEscElemColor;
	private Color fillEscElemColor;

	/**
	 * The same action objects back the side buttons, the context menu and double-click, so each
	 * edit has a single code path.
	 */
	private Action addElementAction;
	private Action addStringElementAction;
	private Action deleteElementAction;
	private Action addEscapeSequenceElementAction;

	/**
	 * Their checked state mirrors the flags of the selected element; run() copies that state onto
	 * the element and refonts its cell.
	 */
	private Action boldAction;
	private Action italicAction;
	private Action underlineAction;

	private Action editElementAction;

	/**
	 * Caches fonts under their FontData string. newFont returns the fonts held here, so cell and
	 * table fonts are not disposed one by one by this page.
	 */
	private FontRegistry fontReg = new FontRegistry();

	/**
	 * Constructor for CustomizeReferenceFormatPreferencePage.
	 */
	public CustomizeReferenceFormatPreferencePage() {
		// The string is passed to PreferencePage as the page title.
		super("Customize Reference Format");
	}

	/*
	 * @see IWorkbenchPreferencePage#init(IWorkbench)
	 */
	public void init(IWorkbench workbench) {
	}

	/*
	 * @see DialogPage#dispose()
	 */
	public void dispose() {
		// Colours stay null if createContents never ran; disposeColor skips those.
		disposeColor(rectTextElemColor);
		disposeColor(fillTextElemColor);
		disposeColor(rectElemColor);
		disposeColor(fillElemColor);
		disposeColor(rectEscElemColor);
		disposeColor(fillEscElemColor);
		super.dispose();
	}

	private void disposeColor(Color color) {
		if (color != null) {
			color.dispose();
		}
	}

	/*
	 * @see boolean performOk()
	 */
	public boolean performOk() {
		// Saving happens only on OK; the page does no validation, so every press of OK rewrites
		// the stored formats.
		DoSave();

		return super.performOk();
	}

	/**
	 * Restore Defaults has no effect here, and createContents turns off the default and apply
	 * buttons.
	 */
	protected void performDefaults() {
	}

	protected void contributeButtons(Composite parent) {
		// Sets the button bar to one column and adds an Apply button. Its width is the larger of
		// the standard button width in pixels and the width its label needs.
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

		myApplyButton.setEnabled(isValid());

		applyDialogFont(parent);

	}

	/**
	 * noDefaultAndApplyButton is called before the page's buttons are built.
	 * setFirstDataToControls must run after createSettingControl, because selecting the first type
	 * writes into the combo, the font controls and the edit table.
	 */
	protected Control createContents(Composite parent) {

		noDefaultAndApplyButton();
		_parent = parent;

		Control control = createSettingControl(parent);

		setFirstDataToControls();

		return control;

	}

	private Control createSettingControl(Composite parent) {

		// The type list takes 25 percent of the width and the format editor 75 percent, as set by
		// the weights below.
		SashForm sf = new SashForm(parent, SWT.HORIZONTAL);
		sf.setLayout(new FillLayout());

		createTypeTableViewer(sf);

		createFormatComposite(sf);

		sf.setWeights(new int[] { 25, 75 });

		return sf;
	}

	protected void setFirstDataToControls() {

		// Each type document becomes one ReferenceDataFormatList, and readDoc gives it at least
		// one format by adding "Default" when nothing is stored.
		ArrayList<Document> al = TypeManager.getAllTypeDocuments(true, true, true);

		for (int i = 0; i < al.size(); i++) {
			ReferenceDataFormatList referenceDataFormatList = new ReferenceDataFormatList(al.get(i));
			typeTableViewer.add(referenceDataFormatList);
			readDoc(referenceDataFormatList);
		}

		if (al.size() > 0) {
			// Table.select fires no selection event, so the first type is loaded by calling
			// selectedTypeTableViewer directly instead of through the listener.
			typeTableViewer.getTable().deselectAll();
			typeTableViewer.getTable().select(0);
			ReferenceDataFormatList referenceDataFormatList = (ReferenceDataFormatList) typeTableViewer
			.getElementAt(0);
			selectedTypeTableViewer(referenceDataFormatList);
		}
	}

	/**
	 * Shared by all three viewers. The input must be an ArrayList, and its items become the
	 * viewer's rows or entries. The edit table's input holds a single element list, which yields
	 * one row.
	 */
	class ViewContentProvider implements IStructuredContentProvider {
		public void inputChanged(Viewer v, Object oldInput, Object newInput) {
		}

		public void dispose() {
		}

		public Object[] getElements(Object parent) {
			// A non-ArrayList input would fail this cast.
			return ((ArrayList) parent).toArray();
		}
	}

	/**
	 * Supplies text per object kind: a type name, a format name, or, for the edit row's element
	 * list, the element in the requested column. Colours return null so the defaults apply.
	 */
	class ViewLabelProvider extends LabelProvider implements ITableLabelProvider, ITableColorProvider {

		public String getColumnText(Object obj, int index) {
			if (obj instanceof ReferenceDataFormatList) {
				ReferenceDataFormatList referenceDataFormatList = (ReferenceDataFormatList) obj;
				if (index == 0) {
					return referenceDataFormatList.getTypeName();
				}
			} else if (obj instanceof ReferenceDataFormat) {
				ReferenceDataFormat format = (ReferenceDataFormat) obj;
				if (index == 0) {
					return format.getName();
				}
			} else if (obj instanceof ReferenceDataFormatElement) {
				ReferenceDataFormatElement foit = (ReferenceDataFormatElement) obj;
				if (index == 0) {
					return foit.toString();
				}
			} else if (obj instanceof ArrayList) {
				// The edit row: the column index picks the element, so the number of columns must
				// not exceed the list size. Any other kind of element gives null text.
				ArrayList<Object> al = (ArrayList) obj;
				if (al.size() > 0) {
					Object cont = al.get(index);
					if (cont instanceof String) {
						return (String) cont;
					} else if (cont instanceof ReferenceDataFormatElement) {
						return ((ReferenceDataFormatElement) cont).getViewString();
					} else if (cont instanceof ReferenceDataFormatEscapeSequenceElement) {
						return ((ReferenceDataFormatEscapeSequenceElement) cont).getViewString();
					}
				}
			}
			return null;
		}

		public Image getColumnImage(Object obj, int index) {
			if (obj instanceof ReferenceDataFormatList) {
				ReferenceDataFormatList referenceDataFormatList = (ReferenceDataFormatList) obj;
				if (index == 0) {
					// Only the type table's first column gets an image, taken from the type
					// document.
					return TypeDomImpl.getImage(referenceDataFormatList.getTypeDoc(), _parent.getShell().getDisplay());
				}
			}
			return null;
		}

		public Image getImage(Object obj) {
			return null;
		}

		public Color getBackground(Object element, int columnIndex) {
			return null;
		}

		public Color getForeground(Object element, int columnIndex) {
			return null;
		}
	}

	/**
	 * Shows formats by name in the data-set combo and falls back to toString for anything else.
	 */
	class DatasetComboViewLabelProvider extends LabelProvider {

		public String getText(Object element) {
			if (element instanceof ReferenceDataFormat) {
				ReferenceDataFormat format = (ReferenceDataFormat) element;
				return format.getName();
			}
			return element.toString();
		}
	}

	/**
	 * Builds the three-column row: label, read-only format combo, and the "..." button that edits
	 * the list of formats.
	 */
	private void createFormatListComposite(Composite parent) {

		Composite datasetComposite = new Composite(parent, SWT.NULL);
		datasetComposite.setLayout(new GridLayout(3, false));
		datasetComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Label datasetLabel = new Label(datasetComposite, SWT.NULL);
		datasetLabel.setText("Data Set");

		datasetListCombo = new ComboViewer(datasetComposite, SWT.READ_ONLY);
		datasetListCombo.getControl().setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		datasetListCombo.setLabelProvider(new DatasetComboViewLabelProvider());
		datasetListCombo.setContentProvider(new ViewContentProvider());
		// Choosing a format stores it as the selected type's current format and reloads the edit
		// table from it.
		datasetListCombo.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				IStructuredSelection selection = (IStructuredSelection) event.getSelection();
				if (selection != null) {
					Object obj = selection.getFirstElement();
					if (obj != null && obj instanceof ReferenceDataFormat) {
						ReferenceDataFormat format = (ReferenceDataFormat) obj;
						ReferenceDataFormatList referenceDataFormatList = getSelectionTypeTableViewer();
						referenceDataFormatList.setFormatListIndex(format);
						setFormatToFormatEditTableViewer(format);
					}
				}
			}
		});

		// Opens EditDatasetListDialog on the selected type's formats and merges the result back
		// into the same list object, the one the combo uses as input.
		datasetEditButton = new Button(datasetComposite, SWT.PUSH);
		datasetEditButton.setText("...");
		datasetEditButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				Button button = (Button) e.getSource();
				ReferenceDataFormatList referenceDataFormatList = getSelectionTypeTableViewer();
				@SuppressWarnings("unchecked")
				ArrayList<ReferenceDataFormat> formatList = referenceDataFormatList.getFormatList();
				EditDatasetListDialog dlg = new EditDatasetListDialog(button.getShell(), formatList,
						referenceDataFormatList.getTypeDoc());
				if (dlg.open() == Window.OK) {
					ArrayList<ReferenceDataFormat> al = dlg.getFormatList();
					// Walks backwards so removing index i does not shift entries not yet visited.
					// Each original format still in the dialog result is removed from al, so al
					// ends with only new formats. Originals missing from the result are deleted.
					// Example: original [A,B,C], result [A,C,D]. At i=2, C is found, leaving al
					// [A,D]. At i=1, B is not found, leaving formatList [A,C]. At i=0, A is found,
					// leaving al [D].
					for (int i = formatList.size() - 1; i >= 0; i--) {
						Object srcObj = formatList.get(i);
						if (al.remove(srcObj) == false) {
							formatList.remove(i);
						}
					}
					// New formats go after the survivors, which keep their original order. The
					// last one added becomes current; in the example formatList becomes [A,C,D]
					// with index 2.
					if (al.size() > 0) {
						formatList.addAll(al);
						referenceDataFormatList.setFormatListIndex(formatList.size() - 1);
					} else {
						// Only deletions: the shown format stays current if it survived, else the first.
						// With every format deleted, a "Default" one is made, as readDoc does.
						if (formatList.size() == 0) {
							formatList.add(ReferenceDataFormatList.newReferenceDataFormat("Default",
									referenceDataFormatList.getTypeDoc()));
						}
						// The combo still holds the selection it had before the dialog, because
						// this read comes before the refresh.
						int current = formatList.indexOf(getSelectionFormatListControl());
						referenceDataFormatList.setFormatListIndex(current >= 0 ? current : 0);
					}
					// Refresh first so the combo's items match the list before the index is
					// selected and the editor reloads.
					datasetListCombo.refresh();
					datasetListCombo.getCombo().select(referenceDataFormatList.getFormatListIndex());
					setFormatToFormatEditTableViewer(formatList.get(referenceDataFormatList.getFormatListIndex()));
				}
			}
		});
	}

	private void createTypeTableViewer(Composite parent) {
		// SWT.SINGLE lets only one type be selected, so getSelectionTypeTableViewer's first
		// element is the whole selection.
		typeTableViewer = new TableViewer(parent, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.BORDER);

		typeTableViewer.getControl().setLayoutData(new GridData(GridData.VERTICAL_ALIGN_FILL | GridData.FILL_BOTH));
		typeTableViewer.setContentProvider(new ViewContentProvider());
		typeTableViewer.setLabelProvider(new ViewLabelProvider());

		typeTableViewer.getTable().setHeaderVisible(true);
		TableColumn tc = new TableColumn(typeTableViewer.getTable(), SWT.LEFT, 0);
		tc.setText("Type");

		// Stretches the single "Type" column to the table's client width on every resize.
		typeTableViewer.getControl().addControlListener(new ControlAdapter() {
			public void controlResized(ControlEvent e) {
				Rectangle r = typeTableViewer.getTable().getClientArea();
				TableColumn[] col = typeTableViewer.getTable().getColumns();
				if (col.length > 0) {
					col[0].setWidth(r.width);
				}
			}
		});

		// Selecting a type loads that type's formats; selections that are not a
		// ReferenceDataFormatList are ignored.
		typeTableViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {

				IStructuredSelection selection = (IStructuredSelection) event.getSelection();

				if (selection == null) {
					return;
				} else {
					Object obj = selection.getFirstElement();
					if (obj != null && obj instanceof ReferenceDataFormatList) {
						ReferenceDataFormatList referenceDataFormatList = (ReferenceDataFormatList) obj;
						selectedTypeTableViewer(referenceDataFormatList);
					}
				}
			}
		});

	}

	/**
	 * Requires a non-empty format list and a current index inside it. readDoc provides the
	 * "Default" format, but the index read from the stored "select" attribute is used as is.
	 */
	private void selectedTypeTableViewer(ReferenceDataFormatList referenceDataFormatList) {
		@SuppressWarnings("unchecked")
		ArrayList<ReferenceDataFormat> formatList = referenceDataFormatList.getFormatList();
		datasetListCombo.setInput(formatList);
		datasetListCombo.getCombo().select(referenceDataFormatList.getFormatListIndex());
		ReferenceDataFormat format = formatList.get(referenceDataFormatList.getFormatListIndex());
		setFormatToFormatEditTableViewer(format);
	}

	/**
	 * Returns the format selected in the combo, or null when nothing is selected.
	 */
	private ReferenceDataFormat getSelectionFormatListControl() {
		ReferenceDataFormat ret = null;
		ISelection selection = datasetListCombo.getSelection();
		if (selection != null) {
			Object obj = ((IStructuredSelection) selection).getFirstElement();
			if (obj != null && obj instanceof ReferenceDataFormat) {
				ret = (ReferenceDataFormat) obj;
			}
		}
		return ret;
	}

	/**
	 * Returns the selected type row, or null when nothing is selected.
	 */
	private ReferenceDataFormatList getSelectionTypeTableViewer() {
		ReferenceDataFormatList reflist = null;
		ISelection selection = typeTableViewer.getSelection();
		if (selection != null) {
			Object obj = ((IStructuredSelection) selection).getFirstElement();
			if (obj != null && obj instanceof ReferenceDataFormatList) {
				reflist = (ReferenceDataFormatList) obj;
			}
		}
		return reflist;
	}

	/**
	 * Always returns the list shown in row 0. When the input is null it creates and installs a new
	 * input, and when the input is empty it adds an empty row, so callers can index the result
	 * without null checks.
	 */
	@SuppressWarnings("unchecked")
	private ArrayList<Object> getFormatElementListFromTableViewer() {
		ArrayList<ArrayList<Object>> pl = (ArrayList) formatEditTableViewer.getInput();
		if (pl == null) {
			pl = new ArrayList<ArrayList<Object>>();
			pl.add(new ArrayList<Object>());
			formatEditTableViewer.setInput(pl);
		} else if (pl.size() == 0) {
			pl.add(new ArrayList<Object>());
		}
		return pl.get(0);
	}

	@SuppressWarnings("unchecked")
	private void setFormatToFormatEditTableViewer(ReferenceDataFormat format) {

		// A column index from the previous format means nothing in the next one.
		elementSelectIndex = -1;

		if (format != null) {

			// The table stays hidden while its columns are disposed and rebuilt, and is shown
			// again after refresh.
			formatEditTableViewer.getTable().setVisible(false);
			TableColumn[] cols = formatEditTableViewer.getTable().getColumns();
			for (int i = 0; i < cols.length; i++) {
				cols[i].dispose();
			}
			// The outer input list is kept, and only its row 0 is replaced with the format's
			// element list.
			ArrayList<ArrayList<Object>> pl = (ArrayList) formatEditTableViewer.getInput();
			if (pl != null) {
				ArrayList<Object> elementList;
				elementList = format.getElementList();
				if (pl.size() > 0) {
					pl.set(0, elementList);
				} else {
					pl.add(elementList);
				}
			} else {
				pl = new ArrayList<ArrayList<Object>>();
				ArrayList<Object> elementList;
				elementList = format.getElementList();
				pl.add(elementList);
				formatEditTableViewer.setInput(pl);
			}

			// One centred column per element, so the label provider and the paint handler can map
			// column index to list index.
			for (int i = 0; i < getFormatElementListFromTableViewer().size(); i++) {
				new TableColumn(formatEditTableViewer.getTable(), SWT.CENTER);
			}

			String fontname = format.getFontname();
			// The font combo falls back to its first entry when the format has no font name or the
			// name is not in the list; names match ignoring case.
			fontCombo.select(0);
			if (fontname != null) {
				for (int i = 0; i < fontCombo.getItemCount(); i++) {
					if (fontCombo.getItem(i).equalsIgnoreCase(fontname)) {
						fontCombo.select(i);
						break;
					}
				}
			}
			// The spinner keeps to its 8 to 64 range, so a stored size outside it shows as the
			// nearest bound while the format keeps its own value.
			fontSizeSpinner.setSelection(format.getFontSize());

			// Bold and italic stay disabled until an element is clicked.
			boldButton.setEnabled(false);
			italicButton.setEnabled(false);

			// The table font uses the plain style, and each cell then gets its own font with the
			// element's bold and italic added. Text and escape items stay plain. getItem(0) relies
			// on the single row existing, which the input set above guarantees.
			formatEditTableViewer.getTable().setFont(newFont(null, format.getFontname(), format.getFontSize(), SWT.NORMAL));
			TableItem ti = formatEditTableViewer.getTable().getItem(0);
			for (int i = 0; i < getFormatElementListFromTableViewer().size(); i++) {
				int style = SWT.NORMAL;
				Object cont = getFormatElementListFromTableViewer().get(i);
				if (cont instanceof ReferenceDataFormatElement) {
					if (((ReferenceDataFormatElement) cont).getBold()) {
						style |= SWT.BOLD;
					}
					if (((ReferenceDataFormatElement) cont).getItalic()) {
						style |= SWT.ITALIC;
					}
				}
				ti.setFont(i, null);
				ti.setFont(i, newFont(null, format.getFontname(), format.getFontSize(), style));
			}

			// Widths are measured with the format selected in the combo, not the parameter, so
			// callers select the format in the combo before calling this method.
			setColumnWidthOnFormatEditTableViewer();

			formatEditTableViewer.refresh();
			formatEditTableViewer.getTable().setVisible(true);

		} else {
			// A null format empties the editor: columns are removed, the current row list is
			// cleared and then replaced with a fresh empty list, and the font controls are reset.
			TableColumn[] cols = formatEditTableViewer.getTable().getColumns();
			for (int i = 0; i < cols.length; i++) {
				cols[i].dispose();
			}
			getFormatElementListFromTableViewer().clear();

			ArrayList<ArrayList<Object>> pl = (ArrayList<ArrayList<Object>>) formatEditTableViewer.getInput();
			pl.set(0, new ArrayList<Object>());

			fontCombo.deselectAll();
			fontSizeSpinner.setSelection(0);

			boldButton.setEnabled(false);
			italicButton.setEnabled(false);

			formatEditTableViewer.refresh();
		}

	}

	private void createFormatComposite(Composite parent) {
		// Stacks the data-set row above the element editor in one column with 2-pixel margins.
		Composite composite = new Composite(parent, SWT.NULL);
		GridLayout gl = new GridLayout(1, false);
		gl.marginWidth = 2;
		gl.marginHeight = 2;
		composite.setLayout(gl);

		createFormatListComposite(composite);

		createFormatEditComposite(composite);

	}

	@SuppressWarnings("unchecked")
	private void createFormatEditComposite(Composite parent) {
		// Two columns: the edit table with its font group on the left, and a column of buttons on
		// the right.
		Composite formatEditComposite = new Composite(parent, SWT.NULL);
		GridLayout gl = new GridLayout(2, false);
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		formatEditComposite.setLayout(gl);
		formatEditComposite.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_FILL | GridData.FILL_BOTH));

		createFormatEditTableViewer(formatEditComposite);

		Composite actionComposite = new Composite(formatEditComposite, SWT.NULL);
		GridLayout gl1 = new GridLayout(1, false);
		gl1.marginWidth = 0;
		gl1.marginHeight = 0;
		actionComposite.setLayout(gl1);
		actionComposite.setLayoutData(new GridData(GridData.FILL_VERTICAL));

		// Each button calls its action's run(), the same code the context menu and double-click
		// use.
		Button editElementButton = new Button(actionComposite, SWT.PUSH);
		editElementButton.setText("Edit");
		editElementButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		editElementButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				editElementAction.run();
			}
		});

		Button addElementButton = new Button(actionComposite, SWT.PUSH);
		addElementButton.setText("Add Element");
		addElementButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		addElementButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				addElementAction.run();
			}
		});

		Button addTextElementButton = new Button(actionComposite, SWT.PUSH);
		addTextElementButton.setText("Add Text");
		addTextElementButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		addTextElementButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				addStringElementAction.run();
			}
		});

		Button addEscapeSequenceElementButton = new Button(actionComposite, SWT.PUSH);
		addEscapeSequenceElementButton.setText("Add CR/TAB");
		addEscapeSequenceElementButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		addEscapeSequenceElementButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				addEscapeSequenceElementAction.run();
			}
		});

		Button deleteElementButton = new Button(actionComposite, SWT.PUSH);
		deleteElementButton.setText("Delete");
		deleteElementButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		deleteElementButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				deleteElementAction.run();
			}
		});

		Group fg3 = new Group(actionComposite, SWT.NULL);
		GridLayout gl2 = new GridLayout(1, false);
		fg3.setLayout(gl2);
		fg3.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_FILL | GridData.FILL_BOTH));

		boldButton = new Button(fg3, SWT.CHECK);
		boldButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		boldButton.setText("Bold");
		// Acts only when an element is selected. It copies the check box state into boldAction and
		// runs it, so the button and the menu share one path.
		boldButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if ((elementSelectIndex >= 0 && elementSelectIndex < getFormatElementListFromTableViewer().size())) {
					boldAction.setChecked(((Button) e.getSource()).getSelection());
					boldAction.run();
				}
			}
		});
		// Disabled and unchecked until a field element is clicked.
		boldButton.setEnabled(false);
		boldButton.setSelection(false);

		italicButton = new Button(fg3, SWT.CHECK);
		italicButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		italicButton.setText("Italic");
		// Same pattern as the bold check box, applied to italic.
		italicButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if ((elementSelectIndex >= 0 && elementSelectIndex < getFormatElementListFromTableViewer().size())) {
					italicAction.setChecked(((Button) e.getSource()).getSelection());
					italicAction.run();
				}
			}
		});
		italicButton.setEnabled(false);
		italicButton.setSelection(false);

	}

	private void createFormatEditTableViewer(Composite parent) {
		Composite composite = new Composite(parent, SWT.NULL);
		GridLayout gl = new GridLayout(1, false);
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		composite.setLayout(gl);
		composite.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_FILL | GridData.FILL_BOTH));

		formatEditTableViewer = new TableViewer(composite, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.BORDER | SWT.CENTER);

		GridData gd = new GridData(GridData.VERTICAL_ALIGN_FILL | GridData.FILL_BOTH);
		// The table asks for 320 pixels of width; the grid fills the rest.
		gd.widthHint = 320;
		formatEditTableViewer.getControl().setLayoutData(gd);
		formatEditTableViewer.setContentProvider(new ViewContentProvider());
		formatEditTableViewer.setLabelProvider(new ViewLabelProvider());

		// Set the font
		formatEditTableViewer.getTable().setFont(newFont(null, ReferenceDataFormat.getDefaultFontName(), 12, SWT.NORMAL));

		// The initial input is one empty row, so a TableItem exists for every getItem(0) call
		// before a format is loaded.
		ArrayList<ArrayList<Object>> pl = new ArrayList<ArrayList<Object>>();
		ArrayList<Object> formatArray = new ArrayList<Object>();
		pl.add(formatArray);

		// Recalculate column widths on resize
		formatEditTableViewer.getControl().addControlListener(new ControlAdapter() {
			public void controlResized(ControlEvent e) {
				setColumnWidthOnFormatEditTableViewer();
			}
		});

		// The table selects whole rows, so a click is mapped to an element by testing the point
		// against each cell's bounds in row 0. A click outside every cell leaves -1. The refresh
		// repaints the boxes, because the paint handler draws the clicked element differently.
		formatEditTableViewer.getTable().addListener(SWT.MouseDown, new Listener() {
			public void handleEvent(Event event) {
				elementSelectIndex = -1;
				Point pt = new Point(event.x, event.y);
				TableItem ti = formatEditTableViewer.getTable().getItem(0);
				if (ti != null) {
					for (int i = 0; i < formatEditTableViewer.getTable().getColumnCount(); i++) {
						Rectangle rect = ti.getBounds(i);
						if (rect.contains(pt)) {
							elementSelectIndex = i;
							break;
						}
					}

					formatEditTableViewer.refresh();
				}
				if ((elementSelectIndex >= 0 && elementSelectIndex < getFormatElementListFromTableViewer().size())) {
					deleteElementAction.setEnabled(true);
					Object cont = getFormatElementListFromTableViewer().get(elementSelectIndex);
					// Field elements get bold, italic and underline from their own flags. Edit is
					// enabled only for the identifiers, authors and escape-sequence classes; a
					// plain field element has nothing to edit.
					if (cont instanceof ReferenceDataFormatElement) {
						boldAction.setEnabled(true);
						boldAction.setChecked(((ReferenceDataFormatElement) cont).getBold());
						italicAction.setEnabled(true);
						italicAction.setChecked(((ReferenceDataFormatElement) cont).getItalic());
						underlineAction.setEnabled(true);
						underlineAction.setChecked(((ReferenceDataFormatElement) cont).getUnderline());
						boldButton.setEnabled(true);
						boldButton.setSelection(((ReferenceDataFormatElement) cont).getBold());
						italicButton.setEnabled(true);
						italicButton.setSelection(((ReferenceDataFormatElement) cont).getItalic());

						if (cont instanceof ReferenceDataFormatIdentifiersElement) {
							editElementAction.setEnabled(true);
						} else if (cont instanceof ReferenceDataFormatAuthorsElement) {
							editElementAction.setEnabled(true);
						} else if (cont instanceof ReferenceDataFormatEscapeSequenceElement) {
							editElementAction.setEnabled(true);
						} else {
							editElementAction.setEnabled(false);
						}

					} else {
						editElementAction.setEnabled(true);
						boldAction.setEnabled(false);
						boldAction.setChecked(false);
						italicAction.setEnabled(false);
						italicAction.setChecked(false);
						underlineAction.setEnabled(false);
						underlineAction.setChecked(false);
						boldButton.setEnabled(false);
						boldButton.setSelection(false);
						italicButton.setEnabled(false);
						italicButton.setSelection(false);
					}
				} else {
					editElementAction.setEnabled(false);
					deleteElementAction.setEnabled(false);
					boldAction.setEnabled(false);
					boldAction.setChecked(false);
					italicAction.setEnabled(false);
					italicAction.setChecked(false);
					underlineAction.setEnabled(false);
					underlineAction.setChecked(false);
					boldButton.setEnabled(false);
					boldButton.setSelection(false);
					italicButton.setEnabled(false);
					italicButton.setSelection(false);
				}
			}
		});

		// Suppress the native selection highlight
		formatEditTableViewer.getTable().addListener(SWT.EraseItem, new Listener() {
			public void handleEvent(Event event) {
				if ((event.detail & SWT.SELECTED) != 0) {
					event.detail &= ~SWT.SELECTED;
				}
			}
		});

		// The colours use a null device, so SWT takes the default display; the values are RGB
		// components.
		rectTextElemColor = new Color(null, 0xa4, 0xbd, 0xec);
		fillTextElemColor = new Color(null, 0xde, 0xe7, 0xf8);
		rectElemColor = new Color(null, 0x81, 0xb8, 0x7f);
		fillElemColor = new Color(null, 0xd4, 0xff, 0xbf);
		rectEscElemColor = new Color(null, 0xff, 0x1d, 0x00);
		fillEscElemColor = new Color(null, 0xff, 0x6b, 0x66);

		// Draw each element as a rounded box coloured by its kind
		formatEditTableViewer.getTable().addListener(SWT.PaintItem, new Listener() {
			// Paints each cell as a rounded box coloured by element kind, with its text on top.
			// Columns past the end of the element list are skipped.
			public void handleEvent(Event event) {
				GC gc = event.gc;
				Color oldForeground = gc.getForeground();
				Color oldBackground = gc.getBackground();

				if (event.index >= getFormatElementListFromTableViewer().size()) {
					return;
				}
				Color fillColor = fillTextElemColor;
				Color rectColor = rectTextElemColor;
				Object obj = getFormatElementListFromTableViewer();
				if (obj instanceof ArrayList) {
					ArrayList al = (ArrayList) obj;
					Object cont = al.get(event.index);
					if (cont instanceof ReferenceDataFormatElement) {
						fillColor = fillElemColor;
						rectColor = rectElemColor;
					} else if (cont instanceof ReferenceDataFormatEscapeSequenceElement) {
						fillColor = fillEscElemColor;
						rectColor = rectEscElemColor;
					}
				}

				// When GetOSType returns 1 the box is widened by 2 pixels on each side; otherwise
				// it is inset by 1. For a cell at x=100 of width 60, the first gives a box at 98
				// of width 64, the second at 101 of width 58. A selected element gets a white fill
				// with only the coloured outline.
				if (SystemUtil.GetOSType() == 1) {
					if (event.index == elementSelectIndex) {
						gc.setBackground(formatEditTableViewer.getTable().getDisplay().getSystemColor(SWT.COLOR_WHITE));
						gc.fillRectangle(event.x - 2, event.y, event.width + 4, event.height);
						gc.setBackground(formatEditTableViewer.getTable().getDisplay().getSystemColor(SWT.COLOR_WHITE));
						
						gc.fillRoundRectangle(event.x - 2, event.y + 1, event.width + 4, event.height - 2, 10, 10);
						gc.setForeground(rectColor);
						gc.drawRoundRectangle(event.x - 2, event.y + 1, event.width + 4, event.height - 2, 10, 10);
					} else {
						gc.setBackground(formatEditTableViewer.getTable().getDisplay().getSystemColor(SWT.COLOR_WHITE));
						gc.fillRectangle(event.x - 2, event.y, event.width + 4, event.height);
						gc.setBackground(fillColor);
						gc.fillRoundRectangle(event.x - 2, event.y + 1, event.width + 4, event.height - 2, 10, 10);
						gc.setForeground(rectColor);
						gc.drawRoundRectangle(event.x - 2, event.y + 1, event.width + 4, event.height - 2, 10, 10);
					}
					
				}
				else {
					if (event.index == elementSelectIndex) {
						gc.setBackground(formatEditTableViewer.getTable().getDisplay().getSystemColor(SWT.COLOR_WHITE));
						gc.fillRectangle(event.x, event.y, event.width, event.height);
						gc.setBackground(formatEditTableViewer.getTable().getDisplay().getSystemColor(SWT.COLOR_WHITE));
						gc.fillRoundRectangle(event.x + 1, event.y + 1, event.width - 2, event.height - 2, 10, 10);
						gc.setForeground(rectColor);
						gc.drawRoundRectangle(event.x + 1, event.y + 1, event.width - 2, event.height - 2, 10, 10);
					} else {
						gc.setBackground(formatEditTableViewer.getTable().getDisplay().getSystemColor(SWT.COLOR_WHITE));
						gc.fillRectangle(event.x, event.y, event.width, event.height);
						gc.setBackground(fillColor);
						gc.fillRoundRectangle(event.x + 1, event.y + 1, event.width - 2, event.height - 2, 10, 10);
						gc.setForeground(rectColor);
						gc.drawRoundRectangle(event.x + 1, event.y + 1, event.width - 2, event.height - 2, 10, 10);
					}
					
				}
				// Text is black and drawn transparently, centred across the cell and aligned to
				// its bottom. Example: a cell 60 by 20 with text 40 by 15 gives offsetX 10 and
				// offsetY 5; offsets never go below zero.
				gc.setForeground(formatEditTableViewer.getTable().getDisplay().getSystemColor(SWT.COLOR_BLACK));

				if (obj instanceof ArrayList) {
					ArrayList al = (ArrayList) obj;
					Object cont = al.get(event.index);
					if (cont instanceof String) {
						String text = (String) cont;
						Point size = gc.textExtent(text);
						int offsetY = Math.max(0, event.height - size.y);
						int offsetX = Math.max(0, (event.width - size.x) / 2);
						gc.drawText(text, event.x + offsetX, event.y + offsetY, true);
					} else if (cont instanceof ReferenceDataFormatEscapeSequenceElement) {
						String text = ((ReferenceDataFormatEscapeSequenceElement) cont).getViewString();
						Point size = gc.textExtent(text);
						int offsetY = Math.max(0, event.height - size.y);
						int offsetX = Math.max(0, (event.width - size.x) / 2);
						gc.drawText(text, event.x + offsetX, event.y + offsetY, true);
					} else if (cont instanceof ReferenceDataFormatElement) {
						String text = ((ReferenceDataFormatElement) cont).getViewString();
						Point size = gc.textExtent(text);
						int offsetY = Math.max(0, event.height - size.y);
						int offsetX = Math.max(0, (event.width - size.x) / 2);
						gc.drawText(text, event.x + offsetX, event.y + offsetY, true);
					}
				}

				// The GC is restored so later painting in the same event sees the original
				// colours.
				gc.setForeground(oldForeground);
				gc.setBackground(oldBackground);
			}
		});

		for (int i = 0; i < formatArray.size(); i++) {
			new TableColumn(formatEditTableViewer.getTable(), SWT.CENTER);
		}

		// setInput creates the single TableItem; the font loop after it covers however many
		// elements that row holds.
		formatEditTableViewer.setInput(pl);
		TableItem ti = formatEditTableViewer.getTable().getItem(0);
		for (int i = 0; i < getFormatElementListFromTableViewer().size(); i++) {
			ti.setFont(i, null);
			ti.setFont(i, newFont(null, ReferenceDataFormat.getDefaultFontName(), 12, SWT.NORMAL));
		}


		// Drag and drop inside the table moves elements. The custom transfer carries the dragged
		// column index as an Integer, set in dragSetData.
		ReferenceDataFormatElementTransfer rftiTransfer = ReferenceDataFormatElementTransfer.getInstance();
		Transfer[] transferTypes = null;
		transferTypes = new Transfer[] { rftiTransfer };
		formatEditTableViewer.addDragSupport(DND.DROP_MOVE | DND.DROP_DEFAULT, transferTypes, new DragFormatItemTableAdapter());
		formatEditTableViewer.addDropSupport(DND.DROP_MOVE | DND.DROP_DEFAULT, transferTypes, new DropFormatItemTableAdapter());

		Group fg = new Group(composite, SWT.NULL);
		fg.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		fg.setLayout(new GridLayout(2, false));

		fontCombo = new Combo(fg, SWT.READ_ONLY);
		// Lists scalable fonts (true). Names are deduplicated because several FontData entries can
		// share one name.
		FontData[] fontdata = fontCombo.getDisplay().getFontList(null, true);
		ArrayList<String> fontlist = new ArrayList<String>();
		for (int i = 0; i < fontdata.length; i++) {
			if (!fontlist.contains(fontdata[i].getName())) {
				fontlist.add(fontdata[i].getName());
			}
		}
		for (int j = 0; j < fontlist.size(); j++) {
			fontCombo.add(fontlist.get(j));
		}

		// Changing the font updates the selected format, refonts the table and every cell, keeping
		// each element's bold and italic, and then remeasures the columns. Nothing changes when no
		// format is selected.
		fontCombo.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				ReferenceDataFormat format = getSelectionFormatListControl();

				if (format != null) {
					format.setFontname(((Combo) e.getSource()).getText());
					formatEditTableViewer.getTable().setFont(newFont(null, format.getFontname(), format.getFontSize(), SWT.NORMAL));
					TableItem ti = formatEditTableViewer.getTable().getItem(0);
					for (int i = 0; i < getFormatElementListFromTableViewer().size(); i++) {
						Object cont = getFormatElementListFromTableViewer().get(i);
						int style = SWT.NORMAL;
						if (cont instanceof ReferenceDataFormatElement) {
							if (((ReferenceDataFormatElement) cont).getBold()) {
								style |= SWT.BOLD;
							}
							if (((ReferenceDataFormatElement) cont).getItalic()) {
								style |= SWT.ITALIC;
							}
						}
						ti.setFont(i, null);
						ti.setFont(i, newFont(null, format.getFontname(), format.getFontSize(), style));
					}
					setColumnWidthOnFormatEditTableViewer();
				}
			}
		});

		fontSizeSpinner = new Spinner(fg, SWT.BORDER);
		// Sizes run from 8 to 64 points, start at 12, and move by 1 per step or 4 per page.
		fontSizeSpinner.setMinimum(8);
		fontSizeSpinner.setMaximum(64);
		fontSizeSpinner.setSelection(12);
		fontSizeSpinner.setIncrement(1);
		fontSizeSpinner.setPageIncrement(4);
		// Same refont and remeasure sequence as the font combo, driven by the new size.
		fontSizeSpinner.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				ReferenceDataFormat format = getSelectionFormatListControl();
				if (format != null) {
					format.setFontSize(((Spinner) e.getSource()).getSelection());
					formatEditTableViewer.getTable().setFont(newFont(null, format.getFontname(), format.getFontSize(), SWT.NORMAL));
					TableItem ti = formatEditTableViewer.getTable().getItem(0);
					for (int i = 0; i < getFormatElementListFromTableViewer().size(); i++) {
						int style = SWT.NORMAL;
						Object cont = getFormatElementListFromTableViewer().get(i);
						if (cont instanceof ReferenceDataFormatElement) {
							if (((ReferenceDataFormatElement) cont).getBold()) {
								style |= SWT.BOLD;
							}
							if (((ReferenceDataFormatElement) cont).getItalic()) {
								style |= SWT.ITALIC;
							}
						}
						ti.setFont(i, null);
						ti.setFont(i, newFont(null, format.getFontname(), format.getFontSize(), style));
					}
					setColumnWidthOnFormatEditTableViewer();
				}
			}
		});

		// The menu listener and the double-click listener read the action fields when their events
		// fire, not at hook time.
		makeActions();

		hookContextMenu();

		hookDoubleClickAction();

	}

	@SuppressWarnings("unchecked")
	private void setColumnWidthOnFormatEditTableViewer() {
		GC gc = new GC(formatEditTableViewer.getTable().getDisplay());
		ReferenceDataFormat format = getSelectionFormatListControl();
		int offsetX = 16;
		if (SystemUtil.GetOSType() == 1) {
			offsetX = 8;
		}
		TableColumn[] col = formatEditTableViewer.getTable().getColumns();
		for (int i = 0; i < col.length; i++) {

			Object obj = getFormatElementListFromTableViewer();
			Object cont = ((ArrayList<Object>) obj).get(i);
			if (cont instanceof String) {

				Font font = newFont(null, format.getFontname(), format.getFontSize(), SWT.NORMAL);
				gc.setFont(font);
				Point pt = gc.textExtent((String) cont);
				int width = pt.x + offsetX;
				col[i].setWidth(width);
				// Resetting the GC font here and disposing only the GC at the end is correct,
				// because the fonts belong to fontReg.
				gc.setFont(null);

			} else if (cont instanceof ReferenceDataFormatEscapeSequenceElement) {

				Font font = newFont(null, format.getFontname(), format.getFontSize(), SWT.NORMAL);
				gc.setFont(font);
				Point pt = gc.textExtent(((ReferenceDataFormatEscapeSequenceElement) cont).getViewString());
				int width = pt.x + offsetX;
				col[i].setWidth(width);
				gc.setFont(null);

			} else if (cont instanceof ReferenceDataFormatElement) {

				int style = SWT.NORMAL;
				if (((ReferenceDataFormatElement) cont).getBold())
					style |= SWT.BOLD;
				if (((ReferenceDataFormatElement) cont).getItalic())
					style |= SWT.ITALIC;
				Font font = newFont(null, format.getFontname(), format.getFontSize(), style);
				gc.setFont(font);
				Point pt = gc.textExtent(((ReferenceDataFormatElement) cont).getViewString());
				int width = pt.x + offsetX;
				col[i].setWidth(width);
				gc.setFont(null);

			} else {
				col[i].setWidth(100);
			}

		}

		gc.dispose();
		gc = null;
	}

	private void hookContextMenu() {
		MenuManager menuMgr = new MenuManager("#PopupMenu");
		// The menu is emptied before each showing, so fillContextMenu rebuilds it for the current
		// selection.
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				fillContextMenu(manager);
			}
		});
		Menu menu = menuMgr.createContextMenu(formatEditTableViewer.getControl());
		formatEditTableViewer.getControl().setMenu(menu);
	}

	private void fillContextMenu(IMenuManager manager) {
		// The add entries always appear. Edit and delete appear only with an element selected, and
		// bold and italic only when that element is a field element.
		manager.add(addElementAction);
		manager.add(addStringElementAction);
		manager.add(addEscapeSequenceElementAction);

		if ((elementSelectIndex >= 0 && elementSelectIndex < getFormatElementListFromTableViewer().size())) {
			manager.add(new Separator());
			manager.add(editElementAction);
			manager.add(deleteElementAction);
			Object cont = getFormatElementListFromTableViewer().get(elementSelectIndex);
			if (cont instanceof ReferenceDataFormatElement) {
				manager.add(new Separator());
				manager.add(boldAction);
				manager.add(italicAction);
			}
		}

		// Other plug-ins can contribute there actions here
		manager.add(new Separator("additions"));
	}

	@SuppressWarnings("unchecked")
	private void makeActions() {

		addElementAction = new Action() {
			// Offers the selected type's elements by name, starting at index 0. The chosen
			// element's parser string picks the class: "authors", "identifiers", or a plain field
			// element for any other value. The element is inserted before the selected column or
			// appended when none is selected.
			public void run() {

				ReferenceDataFormatList referenceDataFormatList = getSelectionTypeTableViewer();
				@SuppressWarnings("unchecked")
				ArrayList<Element> typeElems = referenceDataFormatList.getTypeElements();
				String[] typeitems = new String[typeElems.size()];
				for (int j = 0; j < typeElems.size(); j++) {
					Element typeelem = typeElems.get(j);
					typeitems[j] = TypeDomImpl.getElementName(typeelem);
				}

				ComboDialog dlg = new ComboDialog(formatEditTableViewer.getTable().getShell(), typeitems, 0);
				if (dlg.open() == Window.OK) {

					Element typeelem = typeElems.get(dlg.getValue());
					String parser = TypeDomImpl.getParser(typeelem);
					TableItem ti = formatEditTableViewer.getTable().getItem(0);
					ReferenceDataFormat format = getSelectionFormatListControl();
					if ((elementSelectIndex >= 0 && elementSelectIndex < getFormatElementListFromTableViewer().size())) {
						if (parser.equals("authors")) {
							getFormatElementListFromTableViewer().add(elementSelectIndex, new ReferenceDataFormatAuthorsElement(typeitems[dlg.getValue()]));
						} else if(parser.equals("identifiers")) {
							getFormatElementListFromTableViewer().add(elementSelectIndex, new ReferenceDataFormatIdentifiersElement(typeitems[dlg.getValue()]));
						} else {
							getFormatElementListFromTableViewer().add(elementSelectIndex, new ReferenceDataFormatElement(typeitems[dlg.getValue()]));
						}
						// Cell fonts belong to column positions, not to elements, so after adding
						// a column the fonts are shifted one step right from the end down to the
						// insertion point. Example: 4 elements with insertion at 1 give size 5; i
						// runs 3, 2, 1, moving fonts 3 to 4, 2 to 3 and 1 to 2.
						new TableColumn(formatEditTableViewer.getTable(), SWT.CENTER);
						for (int i = getFormatElementListFromTableViewer().size() - 2; elementSelectIndex <= i; i--) {
							Font font = ti.getFont(i);
							ti.setFont(i + 1, null);
							ti.setFont(i + 1, font);
						}
						// The new element starts in the plain style. elementSelectIndex is left
						// unchanged, so the new element becomes the selected one.
						Font font = newFont(null, format.getFontname(), format.getFontSize(), SWT.NORMAL);
						ti.setFont(elementSelectIndex, null);
						ti.setFont(elementSelectIndex, font);
					} else {
						if (parser.equals("authors")) {
							getFormatElementListFromTableViewer().add(new ReferenceDataFormatAuthorsElement(typeitems[dlg.getValue()]));
						} else if (parser.equals("identifiers")) {
							getFormatElementListFromTableViewer().add(new ReferenceDataFormatIdentifiersElement(typeitems[dlg.getValue()]));
						} else {
							getFormatElementListFromTableViewer().add(new ReferenceDataFormatElement(typeitems[dlg.getValue()]));
						}
						new TableColumn(formatEditTableViewer.getTable(), SWT.CENTER);
						// An appended element becomes the selected element.
						elementSelectIndex = getFormatElementListFromTableViewer().size() - 1;
						Font font = newFont(null, format.getFontname(), format.getFontSize(), SWT.NORMAL);
						ti.setFont(elementSelectIndex, null);
						ti.setFont(elementSelectIndex, font);
					}
					setColumnWidthOnFormatEditTableViewer();
					formatEditTableViewer.refresh();
				}
			}
		};
		addElementAction.setText("Add Element");
		addElementAction.setToolTipText("Add Concierge Type Element");
		addElementAction.setEnabled(true);

		addEscapeSequenceElementAction = new Action() {
			// The dialog opens with no preset sequence; insertion and font shifting follow the
			// same steps as addElementAction.
			public void run() {
				SelectEscapeSequenceDialog dlg = new SelectEscapeSequenceDialog(formatEditTableViewer.getTable().getShell(), null);
				if (dlg.open() == Window.OK) {
					TableItem ti = formatEditTableViewer.getTable().getItem(0);
					ReferenceDataFormat format = getSelectionFormatListControl();
					if ((elementSelectIndex >= 0 && elementSelectIndex < getFormatElementListFromTableViewer().size())) {
						getFormatElementListFromTableViewer().add(elementSelectIndex, new ReferenceDataFormatEscapeSequenceElement(dlg.getEscapeSequence()));
						new TableColumn(formatEditTableViewer.getTable(), SWT.CENTER);
						for (int i = getFormatElementListFromTableViewer().size() - 2; elementSelectIndex <= i; i--) {
							Font font = ti.getFont(i);
							ti.setFont(i + 1, null);
							ti.setFont(i + 1, font);
						}
						Font font = newFont(null, format.getFontname(), format.getFontSize(), SWT.NORMAL);
						ti.setFont(elementSelectIndex, null);
						ti.setFont(elementSelectIndex, font);

					} else {
						getFormatElementListFromTableViewer().add(new ReferenceDataFormatEscapeSequenceElement(dlg.getEscapeSequence()));
						new TableColumn(formatEditTableViewer.getTable(), SWT.CENTER);
						elementSelectIndex = getFormatElementListFromTableViewer().size() - 1;
						Font font = newFont(null, format.getFontname(), format.getFontSize(), SWT.NORMAL);
						ti.setFont(elementSelectIndex, null);
						ti.setFont(elementSelectIndex, font);
					}
					setColumnWidthOnFormatEditTableViewer();
					formatEditTableViewer.refresh();

				}
			}
		};

		addEscapeSequenceElementAction.setText("Add EscapeSequence");
		addEscapeSequenceElementAction.setToolTipText("Add EscapeSequence");
		addEscapeSequenceElementAction.setEnabled(true);

		addStringElementAction = new Action() {
			// The dialog opens with empty text; the result is stored as a plain String item in the
			// element list.
			public void run() {

				TextDialog dlg = new TextDialog(formatEditTableViewer.getTable().getShell(), "");
				if (dlg.open() == Window.OK) {
					TableItem ti = formatEditTableViewer.getTable().getItem(0);
					ReferenceDataFormat format = getSelectionFormatListControl();
					if ((elementSelectIndex >= 0 && elementSelectIndex < getFormatElementListFromTableViewer().size())) {
						getFormatElementListFromTableViewer().add(elementSelectIndex, new String(dlg.getValue()));
						new TableColumn(formatEditTableViewer.getTable(), SWT.CENTER);
						for (int i = getFormatElementListFromTableViewer().size() - 2; elementSelectIndex <= i; i--) {
							Font font = ti.getFont(i);
							ti.setFont(i + 1, null);
							ti.setFont(i + 1, font);
						}
						Font font = newFont(null, format.getFontname(), format.getFontSize(), SWT.NORMAL);
						ti.setFont(elementSelectIndex, null);
						ti.setFont(elementSelectIndex, font);

					} else {
						getFormatElementListFromTableViewer().add(new String(dlg.getValue()));
						new TableColumn(formatEditTableViewer.getTable(), SWT.CENTER);
						elementSelectIndex = getFormatElementListFromTableViewer().size() - 1;
						Font font = newFont(null, format.getFontname(), format.getFontSize(), SWT.NORMAL);
						ti.setFont(elementSelectIndex, null);
						ti.setFont(elementSelectIndex, font);
					}
					setColumnWidthOnFormatEditTableViewer();
					formatEditTableViewer.refresh();

				}
			}
		};
		addStringElementAction.setText("Add Text");
		addStringElementAction.setToolTipText("Add Text");
		addStringElementAction.setEnabled(true);

		deleteElementAction = new Action() {
			// The column and the element are removed under separate range checks, then the widths
			// are remeasured and the selection is cleared.
			public void run() {
				if ((elementSelectIndex >= 0 && elementSelectIndex < formatEditTableViewer.getTable().getColumnCount())) {
					TableColumn tc = formatEditTableViewer.getTable().getColumn(elementSelectIndex);
					if (tc != null) {
						tc.dispose();
					}
				}
				if ((elementSelectIndex >= 0 && elementSelectIndex < getFormatElementListFromTableViewer().size())) {
					getFormatElementListFromTableViewer().remove(elementSelectIndex);
				}
				setColumnWidthOnFormatEditTableViewer();
				formatEditTableViewer.refresh();

				elementSelectIndex = -1;

			}
		};
		deleteElementAction.setText("Delete");
		deleteElementAction.setToolTipText("Delete");
		deleteElementAction.setEnabled(false);

		italicAction = new Action() {
			// Takes the new italic state from the action's checked state, set by the check box or
			// toggled by the menu. The cell font combines it with the element's current bold flag.
			// Requires elementSelectIndex to index the element list.
			public void run() {
				TableItem ti = formatEditTableViewer.getTable().getItem(0);
				Object cont = getFormatElementListFromTableViewer().get(elementSelectIndex);
				if (cont instanceof ReferenceDataFormatElement) {
					((ReferenceDataFormatElement) cont).setItalic(italicAction.isChecked());
					ReferenceDataFormat format = getSelectionFormatListControl();
					int style = SWT.NORMAL;
					if (((ReferenceDataFormatElement) cont).getBold()) {
						style |= SWT.BOLD;
					}
					if (italicAction.isChecked()) {
						style |= SWT.ITALIC;
					}
					Font font = newFont(null, format.getFontname(), format.getFontSize(), style);
					ti.setFont(elementSelectIndex, null);
					ti.setFont(elementSelectIndex, font);
					setColumnWidthOnFormatEditTableViewer();
					formatEditTableViewer.refresh();
				}
			}
		};
		italicAction.setText("Italic");
		italicAction.setToolTipText("Italic");
		italicAction.setEnabled(false);
		italicAction.setChecked(false);

		boldAction = new Action() {
			// Mirror of italicAction: the checked state becomes the bold flag and is combined with
			// the element's italic flag.
			public void run() {
				TableItem ti = formatEditTableViewer.getTable().getItem(0);
				Object cont = getFormatElementListFromTableViewer().get(elementSelectIndex);
				if (cont instanceof ReferenceDataFormatElement) {
					((ReferenceDataFormatElement) cont).setBold(boldAction.isChecked());
					ReferenceDataFormat format = getSelectionFormatListControl();
					int style = SWT.NORMAL;
					if (boldAction.isChecked()) {
						style |= SWT.BOLD;
					}
					if (((ReferenceDataFormatElement) cont).getItalic()) {
						style |= SWT.ITALIC;
					}
					Font font = newFont(null, format.getFontname(), format.getFontSize(), style);
					ti.setFont(elementSelectIndex, null);
					ti.setFont(elementSelectIndex, font);
					setColumnWidthOnFormatEditTableViewer();
					formatEditTableViewer.refresh();
				}
			}
		};
		boldAction.setText("Bold");
		boldAction.setToolTipText("Bold");
		boldAction.setEnabled(false);
		boldAction.setChecked(false);

		underlineAction = new Action() {
			// Changes only the element's underline flag, which writeNewDoc saves; the cell font
			// stays the same.
			public void run() {
				Object cont = getFormatElementListFromTableViewer().get(elementSelectIndex);
				if (cont instanceof ReferenceDataFormatElement) {
					((ReferenceDataFormatElement) cont).setUnderline(underlineAction.isChecked());
					formatEditTableViewer.refresh();
				}
			}
		};
		underlineAction.setText("Underline");
		underlineAction.setToolTipText("Underline");
		underlineAction.setEnabled(false);
		underlineAction.setChecked(false);

		editElementAction = new Action() {
			// Reads the row from the viewer selection and the element from elementSelectIndex.
			// Text is replaced through TextDialog. The authors, identifiers and escape-sequence
			// dialogs copy their results onto the existing object. A plain field element has no
			// editor. Authors and identifiers are tested before the plain class, whose branch does
			// nothing.
			public void run() {
				ISelection selection = formatEditTableViewer.getSelection();
				Object obj = ((IStructuredSelection) selection).getFirstElement();
				if (obj != null && obj instanceof ArrayList) {
					Object cont = ((ArrayList) obj).get(elementSelectIndex);
					if (cont instanceof String) {
						TextDialog dlg = new TextDialog(formatEditTableViewer.getTable().getShell(), (String) cont);
						if (dlg.open() == Window.OK) {
							ArrayList<Object> al = (ArrayList<Object>) obj;
							al.set(elementSelectIndex, new String(dlg.getValue()));
							setColumnWidthOnFormatEditTableViewer();
							formatEditTableViewer.refresh();
						}
					} else if (cont instanceof ReferenceDataFormatAuthorsElement) {
						ReferenceDataFormatAuthorsElement data = (ReferenceDataFormatAuthorsElement)cont; 
						AuthorFormatDialog dlg = new AuthorFormatDialog(formatEditTableViewer.getTable().getShell(), data);
						if (dlg.open() == Window.OK) {
							data.setFirstAuthor(dlg.getFirstAuthor());
							data.setConnectionString(dlg.getConnectionString());
							data.setSecondAuthor(dlg.getSecondAuthor());
							data.setConnectionLastString(dlg.getConnectionLastString());
							data.setLastAuthor(dlg.getLastAuthor());
						}
					} else if (cont instanceof ReferenceDataFormatIdentifiersElement) {
						ReferenceDataFormatIdentifiersElement data = (ReferenceDataFormatIdentifiersElement)cont; 
						SelectIdentifierDialog dlg = new SelectIdentifierDialog(formatEditTableViewer.getTable().getShell(), data.getIdentifier());
						if (dlg.open() == Window.OK) {
							data.setIdentifier(dlg.getIdentifier());
						}
					} else if (cont instanceof ReferenceDataFormatEscapeSequenceElement) {
						ReferenceDataFormatEscapeSequenceElement data = (ReferenceDataFormatEscapeSequenceElement)cont; 
						SelectEscapeSequenceDialog dlg = new SelectEscapeSequenceDialog(formatEditTableViewer.getTable().getShell(), data.getEscapeSequence());
						if (dlg.open() == Window.OK) {
							data.setEscapeSequence(dlg.getEscapeSequence());
							setColumnWidthOnFormatEditTableViewer();
							formatEditTableViewer.refresh();
						}						
					} else if (cont instanceof ReferenceDataFormatElement) {
						
					}
				}
			}
		};

		editElementAction.setText("Edit");
		editElementAction.setToolTipText("Edit");
		editElementAction.setEnabled(false);

	}

	private void hookDoubleClickAction() {
		// Double-clicking runs the same edit action as the Edit button.
		formatEditTableViewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				editElementAction.run();
			}
		});
	}

	/**
	 * isTableDrop is cleared when a drag starts and set once a target requests data. A drag that
	 * ends without any data request therefore runs deleteElementAction, which removes the selected
	 * element.
	 */
	private class DragFormatItemTableAdapter extends DragSourceAdapter {

		private boolean isTableDrop = false;

		public void dragSetData(DragSourceEvent e) {
			// The custom transfer carries only the selected column index; when nothing is
			// selected, no data is set.
			if (ReferenceDataFormatElementTransfer.getInstance().isSupportedType(e.dataType)) {
				if (elementSelectIndex != -1) {
					System.out.println("Drag:" + elementSelectIndex);
					Integer integer = new Integer(elementSelectIndex);
					e.data = integer;
				}
			} else if (TextTransfer.getInstance().isSupportedType(e.dataType)) {
				Object cont = getFormatElementListFromTableViewer().get(elementSelectIndex);
				if (cont instanceof String) {
					e.data = (String) cont;
				} else if (cont instanceof ReferenceDataFormatElement) {
					e.data = ((ReferenceDataFormatElement) cont).toString();
				}
			}
			isTableDrop = true;
		}

		public void dragStart(DragSourceEvent e) {
			isTableDrop = false;
		}

		public void dragFinished(DragSourceEvent e) {
			if (!isTableDrop) {
				deleteElementAction.run();
			}
		}

	}

	@SuppressWarnings("unchecked")
	private class DropFormatItemTableAdapter extends DropTargetAdapter {
		/**
		 * Moves an element within the row. The Integer payload names the source column. The target
		 * is found by comparing the pointer with each cell's bounds converted to display
		 * coordinates, since the event reports display coordinates; only x is tested.
		 */
		public void drop(DropTargetEvent e) {

			if (ReferenceDataFormatElementTransfer.getInstance().isSupportedType(e.currentDataType)) {

				TableItem ti = formatEditTableViewer.getTable().getItem(0);

				if (ti != null) {
					Point mousePt = new Point(e.x, e.y);
					Integer integer = (Integer) e.data;
					if (integer != null) {
						int dragIndex = integer;
						System.out.println("Drag::" + dragIndex);
						ArrayList<Object> al = (ArrayList<Object>) ti.getData();

						for (int i = 0; i < formatEditTableViewer.getTable().getColumnCount(); i++) {
							int dropIndex;
							Rectangle rect = ti.getBounds(i);
							Point pt = ti.getParent().toDisplay(rect.x, rect.y);
							rect.x = pt.x;
							rect.y = pt.y;

							if (rect.x <= mousePt.x && mousePt.x <= rect.x + rect.width) {
								if (dragIndex != i) {
									if (dragIndex >= 0 && dragIndex < al.size()) {
										Object dragObj = al.get(dragIndex);
										// Moving right: remove, then insert at the target, and
										// shift the fonts in between one step left. Example:
										// [A,B,C,D] with B dragged onto column 3 becomes [A,C,D]
										// and then [A,C,D,B]; fonts move 2 to 1 and 3 to 2, and
										// B's font goes to 3.
										if (dragIndex < i) {
											dropIndex = i;
											Font dragFont = ti.getFont(dragIndex);
											ti.setFont(dragIndex, null);

											al.remove(dragIndex);
											al.add(dropIndex, dragObj);
											for (int j = dragIndex + 1; j <= dropIndex; j++) {
												Font j1Font = ti.getFont(j);
												ti.setFont(j - 1, j1Font);
											}
											ti.setFont(dropIndex, dragFont);
											elementSelectIndex = dropIndex;
										} else if (i < dragIndex) {
											dropIndex = i;
											Font dragFont = ti.getFont(dragIndex);
											ti.setFont(dragIndex, null);
											al.remove(dragIndex);
											al.add(dropIndex, dragObj);
											Font iFont = ti.getFont(i);
											for (int j = dropIndex + 1; j <= dragIndex; j++) {
												Font i1Font = ti.getFont(j);
												ti.setFont(j, iFont);
												iFont = i1Font;
											}
											ti.setFont(dropIndex, dragFont);
											elementSelectIndex = dropIndex;
										}
									} else {
										// A payload outside the list inserts a null item and a new
										// column at the target. It is measured at width 100 and
										// painted as an empty text-coloured box.
										Object dragObj = null;
										al.add(i, dragObj);
										new TableColumn(formatEditTableViewer.getTable(), SWT.CENTER);
										elementSelectIndex = i;
									}
									setColumnWidthOnFormatEditTableViewer();
									formatEditTableViewer.refresh();
								}
								return;
							}
						}
						// The zone past the last cell runs from that cell's right edge to the
						// right edge of the client area; a drop there moves the element to the
						// end.
						Rectangle rect = new Rectangle(0, 0, 0, 0);
						if (formatEditTableViewer.getTable().getColumnCount() > 0) {
							rect = ti.getBounds(formatEditTableViewer.getTable().getColumnCount() - 1);
						}
						Point pt = ti.getParent().toDisplay(rect.x + rect.width, rect.y + rect.height);
						int x = pt.x;
						Rectangle area = ti.getParent().getClientArea();
						pt = ti.getParent().toDisplay(area.x + area.width, area.y + area.height);
						int width = pt.x - x;

						if (x <= mousePt.x && mousePt.x <= x + width) {
							if (dragIndex != al.size() - 1) {
								if (dragIndex >= 0 && dragIndex < al.size()) {
									int dropIndex = al.size() - 1;
									Font dragFont = ti.getFont(dragIndex);
									ti.setFont(dragIndex, dragFont);

									Object dragObj = al.get(dragIndex);
									// The element is appended before the original is removed, so
									// the end index is still size-1 from before. Example: B from
									// [A,B,C,D] gives [A,B,C,D,B] and then [A,C,D,B], with
									// dropIndex 3.
									al.add(dragObj);

									al.remove(dragIndex);
									for (int j = dragIndex + 1; j <= dropIndex; j++) {
										Font j1Font = ti.getFont(j);
										ti.setFont(j - 1, j1Font);
									}
									ti.setFont(dropIndex, dragFont);
									elementSelectIndex = dropIndex;
								} else {
									Object dragObj = null;
									al.add(dragObj);
									new TableColumn(formatEditTableViewer.getTable(), SWT.CENTER);
									elementSelectIndex = al.size() - 1;
								}
								setColumnWidthOnFormatEditTableViewer();
								formatEditTableViewer.refresh();
							}
							return;
						}
					}
				}
			} else if (TextTransfer.getInstance().isSupportedType(e.currentDataType)) {
				// Text drops reorder the same way, but use elementSelectIndex as the source, the
				// event's own item as the row, and leave the cell fonts in place.
				TableItem ti = (TableItem) e.item;
				if (ti != null) {
					Point mousePt = new Point(e.x, e.y);
					ArrayList<Object> al = (ArrayList<Object>) ti.getData();

					for (int i = 0; i < formatEditTableViewer.getTable().getColumnCount(); i++) {
						Rectangle rect = ti.getBounds(i);
						Point pt = ti.getParent().toDisplay(rect.x, rect.y);
						rect.x = pt.x;
						rect.y = pt.y;

						if (rect.x <= mousePt.x && mousePt.x <= rect.x + rect.width) {
							if (elementSelectIndex != i) {
								Object dragObj = al.get(elementSelectIndex);
								if (elementSelectIndex < i) {
									al.remove(elementSelectIndex);
									al.add(i, dragObj);
									elementSelectIndex = i;
								} else if (i < elementSelectIndex) {
									al.remove(elementSelectIndex);
									al.add(i, dragObj);
									elementSelectIndex = i;
								}
								setColumnWidthOnFormatEditTableViewer();
								formatEditTableViewer.refresh();
							}							
							return;
						}
					}
					Rectangle rect = new Rectangle(0, 0, 0, 0);
					if (formatEditTableViewer.getTable().getColumnCount() > 0) {
						rect = ti.getBounds(formatEditTableViewer.getTable().getColumnCount() - 1);
					}
					Point pt = ti.getParent().toDisplay(rect.x + rect.width, rect.y + rect.height);
					int x = pt.x;
					Rectangle area = ti.getParent().getClientArea();
					pt = ti.getParent().toDisplay(area.x + area.width, area.y + area.height);
					int width = pt.x - x;

					if (x <= mousePt.x && mousePt.x <= x + width) {
						if (elementSelectIndex != al.size() - 1) {
							if (elementSelectIndex >= 0 && elementSelectIndex < al.size()) {

								Object dragObj = al.get(elementSelectIndex);
								al.add(dragObj);

								al.remove(elementSelectIndex);

								elementSelectIndex = al.size() - 1;
							} else {
								Object dragObj = null;
								al.add(dragObj);
								new TableColumn(formatEditTableViewer.getTable(), SWT.CENTER);
								elementSelectIndex = al.size() - 1;
							}
							setColumnWidthOnFormatEditTableViewer();
							formatEditTableViewer.refresh();
						}
						return;
					}
				}
			}
		}

		public void dragOver(DropTargetEvent e) {
			// Adds scroll feedback so the table scrolls while dragging near its edges.
			e.feedback |= DND.FEEDBACK_SCROLL;
		}
	}

	private void DoSave() {
		// Order matters: every stored format document is deleted, new ones are added, and then
		// each type's current format is recorded. Each type's current index must be within its
		// format list.
		deleteReferenceDataFormat();
		saveReferenceFormat();
		for (int i = 0; i < typeTableViewer.getTable().getItemCount(); i++) {
			ReferenceDataFormatList referenceDataFormatList = (ReferenceDataFormatList) typeTableViewer
			.getElementAt(i);
			ArrayList<ReferenceDataFormat> al = referenceDataFormatList.getFormatList();
			ReferenceDataFormat format = al.get(referenceDataFormatList.getFormatListIndex());
			ReferenceDataFormatDomImpl.setCurrentFormat(referenceDataFormatList.getTypeName(), format);
		}
	}

	private void deleteReferenceDataFormat() {

		// The query has no typeid condition, so it matches every stored referencedataformat
		// document for all types.
		String xpath = new String();
		xpath += "/referencedataformat";
		System.out.println("xpath = " + xpath);

		Request req = new Request(Request.CMD_XPATHQUERY, xpath, "exportmappingdata");
		@SuppressWarnings("unchecked")
		ArrayList<Document> docs = FrameworkPlugin.getDocumentsOfQuery(req);
		System.out.println("Result size = " + docs.size());
		if (docs.size() > 0) {
			ArrayList<Request> reqs = new ArrayList<Request>();
			reqs.add(new Request(Request.CMD_DELDOCUMENT, docs, "exportmappingdata"));
			FrameworkPlugin.updateDocuments(reqs, true,
			"jp.quadevex.concierge.plugin.exportreference.preferences.customize.CustomizeReferenceFormatPreferencePage");
			reqs = null;
		}

		docs = null;
	}

	private void saveReferenceFormat() {
		ArrayList<Document> docs = new ArrayList<Document>();

		// One document per type row. A type whose document fails to build is left out of the add
		// request.
		for (int i = 0; i < typeTableViewer.getTable().getItemCount(); i++) {
			ReferenceDataFormatList referenceDataFormatList = (ReferenceDataFormatList) typeTableViewer
			.getElementAt(i);
			Document doc = writeNewDoc(referenceDataFormatList);
			if (doc != null) {
				docs.add(doc);
			}
		}

		if (docs.size() > 0) {
			ArrayList<Request> reqs = new ArrayList<Request>();
			reqs.add(new Request(Request.CMD_ADDDOCUMENT, docs, "exportmappingdata"));
			FrameworkPlugin.updateDocuments(reqs, true,
			"jp.quadevex.concierge.plugin.exportreference.preferences.customize.CustomizeReferenceFormatPreferencePage");
		}
	}

	@SuppressWarnings("unchecked")
	private Document writeNewDoc(ReferenceDataFormatList referenceDataFormatList) {
		Document doc = null;
		try {
			doc = DomImpl.createDocument("referencedataformat");
			Element root_elem = doc.getDocumentElement();

			root_elem.setAttribute("typeid", String.valueOf(DomImpl.getID(referenceDataFormatList.getTypeDoc())));
			root_elem.setAttribute("select", String.valueOf(referenceDataFormatList.getFormatListIndex()));

			ArrayList<ReferenceDataFormat> formatList = referenceDataFormatList.getFormatList();
			for (int j = 0; j < formatList.size(); j++) {
				ReferenceDataFormat format = formatList.get(j);
				Element formatElem = doc.createElement("format");
				root_elem.appendChild(formatElem);
				formatElem.setAttribute("formatname", format.getName());
				formatElem.setAttribute("fontname", format.getFontname());
				formatElem.setAttribute("fontsize", String.valueOf(format.getFontSize()));

				ArrayList elementList = format.getElementList();
				for (int k = 0; k < elementList.size(); k++) {
					Object obj = elementList.get(k);
					// Authors and identifiers are tested before the plain class so each writes its
					// own class name and extra data.
					if (obj instanceof ReferenceDataFormatElement) {
						ReferenceDataFormatElement data = (ReferenceDataFormatElement) obj;
						Element elementElem = doc.createElement("element");
						formatElem.appendChild(elementElem);
						if (obj instanceof ReferenceDataFormatAuthorsElement) {
							elementElem.setAttribute("class", "ReferenceDataFormatAuthorsElement");
						} else if (obj instanceof ReferenceDataFormatIdentifiersElement) {
							elementElem.setAttribute("class", "ReferenceDataFormatIdentifiersElement");
						} else {
							elementElem.setAttribute("class", "ReferenceDataFormatElement");
						}
						// The name comes from toString, and readDoc passes it back to the
						// element's constructor.
						elementElem.setAttribute("name", data.toString());

						elementElem.setAttribute("bold", String.valueOf(data.getBold()));
						elementElem.setAttribute("italic", String.valueOf(data.getItalic()));
						elementElem.setAttribute("underline", String.valueOf(data.getUnderline()));
						
						if (obj instanceof ReferenceDataFormatAuthorsElement) {
							Element firstAuthorElem = doc.createElement("firstauthor");
							String firstAuthor = ((ReferenceDataFormatAuthorsElement)obj).getFirstAuthor(); 
							firstAuthorElem.appendChild(doc.createTextNode(firstAuthor));
							elementElem.appendChild(firstAuthorElem);

							Element connectionStringElem = doc.createElement("connectionstring");
							String connectionString = ((ReferenceDataFormatAuthorsElement)obj).getConnectionString(); 
							connectionStringElem.appendChild(doc.createTextNode(connectionString));
							elementElem.appendChild(connectionStringElem);

							Element secondAuthorElem = doc.createElement("secondauthor");
							String secondAuthor = ((ReferenceDataFormatAuthorsElement)obj).getSecondAuthor(); 
							secondAuthorElem.appendChild(doc.createTextNode(secondAuthor));
							elementElem.appendChild(secondAuthorElem);

							Element connectionLastStringElem = doc.createElement("connectionlaststring");
							String connectionLastString = ((ReferenceDataFormatAuthorsElement)obj).getConnectionLastString(); 
							connectionLastStringElem.appendChild(doc.createTextNode(connectionLastString));
							elementElem.appendChild(connectionLastStringElem);

							Element lastAuthorElem = doc.createElement("lastauthor");
							String lastAuthor = ((ReferenceDataFormatAuthorsElement)obj).getLastAuthor(); 
							lastAuthorElem.appendChild(doc.createTextNode(lastAuthor));
							elementElem.appendChild(lastAuthorElem);
							
						} else if (obj instanceof ReferenceDataFormatIdentifiersElement) {
							
							String identifier = ((ReferenceDataFormatIdentifiersElement)obj).getIdentifier(); 
							elementElem.setAttribute("identifier", identifier);
						}
					
					} else if (obj instanceof ReferenceDataFormatEscapeSequenceElement) {
						Element elementElem = doc.createElement("item");
						formatElem.appendChild(elementElem);
						elementElem.setAttribute("class", "ReferenceDataFormatEscapeSequenceElement");
						String escapesequence = ((ReferenceDataFormatEscapeSequenceElement)obj).getEscapeSequence(); 
						elementElem.setAttribute("escapesequence", escapesequence);

					} else if (obj instanceof String) {
						String data = (String) obj;
						Element elementElem = doc.createElement("item");
						formatElem.appendChild(elementElem);
						elementElem.setAttribute("class", "String");
						elementElem.setAttribute("name", data);
					}
				}
			}
		} catch (Exception e) {
			// Any exception drops the whole document, and the caller skips it.
			doc = null;
		}

		return doc;
	}

	private void readDoc(ReferenceDataFormatList referenceDataFormatList) {

		String xpath = "/referencedataformat[@typeid='" + DomImpl.getID(referenceDataFormatList.getTypeDoc()) + "']";
		System.out.println("xpath = " + xpath);

		Request req = new Request(Request.CMD_XPATHQUERY, xpath, "exportmappingdata");
		@SuppressWarnings("unchecked")
		ArrayList<Document> docs = FrameworkPlugin.getDocumentsOfQuery(req);
		System.out.println("Result size = " + docs.size() );
		if (docs.size() > 0) {
			Document doc = docs.get(0);

			Element rootElem = doc.getDocumentElement();
			String selectString = rootElem.getAttribute("select");
			if (selectString == null || selectString.length() == 0) {
				selectString = "0";
			}
			referenceDataFormatList.setFormatListIndex(Integer.valueOf(selectString).intValue());

			for (Node formatNode = rootElem.getFirstChild(); formatNode != null; formatNode = formatNode.getNextSibling()) {
				if (formatNode.getNodeType() == Node.ELEMENT_NODE) {

					ReferenceDataFormat format = new ReferenceDataFormat(((Element) formatNode).getAttribute("formatname"));
					referenceDataFormatList.addFormatData(format);
					format.setFontname(((Element) formatNode).getAttribute("fontname"));
					String fontsize = ((Element) formatNode).getAttribute("fontsize");
					format.setFontSize(Integer.valueOf(fontsize));

					for (Node elementNode = formatNode.getFirstChild(); elementNode != null; elementNode = elementNode.getNextSibling()) {
						// Every element child counts, whatever its tag, and the class attribute
						// picks the type. The plain element class and "String" must match exactly,
						// ignoring case; the other classes are matched by a case-sensitive prefix.
						// Children with any other class are skipped.
						if (elementNode.getNodeType() == Node.ELEMENT_NODE) {

							String classname = ((Element) elementNode).getAttribute("class");
							if (classname.equalsIgnoreCase("ReferenceDataFormatElement")) {
								String name = ((Element) elementNode).getAttribute("name");
								ReferenceDataFormatElement referenceDataFormatElement = new ReferenceDataFormatElement(name);
								format.addElement(referenceDataFormatElement);

								// A missing attribute reads as an empty string, so any flag not
								// exactly "true" becomes false.
								referenceDataFormatElement.setBold(((Element) elementNode).getAttribute("bold").equals("true"));
								referenceDataFormatElement.setItalic(((Element) elementNode).getAttribute("italic").equals("true"));
								referenceDataFormatElement.setUnderline(((Element) elementNode).getAttribute("underline").equals("true"));

							} else if (classname.startsWith("ReferenceDataFormatAuthorsElement")) {
								String name = ((Element) elementNode).getAttribute("name");
								ReferenceDataFormatAuthorsElement referenceDataFormatAuthorsElement = new ReferenceDataFormatAuthorsElement(name);
								format.addElement(referenceDataFormatAuthorsElement);
								
								referenceDataFormatAuthorsElement.setBold(((Element) elementNode).getAttribute("bold").equals("true"));
								referenceDataFormatAuthorsElement.setItalic(((Element) elementNode).getAttribute("italic").equals("true"));
								referenceDataFormatAuthorsElement.setUnderline(((Element) elementNode).getAttribute("underline").equals("true"));
							
								// Each author part joins all its text nodes. A part that is absent
								// leaves the element's own value unchanged.
								for(Node node = elementNode.getFirstChild(); node != null; node = node.getNextSibling() ) {
									if( node.getNodeType() == Node.ELEMENT_NODE ) {
										if( node.getNodeName().equals("firstauthor")) {
											String buf = "";
											for(Node textnode = node.getFirstChild(); textnode != null; textnode = textnode.getNextSibling() ) {
												if(textnode.getNodeType() == Node.TEXT_NODE) {
													buf += textnode.getNodeValue();
												}
											}
											referenceDataFormatAuthorsElement.setFirstAuthor(buf);
										} else if( node.getNodeName().equals("secondauthor")) {
											String buf = "";
											for(Node textnode = node.getFirstChild(); textnode != null; textnode = textnode.getNextSibling() ) {
												if(textnode.getNodeType() == Node.TEXT_NODE) {
													buf += textnode.getNodeValue();
												}
											}
											referenceDataFormatAuthorsElement.setSecondAuthor(buf);
										} else if( node.getNodeName().equals("lastauthor")) {
											String buf = "";
											for(Node textnode = node.getFirstChild(); textnode != null; textnode = textnode.getNextSibling() ) {
												if(textnode.getNodeType() == Node.TEXT_NODE) {
													buf += textnode.getNodeValue();
												}
											}
											referenceDataFormatAuthorsElement.setLastAuthor(buf);
										} else if( node.getNodeName().equals("connectionstring")) {
											String buf = "";
											for(Node textnode = node.getFirstChild(); textnode != null; textnode = textnode.getNextSibling() ) {
												if(textnode.getNodeType() == Node.TEXT_NODE) {
													buf += textnode.getNodeValue();
												}
											}
											referenceDataFormatAuthorsElement.setConnectionString(buf);
										} else if( node.getNodeName().equals("connectionlaststring")) {
											String buf = "";
											for(Node textnode = node.getFirstChild(); textnode != null; textnode = textnode.getNextSibling() ) {
												if(textnode.getNodeType() == Node.TEXT_NODE) {
													buf += textnode.getNodeValue();
												}
											}
											referenceDataFormatAuthorsElement.setConnectionLastString(buf);
										}
									}
								}
							} else if (classname.startsWith("ReferenceDataFormatIdentifiersElement")) {
								String name = ((Element) elementNode).getAttribute("name");
								ReferenceDataFormatIdentifiersElement referenceDataFormatIdentifiersElement = new ReferenceDataFormatIdentifiersElement(name);
								format.addElement(referenceDataFormatIdentifiersElement);
								referenceDataFormatIdentifiersElement.setBold(((Element) elementNode).getAttribute("bold").equals("true"));
								referenceDataFormatIdentifiersElement.setItalic(((Element) elementNode).getAttribute("italic").equals("true"));
								referenceDataFormatIdentifiersElement.setUnderline(((Element) elementNode).getAttribute("underline").equals("true"));
								
								String identifier = ((Element) elementNode).getAttribute("identifier");
								referenceDataFormatIdentifiersElement.setIdentifier(identifier);
								
							} else if (classname.startsWith("ReferenceDataFormatEscapeSequenceElement")) {
								String escapesequence = ((Element) elementNode).getAttribute("escapesequence");
								ReferenceDataFormatEscapeSequenceElement referenceDataFormatEscapeSequenceElement = new ReferenceDataFormatEscapeSequenceElement(escapesequence);
								format.addElement(referenceDataFormatEscapeSequenceElement);

							} else if (classname.equalsIgnoreCase("String")) {
								String name = ((Element) elementNode).getAttribute("name");
								String string = new String(name);
								format.addElement(string);
							}
						}

					}
				}
			}
		}

		ArrayList<ReferenceDataFormat> formatList = referenceDataFormatList.getFormatList();
		// Keeps the invariant that every type has at least one format, which
		// selectedTypeTableViewer and DoSave index into.
		if (formatList.size() == 0) {
			ReferenceDataFormat format = ReferenceDataFormatList.newReferenceDataFormat("Default", referenceDataFormatList
					.getTypeDoc());
			referenceDataFormatList.addFormatData(format);
			referenceDataFormatList.setFormatListIndex(format);
		}

		return;
	}

	private Font newFont(Device device, String name, int height, int styl) {

		// The Font is built only to get its normalised FontData, and the string of its first entry
		// becomes the registry key. Example: two calls with the same name, height and style
		// produce one key, so the second call finds hasValueFor true.
		Font font = new Font(device, name, height, styl);
		FontData fd = font.getFontData()[0];

		if (fontReg.hasValueFor(fd.toString())) {
			font.dispose();
			font = fontReg.get(fd.toString());
		} else {
			fontReg.put(fd.toString(), font.getFontData());
			font.dispose();
			font = fontReg.get(fd.toString());
		}

		// Fonts are shared through fontReg, keyed by the FontData string, so one name, height and
		// style gives one registry entry. Every call disposes the Font built here and returns the
		// registry's own instance.
		return font;
	}

}
