/*
 * Dialog listing project files beside the item each should map to, where the user picks a target
 * per row from a read-only combo. The caller must give prjdocuments, filemaps and nofilemaps
 * through the setters before the dialog opens, because createDialogArea builds the combo choices
 * and rows from them. Each edit updates the row objects in place, recomputes the markers of
 * no-file rows and checks for conflicts; OK is disabled and also refused while two file rows
 * target the same item. After closing, the same lists and deleteUnlinkedItems carry the result.
 */
package jp.quadevex.concierge.plugin.projectbrowser;

import java.util.ArrayList;

import jp.quadevex.concierge.plugin.ProjectBrowserPlugin;
import jp.quadevex.concierge.util.GraphicUtil;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

public class RefreshDialog extends Dialog {

	
	private static final String DEFAULTMSG  = "Register the project files or relink them to the present items.";
	private static final String CONFLICTMSG = "Some files point to the same item.";
	/**
	 * Created once when the class loads and shared by every instance of the dialog.
	 */
	private static final Image ERRORIMG = 
		ProjectBrowserPlugin.getImageDescriptor("icons/error.gif").createImage();
	
	private static final Image ITEMED =  
		ProjectBrowserPlugin.getImageDescriptor("icons/item.png").createImage();
	private static final Image NOITEMED =
		ProjectBrowserPlugin.getImageDescriptor("icons/noitem.png").createImage();
	private static final Image DELETEITEM =
		ProjectBrowserPlugin.getImageDescriptor("icons/deleteitem.png").createImage();

	private TableViewer tableviewer;

	private final Color COLORRED = new Color(null, 255, 0, 0);
	
	/**
	 * Column 0 shows the project file and column 2 the target item as text; column 1 shows only an
	 * icon.
	 */
	private class RefreshLabelProvider implements ITableLabelProvider {
		public Image getColumnImage(Object element, int columnIndex) {
			if(columnIndex == 1){
				ProjectFileMap pfm = (ProjectFileMap) element;
				// Rows with a real file get NOITEMED; a no-file row targeted by some file row gets
				// ITEMED; other no-file rows show DELETEITEM while the delete checkbox is ticked,
				// so the column previews that choice.
				if(pfm.hasFile())
					return NOITEMED;
				else {
					if(pfm.isMappedToOther())
						return ITEMED;
					else {
						if(deleteunlink)
							return DELETEITEM;
						else
							return NOITEMED;
					}
				}
			} else 
				return null;
		}

		public String getColumnText(Object element, int columnIndex) {
			if(columnIndex == 0)
				return ((ProjectFileMap) element).projectfile;
			else if(columnIndex == 2){
				return ((ProjectFileMap) element).docfile;
			}
			else
				return null;
		}
		
		public void addListener(ILabelProviderListener listener) {
		}
		public void dispose() {
		}
		public boolean isLabelProperty(Object element, String property) {
			return false;
		}
		public void removeListener(ILabelProviderListener listener) {
		}
	}

	private class RefreshContentProvider implements IStructuredContentProvider {
		public Object[] getElements(Object inputElement) {
			// The input is the combined row list built in createDialogArea.
			return ( (ArrayList ) inputElement).toArray();
		}

		public void dispose() {
		}

		public void inputChanged(Viewer viewer, Object oldInput,
				Object newInput) {
		}
	}

	public class RefreshModifier implements ICellModifier {
		private TableViewer viewer;

		public RefreshModifier(TableViewer tv) {
			this.viewer = tv;
		}

		public boolean canModify(Object element, String property) {
		
			// Only the target column is editable, and only on rows with a real file; no-file rows
			// stay fixed.
			if(!property.equals("prjdoc"))
				return false;

			ProjectFileMap pfm = (ProjectFileMap) element;				
			
			return pfm.hasFile();
		}

		public Object getValue(Object element, String property) {
			
			ProjectFileMap pfm = (ProjectFileMap) element;
			// The combo works with indexes: REGISTER is 0, NOOPERATION is 1 and the first document
			// is 2; a docfile not in the list gives -1.
			if(property.equals("prjdoc"))
				return new Integer(prjdocuments.indexOf(pfm.docfile));
			else if(property.equals("prjfile")){
				return pfm.projectfile;
			}
			return "";
		}

