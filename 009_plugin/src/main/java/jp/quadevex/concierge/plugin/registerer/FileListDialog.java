/*
 * Lists file paths in a checkbox table so the user can pick which ones to register. Callers fill
 * it with setFiles and setCheckExtension before opening. createDialogArea pre-checks files whose
 * extension is in the list, and the side buttons change the checks or the label form. On OK the
 * checked paths are copied to selecteditems for getFilesToBeRegistered. The dialog runs in its own
 * child Shell, which close() disposes.
 */
package jp.quadevex.concierge.plugin.registerer;

import java.util.ArrayList;

import org.apache.commons.io.FilenameUtils;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

public class FileListDialog extends Dialog {

	/**
	 * Created in createDialogArea, so the check helpers below must not run before the dialog area
	 * exists.
	 */
	CheckboxTableViewer tblview = null;

	/**
	 * Extensions without the dot, in lowercase as FilenameUtils.getExtension is lowercased below,
	 * that mark a file as checked by default.
	 */
	ArrayList<String> extensions = new ArrayList<String>();
	/**
	 * The same list object is the viewer input, so its order is the row order.
	 */
	ArrayList<String> fileitems = new ArrayList<String>();
	ArrayList<String> selecteditems = new ArrayList<String>();

	FileContentProvider contentprovider = null;
	FileLabelProvider labelprovider = null;
	TableColumn filetc = null;
	
	/**
	 * Sets every row to checked or unchecked. Example: with extensions ["jpg"], "/a/Photo.JPG"
	 * gives "jpg" and is checked, while "/a/notes.txt" is unchecked.
	 */
	void setDefaultChecked(){
		for (int i = 0; i < fileitems.size(); i++){
			String ext = FilenameUtils.getExtension(fileitems.get(i)).toLowerCase();
			tblview.setChecked(fileitems.get(i), extensions.contains(ext));
		}		
		return;
	}

	void clearAllChecked(){
		tblview.setAllChecked(false);
		
	}
	void allChecked(){
		tblview.setAllChecked(true);
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		
		getShell().setText("Select files to be registered");
		GridLayout gl = new GridLayout(1, false);
		gl.marginHeight = 10;
		gl.marginWidth = 10;
		
		parent.setLayout(gl);

		Group base = new Group(parent, SWT.NONE);
		base.setLayout(new GridLayout(2, false));
		base.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// Checkbox viewer whose elements are the path strings themselves, so setChecked and
		// getCheckedElements work on those strings.
		tblview = CheckboxTableViewer.newCheckList(base, SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL );

		Table tbl = tblview.getTable();
		tbl.setLayout(new GridLayout(1, false));
		tbl.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		tbl.setHeaderVisible(true);
		tbl.setLinesVisible(true);

		filetc = new TableColumn(tbl, SWT.LEAD);
		filetc.setText("File");
		filetc.setResizable(true);
		filetc.setMoveable(false);
		filetc.setWidth(400);
		
		contentprovider = new FileContentProvider();
		tblview.setContentProvider(contentprovider);

		labelprovider = new FileLabelProvider();
		labelprovider.setShowFullPath(true);
		tblview.setLabelProvider(labelprovider);
		
		Composite btncomp = new Composite(base, SWT.NONE);
		btncomp.setLayout(new GridLayout(1, false));
		btncomp.setLayoutData(new GridData(SWT.CENTER, SWT.FILL, false, true));
		
		Button btn1 = new Button(btncomp, SWT.NONE);
		btn1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		btn1.setText("Select all");
		btn1.addSelectionListener(new SelectionListener(){
			public void widgetDefaultSelected(SelectionEvent e) { }

			@Override
			public void widgetSelected(SelectionEvent e) {
				allChecked();
				tblview.refresh();
			}
		});

		Button btn2 = new Button(btncomp, SWT.NONE);
		btn2.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		btn2.setText("Clear");
		btn2.addSelectionListener(new SelectionListener(){
			public void widgetDefaultSelected(SelectionEvent e) { }

			@Override
			public void widgetSelected(SelectionEvent e) {
				clearAllChecked();
				tblview.refresh();
			}
		});

		Button btn3 = new Button(btncomp, SWT.NONE);
		btn3.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		btn3.setText("Set default");
		btn3.addSelectionListener(new SelectionListener(){
			public void widgetDefaultSelected(SelectionEvent e) { }

			@Override
			public void widgetSelected(SelectionEvent e) {
				setDefaultChecked();
				tblview.refresh();
			}
		});

		Button btn4 = new Button(btncomp, SWT.NONE);
		btn4.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		btn4.setText("Filename only");
		// Tracks what the label shows: true while full paths are shown. The button text names the
		// mode that a click switches to.
		btn4.setData("fullpath", true);
		btn4.addSelectionListener(new SelectionListener(){
			public void widgetDefaultSelected(SelectionEvent e) { }

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Example: the first click reads true, shows file names, relabels the button to
				// "Fullpath" and stores false; the next click reverses all three.
				Button bt = (Button)e.widget;
				Boolean fp = (Boolean)bt.getData("fullpath");
				labelprovider.setShowFullPath(!fp.booleanValue());
				bt.setText(fp.booleanValue() ? "Fullpath" : "Filename only");
				bt.setData("fullpath", !fp.booleanValue());
				tblview.refresh();
			}
		});
			
