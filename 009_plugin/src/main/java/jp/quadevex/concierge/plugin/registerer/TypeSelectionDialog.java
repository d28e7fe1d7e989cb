/*
 * Asks the user to pick a document type for one file. The table lists a "use preference" entry
 * followed by every type whose dialog mode is on, showing "Unclassified" as "Not Classify". On OK
 * the chosen row, mapped back to the stored type name, is kept for getType; any other button
 * leaves null.
 */
package jp.quadevex.concierge.plugin.registerer;

import java.util.ArrayList;

import jp.quadevex.concierge.mdocument.TypeDomImpl;
import jp.quadevex.concierge.mdocument.TypeManager;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableColumn;
import org.w3c.dom.Document;

public class TypeSelectionDialog extends Dialog{
	
    /**
     * Null until OK succeeds, and set back to null by any other button; it may also hold
     * USEPREFERENCE.
     */
    private String type;
    private String filename= "no file";
    private Composite base;
    private TableViewer tableviewer;
    
    /**
     * First row of the table; it gets no icon and is returned unchanged by getType when chosen.
     */
    public static final String USEPREFERENCE = "    [Use preference configuration]";
    private class TypeContentProvider implements IStructuredContentProvider {

        public void dispose() { }

        public Object[] getElements(Object inputElement){
            // The input is the list of display strings built in createDialogArea.
            return ((ArrayList<String>) inputElement).toArray();
        }

        public void inputChanged(Viewer viewer, Object oldInput, Object newInput) { }

    }


    private class TypeLabelProvider implements ITableLabelProvider {
    	
        public void addListener(ILabelProviderListener listener) { }

        public void dispose() { }

        public Image getColumnImage(Object element, int columnIndex){
        	// The display name is mapped back to "Unclassified" before the type document is looked
        	// up for its image.
        	if (((String)element).equals(USEPREFERENCE))
        		return null;
        	String t = ((String)element).equals("Not Classify") ? "Unclassified" : (String)element;
            Document doc = TypeManager.getTypeDocument(t);
        	return TypeDomImpl.getImage(doc, tableviewer.getTable().getDisplay());
        }

        public String getColumnText(Object element, int columnIndex) {
        	return (String)element;
        }

        public boolean isLabelProperty(Object element, String property) {
            return false;
        }

        public void removeListener(ILabelProviderListener listener) { }
    }

    
    @Override
    protected void buttonPressed(int buttonId)
    {
        // With no row selected, an error is shown and the method returns before the base handling,
        // so the dialog stays open.
        if (buttonId == OK){
        	IStructuredSelection is = (IStructuredSelection)tableviewer.getSelection();

        	if (is == null || is.size() == 0){
        		MessageDialog.openError(tableviewer.getTable().getShell(), "Error", "Type is not specified.");
        		return;
        	}
        	type = (String) is.getFirstElement();
        	// Reverses the display rename so callers get the stored type name.
        	if (type.equals("Not Classify"))
        		type = "Unclassified";
        }
        else {
        	type = null;
        }
        super.buttonPressed(buttonId);
        close();
    }
    
    @Override
    protected Control createDialogArea(Composite parent)
    {
        getShell().setText("Select type");
        
        base = (Composite)super.createDialogArea(parent);    
        base.setLayout(new GridLayout(1, false));
        base.setLayoutData(new GridData(GridData.FILL_BOTH));

        Composite comp = new Composite(base, SWT.NONE);
        comp.setLayout(new GridLayout(1, false));
        comp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        Label titleLabel = new Label(comp, SWT.LEAD);
        titleLabel.setLayoutData(new GridData());
        // filename is "no file" unless setFile was called before the dialog area is created.
        titleLabel.setText("File: " + filename);
        titleLabel.setToolTipText(filename);
        
	    tableviewer = new TableViewer(comp, SWT.SINGLE | SWT.BORDER);    
	    tableviewer.getTable().setLayoutData(new GridData(GridData.FILL_BOTH));
	    TableColumn tc = new TableColumn(tableviewer.getTable(), SWT.NONE);
	    tc.setWidth(200);
	    tc.setText("Type");
	    tc.setResizable(false);
	    tc.setMoveable(false);

	    tableviewer.setContentProvider(new TypeContentProvider());
	    tableviewer.setLabelProvider(new TypeLabelProvider());
	    
	    // Only types with dialog mode on are offered, in the order returned by
	    // getAllTypeDocuments.
	    ArrayList<Document> tdocs = TypeManager.getAllTypeDocuments(true, false, true);
	    ArrayList<String> types = new ArrayList<String>();
	    types.add(USEPREFERENCE);
	    for (int i = 0; i < tdocs.size(); i++){
	    	if (TypeDomImpl.getDialogMode(tdocs.get(i)) == true){
		    	String t = TypeDomImpl.getTypeName(tdocs.get(i));
		    	types.add(!t.equals("Unclassified") ? t : "Not Classify");
	    	}
	    }
	    
	    tableviewer.setInput(types);

        return base;
    }
    
    @Override
    protected boolean canHandleShellCloseEvent() { 

    	// Closing the window through the shell reports CANCEL; buttonPressed is not reached, so
    	// type is not changed by it.
    	setReturnCode(CANCEL);
    	
    	return super.canHandleShellCloseEvent();
    }
    public TypeSelectionDialog(Shell parentShell) {
        super(parentShell);
    }
    
    public void setFile(String file){
    	// Used only for the label and tooltip, so it must be set before the dialog is opened.
    	filename = file;	
    }
    
    public String getType(){
    	return type;
    }

}