		public void modify(Object element, String property, Object value) {
			
			// The viewer may pass the table item rather than the row; the row is stored as its
			// data.
			if(element instanceof Item)
				element = ((Item) element).getData();
			ProjectFileMap pfm = (ProjectFileMap)element; 

			if(property.equals("prjdoc")) {
				
				Integer v = (Integer) value;
				// -1 means nothing is chosen in the combo, so the row keeps its target.
				if(v.intValue() == -1)
					return;
				
				pfm.docfile = prjdocuments.get((Integer) value);
				pfm.modified = true;
				// A new target can start or stop matching a no-file row's item, so those markers
				// are recomputed.
				checkNoFileMapMapped();
			} else if(property.equals("prjfile")){
				pfm.projectfile = (String) value;
				pfm.modified = true;
			}
			
			// Recomputed after every edit so the header message and OK button always match the
			// current rows.
			if(isConflict()){
				toplabel.setText(CONFLICTMSG);
				toplabel.setImage(ERRORIMG);
				getButton(IDialogConstants.OK_ID).setEnabled(false);
			} else {
				toplabel.setText(DEFAULTMSG);
				toplabel.setImage(null);
				getButton(IDialogConstants.OK_ID).setEnabled(true);
			}
			
			// Refreshes the whole table, since no-file rows other than the edited one may have
			// changed icons.
			viewer.refresh();	
		}
	}

	private CLabel toplabel = null;
	
	private ArrayList<String> prjdocuments = new ArrayList<String>();
	private ArrayList<ProjectFileMap> filemaps = null;
	private ArrayList<ProjectFileMap> nofilemaps = null;

	private boolean deleteunlink = false;

	//not mapped projectfiles can be mapped to other docs
	//after user's editing.
	private void checkNoFileMapMapped(){
		
		for(int i = 0; i < nofilemaps.size(); i++){
			ProjectFileMap nofpfm = nofilemaps.get(i);
			nofpfm.projectfile = ProjectFileMap.UNLINKED;
		
			for(int j = 0; j < filemaps.size(); j++){
				ProjectFileMap fpfm = filemaps.get(j);
				if(nofpfm.docfile.equals(fpfm.docfile)){
					nofpfm.projectfile = ProjectFileMap.MAPPEDTOOTHER;
					break;
				}
			}			
		}
	}
	
	
	public RefreshDialog(Shell parentShell){
		super(parentShell);
    }

