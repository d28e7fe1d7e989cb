/*
 * Lets the user edit a working copy of a list of ReferenceDataFormat entries shown in a one-column
 * table. The user adds an entry by typing a name into a prompt, or deletes the selected row. The
 * constructor copies the caller's list, and createDialogArea binds the table to that copy. The New
 * and Delete handlers change the copy and then refresh the viewer so the table redraws from it.
 * The caller reads the result through getFormatList once the dialog has closed.
 */
package jp.quadevex.concierge.plugin.exportreference.preferences.customize;

import java.util.ArrayList;

import jp.quadevex.concierge.plugin.customize.ReferenceDataFormat;
import jp.quadevex.concierge.plugin.customize.ReferenceDataFormatList;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.window.Window;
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
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.w3c.dom.Document;

public class EditDatasetListDialog extends Dialog
{
	
	/**
	 * Created in createDialogArea; the New and Delete handlers call refresh on it after they
	 * change formatList.
	 */
	private TableViewer datasetTableView = null;
	/**
	 * Working list shown in the table, never null after construction; the list object is new, but
	 * its elements are the same objects as in the list the caller passed.
	 */
	private ArrayList<ReferenceDataFormat> formatList = null;
	
	/**
	 * Passed unchanged to ReferenceDataFormatList.newReferenceDataFormat each time New creates an
	 * entry.
	 */
	Document typeDoc = null;

	class DatasetTableViewContentProvider implements IStructuredContentProvider
	{
		public void inputChanged(Viewer v, Object oldInput, Object newInput)
		{;}
		
		public void dispose()
		{	;	}
		
		/**
		 * Expects the viewer input to be an ArrayList, which holds because createDialogArea sets
		 * formatList as the input; the array is rebuilt each time the viewer refreshes.
		 */
		public Object[] getElements(Object parent)
		{
			return ((ArrayList)parent).toArray();
		}
	}
	
	class DatasetTableViewLabelProvider extends LabelProvider implements ITableLabelProvider
	{
		/**
		 * Only column 0 exists and it shows the format's name; any other column index, or an
		 * element that is not a ReferenceDataFormat, gets null text.
		 */
		public String getColumnText(Object obj, int index)
	    {
			if (obj instanceof ReferenceDataFormat)
			{
				ReferenceDataFormat data = (ReferenceDataFormat)obj;
				
				if (index == 0)
					return data.getName();
			}
				
	        return null;
	    }
		
		public Image getColumnImage(Object obj, int index)
	    {
	        return null;
	    }

	}
	
	/**
	 * A null al gives an empty list; otherwise its elements are added to formatList in the same
	 * order.
	 */
	public EditDatasetListDialog(Shell parentShell, ArrayList<ReferenceDataFormat> al, Document typeDoc)
	{
		
		super(parentShell);
		
		formatList = new ArrayList<ReferenceDataFormat>(); 
		if (al != null)
			formatList.addAll(al);
		
		this.typeDoc = typeDoc;
		
	}
	
	protected Point getInitialSize()
	{
		return new Point(480, 320);
	}

