/*
 * Builds a dialog for choosing and viewing import mapping data. It offers builder methods for a
 * type table, a data-set combo with an edit button, name and destination-type labels, and a
 * two-column mapping table. Here createSettingControl returns null and initialize and DoSave are
 * empty, so the builders run only when overrides call them. createDialogArea sets the title,
 * builds the widgets and then calls initialize. setMappingDataToControls pushes one MappingData
 * into the labels and the table. The type table caches images in imageReg; any button press
 * disposes it, and OK runs DoSave first.
 */
package jp.quadevex.concierge.plugin.xoonipslink2.preferences;

import java.util.ArrayList;

import jp.quadevex.concierge.mdocument.TypeDomImpl;
import jp.quadevex.concierge.plugin.XooNIpsConnection;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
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
import org.w3c.dom.Document;

public class MappingTableDialog extends Dialog {

	protected TableViewer typeTableView = null;
	protected ComboViewer datasetListCombo = null;
	protected Button datasetEditButton = null;
	protected Label dataNameLabel = null;
	protected Label dstTypeNameLabel = null;
	protected TableViewer mappingTableViewer = null;
	/**
	 * Created on the first image lookup; buttonPressed disposes it and resets it to null.
	 */
	protected ImageRegistry imageReg = null;
	protected XooNIpsConnection xoonipsConnection = null;
	
	class ViewContentProvider implements IStructuredContentProvider {
		public ViewContentProvider() {
		}
		public void inputChanged(Viewer v, Object oldInput, Object newInput) {
		}
		public void dispose() {
		}
		/**
		 * Shared by the data-set combo and the mapping table; any ArrayList input works, and any
		 * other type fails the cast.
		 */
		public Object[] getElements(Object parent) {
			return ((ArrayList<?>)parent).toArray();
		}
	}

	class DatasetComboViewLabelProvider extends LabelProvider {

		@Override
		public String getText(Object element) {
			if(element instanceof MappingData) {
				MappingData data = (MappingData)element;
				// For a name Samples whose destination type name is null, string concatenation
				// gives "Samples (null)".
				return data.getDataName() + " (" + data.getDstTypeName() + ")";
			}
			// Other elements fall back to toString, and a null element throws NullPointerException
			// here.
			return element.toString();
		}

	}

	class TypeTableViewLabelProvider extends LabelProvider implements ITableLabelProvider {
		@Override
		public String getColumnText(Object obj, int index) {
			// The column index is ignored: a DOM Document shows the type name that TypeDomImpl
			// reads from it, a MappingDataList shows its source type name, and anything else gives
			// null.
			if(obj instanceof Document) {
				Document doc = (Document)obj;
				return TypeDomImpl.getTypeName(doc);
			} else if(obj instanceof MappingDataList) {
				MappingDataList mappingDataList = (MappingDataList)obj;
				return mappingDataList.getSrcTypeName();
			}
			return null;
		}
		@Override
		public Image getColumnImage(Object obj, int index) {
			// Only the first column carries an image.
			if(index == 0) {
				return getImage(obj);
			} else {
				return null;
			}
		}
		// images are cached per source ID in the dialog's registry
		@Override
		public Image getImage(Object obj) {
			if(obj instanceof MappingDataList) {
				MappingDataList mappingDataList = (MappingDataList)obj;
				// The registry is built lazily, which also rebuilds it after buttonPressed has
				// disposed and cleared it.
				if(imageReg == null) {
					imageReg = new ImageRegistry();
				}
				String id = mappingDataList.getSrcID();
				Image newImage = imageReg.get(id);
				// On a cache miss the image is built on the shell's display; a null result is not
				// cached, so the next call tries again.
				if(newImage == null) {
					newImage = mappingDataList.getSrcImage(getShell().getDisplay());
					if(newImage != null) {
						imageReg.put(id, newImage);
					}
				}
				return newImage;
			}
			return null;
		}
	}

	protected MappingTableDialog(Shell parentShell, XooNIpsConnection xoonipsConnection) {
		super(parentShell);
		this.xoonipsConnection = xoonipsConnection;
	}

	@Override
	protected Point getInitialSize() {
		return new Point(640, 480);
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		getShell().setText("Import Mapping Table");
		parent.setLayout(new GridLayout(1, false));
		// The widgets are built before initialize runs, so initialize can fill them; whatever
		// createSettingControl returns, null here, becomes the dialog area.
		Control control = createSettingControl(parent);
		initialize();
		return control;
	}

	protected Control createSettingControl(Composite parent) {
		return null;
	}
	