	protected Control createDialogArea(Composite parent) {
		
		Composite comp = (Composite) super.createDialogArea(parent);
		
		GridLayout gl = new GridLayout(1, false);
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		gl.verticalSpacing = 0;
		gl.horizontalSpacing = 0;
		comp.setLayout(gl);

		Composite header = new Composite(comp, SWT.NONE);
		header.setLayout(new GridLayout(2, false));
		header.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		
		GraphicUtil.setBackground(header , SWT.COLOR_WHITE);
		
		toplabel = new CLabel(header, SWT.NONE);
		toplabel.setText(DEFAULTMSG);
		
		GraphicUtil.setBackground(toplabel, SWT.COLOR_WHITE);
		
		tableviewer =
			new TableViewer(comp , SWT.FULL_SELECTION);
		Table tbl = tableviewer.getTable();
		tbl.setHeaderVisible(true);
		tbl.setLinesVisible(true);
		
		GridData tblgd = new GridData(SWT.FILL, SWT.FILL, true, true);
		tblgd.widthHint = 600;
		tblgd.heightHint = 480;
		tbl.setLayoutData(tblgd);

		TableColumn tc = new TableColumn(tbl, SWT.LEFT);
		tc.setText("Files in the project");
		tc.setResizable(true);
		tc.setMoveable(false);
		tc.setWidth(280);
		
		tc = new TableColumn(tbl, SWT.LEFT);
		tc.setResizable(false);
		tc.setMoveable(false);
		tc.setWidth(50);

		tc = new TableColumn(tbl, SWT.LEFT);
		tc.setText("Map to the item of");
		tc.setResizable(true);
		tc.setMoveable(false);
		tc.setWidth(280);
		
		CellEditor editors[] = new CellEditor[3];
		// Combo items are copied from prjdocuments when the area is built, so setPrjDocuments must
		// be called first; only column 2 has an editor.
		editors[2] = new ComboBoxCellEditor(tbl, prjdocuments.toArray(new String[0]), SWT.READ_ONLY);
		
		// These property names are what RefreshModifier receives for each column.
		tableviewer.setColumnProperties(new String[] { "prjfile", "mark", "prjdoc"});
		tableviewer.setCellEditors(editors);
		tableviewer.setContentProvider(new RefreshContentProvider());
		tableviewer.setLabelProvider(new RefreshLabelProvider());
		tableviewer.setCellModifier(new RefreshModifier(tableviewer));

		// File rows come first, then no-file rows; the new list holds the same objects, so edits
		// reach the caller's lists.
		ArrayList<ProjectFileMap> tvmaps = new ArrayList<ProjectFileMap>();
		if(filemaps != null)
			tvmaps.addAll(filemaps);
		if(nofilemaps != null)
			tvmaps.addAll(nofilemaps);
		
		tableviewer.setInput(tvmaps);
		
		final Button cb = new Button(comp, SWT.CHECK);
		GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gd.horizontalIndent = 10;
		cb.setLayoutData(gd);
		cb.setText("Delete no file items of this project.");
		
		cb.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e){
				Button b = ( Button)  e.widget;
				deleteunlink = b.getSelection();
				// Redraws so the mark column follows the checkbox.
				tableviewer.refresh();
			}});
		
		return parent;
	}

	/**
	 * True when two file rows with a document target, not REGISTER or NOOPERATION, share a
	 * docfile; two rows both on REGISTER do not conflict, and no-file rows are not checked.
	 */
	private boolean isConflict(){
		
		for(int i = 0; i < filemaps.size(); i++){
			ProjectFileMap ipfm = filemaps.get(i);
			if(!ipfm.hasDocument()) continue;
			for(int j = i; j < filemaps.size(); j++){
				ProjectFileMap jpfm  = filemaps.get(j);
				if(!jpfm.hasDocument() || i == j) continue;
				if(ipfm.docfile.equals(jpfm.docfile))
					return true;
			}
		}

		return false;
	}
	
	protected boolean canHandleShellCloseEvent() {
		// Closing the window counts as Cancel.
		setReturnCode(IDialogConstants.CANCEL_ID);
		return true;
	}
	
	protected void buttonPressed(int buttonId) {

		// Guards OK as well as the disabled button, since the button starts enabled even when the
		// initial rows already conflict.
		if(buttonId == OK && isConflict()){
			MessageDialog.openError(getShell(), "Conflict items", CONFLICTMSG);
			return;
		}
		
		setReturnCode(buttonId);
		close();
	}
	
	
	protected void initializeBounds() {
		// Fixed screen position, sized to the dialog's preferred size.
		getShell().setLocation(300, 100);
		getShell().setSize(getShell().computeSize(SWT.DEFAULT, SWT.DEFAULT));
	}
	
	
	public void setPrjDocuments(ArrayList<String> docs){
		prjdocuments.clear();
		// The two markers always sit at indexes 0 and 1, ahead of the documents, which getValue
		// and modify rely on.
		prjdocuments.add(ProjectFileMap.REGISTER);
		prjdocuments.add(ProjectFileMap.NOOPERATION);
		prjdocuments.addAll(docs);
	}
	
	public void setFileMap(ArrayList<ProjectFileMap> maps){
		// Kept by reference and edited in place, so the caller reads results from the same list.
		filemaps = maps;
	}

	public void setNoFileMap(ArrayList<ProjectFileMap> maps){
		nofilemaps = maps;
	}

	public ArrayList<ProjectFileMap> getFileMap(){
		return filemaps;
	}

	public ArrayList<ProjectFileMap> getNoFileMap(){
		return nofilemaps;
	}
	
	public boolean deleteUnlinkedItems(){
		return deleteunlink;
	}

	public boolean close(){
		COLORRED.dispose();
		return super.close();
	}
}
