/*
 * Supplies the shared parts of a preference page that maps the fields of a source type onto a
 * chosen data set: a type list, a data set combo, name and type labels, and a two-column mapping
 * table. The page lays out no controls itself. createContents stores the shell, calls
 * createSettingControl and then initialize, and both OK and the page's own Apply button save
 * through DoSave; all three hooks do nothing here. The three viewers share ViewContentProvider, so
 * each needs an ArrayList as input. Only the mapping table's second column can be edited, through
 * a read-only combo where item 0 means no source, and TableCellModifier converts between that
 * index and each MappingField's source string.
 */
package jp.quadevex.concierge.plugin.exportreference.preferences;

import java.util.ArrayList;

import jp.quadevex.concierge.mdocument.TypeDomImpl;
import jp.quadevex.concierge.plugin.MappingData;
import jp.quadevex.concierge.plugin.MappingDataList;
import jp.quadevex.concierge.plugin.MappingField;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.w3c.dom.Document;

public class MappingTablePreferencePage extends PreferencePage implements
		IWorkbenchPreferencePage {

	/**
	 * Set in createContents; getImage takes its display to create icons, so the type list cannot
	 * draw icons before createContents has run.
	 */
	protected Shell shell = null;
	protected TableViewer typeTableView = null;
	protected ComboViewer datasetListCombo = null;
	protected Button datasetEditButton = null;
	protected Label dataNameLabel = null;
	protected Label dstTypeNameLabel = null;
	protected TableViewer mappingTableViewer = null;
	/**
	 * Editor for the mapping table's second column; getValue and modify read its current items to
	 * turn indexes into source names, so changing the items changes how existing sources resolve.
	 */
	protected ComboBoxCellEditor comboBoxCellEditor = null;

	/**
	 * Created lazily by getImage and disposed in dispose(), so cached icons live as long as the
	 * page.
	 */
	protected ImageRegistry imageReg = null;

	/**
	 * ContentProvider class for TableViewers
	 */
	class ViewContentProvider implements IStructuredContentProvider {
		public void inputChanged(Viewer v, Object oldInput, Object newInput) {
		}

		public void dispose() {
		}

		/**
		 * Every viewer input must be an ArrayList, or this cast throws ClassCastException.
		 */
		public Object[] getElements(Object parent) {
			return ((ArrayList) parent).toArray();
		}
	}

	public class TableCellModifier implements ICellModifier {
		private TableViewer viewer;

		/**
		 * ICellModifier Constructor
		 * 
		 * @param viewer
		 *            TableViewer
		 */
		public TableCellModifier(TableViewer viewer) {
			this.viewer = viewer;
		}

		/**
		 * Only property "A" (the second column) can be edited; "B", any other property and a null
		 * element are refused.
		 */
		public boolean canModify(Object element, String property) {
			if (element == null) {
				return false;
			}

			if (property.equals("B")) {
				return false;
			} else if (property.equals("A")) {
				return true;
			}
			return false;
		}

		/**
		 * Finds the combo index for the field's source: an empty source gives 0, otherwise the
		 * search starts at 1 because item 0 stands for no source. With items {"", "x", "y"} and
		 * source "y" the result is 2. A source not in the list, or an element that is not a
		 * MappingField, gives -1, and any property but "A" gives null.
		 */
		public Object getValue(Object element, String property) {
			if (property.equals("A")) {
				if (element instanceof MappingField) {
					MappingField field = (MappingField) element;

					if (field.getSrc().length() == 0) {
						return new Integer(0);
					}

					String[] items = comboBoxCellEditor.getItems();
					for (int i = 1; i < items.length; i++) {
						if (items[i].equals(field.getSrc())) {
							return new Integer(i);
						}
					}
				}
				return new Integer(-1);
			}
			return null;
		}

		/**
		 * value is the combo index chosen in the editor. Index 0 clears the source to "", an index
		 * from 1 to items.length - 1 copies that item, and -1 or any other out-of-range index
		 * leaves the field unchanged.
		 */
		public void modify(Object element, String property, Object value) {
			if (property.equals("A")) {
				int index = ((Integer) value).intValue();

				// The viewer may pass the TableItem rather than the model object, so the
				// MappingField is taken from its data.
				if (element instanceof TableItem) {
					TableItem item = (TableItem) element;
					element = item.getData();
				}

				if (element instanceof MappingField) {
					MappingField field = (MappingField) element;
					String[] items = comboBoxCellEditor.getItems();

					if (index == 0) {
						field.setSrc("");
						// Only the edited column is refreshed for this row.
						viewer.update(element, new String[] { property });
					} else if (1 <= index && index < items.length) {
						field.setSrc(items[index]);
						viewer.update(element, new String[] { property });
					}
				}
			}
		}
	}

	/**
	 * 画面上部のデータセット選択コンボボックス用のラベル表示クラス
	 */
	class DatasetComboViewLabelProvider extends LabelProvider {
		/**
		 * Shows a data set as its name followed by its destination type in brackets, so "S1" with
		 * type "T" reads "S1 (T)"; other objects fall back to toString().
		 */
		public String getText(Object element) {
			if (element instanceof MappingData) {
				MappingData data = (MappingData) element;
				String value = data.getDataName()
						+ " (" + data.getDstTypeName() + ")";

				return value;
			}
			return element.toString();
		}
	}

	/**
	 * [Propeties]タブ左側の配信型ごとのリスト用ラベル表示クラス 
	 */
	class TypeTableViewLabelProvider extends LabelProvider implements
			ITableLabelProvider {
		/**
		 * The list has a single column, so the column index is ignored: a DOM Document shows its
		 * type name from TypeDomImpl, a MappingDataList shows its source type name, and anything
		 * else shows nothing.
		 */
		public String getColumnText(Object obj, int column) {
			if (obj instanceof Document) {
				Document doc = ((Document) obj);
				return TypeDomImpl.getTypeName(doc);
			} else if (obj instanceof MappingDataList) {
				MappingDataList mappingDataList = (MappingDataList) obj;
				return mappingDataList.getSrcTypeName();
			}
			return null;
		}

		public Image getColumnImage(Object obj, int index) {
			if (index == 0) {
				return getImage(obj);
			} else {
				return null;
			}
		}

		public Image getImage(Object obj) {
			if (obj instanceof MappingDataList) {
				MappingDataList mappingDataList = (MappingDataList) obj;
				String typename;
				Image newImage;

				// Icons are cached by source type name, so lists sharing a name share one image,
				// and a null image is not cached and is asked for again on the next call.
				if (imageReg == null) {
					imageReg = new ImageRegistry();
				}
				typename = mappingDataList.getSrcTypeName();
				newImage = imageReg.get(typename);
				if (newImage == null) {
					newImage = mappingDataList.getSrcImage(shell.getDisplay());
					if (newImage != null) {
						imageReg.put(typename, newImage);
					}
				}
				return newImage;
			}
			return null;
		}
	}

	public MappingTablePreferencePage() {
		super();
	}

	public void init(IWorkbench workbench) {
	}

	/**
	 * The registry disposes the cached images; resetting the field makes a later getImage build a
	 * fresh registry.
	 */
	public void dispose() {
		super.dispose();
		if (imageReg != null) {
			this.imageReg.dispose();
			this.imageReg = null;
		}
	}

	/**
	 * Saves before returning the superclass result, which lets the dialog close.
	 */
	public boolean performOk() {
		DoSave();

		return super.performOk();
	}

	protected void performDefaults() {
	}

	/**
	 * PreferencePage calls this while building its button bar; because createContents turned off
	 * the standard Defaults and Apply buttons, this adds the page's one Apply button, and
	 * numColumns is set to 1 to hold it.
	 */
	protected void contributeButtons(Composite parent) {
		GridLayout layout = (GridLayout) parent.getLayout();
		layout.numColumns = 1;

		int widthHint = convertHorizontalDLUsToPixels(IDialogConstants.BUTTON_WIDTH);

		Button myApplyButton = new Button(parent, SWT.PUSH);
		String[] labels = JFaceResources.getStrings(new String[] { "apply" });

		myApplyButton.setText(labels[0]);
		Dialog.applyDialogFont(myApplyButton);

		GridData data = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		Point minButtonSize = myApplyButton.computeSize(SWT.DEFAULT,
				SWT.DEFAULT, true);
		// Takes the wider of the standard dialog button width and the label's natural width, so a
		// long label is not clipped.
		data.widthHint = Math.max(widthHint, minButtonSize.x);

		myApplyButton.setLayoutData(data);

		myApplyButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// PreferencePage.performApply calls performOk, so Apply saves through DoSave while
				// keeping the dialog open.
				performApply();
			}
		});
		// The enabled state is read from isValid() once, when the button is created.
		myApplyButton.setEnabled(isValid());
		applyDialogFont(parent);
	}

	/**
	 * Order matters: the shell must be stored before any icon is drawn, and initialize runs only
	 * after createSettingControl has built the controls it fills.
	 */
	protected Control createContents(Composite parent) {
		noDefaultAndApplyButton();
		shell = parent.getShell();

		Control control = createSettingControl(parent);

		initialize();
		return control;
	}

	protected Control createSettingControl(Composite parent){
		return null;
	}
	
	protected void createTypeTableViewer(Composite parent) {
		typeTableView = new TableViewer(parent, SWT.SINGLE | SWT.H_SCROLL
				| SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.BORDER);
		typeTableView.setContentProvider(new ViewContentProvider());
		typeTableView.setLabelProvider(new TypeTableViewLabelProvider());
		new TableColumn(typeTableView.getTable(), SWT.LEFT, 0);
		// Keeps the single column as wide as the table's client area whenever the table is
		// resized.
		typeTableView.getControl().addControlListener(new ControlAdapter() {
			public void controlResized(ControlEvent e) {
				Table table = (Table) e.getSource();
				Rectangle r = table.getClientArea();
				TableColumn[] col = table.getColumns();
				if (col.length > 0) {
					col[0].setWidth(r.width);
				}
			}
		});
	}

	/**
	 * Builds one row of three cells: a caption, a read-only combo that fills the spare width and
	 * lists MappingData objects, and a "..." button with no listener attached here.
	 */
	protected void createDatasetControls(Composite parent) {
		Composite datasetComposite = new Composite(parent, SWT.NONE);
		{
			GridLayout dataSetCompositeLayout = new GridLayout(3, false);
			datasetComposite.setLayout(dataSetCompositeLayout);
			GridData dataSetCompositeLData = new GridData(GridData.FILL_HORIZONTAL);
			datasetComposite.setLayoutData(dataSetCompositeLData);

			Label datasetLabel = new Label(datasetComposite, SWT.NONE);
			datasetLabel.setText("Data Set");

			datasetListCombo = new ComboViewer(datasetComposite, SWT.READ_ONLY);
			GridData datasetListCombo1LData = new GridData(
					GridData.FILL_HORIZONTAL);
			datasetListCombo.getControl().setLayoutData(datasetListCombo1LData);
			datasetListCombo.setLabelProvider(new DatasetComboViewLabelProvider());
			datasetListCombo.setContentProvider(new ViewContentProvider());

			datasetEditButton = new Button(datasetComposite, SWT.PUSH);
			datasetEditButton.setText("...");
		}
	}

	/**
	 * 選択中の配信型ごとのリストに存在するデータセットのタイトルを表示するcompositeを生成します。
	 * 
	 */
	protected void createDataNameControls(Composite parent) {
		// The caption and value labels go straight into parent, taking two neighbouring cells of
		// its grid rather than a composite of their own.
		Label nameLabel = new Label(parent, SWT.RIGHT);
		nameLabel.setText("Name:");

		dataNameLabel = new Label(parent, SWT.NONE);
		GridData fileNameLabelLData = new GridData(GridData.FILL_HORIZONTAL);
		dataNameLabel.setLayoutData(fileNameLabelLData);
		dataNameLabel.setText("     ");
	}

	/**
	 * データセットにて選択された配信型の名前を表示するcompositeを生成します。
	 * 
	 */
	protected void createDstTypeNameControls(Composite parent, String dstLabelName) {
		Label dstTypeLabel = new Label(parent, SWT.RIGHT);
		dstTypeLabel.setText(dstLabelName);

		dstTypeNameLabel = new Label(parent, SWT.NONE);
		GridData fileNameLabelLData = new GridData(GridData.FILL_HORIZONTAL);
		dstTypeNameLabel.setLayoutData(fileNameLabelLData);
		dstTypeNameLabel.setText("     ");
	}

	/**
	 * Column 0 ("B") shows the target field and column 1 ("A") takes its source from a combo; the
	 * table asks for 100 pixels of height and grows vertically with the page.
	 */
	protected void createMappingTableViewer(Composite parent,
			String bColumnName, String aColumnName) {
		mappingTableViewer = new TableViewer(parent, SWT.SINGLE | SWT.H_SCROLL
				| SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.BORDER);
		GridData mappingTableLData = new GridData(GridData.FILL_HORIZONTAL
				| GridData.GRAB_VERTICAL | GridData.FILL_VERTICAL);
		mappingTableLData.heightHint = 100;
		mappingTableViewer.getTable().setLayoutData(mappingTableLData);
		mappingTableViewer.setContentProvider(new ViewContentProvider());

		mappingTableViewer.getTable().setLinesVisible(true);
		mappingTableViewer.getTable().setHeaderVisible(true);

		TableColumn tcB = new TableColumn(mappingTableViewer.getTable(),
				SWT.LEFT, 0);
		tcB.setText(bColumnName);

		TableColumn tcA = new TableColumn(mappingTableViewer.getTable(),
				SWT.LEFT, 1);
		tcA.setText(aColumnName);
		tcA.setResizable(true);

		mappingTableViewer.getControl().addControlListener(
				new ControlAdapter() {
					public void controlResized(ControlEvent e) {
						Table table = (Table) e.getSource();
						Rectangle r = table.getClientArea();
						TableColumn[] col = table.getColumns();
						if (col.length == 2) {
							// Splits the width evenly with integer division, so a 401-pixel area
							// gives two 200-pixel columns.
							col[0].setWidth(r.width / 2);
							col[1].setWidth(r.width / 2);
						}
					}
				});

		// These items are what the combo offers until setItems replaces them; entry 0 is always
		// read as no source.
		String[] dummyItems = { "A", "B", "C" };
		comboBoxCellEditor = new ComboBoxCellEditor(
				mappingTableViewer.getTable(), dummyItems, SWT.READ_ONLY);

		// TableViewer
		String[] columnProperties = { "B", "A" };
		// Properties map to columns by position, "B" to column 0 and "A" to column 1, and
		// TableCellModifier checks these names.
		mappingTableViewer.setColumnProperties(columnProperties);
		// Column 0 has a text editor, but canModify refuses "B", so it never opens.
		CellEditor[] cellEditors = {
				new TextCellEditor(mappingTableViewer.getTable()),
				comboBoxCellEditor };
		mappingTableViewer.setCellEditors(cellEditors);
		mappingTableViewer.setCellModifier(new TableCellModifier(
				mappingTableViewer));
	}

	/**
	 * A null data set clears both labels and empties the mapping table.
	 */
	protected void setMappingDataToControls(MappingData data) {
		if (data != null) {
			dataNameLabel.setText(data.getDataName());
			dstTypeNameLabel.setText(data.getDstTypeName());
			mappingTableViewer.setInput(data.getFields());
		} else {
			dataNameLabel.setText("");
			dstTypeNameLabel.setText("");
			mappingTableViewer.setInput(null);
		}
	}

	/**
	 * initialize and DoSave are empty here, so this page on its own neither loads nor saves
	 * anything.
	 */
	protected void initialize(){};
	
	protected void DoSave(){};
}
