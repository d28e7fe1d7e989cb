/*
 * Shows a list of DOM documents grouped by their default type as a two-level tree in a drawer
 * panel: one row per type, with the documents' IDs beneath it. setDocuments rebuilds doclist,
 * which is the same list object that createDialogArea hands the viewer as input. It groups the
 * documents through getType and then sorts the groups by type, ignoring case. Selecting a document
 * row shows its full text in a balloon tooltip, which is hidden again when the mouse moves over
 * empty space or the tree loses focus. Selected document rows can be dragged out of the tree as
 * DataDomTransfer data, which DragDrawerAdapter supplies.
 */
package jp.quadevex.concierge.plugin.footprint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import jp.quadevex.concierge.mdocument.DataDomImpl;
import jp.quadevex.concierge.util.DataDomTransfer;
import jp.quadevex.concierge.mdocument.DomImpl;
import jp.quadevex.concierge.widget.Drawer;

import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.ToolTip;
import org.w3c.dom.Document;

public class FootprintDrawer extends Drawer
{
    /**
     * Single-selection tree whose input is doclist; the drag adapter and listeners that read it
     * are only attached after it is created in createDialogArea.
     */
    private TreeViewer idlist;


    // 種類ごとのドキュメント一覧
    private class Documents {
        /**
         * Group key taken from DataDomImpl.getDefaultType and matched case-sensitively by getType.
         */
        public String type;
        /**
         * Documents of this type, in the order setDocuments met them.
         */
        public ArrayList documents;
        public Documents(String t) {
            type = t;
            documents = new ArrayList();
        }
    }
    
    /**
     * Top-level tree rows: Documents groups, each with a distinct exact type string, sorted at the
     * end of every setDocuments call.
     */
    private ArrayList doclist = new ArrayList();
    
    
    
    /**
     * Balloon for the selected document; the selection, mouse-move and focus listeners all switch
     * its visibility.
     */
    private ToolTip tooltip;
    
    /**
     * Maps the model onto two tree levels: the input ArrayList gives the Documents rows, and only
     * Documents rows report children.
     */
    private class DocTreeContentProvider implements ITreeContentProvider {
        public void dispose() {}
        public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {}
        
        /**
         * Document rows are leaves, so they give no children.
         */
        public Object[] getChildren(Object parentElement) {
            if (parentElement instanceof Documents) 
                return((Documents)parentElement).documents.toArray();
            else
                return null;
        }
        /**
         * No parent links are kept, so the viewer cannot walk up from a document to its group.
         */
        public Object getParent(Object element) { return null; }  
        public boolean hasChildren(Object element) {return (element instanceof Documents); }
        public Object[] getElements(Object dataset) { 
            return ((ArrayList)dataset).toArray(); 
        }
    }
    
    
    /**
     * Gives the single Type column its text: the type name for a group row and the document ID for
     * a document row.
     */
    private class DocTreeLabelProvider implements ITableLabelProvider {
        public Image getColumnImage(Object element, int columnIndex) { return null; }
        public String getColumnText(Object element, int columnIndex) {
            if (element instanceof Documents) return ((Documents)element).type;
            else if (element instanceof Document) return String.valueOf(DomImpl.getID((Document)element));
            else return null;
        }
        public void   addListener(ILabelProviderListener listener) {}
        public void   dispose() {}
        public boolean  isLabelProperty(Object element, String property) { return false; }
        public void   removeListener(ILabelProviderListener listener) {}
    }
    
    /**
     * The drag source is attached to the tree, because that control
     * receives the mouse events.
     */
    private void addDragSupport(int operations, 
            Transfer[] transferTypes, 
            DragSourceListener listener) {
        Control tbl = idlist.getTree();
        DragSource dragSource = new DragSource(tbl, operations);
        dragSource.setTransfer(transferTypes);
        dragSource.addDragListener(listener);
    }

    
    /**
     * Carries the selected document rows from dragStart through dragSetData to dragFinished; the
     * docs field holds the array for one drag only.
     */
    private class DragDrawerAdapter extends DragSourceAdapter {
	    // The object being dragged
	    private Document[] docs = null;

	    // Supplies the dragged documents as the transfer data.
	    public void dragSetData(DragSourceEvent e) {
	        System.out.println("dragSetData");
		// Fills e.data only for the DataDomTransfer type, and only when dragStart collected
		// documents.
		if(DataDomTransfer.getInstance().isSupportedType(e.dataType)) {	    
		    if(docs!=null) e.data = docs;
		}
	    }

	    // Collects the selected documents to be dragged.
	    public void dragStart(DragSourceEvent e) {
	        System.out.println("dragStart");
	        // Reset so that an empty or non-document selection leaves nothing for dragSetData to
	        // hand over.
	        docs = null;
	        IStructuredSelection selection = 
	            (IStructuredSelection)idlist.getSelection();
	        if(selection!=null && selection.size() >0) {
	            Object obj[] = selection.toArray();
	            docs = new Document[obj.length];
	            for(int i=0 ; i<obj.length ; ++i) {
	                // A group row anywhere in the selection cancels the whole array, so
	                // dragSetData then sets no data even though the drag still starts.
	                if(!(obj[i] instanceof Document)) { docs = null; break; }
	                docs[i] = (Document)obj[i];
	            }
	        }   
	        e.doit = true;
	        
	    }

