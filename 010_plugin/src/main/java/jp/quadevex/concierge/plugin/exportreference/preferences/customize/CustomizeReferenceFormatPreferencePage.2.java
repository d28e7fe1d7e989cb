/*
 * Lets the user edit, for each document type, a list of named reference formats, where each format
 * is a font name and size plus an ordered sequence of field elements, literal strings and escape
 * sequences. On opening, every type document is wrapped in a ReferenceDataFormatList and filled by
 * readDoc from the stored referencedataformat document with a matching typeid, or given a Default
 * format when none is stored. Picking a type fills the data-set combo, and picking a format makes
 * its element list the single row of formatEditTableViewer, with one custom-painted column per
 * element. Buttons, context-menu actions and font controls change that list through
 * getFormatElementListFromTableViewer and then rebuild the row with
 * setFormatToFormatEditTableViewer; elementSelectIndex is the column the user clicked last. On OK,
 * DoSave deletes every stored referencedataformat document, writes one new document per type and
 * records each type's selected format as current.
 */
package jp.quadevex.concierge.plugin.exportreference.preferences.customize;

import java.util.ArrayList;

import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.framework.Request;
import jp.quadevex.concierge.mdocument.DomImpl;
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
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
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
 * Implements preference page for customize rendering-format.
 */
public class CustomizeReferenceFormatPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {

	/**
	 * Holds the composite passed to createContents.
	 */
	private Composite _parent = null;

	/**
	 * Left-hand list holding one ReferenceDataFormatList per type document; its selection drives
	 * the combo and the element row.
	 */
	private TableViewer typeTableViewer = null;

	/**
	 * Shows the formats of the selected type; its selection decides which format the edit row,
	 * font combo and size spinner act on.
	 */
	private ComboViewer datasetListCombo = null;

	/**
	 * The "..." button beside the combo, which runs RenameAction for the selected type.
	 */
	private Button datasetEditButton = null;

	private CheckboxTableViewer formatListTableViewerA = null;

	/**
	 * Check box that sets bold on the selected field element; enabled only after a field-element
	 * cell is clicked.
	 */
	private Button boldButton = null;

	private Button italicButton = null;

	/**
	 * Read-only list of installed font names, each name listed once; selecting one sets the
	 * current format's font name.
	 */
	private Combo fontCombo = null;

	/**
	 * Font size of the current format, bounded to 8..64 points.
	 */
	private Spinner fontSizeSpinner = null;

	/**
	 * Single-row table whose input is a list of rows; only row 0 is used, and each entry of that
	 * row becomes one column.
	 */
	private TableViewer formatEditTableViewer = null;

	/**
	 * Column index, and therefore index into the element list, of the cell last clicked; -1 means
	 * no element is selected, and every rebuild of the row resets it to -1.
	 */
	private int elementSelectIndex = -1;

	/**
	 * Outline and fill colours come in pairs, one pair each for String, ReferenceDataFormatElement
	 * and escape-sequence cells; all six are created in createFormatEditTableViewer and freed in
	 * dispose.
	 */
	private Color rectTextElemColor;

	private Color fillTextElemColor;

	private Color rectElemColor;

	private Color fillElemColor;

	private Color rectEscElemColor;

	private Color fillEscElemColor;

	/**
	 * Context-menu actions that mirror the side buttons; the mouse-down listener on the table
	 * enables them, so they must exist before the first click.
	 */
	private Action addElementAction;

	private Action addStringElementAction;

	private Action deleteElementAction;

	private Action addEscapeSequenceElementAction;

	private Action boldAction;

	private Action italicAction;

	private Action underlineAction;

	private Action editElementAction;

	/**
	 * Caches fonts keyed by FontData string; newFont returns fonts owned by this registry, so
	 * callers must not dispose them.
	 */
	private FontRegistry fontReg = new FontRegistry();