		// The input must be set before the default checks, since setChecked only affects elements
		// already in the viewer.
		tblview.setInput(fileitems);
		setDefaultChecked();

		parent.addControlListener(new ControlListener(){

			public void controlMoved(ControlEvent event) { }

			// Keeps the single column 15 pixels narrower than the table. Example: a 455-pixel
			// table gives a 440-pixel column; table widths of 15 or less leave the column alone.
			public void controlResized(ControlEvent event) {
				Table tbl = tblview.getTable();
				int w = tbl.getSize().x - 15;
				if (w > 0){
					filetc.setWidth(w);
				}		
			}
			
		});
		return base;
	}

	@Override
	protected void initializeBounds() {
		// Fixed starting size of 480 by 480, used instead of the computed bounds.
		getShell().setSize(480, 480);
	}

	public FileListDialog(Shell parentShell) {
		// The dialog is parented to a new child Shell of parentShell; close() disposes that Shell
		// afterwards.
		super(new Shell(parentShell));
		
		setShellStyle(SWT.BORDER | SWT.TITLE | SWT.CLOSE | SWT.RESIZE);

	}

	@Override
	public boolean close() {
		// Read before super.close(), which tears the dialog down; the own Shell is disposed only
		// if closing succeeded.
		Shell ownshell = getParentShell();
		boolean closed = super.close();
		if (closed && ownshell != null && !ownshell.isDisposed()){
			ownshell.dispose();
		}
		return closed;
	}
	
	public void setCheckExtension(ArrayList<String> exts){
		// Adds to the current list rather than replacing it; setFiles does the same.
		extensions.addAll(exts);
	}
	
	public void setFiles(ArrayList<String> files){
		fileitems.addAll(files);
	}
	
	public ArrayList<String> getFilesToBeRegistered(){
		// Returns the live list, which is filled only when OK was pressed and is empty after any
		// other button.
		return selecteditems;
	}
	@Override
	protected void buttonPressed(int buttonId) {
		// On OK the checked paths are appended to selecteditems; any other button empties it.
		// Either way, the base class then handles the button.
		if (buttonId == IDialogConstants.OK_ID){
			Object[] elems = tblview.getCheckedElements();
			for (int i = 0; i < elems.length; i++){
				selecteditems.add((String)elems[i]);
			}
		}
		else {
			selecteditems.clear();
		}
		
        super.buttonPressed(buttonId);
    }

	private class FileContentProvider implements IStructuredContentProvider {

		public Object[] getElements(Object inputElement) {
			// Expects the input to be an ArrayList, namely the fileitems list set in
			// createDialogArea.
			return ((ArrayList<?>)inputElement).toArray();
		}

		public void dispose() {
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {		
		}

	}
	
    private class FileLabelProvider implements ITableLabelProvider {
        /**
         * Starts true and is set to true again in createDialogArea; getColumnText uses it for
         * column 0 only.
         */
        boolean  fullpath = true;
        public void setShowFullPath(boolean fullpath){
        	this.fullpath = fullpath;
        }

        /* (non-Javadoc)
         * @see org.eclipse.jface.viewers.IBaseLabelProvider#isLabelProperty(java.lang.Object, java.lang.String)
         */
		public boolean isLabelProperty(Object element, String property) {
			return false;
		}

		/* (non-Javadoc)
		 * @see org.eclipse.jface.viewers.ITableLabelProvider#getColumnImage(java.lang.Object, int)
		 */
		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		/* (non-Javadoc)
		 * @see org.eclipse.jface.viewers.ITableLabelProvider#getColumnText(java.lang.Object, int)
		 */
		public String getColumnText(Object element, int columnIndex) {
			if (columnIndex == 0){
				// Example: "/data/a.txt" shows as is in full-path mode and as "a.txt" otherwise;
				// other columns get null.
				return fullpath ? (String)element : FilenameUtils.getName((String)element);
			}
			return null;
		}

		/* (non-Javadoc)
		 * @see org.eclipse.jface.viewers.IBaseLabelProvider#addListener(org.eclipse.jface.viewers.ILabelProviderListener)
		 */
		public void addListener(ILabelProviderListener listener) {			
			
		}

		/* (non-Javadoc)
		 * @see org.eclipse.jface.viewers.IBaseLabelProvider#dispose()
		 */
		public void dispose() {
			// do nothing
		}

		/* (non-Javadoc)
		 * @see org.eclipse.jface.viewers.IBaseLabelProvider#removeListener(org.eclipse.jface.viewers.ILabelProviderListener)
		 */
		public void removeListener(ILabelProviderListener listener) {
			// do nothing			
		}
    }

}
