/*
 * Shows data sets in a single-selection table, with a Name column and a second column whose
 * heading the caller gives, beside New and Delete buttons whose handlers the caller also passes
 * in. The five-argument createDialogArea builds the whole area, installs the table's providers and
 * then sets its input. Dialog itself calls only createDialogArea(Composite), so the five-argument
 * version runs only when a subclass or caller invokes it. OK and Cancel close the dialog with
 * their id as the return code.
 */
package jp.quadevex.concierge.plugin.exportreference.preferences;

import java.util.ArrayList;

import jp.quadevex.concierge.plugin.MappingData;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.w3c.dom.Document;

/**
 * Lists data sets in a two-column table with New and Delete buttons. The caller supplies the
 * input, the second column's heading and both button handlers; typedoc is the type the data sets
 * map from.
 */
public class EditDatasetListDialog extends Dialog {

	/**
	 * Null until the five-argument createDialogArea has run. Subclasses reach the table's
	 * selection and refresh through it.
	 */
	protected TableViewer datasetTableView = null;

	/**
	 * Kept for subclasses; nothing in this class reads it.
	 */
	protected Document typedoc = null;

	public EditDatasetListDialog(Shell parentShell, Document typedoc) {
		super(parentShell);
		this.typedoc = typedoc;
	}

	class DatasetTableViewContentProvider implements IStructuredContentProvider {
		@Override
		public void inputChanged(Viewer v, Object oldInput, Object newInput) {
		}
		@Override
		public void dispose() {
		}
		@Override
		public Object[] getElements(Object parent) {
			// The viewer input is cast to an ArrayList of MappingData, so any other input throws a
			// ClassCastException. toArray makes a copy, so later list changes show only after a
			// refresh.
			return ((ArrayList<MappingData>)parent).toArray();
		}
	}

	class DatasetTableViewLabelProvider extends LabelProvider implements ITableLabelProvider {
		@Override
		public String getColumnText(Object obj, int index) {
			// Column 0 shows the data set's name and column 1 its destination type name. Other
			// objects or column indexes give null text.
			if(obj instanceof MappingData) {
				MappingData data = (MappingData)obj;
				if(index == 0) {
					return data.getDataName();
				} else if(index == 1) {
					return data.getDstTypeName();
				}
			}
			return null;
		}
		@Override
		public Image getColumnImage(Object obj, int index) {
			return null;
		}
	}
		
	@Override
	protected Point getInitialSize() {
		// The dialog always opens at 480 by 320 pixels, whatever its content.
		return new Point(480, 320);
	}

	protected Control createDialogArea(Composite parent, String labelName, Object input, SelectionAdapter newButtonSelectionAdapter, SelectionAdapter delButtonSelectionAdapter) {
		getShell().setText("Edit Data Set");
		parent.setLayout(new GridLayout(1, false));
		
		// Dialog's own area composite holds everything. Inside it, upperComposite's two grid
		// columns hold the table on the left and the button column on the right.
		Composite composite = (Composite) super.createDialogArea(parent);
		composite.setLayout(new GridLayout(1, false));
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		Composite upperComposite = new Composite(composite, SWT.NONE);
		upperComposite.setLayout(new GridLayout(2, false));
		upperComposite.setLayoutData(new GridData(GridData.FILL_BOTH));

		// SINGLE allows at most one selected row, and FULL_SELECTION highlights the whole row.
		datasetTableView = new TableViewer(upperComposite,SWT.SINGLE | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL);
		datasetTableView.getTable().setLayoutData(new GridData(GridData.FILL_BOTH));
		datasetTableView.setContentProvider(new DatasetTableViewContentProvider());
		datasetTableView.setLabelProvider(new DatasetTableViewLabelProvider());
		datasetTableView.getTable().setLinesVisible(true);
		datasetTableView.getTable().setHeaderVisible(true);
		
		TableColumn tc1 = new TableColumn(datasetTableView.getTable(), SWT.LEFT, 0); 
		tc1.setText("Name");
		TableColumn tc2 = new TableColumn(datasetTableView.getTable(), SWT.LEFT, 1); 
		tc2.setText(labelName);
		
		// keep both columns at half the table width
		datasetTableView.getControl().addControlListener(new ControlAdapter(){
			public void controlResized(ControlEvent e) {
		        Table table = (Table)e.getSource();
		        Rectangle r = table.getClientArea();
		        TableColumn[] col = table.getColumns();
		        // Widths are set only when exactly two columns exist. Each gets half the client
		        // width by integer division, so a 401-pixel area gives two 200-pixel columns.
		        if(col.length == 2) {
			        col[0].setWidth(r.width/2);
			        col[1].setWidth(r.width/2);
		        }
			}
		});

		datasetTableView.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				IStructuredSelection selection = (IStructuredSelection)event.getSelection();
				if(selection == null) {
					return;
				}
				selection.getFirstElement();
			}
		});
		
		// The input is set after both providers, because the viewer needs its content provider to
		// turn the input into rows.
		datasetTableView.setInput(input);
		
		Composite actionComposite = new Composite(upperComposite, SWT.NONE);
		actionComposite.setLayout(new GridLayout(1, false));
		actionComposite.setLayoutData(new GridData(GridData.FILL_VERTICAL));
		
		Button newButton = new Button(actionComposite, SWT.NONE);
		newButton.setText("New");
		newButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// The handlers are the caller's. The dialog adds no behaviour of its own to New or Delete.
		newButton.addSelectionListener(newButtonSelectionAdapter);
		
		Button delButton = new Button(actionComposite, SWT.NONE);
		delButton.setText("Delete");
		delButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		delButton.addSelectionListener(delButtonSelectionAdapter);
		return composite;
	}
	
	/* (非 Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#createButtonsForButtonBar(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// create OK and Cancel buttons by default
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	/* (非 Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#buttonPressed(int)
	 */
	@Override
	protected void buttonPressed(int buttonId) {
		// The return code becomes the pressed button's id before the dialog closes, so open
		// reports OK_ID or CANCEL_ID.
		setReturnCode(buttonId);
		close();
		super.buttonPressed(buttonId);
	}
}