	protected void createTypeTableViewer(Composite parent) {
		// No content provider is set in this method, so one must be assigned before this viewer is
		// given input.
		typeTableView = new TableViewer(parent, SWT.SINGLE | SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL);
		typeTableView.setLabelProvider(new TypeTableViewLabelProvider());
		// A single unnamed column is created; the resize listener below gives it the whole client
		// width, for example 300 pixels for a 300-pixel client area.
		new TableColumn(typeTableView.getTable(), SWT.LEFT, 0);
		
		typeTableView.getControl().addControlListener(new ControlAdapter(){
			public void controlResized(ControlEvent e) {
		        Table table = (Table)e.getSource();
		        Rectangle r = table.getClientArea();
		        TableColumn[] col = table.getColumns();
		        if(col.length > 0) {
			        col[0].setWidth(r.width);
		        }
			}
		});

	}
	
	protected void createDatasetControls(Composite parent) {
		Composite datasetComposite = new Composite(parent, SWT.NONE);
		// Three cells share one row: a caption, a combo that stretches, and the "..." button,
		// which gets no listener here.
		datasetComposite.setLayout(new GridLayout(3, false));
		datasetComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		Label datasetLabel = new Label(datasetComposite, SWT.NONE);
		datasetLabel.setText("Data Set");
		
		datasetListCombo = new ComboViewer(datasetComposite, SWT.READ_ONLY);
		datasetListCombo.getControl().setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		datasetListCombo.setLabelProvider(new DatasetComboViewLabelProvider());
		// The combo shows each MappingData as its name followed by its destination type in
		// parentheses, and it takes an ArrayList as input.
		datasetListCombo.setContentProvider(new ViewContentProvider());
		
		datasetEditButton = new Button(datasetComposite, SWT.PUSH);
		datasetEditButton.setText("...");		
	}

	protected void createDataNameControls(Composite parent) {
		// Both labels go straight into parent as two consecutive cells, so the parent's layout
		// decides whether caption and value share a row.
		Label nameLabel = new Label(parent, SWT.RIGHT);
		nameLabel.setText("Name:");
		
		dataNameLabel = new Label(parent, SWT.NONE);
		dataNameLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		dataNameLabel.setText("     ");
	}

	protected void createDstTypeNameControls(Composite parent, String bLabelName) {
		Label dstTypeLabel = new Label(parent, SWT.RIGHT);
		// Same pattern as the name row, with the caption taken from bLabelName.
		dstTypeLabel.setText(bLabelName);
		
		dstTypeNameLabel = new Label(parent, SWT.NONE);
		dstTypeNameLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		dstTypeNameLabel.setText("     ");
	}
	
	protected void createMappingTableViewer(Composite parent, String bColumnName, String aColumnName) {
		mappingTableViewer = new TableViewer(parent,SWT.SINGLE | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL);
		GridData gd = new GridData(GridData.FILL_BOTH);
		// The preferred height is 100 pixels, while FILL_BOTH still lets the table grow.
		gd.heightHint = 100;
		mappingTableViewer.getTable().setLayoutData(gd);
		// No label provider is set in this method.
		mappingTableViewer.setContentProvider(new ViewContentProvider());
		
		mappingTableViewer.getTable().setLinesVisible(true);
		mappingTableViewer.getTable().setHeaderVisible(true);
		
		// bColumnName heads the left column and aColumnName the right one.
		TableColumn tcB = new TableColumn(mappingTableViewer.getTable(), SWT.LEFT, 0); 
		tcB.setText(bColumnName);
		TableColumn tcA = new TableColumn(mappingTableViewer.getTable(), SWT.LEFT, 1); 
		tcA.setText(aColumnName);
		tcA.setResizable(true);
		
		// keep both columns at half the table width
		mappingTableViewer.getControl().addControlListener(new ControlAdapter(){
			public void controlResized(ControlEvent e) {
		        Table table = (Table)e.getSource();
		        Rectangle r = table.getClientArea();
		        TableColumn[] col = table.getColumns();
		        if(col.length == 2) {
			        col[0].setWidth(r.width/2);
			        col[1].setWidth(r.width/2);
		        }
			}
		});
	}

	protected void setMappingDataToControls(MappingData data) {
		// createDataNameControls, createDstTypeNameControls and createMappingTableViewer must have
		// run first, because their fields are dereferenced here; null data empties both labels and
		// clears the table's input.
		if(data != null) {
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
	 * Empty hook, called by createDialogArea right after the widgets are built.
	 */
	protected void initialize() {
	}
	
	/**
	 * Empty hook, called by buttonPressed only for OK.
	 */
	protected void DoSave() {
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// create OK and Cancel buttons by default
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}
	
	@Override
	protected void buttonPressed(int buttonId) {
		if(buttonId == IDialogConstants.OK_ID) {
			// Runs before the image registry is disposed and the dialog closes, so saving still
			// sees live widgets.
			DoSave();
		}
		if(imageReg != null) {
			// Disposing the registry also disposes the images it holds; clearing the field lets
			// getImage build a fresh registry if it is called again.
			imageReg.dispose();
			imageReg = null;
		}
		// The return code is the pressed id, so open() reports OK_ID or CANCEL_ID.
		setReturnCode(buttonId);
		close();
		super.buttonPressed(buttonId);
	}
}