	/**
	 * Constructor of CustomizeReferenceFormatPreferencePage.
	 */
	public CustomizeReferenceFormatPreferencePage() {
		// Passes the page title to PreferencePage.
		super("Customize Reference Format");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.IWorkbenchPreferencePage#init(org.eclipse.ui.IWorkbench)
	 */
	public void init(IWorkbench workbench) {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.preference.PreferencePage#dispose()
	 */
	public void dispose() {
		// The six colours are operating-system resources allocated by this page, so they are freed
		// here before the base class disposes the rest of the page.
		disposeColor(rectTextElemColor);
		disposeColor(fillTextElemColor);
		disposeColor(rectElemColor);
		disposeColor(fillElemColor);
		disposeColor(rectEscElemColor);
		disposeColor(fillEscElemColor);
		super.dispose();
	}

	/**
	 * The colours stay null when createContents never ran, so a null colour is skipped.
	 */
	private void disposeColor(Color color) {
		if (color != null) {
			color.dispose();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.preference.PreferencePage#performOk()
	 */
	public boolean performOk() {
		// Persists every type's formats before the base class finishes, so the stored documents
		// are replaced when the page closes with OK.
		DoSave();
		return super.performOk();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.preference.PreferencePage#performDefaults()
	 */
	protected void performDefaults() {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.preference.PreferencePage#contributeButtons(org.eclipse.swt.widgets.Composite)
	 */
	protected void contributeButtons(Composite parent) {
		// Forces the parent's grid layout to one column, so the single Apply button added below
		// sits alone in the button bar.
		GridLayout layout = (GridLayout) parent.getLayout();
		layout.numColumns = 1;

		// The width hint is the larger of the standard dialog button width, in dialog units
		// converted to pixels, and the button's own natural width, so a long label is never
		// clipped.
		int widthHint = convertHorizontalDLUsToPixels(IDialogConstants.BUTTON_WIDTH);
		Button myApplyButton;
		myApplyButton = new Button(parent, SWT.PUSH);
		// The label is looked up in JFace resources under the key apply, and the first entry of
		// the returned array is used.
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

		// Enabled only while the page is valid at the moment the button is created.
		myApplyButton.setEnabled(isValid());
		applyDialogFont(parent);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.preference.PreferencePage#createContents(org.eclipse.swt.widgets.Composite)
	 */
	protected Control createContents(Composite parent) {

		// Turns off the standard Defaults and Apply buttons of the preference page.
		noDefaultAndApplyButton();

		_parent = parent;

		// The controls must exist before setFirstDataToControls, because that step fills the type
		// table, the combo and the edit row.
		Control control = createSettingControl(parent);

		setFirstDataToControls();

		return control;
	}

	/**
	 * Create setting on setting-canvas.
	 */
	private Control createSettingControl(Composite parent) {
		// Horizontal sash: the type table on the left and the format area on the right.
		SashForm sf = new SashForm(parent, SWT.HORIZONTAL);
		sf.setLayout(new FillLayout());

		// TypeListComposite
		createTypeTableViewer(sf);
		createFormatComposite(sf);
		// Splits the width 25 to 75, so a 400-pixel-wide page gives roughly 100 pixels to the type
		// list and 300 to the format area.
		sf.setWeights(new int[] { 25, 75 });
		return sf;
	}

	/**
	 * Set Data to Table And List And TableViewer When this page is first shown.
	 * 
	 */
	protected void setFirstDataToControls() {
		// The three boolean flags are passed through to TypeManager as given; each returned type
		// document becomes one row of the type table.
		ArrayList<Document> al = TypeManager.getAllTypeDocuments(true, true, true);
		for (int i = 0; i < al.size(); i++) {
			ReferenceDataFormatList referenceDataFormatList = new ReferenceDataFormatList(al.get(i));
			// The row is added first, then readDoc fills its format list from the stored document,
			// or with a Default format, so every row has at least one format.
			typeTableViewer.add(referenceDataFormatList);
			// DatasetList
			readDoc(referenceDataFormatList);
		}
		// With no type documents the table stays empty and the combo and edit row are left
		// unfilled.
		if (al.size() > 0) {
			// select the first type
			typeTableViewer.getTable().deselectAll();
			// A programmatic select does not send a selection event, so the first type is shown by
			// calling selectedTypeTableViewer directly below.
			typeTableViewer.getTable().select(0);
			ReferenceDataFormatList referenceDataFormatList = (ReferenceDataFormatList) typeTableViewer.getElementAt(0);
			// referenceDataFormatListを元にTableViewerにデータをセット/ ComboViewerにデータをセット/
			selectedTypeTableViewer(referenceDataFormatList);
		}
	}

	/**
	 * Create FormatListComposite
	 */
	private void createFormatListComposite(Composite parent) {
		// 作成
		Composite datasetComposite = new Composite(parent, SWT.NONE);
		// Three columns: the Data Set label, the combo that stretches horizontally, and the "..."
		// button.
		datasetComposite.setLayout(new GridLayout(3, false));
		datasetComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// Label
		Label datasetLabel = new Label(datasetComposite, SWT.NONE);
		datasetLabel.setText("Data Set");

		// Combo
		datasetListCombo = new ComboViewer(datasetComposite, SWT.READ_ONLY);
		datasetListCombo.getControl().setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		datasetListCombo.setLabelProvider(new DatasetComboViewLabelProvider());
		datasetListCombo.setContentProvider(new ViewContentProvider());
		// Shows the chosen format and stores its position in the type's list, so switching types
		// and back restores it, and writeNewDoc saves it as the select attribute.
		datasetListCombo.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				ReferenceDataFormatList referenceDataFormatList = getSelectionTypeTableViewer();
				ReferenceDataFormat referencedataformat = getSelectionFormatListControl();
				if (referenceDataFormatList != null && referencedataformat != null) {
					setFormatToFormatEditTableViewer(referencedataformat);
					// The index comes from indexOf on the type's own format list, so it matches
					// the order that writeNewDoc writes and readDoc reads back.
					referenceDataFormatList.setFormatListIndex(referenceDataFormatList.getFormatList().indexOf(referencedataformat));
				}
			}
		});

		// Edit button
		datasetEditButton = new Button(datasetComposite, SWT.PUSH);
		datasetEditButton.setText("...");
		datasetEditButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				ReferenceDataFormatList referenceDataFormatList = getSelectionTypeTableViewer();
				// Nothing happens when no type is selected.
				if (referenceDataFormatList == null) return;
				RenameAction action = new RenameAction(referenceDataFormatList);
				action.run();
				// The combo is refreshed so that its labels reflect whatever RenameAction changed.
				datasetListCombo.refresh();
			}
		});
	}

	/**
	 * Create typeTableViewer.
	 */
	private void createTypeTableViewer(Composite parent) {
		// Single selection with full-row highlight; the one column is kept as wide as the control
		// by the listener below.
		typeTableViewer = new TableViewer(parent, SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER | SWT.FULL_SELECTION | SWT.SINGLE);
		typeTableViewer.getControl().setLayoutData(new GridData(GridData.FILL_BOTH));
		typeTableViewer.setContentProvider(new ViewContentProvider());
		typeTableViewer.setLabelProvider(new ViewLabelProvider());

		typeTableViewer.getTable().setHeaderVisible(true);
		TableColumn tc = new TableColumn(typeTableViewer.getTable(), SWT.LEFT, 0);
		tc.setText("Type");

		// A move and a resize both set column 0 to the full control width, so the type names use
		// the whole table.
		typeTableViewer.getControl().addControlListener(new ControlListener() {
			public void controlMoved(ControlEvent e) {
				TableColumn[] cols = typeTableViewer.getTable().getColumns();
				cols[0].setWidth(typeTableViewer.getControl().getSize().x);
			}

			public void controlResized(ControlEvent e) {
				controlMoved(e);
			}
		});

		// ISelectionProvider - Event
		typeTableViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			// Only a selection that resolves to a ReferenceDataFormatList updates the combo and
			// edit row; an emptied selection leaves them as they were.
			public void selectionChanged(SelectionChangedEvent event) {
				ReferenceDataFormatList referenceDataFormatList = getSelectionTypeTableViewer();
				if (referenceDataFormatList != null) {
					selectedTypeTableViewer(referenceDataFormatList);
				}
			}

		});
	}

	/**
	 * selectedTypeTableViewer
	 * 
	 */
	private void selectedTypeTableViewer(ReferenceDataFormatList referenceDataFormatList) {
		// Loads the type's formats into the combo and shows the format at the type's stored index;
		// for example, a stored select of 2 with three formats selects combo entry 2 and fills the
		// row from the third format.
		ArrayList<ReferenceDataFormat> formatList = referenceDataFormatList.getFormatList();
		datasetListCombo.setInput(formatList);
		// Combo.select sends no selection event, so the format is passed on explicitly below
		// instead of through the combo listener.
		datasetListCombo.getCombo().select(referenceDataFormatList.getFormatListIndex());
		// Needs getFormatListIndex to be a valid position; readDoc guarantees the list is not
		// empty.
		ReferenceDataFormat format = formatList.get(referenceDataFormatList.getFormatListIndex());
		setFormatToFormatEditTableViewer(format);
	}

	/**
	 * Returns the format selected in the combo, or null when nothing is selected or the selection
	 * is not a ReferenceDataFormat.
	 */
	private ReferenceDataFormat getSelectionFormatListControl() {
		ISelection selection = datasetListCombo.getSelection();
		if (selection != null) {
			Object obj = ((IStructuredSelection) selection).getFirstElement();
			if (obj != null) {
				if (obj instanceof ReferenceDataFormat) {
					return (ReferenceDataFormat) obj;
				}
			}
		}
		return null;
	}

	/**
	 * Returns the selected type entry, or null when no row is selected or the row is not a
	 * ReferenceDataFormatList.
	 */
	private ReferenceDataFormatList getSelectionTypeTableViewer() {
		ISelection selection = typeTableViewer.getSelection();
		if (selection != null) {
			Object obj = ((IStructuredSelection) selection).getFirstElement();
			if (obj != null) {
				if (obj instanceof ReferenceDataFormatList) {
					return (ReferenceDataFormatList) obj;
				}
			}
		}
		return null;
	}

	/**
	 * Return FormatElementList
	 * 
	 */
	private ArrayList<Object> getFormatElementListFromTableViewer() {
		// Returns row 0 of the edit table's input, creating the input or the row when missing, so
		// callers always get a non-null list; it is the list the viewer displays, so adding,
		// removing or setting on it changes the row directly.
		ArrayList<ArrayList<Object>> pl = (ArrayList<ArrayList<Object>>) formatEditTableViewer.getInput();
		if (pl == null) {
			pl = new ArrayList<ArrayList<Object>>();
			pl.add(new ArrayList<Object>());
			formatEditTableViewer.setInput(pl);
		} else {
			// An empty input gets a fresh empty row, so pl.get(0) below cannot fail.
			if (pl.size() == 0) {
				pl.add(new ArrayList<Object>());
			}
		}
		return pl.get(0);
	}

	/**
	 * Set format to FormatEditTableViewer
	 * 
	 * @param format
	 */
	private void setFormatToFormatEditTableViewer(ReferenceDataFormat format) {
		// Every rebuild clears the element selection; callers that want to keep it must save the
		// index before the call and restore it after.
		elementSelectIndex = -1;

		if (format != null) {
			// The table is hidden while its columns are disposed and recreated, and shown again
			// once fonts and widths are set.
			formatEditTableViewer.getTable().setVisible(false);
			// All old columns go first, because the new format may have a different number of
			// elements.
			TableColumn[] cols = formatEditTableViewer.getTable().getColumns();
			for (int i = 0; i < cols.length; i++) {
				cols[i].dispose();
			}
			// Row 0 of the input becomes the element list returned by format.getElementList(),
			// whether or not an input already exists.
			ArrayList<ArrayList<Object>> pl = (ArrayList<ArrayList<Object>>) formatEditTableViewer.getInput();
			if (pl != null) {
				ArrayList<Object> elementList = format.getElementList();
				if (pl.size() > 0) {
					pl.set(0, elementList);
				} else {
					pl.add(elementList);
				}
			} else {
				pl = new ArrayList<ArrayList<Object>>();
				ArrayList<Object> elementList = format.getElementList();
				pl.add(elementList);
				formatEditTableViewer.setInput(pl);
			}
			// One centred column per element, so column i shows element i.
			for (int i = 0; i < getFormatElementListFromTableViewer().size(); i++) {
				new TableColumn(formatEditTableViewer.getTable(), SWT.CENTER);
			}
			// Select Font
			String fontname = format.getFontname();
			// Falls back to the first font in the combo when the format has no font name or its
			// name, compared ignoring case, is not installed.
			fontCombo.select(0);
			if (fontname != null) {
				for (int i = 0; i < fontCombo.getItemCount(); i++) {
					if (fontCombo.getItem(i).equalsIgnoreCase(fontname)) {
						fontCombo.select(i);
						break;
					}
				}
			}
			// The spinner clamps the value to its 8..64 range, so a stored size outside it shows
			// as the nearest bound.
			fontSizeSpinner.setSelection(format.getFontSize());
			// The style check boxes stay disabled until a field-element cell is clicked again,
			// since the selection was just cleared.
			boldButton.setEnabled(false);
			italicButton.setEnabled(false);
			// The table font uses the format's font at normal style; the per-cell fonts below add
			// bold or italic.
			formatEditTableViewer.getTable().setFont(newFont(null, format.getFontname(), format.getFontSize(), SWT.NORMAL));
			// Item 0 is the single row produced by the one-entry input set above.
			TableItem ti = formatEditTableViewer.getTable().getItem(0);
			for (int i = 0; i < getFormatElementListFromTableViewer().size(); i++) {
				// Only ReferenceDataFormatElement cells can carry bold or italic; strings and
				// escape sequences stay normal, so an element with both flags gets SWT.BOLD |
				// SWT.ITALIC and a string gets 0.
				short style = 0;
				Object cont = getFormatElementListFromTableViewer().get(i);
				if (cont instanceof ReferenceDataFormatElement) {
					if (((ReferenceDataFormatElement) cont).getBold()) {
						style |= SWT.BOLD;
					}
					if (((ReferenceDataFormatElement) cont).getItalic()) {
						style |= SWT.ITALIC;
					}
				}
				// The cell font is reset to the default before the format font is applied.
				ti.setFont(i, null);
				ti.setFont(i, newFont(null, format.getFontname(), format.getFontSize(), style));
			}

			// Column widths are measured from the element texts once the columns exist.
			setColumnWidthOnFormatEditTableViewer();
			formatEditTableViewer.refresh();
			formatEditTableViewer.getTable().setVisible(true);
		} else {
			// A null format leaves an empty row: no columns, an empty element list, no font
			// selected and a size of 0, which the spinner clamps to its minimum of 8.
			TableColumn[] cols = formatEditTableViewer.getTable().getColumns();
			for (int i = 0; i < cols.length; i++) {
				cols[i].dispose();
			}
			getFormatElementListFromTableViewer().clear();
			ArrayList<ArrayList<Object>> pl = (ArrayList<ArrayList<Object>>) formatEditTableViewer.getInput();
			// Row 0 is replaced by a new empty list, so the list that was just cleared is no
			// longer what the viewer shows.
			pl.set(0, new ArrayList<Object>());
			// Select Font
			fontCombo.deselectAll();
			fontSizeSpinner.setSelection(0);
			boldButton.setEnabled(false);
			italicButton.setEnabled(false);
			formatEditTableViewer.refresh();
		}
	}

	/**
	 * Create FormatListComposite
	 */
	private void createFormatComposite(Composite parent) {
		// 作成

		Composite composite = new Composite(parent, SWT.NONE);
		// One column: the data-set row on top, then the edit table and its buttons filling the
		// rest.
		GridLayout gl = new GridLayout(1, false);
		gl.marginWidth = 2;
		gl.marginHeight = 2;
		composite.setLayout(gl);

		createFormatListComposite(composite);
		createFormatEditComposite(composite);
	}

	/**
	 * Create FormatEditTableViewerComposite
	 */
	private void createFormatEditComposite(Composite parent) {
		// 作成
		Composite formatEditComposite = new Composite(parent, SWT.NONE);
		// Two columns: the edit table with its font group on the left, and the button column on
		// the right.
		GridLayout gl = new GridLayout(2, false);
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		formatEditComposite.setLayout(gl);
		formatEditComposite.setLayoutData(new GridData(GridData.FILL_BOTH));

		// 0-0 : formatEditTableViewer
		createFormatEditTableViewer(formatEditComposite);

		// 0-1 : buttonComposite
		Composite actionComposite = new Composite(formatEditComposite, SWT.NONE);
		GridLayout actionLayout = new GridLayout(1, false);
		actionLayout.marginWidth = 0;
		actionLayout.marginHeight = 0;
		actionComposite.setLayout(actionLayout);
		actionComposite.setLayoutData(new GridData(GridData.FILL_VERTICAL));

		// editElementButton
		Button editElementButton = new Button(actionComposite, SWT.PUSH);
		editElementButton.setText("Edit");
		editElementButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		editElementButton.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				ArrayList<Object> elementList = getFormatElementListFromTableViewer();
				// Only an index inside the current list is edited; -1, which means nothing is
				// clicked, does nothing.
				if (elementSelectIndex < elementList.size() && elementSelectIndex >= 0) {
					Object elemData = elementList.get(elementSelectIndex);
					if (elemData instanceof ReferenceDataFormatElement) {
						// Field and escape-sequence elements are handed to their dialogs as
						// objects, and on OK the same object is written back to its slot.
						EditReferenceDataFormatElementDialog dialg = new EditReferenceDataFormatElementDialog((ReferenceDataFormatElement) elemData);
						if (dialg.open() == EditReferenceDataFormatElementDialog.OK) {
							elementList.set(elementSelectIndex, elemData);
							ReferenceDataFormat format = getSelectionFormatListControl();
							// The row is rebuilt from the combo's current format and the selection
							// is cleared, so the style controls go back to disabled.
							setFormatToFormatEditTableViewer(format);
							formatEditTableViewer.refresh();
							formatEditTableViewer.getTable().deselectAll();
							elementSelectIndex = -1;
						}
					} else if (elemData instanceof ReferenceDataFormatEscapeSequenceElement) {
						EditReferenceDataFormatEscapeSequenceElementDialog dialg = new EditReferenceDataFormatEscapeSequenceElementDialog((ReferenceDataFormatEscapeSequenceElement) elemData);
						if (dialg.open() == EditReferenceDataFormatEscapeSequenceElementDialog.OK) {
							elementList.set(elementSelectIndex, elemData);
							ReferenceDataFormat format = getSelectionFormatListControl();
							setFormatToFormatEditTableViewer(format);
							formatEditTableViewer.refresh();
							formatEditTableViewer.getTable().deselectAll();
							elementSelectIndex = -1;
						}
					} else if (elemData instanceof String) {
						// A String cannot be changed where it stands, so the dialog's result
						// replaces it at the same index.
						EditReferenceDataFormatStringElementDialog dialg = new EditReferenceDataFormatStringElementDialog((String) elemData);
						if (dialg.open() == EditReferenceDataFormatStringElementDialog.OK) {
							elemData = dialg.getReferenceDataFormatElement();
							elementList.set(elementSelectIndex, elemData);
							ReferenceDataFormat format = getSelectionFormatListControl();
							setFormatToFormatEditTableViewer(format);
							formatEditTableViewer.refresh();
							formatEditTableViewer.getTable().deselectAll();
							elementSelectIndex = -1;
						}
					}
				}
			}

			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		// addElementButton
		Button addElementButton = new Button(actionComposite, SWT.PUSH);
		addElementButton.setText("Add Element");
		addElementButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		addElementButton.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				// A null argument opens the dialog for a new element; on OK the result is appended
				// as the last column.
				EditReferenceDataFormatElementDialog dialg = new EditReferenceDataFormatElementDialog(null);
				if (dialg.open() == EditReferenceDataFormatElementDialog.OK) {
					Object elemData = dialg.getReferenceDataFormatElement();
					ArrayList<Object> elementList = getFormatElementListFromTableViewer();
					// New elements always go to the end of the list; they can be moved afterwards
					// by dragging the column.
					elementList.add(elemData);
					ReferenceDataFormat format = getSelectionFormatListControl();
					setFormatToFormatEditTableViewer(format);
					formatEditTableViewer.getTable().deselectAll();
					elementSelectIndex = -1;
				}
			}

			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		// addTextElementButton
		Button addTextElementButton = new Button(actionComposite, SWT.PUSH);
		addTextElementButton.setText("Add Text");
		addTextElementButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		addTextElementButton.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				// Same flow as Add Element, but for a literal text item.
				EditReferenceDataFormatStringElementDialog dialg = new EditReferenceDataFormatStringElementDialog(null);
				if (dialg.open() == EditReferenceDataFormatStringElementDialog.OK) {
					Object elemData = dialg.getReferenceDataFormatElement();
					ArrayList<Object> elementList = getFormatElementListFromTableViewer();
					elementList.add(elemData);
					ReferenceDataFormat format = getSelectionFormatListControl();
					setFormatToFormatEditTableViewer(format);
					formatEditTableViewer.getTable().deselectAll();
					elementSelectIndex = -1;
				}
			}

			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		// addEscapeSequenceElementButton
		Button addEscapeSequenceElementButton = new Button(actionComposite, SWT.PUSH);
		addEscapeSequenceElementButton.setText("Add CR/TAB");
		addEscapeSequenceElementButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		addEscapeSequenceElementButton.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				// Same flow as Add Element, but for an escape-sequence item.
				EditReferenceDataFormatEscapeSequenceElementDialog dialg = new EditReferenceDataFormatEscapeSequenceElementDialog(null);
				if (dialg.open() == EditReferenceDataFormatEscapeSequenceElementDialog.OK) {
					Object elemData = dialg.getReferenceDataFormatElement();
					ArrayList<Object> elementList = getFormatElementListFromTableViewer();
					elementList.add(elemData);
					ReferenceDataFormat format = getSelectionFormatListControl();
					setFormatToFormatEditTableViewer(format);
					formatEditTableViewer.getTable().deselectAll();
					elementSelectIndex = -1;
				}
			}

			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		// deleteElementButton
		Button deleteElementButton = new Button(actionComposite, SWT.PUSH);
		deleteElementButton.setText("Delete");
		deleteElementButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		deleteElementButton.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				ArrayList<Object> elementList = getFormatElementListFromTableViewer();
				// Removes the clicked element and rebuilds the row, dropping its column; with
				// nothing clicked the button does nothing.
				if (elementSelectIndex >= 0) {
					elementList.remove(elementSelectIndex);
					elementSelectIndex = -1;
					ReferenceDataFormat format = getSelectionFormatListControl();
					setFormatToFormatEditTableViewer(format);
					formatEditTableViewer.getTable().deselectAll();
				}
			}

			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		// ------------------------------------------------------------
		Group styleGroup = new Group(actionComposite, SWT.NONE);
		// Holds the Bold and Italic check boxes below the action buttons.
		GridLayout groupLayout = new GridLayout(1, false);
		styleGroup.setLayout(groupLayout);
		styleGroup.setLayoutData(new GridData(GridData.FILL_BOTH));
		// boldButton
		boldButton = new Button(styleGroup, SWT.CHECK);
		boldButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		boldButton.setText("Bold");
		boldButton.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				ArrayList<Object> elementList = getFormatElementListFromTableViewer();
				if (elementSelectIndex >= 0 && elementSelectIndex < elementList.size()) {
					Object obj = elementList.get(elementSelectIndex);
					if (obj instanceof ReferenceDataFormatElement) {
						((ReferenceDataFormatElement) obj).setBold(boldButton.getSelection());
						ReferenceDataFormat format = getSelectionFormatListControl();
						// The rebuild resets elementSelectIndex and disables both check boxes, so
						// the index is saved here and restored, and the boxes re-enabled, to keep
						// the same cell editable.
						int index = elementSelectIndex;
						setFormatToFormatEditTableViewer(format);
						elementSelectIndex = index;
						boldButton.setEnabled(true);
						italicButton.setEnabled(true);
						formatEditTableViewer.getTable().setSelection(elementSelectIndex);
					}
				}
			}

			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		// Starts cleared and disabled until a field-element cell is clicked.
		boldButton.setEnabled(false);
		boldButton.setSelection(false);

		// italicButton
		italicButton = new Button(styleGroup, SWT.CHECK);
		italicButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		italicButton.setText("Italic");
		italicButton.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				ArrayList<Object> elementList = getFormatElementListFromTableViewer();
				if (elementSelectIndex >= 0 && elementSelectIndex < elementList.size()) {
					Object obj = elementList.get(elementSelectIndex);
					if (obj instanceof ReferenceDataFormatElement) {
						((ReferenceDataFormatElement) obj).setItalic(italicButton.getSelection());
						ReferenceDataFormat format = getSelectionFormatListControl();
						// Same save-and-restore of the index as the Bold box, since the rebuild
						// would otherwise leave nothing selected.
						int index = elementSelectIndex;
						setFormatToFormatEditTableViewer(format);
						elementSelectIndex = index;
						boldButton.setEnabled(true);
						italicButton.setEnabled(true);
						formatEditTableViewer.getTable().setSelection(elementSelectIndex);
					}
				}
			}

			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		italicButton.setEnabled(false);
		italicButton.setSelection(false);
	}

	/**
	 * Create FormatEditTableViewer
	 */
	private void createFormatEditTableViewer(Composite parent) {
		// One column: the edit table above the font group.
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout gl = new GridLayout(1, false);
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		composite.setLayout(gl);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));

		// 作成
		formatEditTableViewer = new TableViewer(composite, SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER | SWT.FULL_SELECTION | SWT.SINGLE | SWT.CENTER);
		GridData gd = new GridData(GridData.FILL_BOTH);
		// Asks for an initial width of 320 pixels; the table grows with the page.
		gd.widthHint = 320;
		formatEditTableViewer.getControl().setLayoutData(gd);

		formatEditTableViewer.setContentProvider(new ViewContentProvider());
		formatEditTableViewer.setLabelProvider(new ViewLabelProvider());
		// The default format font at 12 points is used until a format is loaded.
		formatEditTableViewer.getTable().setFont(newFont(null, ReferenceDataFormat.getDefaultFontName(), 12, SWT.NORMAL));

		// The input is one row with an empty element list; it is set on the viewer only after the
		// listeners below are added.
		ArrayList<ArrayList<Object>> pl = new ArrayList<ArrayList<Object>>();
		ArrayList<Object> formatArray = new ArrayList<Object>();

		pl.add(formatArray);

		// Move and resize both recompute column widths from the element texts.
		formatEditTableViewer.getControl().addControlListener(new ControlListener() {
			public void controlMoved(ControlEvent e) {
				setColumnWidthOnFormatEditTableViewer();
			}

			public void controlResized(ControlEvent e) {
				controlMoved(e);
			}
		});

		// Finds which column was clicked by testing each cell's bounds against the pointer,
		// because a table with one row reports only the row, not the cell.
		formatEditTableViewer.getTable().addListener(SWT.MouseDown, new Listener() {
			public void handleEvent(Event e) {
				// get the location the pointer was clicked at
				Point pt = new Point(e.x, e.y);
				TableItem item = formatEditTableViewer.getTable().getItem(pt);
				if (item != null) {
					for (int i = 0; i < formatEditTableViewer.getTable().getColumnCount(); i++) {
						// With one row, at most one cell contains the point, so at most one column
						// sets the index.
						boolean hit = item.getBounds(i).contains(pt);

						if (hit) {
							// The clicked column becomes the selected element; edit and delete are
							// enabled for any element type.
							elementSelectIndex = i;
							editElementAction.setEnabled(true);
							deleteElementAction.setEnabled(true);

							Object cont = getFormatElementListFromTableViewer().get(elementSelectIndex);
							// Field elements load their bold, italic and underline flags into the
							// check boxes and actions and enable them; strings and escape
							// sequences clear and disable them.
							if (cont instanceof ReferenceDataFormatElement) {
								boldButton.setSelection(((ReferenceDataFormatElement) cont).getBold());
								italicButton.setSelection(((ReferenceDataFormatElement) cont).getItalic());
								underlineAction.setChecked(((ReferenceDataFormatElement) cont).getUnderline());
								boldButton.setEnabled(true);
								italicButton.setEnabled(true);
								boldAction.setEnabled(true);
								italicAction.setEnabled(true);
								underlineAction.setEnabled(true);
								boldAction.setChecked(((ReferenceDataFormatElement) cont).getBold());
								italicAction.setChecked(((ReferenceDataFormatElement) cont).getItalic());
							} else {
								boldButton.setSelection(false);
								italicButton.setSelection(false);
								boldButton.setEnabled(false);
								italicButton.setEnabled(false);
								boldAction.setChecked(false);
								italicAction.setChecked(false);
								boldAction.setEnabled(false);
								italicAction.setEnabled(false);
								underlineAction.setEnabled(false);
							}
						}
					}
				}
			}
		});

		// Clearing SWT.FOREGROUND stops the table from drawing the cell text itself, leaving the
		// text to the PaintItem listener.
		formatEditTableViewer.getTable().addListener(SWT.EraseItem, new Listener() {
			public void handleEvent(Event event) {
				// cell contents are drawn by the PaintItem listener
				event.detail &= ~SWT.FOREGROUND;
			}
		});

		// Colours created with a null device belong to the current display; they are freed in
		// dispose.
		rectTextElemColor = new Color(null, 0xa4, 0xbd, 0xec);
		fillTextElemColor = new Color(null, 0xde, 0xe7, 0xf8);
		rectElemColor = new Color(null, 0x81, 0xb8, 0x7f);
		fillElemColor = new Color(null, 0xd4, 0xff, 0xbf);
		rectEscElemColor = new Color(null, 0xff, 0x1d, 0x00);
		fillEscElemColor = new Color(null, 0xff, 0x6b, 0x66);

		// Draws each cell as a filled, outlined box in the colour pair of its element kind, with
		// the element's display text centred inside.
		formatEditTableViewer.getTable().addListener(SWT.PaintItem, new Listener() {
			public void handleEvent(Event event) {
				// Columns beyond the element list are skipped, and so are entries of any other
				// type, further down.
				if (event.index >= getFormatElementListFromTableViewer().size()) {
					return;
				}
				Object cont = getFormatElementListFromTableViewer().get(event.index);
				Color fill;
				Color rect;
				String text;
				int style = SWT.NORMAL;
				// Strings show their own text; field and escape elements show getViewString.
				if (cont instanceof String) {
					fill = fillTextElemColor;
					rect = rectTextElemColor;
					text = (String) cont;
				} else if (cont instanceof ReferenceDataFormatElement) {
					fill = fillElemColor;
					rect = rectElemColor;
					text = ((ReferenceDataFormatElement) cont).getViewString();
					if (((ReferenceDataFormatElement) cont).getBold()) {
						style |= SWT.BOLD;
					}
					if (((ReferenceDataFormatElement) cont).getItalic()) {
						style |= SWT.ITALIC;
					}
				} else if (cont instanceof ReferenceDataFormatEscapeSequenceElement) {
					fill = fillEscElemColor;
					rect = rectEscElemColor;
					text = ((ReferenceDataFormatEscapeSequenceElement) cont).getViewString();
				} else {
					return;
				}
				GC gc = event.gc;
				gc.setBackground(fill);
				// The box is inset by one pixel on each side; for a cell 50 pixels wide at x 0 the
				// fill covers pixels 1 to 48.
				gc.fillRectangle(event.x + 1, event.y + 1, event.width - 2, event.height - 2);
				gc.setForeground(rect);
				// drawRectangle covers width + 1 pixels, so width - 3 puts the outline on the same
				// pixels 1 to 48 as the fill.
				gc.drawRectangle(event.x + 1, event.y + 1, event.width - 3, event.height - 3);
				ReferenceDataFormat format = getSelectionFormatListControl();
				if (format != null) {
					// The selected format's font with the element's style; with no format selected
					// the GC keeps its current font.
					gc.setFont(newFont(null, format.getFontname(), format.getFontSize(), style));
				}
				gc.setForeground(event.display.getSystemColor(SWT.COLOR_BLACK));
				Point pt = gc.textExtent(text);
				// Centres the text; for a cell 80 pixels wide and text 40 pixels wide the text
				// starts 20 pixels in.
				gc.drawText(text, event.x + (event.width - pt.x) / 2, event.y + (event.height - pt.y) / 2, true);
			}
		});

		// The starting row is empty, so no columns are created here; they appear when a format is
		// loaded.
		for (int i = 0; i < formatArray.size(); i++) {
			new TableColumn(formatEditTableViewer.getTable(), SWT.CENTER);
		}
		// TableViewに対して入力を設定する。
		formatEditTableViewer.setInput(pl);
		// Setting the input creates row 0, which is why item 0 can be fetched here.
		TableItem ti = formatEditTableViewer.getTable().getItem(0);
		for (int i = 0; i < getFormatElementListFromTableViewer().size(); i++) {
			ti.setFont(i, null);
			ti.setFont(i, newFont(null, ReferenceDataFormat.getDefaultFontName(), 12, SWT.NORMAL));
		}

		// Columns can be dragged and dropped as moves, carrying the element transfer type, with
		// DragFormatItemTableAdapter and DropFormatItemTableAdapter handling each side.
		ReferenceDataFormatElementTransfer rftiTransfer = ReferenceDataFormatElementTransfer.getInstance();
		Transfer[] transferTypes = null;
		transferTypes = new Transfer[] { rftiTransfer };
		formatEditTableViewer.addDragSupport(DND.DROP_MOVE | DND.DROP_DEFAULT, transferTypes, new DragFormatItemTableAdapter());
		formatEditTableViewer.addDropSupport(DND.DROP_MOVE | DND.DROP_DEFAULT, transferTypes, new DropFormatItemTableAdapter());

		// ----------------------------------------------
		// fontGroup
		Group fontGroup = new Group(composite, SWT.NONE);
		fontGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		fontGroup.setLayout(new GridLayout(2, false));
		// fontCombo
		fontCombo = new Combo(fontGroup, SWT.READ_ONLY);

		// Asks for scalable fonts only; the list can have several entries per name, so names are
		// added once each.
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

		// Stores the chosen name in the selected format and rebuilds the row, so the cells, widths
		// and fonts follow.
		fontCombo.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				ReferenceDataFormat referencedataformat = getSelectionFormatListControl();
				if (referencedataformat != null) {
					String name = fontCombo.getItem(fontCombo.getSelectionIndex());
					referencedataformat.setFontname(name);
					setFormatToFormatEditTableViewer(referencedataformat);
				}
			}

			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		// fontSizeSpinner
		fontSizeSpinner = new Spinner(fontGroup, SWT.BORDER);
		// Size range 8 to 64 points, starting at 12, stepping by 1, or by 4 for page up and page
		// down.
		fontSizeSpinner.setMinimum(8);
		fontSizeSpinner.setMaximum(64);
		fontSizeSpinner.setSelection(12);
		fontSizeSpinner.setIncrement(1);
		fontSizeSpinner.setPageIncrement(4);
		// Stores the new size in the selected format and rebuilds the row in that size.
		fontSizeSpinner.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				ReferenceDataFormat referencedataformat = getSelectionFormatListControl();
				if (referencedataformat != null) {
					int size = fontSizeSpinner.getSelection();
					referencedataformat.setFontSize(size);
					setFormatToFormatEditTableViewer(referencedataformat);
				}
			}

			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		// The actions and context menu need the table control, so they are set up only after it
		// exists.
		makeActions();
		hookContextMenu();
		hookDoubleClickAction();
	}

	/**
	 * setColumnWidthOnFormatEditTableViewer(void)
	 * 
	 */
	private void setColumnWidthOnFormatEditTableViewer() {
		// A GC on the display is used only to measure text; it is disposed at the end.
		GC gc = new GC(formatEditTableViewer.getTable().getDisplay());

		ReferenceDataFormat format = getSelectionFormatListControl();

		// Horizontal padding of 16 pixels per column, halved to 8 when GetOSType returns 1.
		int offsetX = 2 * 8;
		// smaller padding on this OS type
		if (SystemUtil.GetOSType() == 1) {
			offsetX /= 2;
		}

		// Sizes column i from element i, so a text 60 pixels wide gives a column of 76 pixels, or
		// 68 on OS type 1.
		TableColumn[] col = formatEditTableViewer.getTable().getColumns();
		for (int i = 0; i < col.length; i++) {
			// Relies on columns and element list having the same length, which
			// setFormatToFormatEditTableViewer sets up.
			Object cont = getFormatElementListFromTableViewer().get(i);
			if (cont instanceof String) {
				// Set Font of Text
				Font font = newFont(null, format.getFontname(), format.getFontSize(), SWT.NORMAL);
				gc.setFont(font);
				Point pt = gc.textExtent((String) cont);
				// Strings and escape sequences are measured in normal style; field elements in
				// their bold or italic style, so a bold element gets a wider column than the same
				// text in plain.
				int width = pt.x + offsetX;
				col[i].setWidth(width);
				// The GC returns to its default font; the registry font is not disposed because
				// newFont's registry owns it.
				gc.setFont(null);
			} else if (cont instanceof ReferenceDataFormatEscapeSequenceElement) {
				Font font = newFont(null, format.getFontname(), format.getFontSize(), SWT.NORMAL);
				gc.setFont(font);
				Point pt = gc.textExtent(((ReferenceDataFormatEscapeSequenceElement) cont).getViewString());
				int width = pt.x + offsetX;
				col[i].setWidth(width);
				gc.setFont(null);
			} else if (cont instanceof ReferenceDataFormatElement) {
				short style = 0;
				if (((ReferenceDataFormatElement) cont).getBold()) {
					style |= SWT.BOLD;
				}
				if (((ReferenceDataFormatElement) cont).getItalic()) {
					style |= SWT.ITALIC;
				}
				Font font = newFont(null, format.getFontname(), format.getFontSize(), style);
				gc.setFont(font);
				Point pt = gc.textExtent(((ReferenceDataFormatElement) cont).getViewString());
				int width = pt.x + offsetX;
				col[i].setWidth(width);
				gc.setFont(null);
			} else {
				// Entries of any other type get a fixed 100-pixel column.
				col[i].setWidth(100);
			}
		}
		gc.dispose();
		gc = null;
	}

	private void hookContextMenu() {
		// Attaches a popup menu to the edit table.
		MenuManager menuMgr = new MenuManager("#PopupMenu");
		// The menu is emptied each time it is shown and refilled by fillContextMenu, so its items
		// follow the current selection.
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
		// The three add actions are always offered.
		manager.add(addElementAction);
		manager.add(addStringElementAction);
		manager.add(addEscapeSequenceElementAction);
		// Edit and Delete appear only when the clicked index is inside the current list.
		if (elementSelectIndex >= 0 && elementSelectIndex < getFormatElementListFromTableViewer().size()) {
			manager.add(new Separator());
			manager.add(editElementAction);
			manager.add(deleteElementAction);

			Object cont = getFormatElementListFromTableViewer().get(elementSelectIndex);
			// Bold and Italic appear only for field elements.
			if (cont instanceof ReferenceDataFormatElement) {
				manager.add(new Separator());
				manager.add(boldAction);
				manager.add(italicAction);
			}
		}
		// The additions group marker lets other contributions be placed at the end of the menu.
		manager.add(new Separator("additions"));
	}

	private void makeActions() {
		// Each add action follows the same flow as the matching side button: open the dialog with
		// null, append the result on OK, rebuild the row and clear the selection.
		addElementAction = new Action() {
			public void run() {
				EditReferenceDataFormatElementDialog dialg = new EditReferenceDataFormatElementDialog(null);
				if (dialg.open() == EditReferenceDataFormatElementDialog.OK) {
					Object elemData = dialg.getReferenceDataFormatElement();
					ArrayList<Object> elementList = getFormatElementListFromTableViewer();
					elementList.add(elemData);
					ReferenceDataFormat format = getSelectionFormatListControl();
					setFormatToFormatEditTableViewer(format);
					formatEditTableViewer.getTable().deselectAll();
					elementSelectIndex = -1;
				}
			}
		};
		addElementAction.setText("Add Element");
		addElementAction.setToolTipText("Add Concierge Type Element");
		addElementAction.setEnabled(true);

		addEscapeSequenceElementAction = new Action() {
			public void run() {
				EditReferenceDataFormatEscapeSequenceElementDialog dialg = new EditReferenceDataFormatEscapeSequenceElementDialog(null);
				if (dialg.open() == EditReferenceDataFormatEscapeSequenceElementDialog.OK) {
					Object elemData = dialg.getReferenceDataFormatElement();
					ArrayList<Object> elementList = getFormatElementListFromTableViewer();
					elementList.add(elemData);
					ReferenceDataFormat format = getSelectionFormatListControl();
					setFormatToFormatEditTableViewer(format);
					formatEditTableViewer.getTable().deselectAll();
					elementSelectIndex = -1;
				}
			}
		};
		addEscapeSequenceElementAction.setText("Add EscapeSequence");
		addEscapeSequenceElementAction.setToolTipText("Add EscapeSequence");
		addEscapeSequenceElementAction.setEnabled(true);

		addStringElementAction = new Action() {
			public void run() {
				EditReferenceDataFormatStringElementDialog dialg = new EditReferenceDataFormatStringElementDialog(null);
				if (dialg.open() == EditReferenceDataFormatStringElementDialog.OK) {
					Object elemData = dialg.getReferenceDataFormatElement();
					ArrayList<Object> elementList = getFormatElementListFromTableViewer();
					elementList.add(elemData);
					ReferenceDataFormat format = getSelectionFormatListControl();
					setFormatToFormatEditTableViewer(format);
					formatEditTableViewer.getTable().deselectAll();
					elementSelectIndex = -1;
				}
			}
		};
		addStringElementAction.setText("Add Text");
		addStringElementAction.setToolTipText("Add Text");
		addStringElementAction.setEnabled(true);

		// Delete starts disabled and is enabled by the mouse-down listener once a cell is clicked.
		deleteElementAction = new Action() {
			public void run() {
				ArrayList<Object> elementList = getFormatElementListFromTableViewer();
				if (elementSelectIndex >= 0) {
					elementList.remove(elementSelectIndex);
					elementSelectIndex = -1;
					ReferenceDataFormat format = getSelectionFormatListControl();
					setFormatToFormatEditTableViewer(format);
					formatEditTableViewer.getTable().deselectAll();
				}
			}
		};
		deleteElementAction.setText("Delete");
		deleteElementAction.setToolTipText("Delete");
		deleteElementAction.setEnabled(false);

		// The style actions apply their checked state, which the mouse-down listener sets from the
		// clicked element, to that element and then rebuild the row.
		italicAction = new Action() {
			public void run() {
				ArrayList<Object> elementList = getFormatElementListFromTableViewer();
				if (elementSelectIndex >= 0 && elementSelectIndex < elementList.size()) {
					Object obj = elementList.get(elementSelectIndex);
					if (obj instanceof ReferenceDataFormatElement) {
						((ReferenceDataFormatElement) obj).setItalic(italicAction.isChecked());
						ReferenceDataFormat format = getSelectionFormatListControl();
						setFormatToFormatEditTableViewer(format);
						formatEditTableViewer.getTable().setSelection(elementSelectIndex);
					}
				}
			}
		};
		italicAction.setText("Italic");
		italicAction.setToolTipText("Italic");
		italicAction.setEnabled(false);
		italicAction.setChecked(false);

		boldAction = new Action() {
			public void run() {
				ArrayList<Object> elementList = getFormatElementListFromTableViewer();
				if (elementSelectIndex >= 0 && elementSelectIndex < elementList.size()) {
					Object obj = elementList.get(elementSelectIndex);
					if (obj instanceof ReferenceDataFormatElement) {
						((ReferenceDataFormatElement) obj).setBold(boldAction.isChecked());
						ReferenceDataFormat format = getSelectionFormatListControl();
						setFormatToFormatEditTableViewer(format);
						formatEditTableViewer.getTable().setSelection(elementSelectIndex);
					}
				}
			}
		};
		boldAction.setText("Bold");
		boldAction.setToolTipText("Bold");
		boldAction.setEnabled(false);
		boldAction.setChecked(false);

		// Underline is the one style kept only by an action; its checked state is loaded on
		// mouse-down and saved by writeNewDoc.
		underlineAction = new Action() {
			public void run() {
				ArrayList<Object> elementList = getFormatElementListFromTableViewer();
				if (elementSelectIndex >= 0 && elementSelectIndex < elementList.size()) {
					Object obj = elementList.get(elementSelectIndex);
					if (obj instanceof ReferenceDataFormatElement) {
						((ReferenceDataFormatElement) obj).setUnderline(underlineAction.isChecked());
						ReferenceDataFormat format = getSelectionFormatListControl();
						setFormatToFormatEditTableViewer(format);
						formatEditTableViewer.getTable().setSelection(elementSelectIndex);
					}
				}
			}
		};
		underlineAction.setText("Underline");
		underlineAction.setToolTipText("Underline");
		underlineAction.setEnabled(false);
		underlineAction.setChecked(false);

		// Same flow as the Edit button: field and escape objects are written back unchanged, and a
		// String slot is replaced by the dialog's result.
		editElementAction = new Action() {
			public void run() {
				ArrayList<Object> elementList = getFormatElementListFromTableViewer();
				if (elementSelectIndex < elementList.size() && elementSelectIndex >= 0) {
					Object elemData = elementList.get(elementSelectIndex);
					if (elemData instanceof ReferenceDataFormatElement) {
						EditReferenceDataFormatElementDialog dialg = new EditReferenceDataFormatElementDialog((ReferenceDataFormatElement) elemData);
						if (dialg.open() == EditReferenceDataFormatElementDialog.OK) {
							elementList.set(elementSelectIndex, elemData);
							ReferenceDataFormat format = getSelectionFormatListControl();
							setFormatToFormatEditTableViewer(format);
							formatEditTableViewer.refresh();
							formatEditTableViewer.getTable().deselectAll();
							elementSelectIndex = -1;
						}
					} else if (elemData instanceof ReferenceDataFormatEscapeSequenceElement) {
						EditReferenceDataFormatEscapeSequenceElementDialog dialg = new EditReferenceDataFormatEscapeSequenceElementDialog((ReferenceDataFormatEscapeSequenceElement) elemData);
						if (dialg.open() == EditReferenceDataFormatEscapeSequenceElementDialog.OK) {
							elementList.set(elementSelectIndex, elemData);
							ReferenceDataFormat format = getSelectionFormatListControl();
							setFormatToFormatEditTableViewer(format);
							formatEditTableViewer.refresh();
							formatEditTableViewer.getTable().deselectAll();
							elementSelectIndex = -1;
						}
					} else if (elemData instanceof String) {
						EditReferenceDataFormatStringElementDialog dialg = new EditReferenceDataFormatStringElementDialog((String) elemData);
						if (dialg.open() == EditReferenceDataFormatStringElementDialog.OK) {
							elemData = dialg.getReferenceDataFormatElement();
							elementList.set(elementSelectIndex, elemData);
							ReferenceDataFormat format = getSelectionFormatListControl();
							setFormatToFormatEditTableViewer(format);
							formatEditTableViewer.refresh();
							formatEditTableViewer.getTable().deselectAll();
							elementSelectIndex = -1;
						}
					}
				}
			}
		};
		editElementAction.setText("Edit");
		editElementAction.setToolTipText("Edit");
		editElementAction.setEnabled(false);

	}

	private void hookDoubleClickAction() {
		// The double-click listener's body is empty, so double-clicking a cell changes nothing
		// here.
		formatEditTableViewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
			}
		});
	}

	private void DoSave() {
		// Every stored format document is deleted before the new ones are written, so a type whose
		// document cannot be built is left with none stored.
		deleteReferenceDataFormat();
		saveReferenceFormat();
		// For each type, the format at its stored index is registered as that type's current
		// format under its type name.
		for (int i = 0; i < typeTableViewer.getTable().getItemCount(); i++) {
			ReferenceDataFormatList referenceDataFormatList = (ReferenceDataFormatList) typeTableViewer.getElementAt(i);
			ArrayList<ReferenceDataFormat> al = referenceDataFormatList.getFormatList();
			ReferenceDataFormat format = al.get(referenceDataFormatList.getFormatListIndex());
			ReferenceDataFormatDomImpl.setCurrentFormat(referenceDataFormatList.getTypeName(), format);
		}
	}

	/**
	 * Delete ReferenceDataFormat <br>
	 * 
	 */
	private void deleteReferenceDataFormat() {
		// Matches every referencedataformat root, regardless of type.
		String xpath = new String();
		xpath += "/referencedataformat";
		// The query and the result count are printed to standard output.
		System.out.println("xpath = " + xpath);
		Request req = new Request(Request.CMD_XPATHQUERY, xpath, "exportmappingdata");
		ArrayList<Document> docs = FrameworkPlugin.getDocumentsOfQuery(req);
		System.out.println("Result size = " + docs.size());
		if (docs.size() > 0) {
			ArrayList<Request> reqs = new ArrayList<Request>();
			// All matching documents are removed in one delete request against the
			// exportmappingdata collection.
			reqs.add(new Request(Request.CMD_DELDOCUMENT, docs, "exportmappingdata"));
			FrameworkPlugin.updateDocuments(reqs, true, CustomizeReferenceFormatPreferencePage.class.getName());
			reqs = null;
		}
		docs = null;
	}

	/**
	 * save ReferenceDataFormatList to Concierge Doc
	 * 
	 */
	private void saveReferenceFormat() {
		// Builds one document per row of the type table and sends them in one add request; types
		// whose document is null are left out.
		ArrayList<Document> docs = new ArrayList<Document>();
		for (int i = 0; i < typeTableViewer.getTable().getItemCount(); i++) {
			ReferenceDataFormatList referenceDataFormatList = (ReferenceDataFormatList) typeTableViewer.getElementAt(i);
			// Create new Document
			Document doc = writeNewDoc(referenceDataFormatList);
			if (doc != null) {
				docs.add(doc);
			}
		}
		if (docs.size() > 0) {
			ArrayList<Request> reqs = new ArrayList<Request>();
			reqs.add(new Request(Request.CMD_ADDDOCUMENT, docs, "exportmappingdata"));
			FrameworkPlugin.updateDocuments(reqs, true, CustomizeReferenceFormatPreferencePage.class.getName());
		}
	}

	/**
	 * Create a new document from referenceDataFormatList.
	 */
	private Document writeNewDoc(ReferenceDataFormatList referenceDataFormatList) {
		String strElement_type;
		// Returns null when building throws, and saveReferenceFormat then skips that type.
		Document doc = null;
		try {

			// The root carries the type's document ID as typeid and the selected format index as
			// select, which readDoc uses to find the document and restore the selection.
			doc = DomImpl.createDocument("referencedataformat");
			Element rootElem = doc.getDocumentElement();
			rootElem.setAttribute("typeid", String.valueOf(DomImpl.getID(referenceDataFormatList.getTypeDoc())));
			rootElem.setAttribute("select", String.valueOf(referenceDataFormatList.getFormatListIndex()));

			ArrayList<ReferenceDataFormat> formatList = referenceDataFormatList.getFormatList();
			for (int j = 0; j < formatList.size(); j++) {
				// Write Format
				ReferenceDataFormat format = formatList.get(j);
				// One format child per format, in list order, with its name, font name and font
				// size as attributes.
				Element formatElem = doc.createElement("format");
				rootElem.appendChild(formatElem);
				formatElem.setAttribute("formatname", format.getName());
				formatElem.setAttribute("fontname", format.getFontname());
				formatElem.setAttribute("fontsize", String.valueOf(format.getFontSize()));

				ArrayList<Object> elementList = format.getElementList();
				for (int k = 0; k < elementList.size(); k++) {
					Object obj = elementList.get(k);
					if (obj instanceof ReferenceDataFormatElement) {
						ReferenceDataFormatElement data = (ReferenceDataFormatElement) obj;
						// write element
						Element elementElem = doc.createElement("element");
						formatElem.appendChild(elementElem);

						// The authors and identifiers checks run inside the
						// ReferenceDataFormatElement branch, so they are written only for objects
						// that are also ReferenceDataFormatElement instances; readDoc matches
						// these class names by prefix.
						if (obj instanceof ReferenceDataFormatAuthorsElement) {
							strElement_type = "ReferenceDataFormatAuthorsElement";
						} else if (obj instanceof ReferenceDataFormatIdentifiersElement) {
							strElement_type = "ReferenceDataFormatIdentifiersElement";
						} else {
							strElement_type = "ReferenceDataFormatElement";
						}
						elementElem.setAttribute("class", strElement_type);
						// The element's toString becomes its name attribute, and readDoc passes
						// that name to the constructor.
						elementElem.setAttribute("name", data.toString());
						elementElem.setAttribute("bold", String.valueOf(data.getBold()));
						elementElem.setAttribute("italic", String.valueOf(data.getItalic()));
						elementElem.setAttribute("underline", String.valueOf(data.getUnderline()));

						// The five author parts are written as text children, which readDoc reads
						// back by tag name.
						if (obj instanceof ReferenceDataFormatAuthorsElement) {
							Element firstAuthorElem = doc.createElement("firstauthor");
							String firstAuthor = ((ReferenceDataFormatAuthorsElement) obj).getFirstAuthor();
							firstAuthorElem.appendChild(doc.createTextNode(firstAuthor));
							elementElem.appendChild(firstAuthorElem);

							Element connectionStringElem = doc.createElement("connectionstring");
							String connectionString = ((ReferenceDataFormatAuthorsElement) obj).getConnectionString();
							connectionStringElem.appendChild(doc.createTextNode(connectionString));
							elementElem.appendChild(connectionStringElem);

							Element secondAuthorElem = doc.createElement("secondauthor");
							String secondAuthor = ((ReferenceDataFormatAuthorsElement) obj).getSecondAuthor();
							secondAuthorElem.appendChild(doc.createTextNode(secondAuthor));
							elementElem.appendChild(secondAuthorElem);

							Element connectionLastStringElem = doc.createElement("connectionlaststring");
							String connectionLastString = ((ReferenceDataFormatAuthorsElement) obj).getConnectionLastString();
							connectionLastStringElem.appendChild(doc.createTextNode(connectionLastString));
							elementElem.appendChild(connectionLastStringElem);

							Element lastAuthorElem = doc.createElement("lastauthor");
							String lastAuthor = ((ReferenceDataFormatAuthorsElement) obj).getLastAuthor();
							lastAuthorElem.appendChild(doc.createTextNode(lastAuthor));
							elementElem.appendChild(lastAuthorElem);
						} else if (obj instanceof ReferenceDataFormatIdentifiersElement) {
							// add identifier
							String identifier = ((ReferenceDataFormatIdentifiersElement) obj).getIdentifier();
							// Identifier elements keep their identifier as an attribute, not as a
							// child.
							elementElem.setAttribute("identifier", identifier);
						}

					} else if (obj instanceof ReferenceDataFormatEscapeSequenceElement) {
						// Write escape sequence
						Element elementElem = doc.createElement("item");
						// Escape sequences and strings are written as item children; readDoc tells
						// them apart by the class attribute, not by the tag.
						formatElem.appendChild(elementElem);
						elementElem.setAttribute("class", "ReferenceDataFormatEscapeSequenceElement");
						String escapesequence = ((ReferenceDataFormatEscapeSequenceElement) obj).getEscapeSequence();
						elementElem.setAttribute("escapesequence", escapesequence);
					} else if (obj instanceof String) {
						String data = (String) obj;
						// Write String
						Element elementElem = doc.createElement("item");
						// The literal text is stored in the name attribute; list entries of any
						// other type are not written.
						formatElem.appendChild(elementElem);
						elementElem.setAttribute("class", "String");
						elementElem.setAttribute("name", data);
					}
				}
			}

			return doc;
		} catch (Exception e) {
			doc = null;
		}
		return doc;
	}

	/**
	 * read ReferenceDataFormatSet From xDoc
	 * 
	 */
	private void readDoc(ReferenceDataFormatList referenceDataFormatList) {

		Document doc;
		// Finds the stored document whose typeid equals this type document's ID; if several match,
		// only the first is read.
		String xpath = "/referencedataformat[@typeid='" + DomImpl.getID(referenceDataFormatList.getTypeDoc()) + "']";
		System.out.println("xpath = " + xpath);

		// read documents
		Request req = new Request(Request.CMD_XPATHQUERY, xpath, "exportmappingdata");
		ArrayList<Document> docs = FrameworkPlugin.getDocumentsOfQuery(req);
		System.out.println("Result size = " + docs.size());
		// With no stored document, the list keeps whatever it already holds and the Default check
		// below applies.
		if (docs.size() > 0) {
			doc = docs.get(0);
			Element rootElem = doc.getDocumentElement();
			// referenceDataFormatListの設定を読み込み
			String selectString = rootElem.getAttribute("select");
			// A missing or empty select attribute is treated as 0, the first format.
			if (selectString == null || selectString.length() == 0) {
				selectString = "0";
			}
			referenceDataFormatList.setFormatListIndex(Integer.valueOf(selectString).intValue());

			// read formats
			for (Node formatNode = rootElem.getFirstChild(); formatNode != null; formatNode = formatNode.getNextSibling()) {
				// Each element child of the root becomes one format, in document order; text and
				// other non-element nodes are skipped.
				if (formatNode.getNodeType() == Node.ELEMENT_NODE) {
					// The format is added to the list before its attributes are set.
					ReferenceDataFormat format = new ReferenceDataFormat(((Element) formatNode).getAttribute("formatname"));
					referenceDataFormatList.addFormatData(format);

					format.setFontname(((Element) formatNode).getAttribute("fontname"));
					String fontsize = ((Element) formatNode).getAttribute("fontsize");
					format.setFontSize(Integer.valueOf(fontsize));

					for (Node elementNode = formatNode.getFirstChild(); elementNode != null; elementNode = elementNode.getNextSibling()) {
						if (elementNode.getNodeType() == Node.ELEMENT_NODE) {
							// The class attribute decides the element type:
							// ReferenceDataFormatElement must match exactly, ignoring case, while
							// the authors, identifiers and escape names match by prefix.
							String classname = ((Element) elementNode).getAttribute("class");
							if (classname.equalsIgnoreCase("ReferenceDataFormatElement")) {
								String name = ((Element) elementNode).getAttribute("name");
								ReferenceDataFormatElement referenceDataFormatElement = new ReferenceDataFormatElement(name);
								format.addElement(referenceDataFormatElement);

								// Only the exact value true sets a flag; any other value, or a
								// missing attribute, gives false.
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

								// Each known author child is read by concatenating its text-node
								// children; unknown child tags are ignored.
								for (Node node = elementNode.getFirstChild(); node != null; node = node.getNextSibling()) {
									if (node.getNodeType() == Node.ELEMENT_NODE) {// elem
										if (node.getNodeName().equals("firstauthor")) {
											String buf = "";
											for (Node textnode = node.getFirstChild(); textnode != null; textnode = textnode.getNextSibling()) {
												if (textnode.getNodeType() == Node.TEXT_NODE) {
													buf += textnode.getNodeValue();
												}
											}
											referenceDataFormatAuthorsElement.setFirstAuthor(buf);
										} else if (node.getNodeName().equals("secondauthor")) {
											String buf = "";
											for (Node textnode = node.getFirstChild(); textnode != null; textnode = textnode.getNextSibling()) {
												if (textnode.getNodeType() == Node.TEXT_NODE) {
													buf += textnode.getNodeValue();
												}
											}
											referenceDataFormatAuthorsElement.setSecondAuthor(buf);
										} else if (node.getNodeName().equals("lastauthor")) {
											String buf = "";
											for (Node textnode = node.getFirstChild(); textnode != null; textnode = textnode.getNextSibling()) {
												if (textnode.getNodeType() == Node.TEXT_NODE) {
													buf += textnode.getNodeValue();
												}
											}
											referenceDataFormatAuthorsElement.setLastAuthor(buf);
										} else if (node.getNodeName().equals("connectionstring")) {
											String buf = "";
											for (Node textnode = node.getFirstChild(); textnode != null; textnode = textnode.getNextSibling()) {
												if (textnode.getNodeType() == Node.TEXT_NODE) {
													buf += textnode.getNodeValue();
												}
											}
											referenceDataFormatAuthorsElement.setConnectionString(buf);
										} else if (node.getNodeName().equals("connectionlaststring")) {
											String buf = "";
											for (Node textnode = node.getFirstChild(); textnode != null; textnode = textnode.getNextSibling()) {
												if (textnode.getNodeType() == Node.TEXT_NODE) {
													buf += textnode.getNodeValue();
												}
											}
											referenceDataFormatAuthorsElement.setConnectionLastString(buf);
										}
									}
								}
							} else if (classname.startsWith("ReferenceDataFormatIdentifiersElement")) {
								// Identifier elements restore their style flags and then the
								// identifier attribute.
								String name = ((Element) elementNode).getAttribute("name");
								ReferenceDataFormatIdentifiersElement referenceDataFormatIdentifiersElement = new ReferenceDataFormatIdentifiersElement(name);
								format.addElement(referenceDataFormatIdentifiersElement);

								referenceDataFormatIdentifiersElement.setBold(((Element) elementNode).getAttribute("bold").equals("true"));
								referenceDataFormatIdentifiersElement.setItalic(((Element) elementNode).getAttribute("italic").equals("true"));
								referenceDataFormatIdentifiersElement.setUnderline(((Element) elementNode).getAttribute("underline").equals("true"));

								// add identifier
								String identifier = ((Element) elementNode).getAttribute("identifier");
								referenceDataFormatIdentifiersElement.setIdentifier(identifier);
							} else if (classname.startsWith("ReferenceDataFormatEscapeSequenceElement")) {
								// Escape sequences carry only their sequence string; no style
								// flags are read for them.
								String escapesequence = ((Element) elementNode).getAttribute("escapesequence");
								ReferenceDataFormatEscapeSequenceElement referenceDataFormatEscapeSequenceElement = new ReferenceDataFormatEscapeSequenceElement(escapesequence);
								format.addElement(referenceDataFormatEscapeSequenceElement);
							} else if (classname.equalsIgnoreCase("String")) {
								// A String item is restored from its name attribute.
								String name = ((Element) elementNode).getAttribute("name");
								format.addElement(new String(name));
							}
						}
					}
				}
			}
		}
		// A type with no stored formats gets one Default format, built for its type document and
		// selected, so later lookups by index always find an entry.
		ArrayList<ReferenceDataFormat> formatList = referenceDataFormatList.getFormatList();
		if (formatList.size() == 0) {
			ReferenceDataFormat format = ReferenceDataFormatList.newReferenceDataFormat("Default", referenceDataFormatList.getTypeDoc());
			referenceDataFormatList.addFormatData(format);
			referenceDataFormatList.setFormatListIndex(format);
		}
	}

	/**
	 * Create New Font, reusing a registered one with the same font data.
	 * 
	 * @param device
	 * @param name
	 * @param height
	 * @param styl
	 * @return the font
	 */
	private Font newFont(Device device, String name, int height, int styl) {
		// The temporary font exists only to get its FontData, whose string form becomes the
		// registry key; a null device means the current display.
		Font font = new Font(device, name, height, styl);
		FontData fd = font.getFontData()[0];
		// An existing registry entry is reused, so repeated calls with the same name, size and
		// style return the same Font.
		if (fontReg.hasValueFor(fd.toString())) {
			font.dispose();
			font = fontReg.get(fd.toString());
		} else {
			// A new key is registered from the font data, after which the temporary font is
			// disposed and the font built by the registry is returned.
			fontReg.put(fd.toString(), font.getFontData());
			font.dispose();
			font = fontReg.get(fd.toString());
		}
		// The returned font always comes from fontReg and is owned by it.
		return font;
	}

}
