/*
 * Shows the note categories in a one-column checkbox table, with static colour, flag-image and
 * font tables indexed by a category's colorid. The table input is the list returned by the
 * category manager, and drag-and-drop reordering, in-place renaming, addCategory and
 * deleteCategory all edit that same list object. Renaming, adding and deleting then write the list
 * back through updateCategories and save and notify each registered CategoryChangedListener; a
 * drop only reorders the rows and refreshes the table. Selection changes tint the text editor in
 * the chosen category's colour.
 */
package jp.quadevex.concierge.plugin.labnote;

import java.util.ArrayList;

import jp.quadevex.concierge.plugin.LabNotePlugin;
import jp.quadevex.concierge.util.SystemUtil;

import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.IFontProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class CategoryViewer {
	
	/**
	 * flags and colors are parallel: entry n in each belongs to colorid n, with six entries each,
	 * so ids 0 to 5 index them and negative ids use the defaults.
	 */
	private static ArrayList<Image> flags = new ArrayList<Image>();
	private static ArrayList<Color> colors = new ArrayList<Color>();
	private static Font font;
	private static Image defimage = LabNotePlugin.getImageDescriptor("icons/flag-bk.png").createImage();
	private static Color defcolor = new Color(null, 0, 0, 0);
	
	static {
		colors.add(new Color(null, 230, 77, 70));
		colors.add(new Color(null, 110, 47, 109));
		colors.add(new Color(null, 18, 135, 111));
		colors.add(new Color(null, 24, 49, 89));
		colors.add(new Color(null, 242, 180, 19));
		colors.add(new Color(null, 67, 21, 10));
		
		// Font size is 12 when GetOSType returns 1 and 8 otherwise.
		int sz = (SystemUtil.GetOSType() == 1) ? 12 : 8;
		font = new Font(null, "Arial", sz, SWT.BOLD);
		flags.add(LabNotePlugin.getImageDescriptor("icons/flag-syu.png").createImage());
		flags.add(LabNotePlugin.getImageDescriptor("icons/flag-edom.png").createImage());
		flags.add(LabNotePlugin.getImageDescriptor("icons/flag-aotake.png").createImage());
		flags.add(LabNotePlugin.getImageDescriptor("icons/flag-ai.png").createImage());
		flags.add(LabNotePlugin.getImageDescriptor("icons/flag-yamabuki.png").createImage());
		flags.add(LabNotePlugin.getImageDescriptor("icons/flag-kuri.png").createImage());
	}

    /**
     * Negative ids give the black default; non-negative ids must be below colors.size(), or get
     * throws.
     */
    public static Color getColor(int colorid) {
    	return (colorid >= 0) ? colors.get(colorid) : defcolor;
    }
    public static Image getImage(int colorid) {
    	return (colorid >= 0) ? flags.get(colorid) : defimage;
    }
    public static Image getUnknownImage() {
    	return defimage;
    }

	/**
	 * Captures the selection when a drag starts and hands it to LocalSelectionTransfer when the
	 * data is asked for, so the drop side reads it back from the same transfer.
	 */
	private class CategoryDragAdapter extends DragSourceAdapter {
		IStructuredSelection selection;
		CategoryDragAdapter() {selection = null;}
		
		public void dragSetData(DragSourceEvent e) {
			LocalSelectionTransfer.getTransfer().setSelection(selection);
		}
		
		public void dragStart(DragSourceEvent e) {
			selection = (IStructuredSelection)tableview.getSelection();
			// Only a single-row selection can be dragged; anything else cancels the drag.
			if(selection.size() != 1) {
				selection= null;
				e.doit = false;
				return;
			}

			e.doit = true;
		}
		
		public void dragFinished(DragSourceEvent e) {
		}
	}
	
	private class CategoryDropListener extends DropTargetAdapter {

		public void dragEnter(DropTargetEvent e) {
			// Every drag over the table is treated as a move, whatever modifier keys are held.
			e.detail = DND.DROP_MOVE;
		}
		
		public void drop(DropTargetEvent e) {
			IStructuredSelection sel = (IStructuredSelection)LocalSelectionTransfer.getTransfer().getSelection();
			Category oldc = (Category)sel.getFirstElement();
			// A drop on empty space below the rows has no item and does nothing.
			if(e.item == null) {
				return;
			}
			Category newc = (Category)((TableItem)e.item).getData();
			ArrayList<Category> list = (ArrayList<Category>)tableview.getInput();
			
			// The target index is taken before removal, so the dragged row lands at the target's
			// place: in [A,B,C] dropping A on C gives nidx 2 and then [B,C,A]; dropping C on A
			// gives [C,A,B].
			int nidx = list.indexOf(newc);
			list.remove(oldc);
			list.add(nidx, oldc);
			tableview.refresh();
		}
	}
	
	/**
	 * Renames categories in place; the UNKNOWNCATEGORY row can never be edited.
	 */
	private class CategoryCellModifier implements ICellModifier {
		
		private TableViewer viewer;
		
		public CategoryCellModifier(TableViewer tv) {
			viewer = tv;
		}

		public boolean canModify(Object element, String property) {
			Category c = (Category)element;
			
			if(c.name.equals(CategoryManager.UNKNOWNCATEGORY)) return false;
			
			return true;
		}

		public Object getValue(Object element, String property) {
			// Only the property matching the "CategoryViewer.9" string yields the name; others
			// give null.
			return property.equals(LabNotePlugin.getString("CategoryViewer.9")) ? ((Category)element).name : null;
		}

		public void modify(Object element, String property, Object value) {
			// A blank or whitespace-only name is rejected with a message and nothing changes.
			if(((String)value).trim().length() == 0) {
				LabNotePlugin.showMessage(viewer.getTable().getShell(), LabNotePlugin.getString("CategoryViewer.10"));
				return;
			}
			
			// The viewer may pass the TableItem instead of the Category, so its data is unwrapped
			// first.
			if (element instanceof Item) {
				element = ((Item) element).getData();
			}
			
			ArrayList<Category> cats = (ArrayList<Category>)tableview.getInput();
			Category c = (Category) element;
			for(int i=0; i<cats.size(); i++) {
				Category ac = cats.get(i);
				// Any other entry already holding exactly this name stops the edit with a message,
				// so names stay unique.
				if(!c.equals(ac) && ((String)value).compareTo(ac.name) == 0) {
					LabNotePlugin.showMessage(viewer.getTable().getShell(), LabNotePlugin.getString("CategoryViewer.7"));
					return;
				}
			}

			String oldcat = c.name;
			String newcat = (String) value;

			// The name changes only for the "CategoryViewer.12" property; an unchanged name
			// returns early, without saving or notifying.
			if ((property.compareTo(LabNotePlugin.getString("CategoryViewer.12"))) == 0) {
				if (c.name.compareTo((String) value) == 0) {
					return;
				}
				c.name = (String) value;
			}
			// The list is then saved whole through the manager, and listeners get UPD_EVENT with
			// the old and new names.
			viewer.refresh();
			viewer.getTable().getColumn(0).pack();
			
			LabNotePlugin.getCategoryManager().updateCategories(cats);
			LabNotePlugin.getCategoryManager().save();
			
			for(int i=0; i<changelistener.size(); i++) {
				changelistener.get(i).categoryChanged(new CategoryChangedEvent(CategoryChangedEvent.UPD_EVENT, oldcat, newcat));
			}
		}
	}

	private class CategoryLabelProvider extends LabelProvider implements ITableLabelProvider, IFontProvider, IColorProvider {

		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		public String getColumnText(Object element, int columnIndex) {
			return (columnIndex == 0) ? ((Category)element).name : null;
		}
		
		/**
		 * A negative colorid returns null, leaving the table's default text colour.
		 */
		public Color getForeground(Object element) {
			Category cat = (Category)element;
			if(cat.colorid < 0) {
				return null;
			}
			else {
				return colors.get(cat.colorid);
			}
		}
		
		public Color getBackground(Object element) {
			return null;
		}

		public Font getFont(Object element) {
			return font;
		}
	}
	
	private CheckboxTableViewer tableview;
	private ArrayList<CategoryChangedListener> changelistener;
	private CategoryCellModifier cellmod;
	
	/**
	 * Packing after refresh resizes the single column to fit the widest name.
	 */
	private void refresh() {
		tableview.refresh();
		tableview.getTable().getColumn(0).pack();
	}
	
	public CategoryViewer(Composite parent) {
		changelistener = new ArrayList<CategoryChangedListener>();

		parent.setLayout(new GridLayout(1, true));
		Composite comp = new Composite(parent, SWT.BORDER);
		comp.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		GridLayout gl = new GridLayout(1, true);
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		gl.verticalSpacing = 0;
		gl.horizontalSpacing = 0;

		comp.setLayout(gl);
		// SWT.CHECK gives each row the checkbox that CheckboxTableViewer drives.
		Table table = new Table(comp, SWT.CHECK | SWT.BORDER | SWT.FULL_SELECTION);
		tableview = new CheckboxTableViewer(table);
		table.setLayoutData(new GridData(GridData.FILL_BOTH));
		table.setLinesVisible(false);
		table.setHeaderVisible(false);
		
		TableColumn col = new TableColumn(table, SWT.NONE);
		col.setResizable(false);
		col.setMoveable(false);

		tableview.setCellEditors(new CellEditor[] { new TextCellEditor(table) });
		tableview.setColumnProperties(new String[] { LabNotePlugin.getString("CategoryViewer.16") });
		
		tableview.setContentProvider(new ArrayContentProvider());
		tableview.setLabelProvider(new CategoryLabelProvider());
		cellmod = new CategoryCellModifier(tableview);
		tableview.setCellModifier(cellmod);
		
		// Tints the text cell editor with the selected category's colour; a negative colorid
		// leaves the editor colour as it was.
		tableview.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent e) {
				IStructuredSelection s = (IStructuredSelection)e.getSelection();
				if(s.isEmpty()) {
					return;
				}
				
				CellEditor[] eds = tableview.getCellEditors();
				if(eds.length == 0) {
					return;
				}
				
				Category cat = (Category)s.getFirstElement();
				if(cat.colorid < 0) return;
				Color c = colors.get(cat.colorid);
				eds[0].getControl().setForeground(c);
			}
		});
		
		// The manager's list becomes the viewer input and is the list every editing method
		// mutates; all rows start checked.
		tableview.setInput(LabNotePlugin.getCategoryManager().getCategories());
		tableview.setAllChecked(true);
		
		tableview.addDragSupport(DND.DROP_COPY | DND.DROP_MOVE | DND.DROP_DEFAULT, new Transfer[]{ LocalSelectionTransfer.getTransfer() }, new CategoryDragAdapter());
		tableview.addDropSupport(DND.DROP_COPY | DND.DROP_MOVE | DND.DROP_DEFAULT, new Transfer[]{ LocalSelectionTransfer.getTransfer() }, new CategoryDropListener());
		
		refresh();
	}
	
	public void addCategory() {
		// The cell modifier is detached while the list changes and put back at the end of the
		// method.
		tableview.setCellModifier(null);
		ArrayList<Category> cats = (ArrayList<Category>)tableview.getInput();
		
		Category ncat = null;
		// Tries Category0, Category1, ... until contains finds no match; the colour cycles with
		// the list size, so with 7 entries the new one gets 7 % 6 = 1.
		for(int i=0;; i++) {
			ncat = new Category("Category" + String.valueOf(i), cats.size() % flags.size());
			if(!cats.contains(ncat)) {
				cats.add(ncat);
				break;
			}
		}
		
		refresh();
		LabNotePlugin.getCategoryManager().updateCategories(cats);
		LabNotePlugin.getCategoryManager().save();
		// The new row is checked explicitly because setAllChecked covered only the rows present at
		// construction.
		tableview.setChecked(ncat, true);
		tableview.setCellModifier(cellmod);
		
		for(int i=0; i<changelistener.size(); i++) {
			changelistener.get(i).categoryChanged(new CategoryChangedEvent(CategoryChangedEvent.ADD_EVENT, ncat.name, null));
		}
	}
	
	public void deleteCategory() {
		IStructuredSelection sel = (IStructuredSelection)tableview.getSelection();
		if(sel == null || sel.isEmpty()) {
			return;
		}
		
		// Only the first selected category is removed, and the UNKNOWNCATEGORY entry is never
		// deleted.
		Category c = (Category)sel.getFirstElement();
		if(c.name.equals(CategoryManager.UNKNOWNCATEGORY)) {
			return;
		}
		
		tableview.setCellModifier(null);
		ArrayList<Category> cats = (ArrayList<Category>)tableview.getInput();
		cats.remove(c);
		
		refresh();
		// The shrunken list is written back and saved before listeners receive DEL_EVENT.
		LabNotePlugin.getCategoryManager().updateCategories((ArrayList<Category>)tableview.getInput());
		LabNotePlugin.getCategoryManager().save();
		tableview.setCellModifier(cellmod);
		
		for(int i=0; i<changelistener.size(); i++) {
			changelistener.get(i).categoryChanged(new CategoryChangedEvent(CategoryChangedEvent.DEL_EVENT, c.name, null));
		}
	}
	
	/**
	 * Listeners are attached straight to the table viewer and fire when a row's checkbox changes.
	 */
	public void addCheckListener(ICheckStateListener listener) {
		tableview.addCheckStateListener(listener);
	}
	
	public void addCategoryChangedListener(CategoryChangedListener listener) {
		changelistener.add(listener);
	}
	
	/**
	 * Returns null when nothing is selected, otherwise only the first selected category.
	 */
	public Category getSelectedCategory() {
		IStructuredSelection s = (IStructuredSelection)tableview.getSelection();
		if(s.isEmpty()) {
			return null;
		}
		
		return (Category)s.getFirstElement();
	}
}