	protected Control createDialogArea(Composite parent)
	{
		
		getShell().setText("Edit Data Set");
		
		parent.setLayout(new GridLayout(1, false)); 
		
		Composite composite = (Composite)super.createDialogArea(parent);
		
		composite.setLayout(new GridLayout(1, false));
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		Composite upperComposite = new Composite(composite, SWT.NONE);
		upperComposite.setLayout(new GridLayout(2, false));
		upperComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		// SWT.SINGLE allows at most one selected row, so getFirstElement in the Delete handler
		// covers the whole selection.
		datasetTableView = new TableViewer(upperComposite, SWT.SINGLE|SWT.H_SCROLL|SWT.V_SCROLL|SWT.FULL_SELECTION);
		datasetTableView.getTable().setLayoutData(new GridData(GridData.FILL_BOTH));
		datasetTableView.setContentProvider(new DatasetTableViewContentProvider());
		datasetTableView.setLabelProvider(new DatasetTableViewLabelProvider());
		datasetTableView.getTable().setLinesVisible(true);
		datasetTableView.getTable().setHeaderVisible(true);
		TableColumn tc1 = new TableColumn(datasetTableView.getTable(), SWT.LEFT, 0);
		tc1.setText("Name");
		
		// Stretch the single column to the table's full width
		datasetTableView.getControl().addControlListener(new ControlAdapter()
		{
			// Runs on every resize and sets the only column to the client area's width, e.g. a
			// 400-pixel-wide client area gives a 400-pixel column; with any column count other
			// than one it does nothing.
			public void controlResized(ControlEvent e)
			{
				Table table = ((Table)e.getSource());
				Rectangle r = table.getClientArea();
				TableColumn[] col = table.getColumns();
				if (col.length == 1)
					col[0].setWidth(r.width);
			}
		}
		);
		
		datasetTableView.addSelectionChangedListener(new ISelectionChangedListener()
		{
			public void selectionChanged(SelectionChangedEvent event)
			{
				IStructuredSelection selection = (IStructuredSelection)event.getSelection();
				if (selection == null)
					return;
				
				selection.getFirstElement();
			}
		}
		);
		
		// Must come after setContentProvider, because the viewer passes formatList to
		// DatasetTableViewContentProvider.getElements to get its rows.
		datasetTableView.setInput(formatList);
		
		Composite actionComposite = new Composite(upperComposite, SWT.NONE);
		actionComposite.setLayout(new GridLayout(1, false));
		actionComposite.setLayoutData(new GridData(GridData.FILL_VERTICAL));
		
		Button newButton = new Button(actionComposite, SWT.NONE);
		newButton.setText("New");
		newButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		newButton.addSelectionListener(new SelectionAdapter()
		{
			// The validator returns a message for empty text, which keeps the prompt's OK
			// disabled, so the name passed on is never empty; names are not compared with existing
			// entries, so a repeated name adds a second entry.
			public void widgetSelected(SelectionEvent e)
			{
				Button button = (Button)e.getSource();
				InputDialog dlg = new InputDialog(button.getShell(), "Input Format Name", "Format Name:", "", 
				new IInputValidator()
				{ public String isValid(String newText)
					{
						if (newText.length() == 0)
							return "Please input Format Name.";
						return null;
					}
				}
				);
				
				if (dlg.open() == Window.OK)
				{
					// The new entry is appended to formatList, so after refresh it shows as the
					// last row.
					ReferenceDataFormat data = ReferenceDataFormatList.newReferenceDataFormat(dlg.getValue(), typeDoc);
					formatList.add(data);
					datasetTableView.refresh();
				}
			}
		}
		);
		
		Button delButton = new Button(actionComposite, SWT.NONE);
		delButton.setText("Delete");
		delButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		delButton.addSelectionListener(new SelectionAdapter()
		{
			// With nothing selected, getFirstElement returns null and the list is left alone;
			// otherwise ArrayList.remove drops the first element equal to the selected one.
			public void widgetSelected(SelectionEvent e)
			{
				IStructuredSelection selection = (IStructuredSelection)datasetTableView.getSelection();
				if (selection == null)
					return;
				
				Object obj = selection.getFirstElement();
				if (obj != null && obj instanceof ReferenceDataFormat)
				{
					ReferenceDataFormat data = (ReferenceDataFormat)obj;
					formatList.remove(data);
					datasetTableView.refresh();
				}
			}
		}
		);
		
		return composite;
	}

	protected void createButtonsForButtonBar(Composite parent)
	{
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}
	
	/**
	 * Stores the pressed button as the return code before closing; formatList keeps its edits
	 * either way, so the return code is the only way to tell OK from Cancel.
	 */
	protected void buttonPressed(int buttonId)
	{
		setReturnCode(buttonId);
		close();
		super.buttonPressed(buttonId);
	}
	
	/**
	 * Returns the working list itself, not a copy, so changes the caller makes also change this
	 * dialog's list.
	 */
	public ArrayList<ReferenceDataFormat> getFormatList()
	{
		return formatList;
	}

}
