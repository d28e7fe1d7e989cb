/*
 * Shows a one-column list of class keys and reports the chosen key together with its documents.
 * setDocuments runs the ClassifyMethod over the documents to get a table from key to document
 * list, then adds each key to the viewer. When the user selects a key, the listener passes that
 * key and its list to the SelectionAction. setSelection selects a key from code with the listener
 * detached and calls the action itself.
 */
package jp.quadevex.concierge.plugin.tabulator.indexer;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import jp.quadevex.concierge.util.GraphicUtil;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.w3c.dom.Document;

public class ItemList {
	private TableViewer viewer;
	private SelectionAction action = null;
	private ClassifyMethod classify = null;	
	/**
	 * Holds what the ClassifyMethod returned. It is null before setDocuments, after clear, and
	 * when no ClassifyMethod is set.
	 */
	private Hashtable<String, ArrayList<Document>> classlist = null;
	
	private ISelectionChangedListener selectionListener = null;
	
	/**
	 * Adds keys in the Hashtable's enumeration order; when a sorter was installed, the viewer
	 * orders them by label instead.
	 */
	private void show() {
		if (classlist == null) {
			return;
		}
		Enumeration<String> e = classlist.keys();
		while (e.hasMoreElements()) {
			viewer.add(e.nextElement());
		}
	}
	
	/**
	 * When sort is true, a ViewerSorter is installed, which orders keys by their label text.
	 */
	public ItemList(Composite parent, boolean sort) {
		GridLayout gl = new GridLayout(1, true);
		gl.marginWidth = 1;
		gl.marginHeight = 1;
		gl.verticalSpacing = 1;
		gl.horizontalSpacing = 1;
		parent.setLayout(gl);
		// set background
		GraphicUtil.setBackground(parent, SWT.COLOR_WHITE);

		viewer = new TableViewer(parent, SWT.BORDER | SWT.V_SCROLL | SWT.FULL_SELECTION);
		viewer.getTable().setLayoutData(new GridData(GridData.FILL_BOTH));

		if (sort) {
			viewer.setSorter(new ViewerSorter());
		}
		selectionListener = new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				ISelection selection = viewer.getSelection();
				if (selection.isEmpty()) {
					return;
				}
				
				String selstr = (String) ((IStructuredSelection) selection).getFirstElement();
				if (action != null) {
					// The table lookup gives the document list for the chosen key.
					action.run(selstr, classlist.get(selstr));
				}
			}
		};
		viewer.addSelectionChangedListener(selectionListener);
	
		new TableColumn(viewer.getTable(), SWT.LEFT, 0);
		
		// keep the single column as wide as the table
		viewer.getControl().addControlListener(new ControlAdapter() {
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

	public void setClassifyMethod(ClassifyMethod cm) {
		classify = cm;
	}
	
	public void setAction(SelectionAction act) {
		action = act;		
	} 
	
	/**
	 * Without a ClassifyMethod, clear leaves classlist null, so the list stays empty.
	 */
	public void setDocuments(ArrayList<Document> docs) {
		clear();
		if (classify != null) {
			classlist = classify.classify(docs);
		}
		
		//add
		viewer.getTable().removeAll();
		show();
	}	
	
	/**
	 * Returns false and runs nothing when sel matches no shown key. Otherwise it selects the first
	 * matching row and calls the action, which must already be set.
	 */
	public boolean setSelection(String sel) {
		viewer.removeSelectionChangedListener(selectionListener);
		boolean selectable = false;
		int idx = -1;
		// Searches rows in their displayed order and compares each one with equals.
		for (int i = 0; i < viewer.getTable().getItemCount(); i++) {
			String str = (String) viewer.getElementAt(i);
			if (str.equals(sel)) {
				idx = i;
				break;
			}
		}
		
		if (idx >= 0) {
			viewer.getTable().select(idx);
			action.run(sel, classlist.get(sel));
			selectable = true;
		}
		viewer.addSelectionChangedListener(selectionListener);
		
		return selectable;
	}
	
	/**
	 * Returns the first selected key, or null when nothing is selected.
	 */
	public String getSelection() {
		IStructuredSelection sel = (IStructuredSelection) viewer.getSelection();
		
		if (sel.isEmpty()) {
			return null;
		}
		else {
			return (String) sel.getFirstElement();
		}
	}
	
	public void setFocus() {
		viewer.getTable().setFocus();
	}
	
	public void clear() {
		viewer.getTable().removeAll();
		// The table held here is the one that classify returned, so clearing it also empties it
		// for any other holder.
		if (classlist != null) {
			classlist.clear();
			classlist = null;
		}
	}
	
	public void deselect() {
		viewer.getTable().deselectAll();
	}
}