	    // Clears the dragged documents.
	    public void dragFinished(DragSourceEvent e) {
	        System.out.println("dragFinished");
	        // Drops the reference so that a later drag cannot reuse this selection.
	        docs = null;
	    }
	}

    
    
    public FootprintDrawer(Shell parent, int width) {
        super(parent, width);
    }
    
    protected Control createDialogArea(Composite parent) {
        parent.setLayout(new GridLayout(1, false));
        Label l = new Label(parent, SWT.NULL);
        l.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        l.setText("Related Items");
        
        // SWT.SINGLE limits the selection to one row, so a drag carries at most one document.
        idlist = new TreeViewer(parent, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL);
        idlist.getTree().setLayoutData(new GridData(GridData.FILL_BOTH));
        Tree tbl = idlist.getTree();
        tbl.setHeaderVisible(true);
        tbl.setLinesVisible(true);
        TreeColumn tc = new TreeColumn(tbl, SWT.LEFT);
        tc.setText("Type");
        tc.setWidth(200);
        idlist.setContentProvider(new DocTreeContentProvider());
        idlist.setLabelProvider(new DocTreeLabelProvider());
        
        // Drag Source
        DataDomTransfer dataDomTransfer = DataDomTransfer.getInstance();
        Transfer[] transferTypes = new Transfer[] { dataDomTransfer };
        // Both copy and move are offered; this adapter does not act on the chosen operation after
        // the drop.
        int operations = DND.DROP_COPY | DND.DROP_MOVE;
        addDragSupport(operations, transferTypes, new DragDrawerAdapter());
        
        // The viewer keeps this same list, so setDocuments changes the very object it displays.
        idlist.setInput(doclist);
        idlist.addSelectionChangedListener(new ISelectionChangedListener(){
            public void selectionChanged(SelectionChangedEvent e)
            {
                IStructuredSelection sel = (IStructuredSelection)e.getSelection();
                // An empty selection hides the tooltip; a group row leaves it as it is.
                if(sel.isEmpty()) {
                    tooltip.setVisible(false);
                    return;
                }
                Object o = sel.getFirstElement();
                if(! (o instanceof Document)) return;
                String txt = DomImpl.getAllText((Document)o);
                // A document without text still gets a visible balloon, showing a placeholder
                // message.
                if(txt.length()==0) txt = "NO DATA";
                tooltip.setMessage(txt);
                tooltip.setVisible(true);
            }
        });
        
        idlist.getTree().addMouseMoveListener(
        new MouseMoveListener() {
            public void mouseMove(MouseEvent e)
            {
               // Hides the tooltip when the pointer is over no item, or over an item whose
               // first-column text is empty; this listener never shows it.
               TreeItem ti = idlist.getTree().getItem(new Point(e.x, e.y));
               if(ti==null || ti.getText().length() == 0) {
                   tooltip.setVisible(false);
               }
               
            }
        });
        idlist.getControl().addFocusListener(new FocusListener()
        {
            public void focusGained(FocusEvent e) {
                
            }

            // Leaving the tree hides the balloon so that it does not stay over other controls.
            public void focusLost(FocusEvent e) {
                tooltip.setVisible(false);
                
            }
        });
        // Owned by the parent's shell; the listeners above read this field only when their events
        // fire.
        tooltip = new ToolTip(parent.getShell(), SWT.BALLOON);
        
        return parent;
    }
    
    /**
     * Returning null leaves the drawer without a button bar.
     */
    protected Control createButtonBar(Composite parent) {
        return null;
    }
    protected void createButtonsForButtonBar(Composite parent) {}
    
    /**
     * Looks up the group by exact, case-sensitive type; a missing type gets a new empty group
     * appended to doclist, so the group returned is always already in the list.
     */
    private Documents getType(String type) {
        for(int i=0 ; i<doclist.size() ; ++i) {
            Documents docs = (Documents)doclist.get(i);
            if(docs.type.equals(type)) return docs;
        }
        Documents docs =  new Documents(type);
        doclist.add(docs);
        return docs;
    }
    
    /**
     * Replaces all groups, and docs must hold only Document objects. Example: types Memo, Note and
     * memo, in that order, give the groups Memo, Note and memo. The case-insensitive sort ranks
     * Memo and memo as equal and, being stable, keeps their order, giving Memo, memo, Note.
     */
    public void setDocuments(ArrayList docs) {
        doclist.clear();
        for(int i=0 ; i < docs.size() ; ++i) {
            Document d = (Document)docs.get(i);
            String t = DataDomImpl.getDefaultType(d);
            Documents ds = getType(t);
            ds.documents.add(d);
        }
        
        Collections.sort(doclist, new Comparator() {
            public int compare(Object obj1, Object obj2)  {
                Documents d1 = (Documents)obj1;
                Documents d2 = (Documents)obj2;
                return d1.type.compareToIgnoreCase(d2.type);
            }
            });        
    }
}
