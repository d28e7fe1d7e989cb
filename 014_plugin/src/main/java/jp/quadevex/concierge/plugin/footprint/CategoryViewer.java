/*
 * Shows note categories as a one-column checkbox table where names can be edited in place,
 * reordered by drag and drop, added and deleted. The viewer keeps its own category list, seeded
 * from the list given to the constructor. Each change to that list ends with updateData, which
 * passes the whole list to FootprintPlugin. Renames and deletions are also sent to the plugin by
 * name so that stored documents follow them. Colors, flag images and the bold font are static and
 * shared by all viewers, and each is picked by a category's colorid.
 */
package jp.quadevex.concierge.plugin.footprint;

import java.util.ArrayList;

import jp.quadevex.concierge.plugin.FootprintPlugin;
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
	// カテゴリに割り当てることができる色とフラグ画像を設定
	
	private static ArrayList flags   = new ArrayList();
	/**
	 * Holds six colors whose indexes line up with the six flag images, so one colorid selects both
	 * a label color and a flag.
	 */
	private static ArrayList colors  = new ArrayList();
	private static Font font;
	/**
	 * It is static, so every viewer shares it, and each constructor resets it to the size of the
	 * list it was given.
	 */
	private static int colorcounter = 0; // カウンタの値をもとに色を循環させていく
	
	/**
	 * This is the flag image shown for any negative colorid, such as the one UNKNOWN uses.
	 */
	private static Image defimage = FootprintPlugin.getImageDescriptor("icons/flag-bk.png").createImage();
	
	/**
	 * A negative colorid gives null, so the caller falls back to its default color; ids from 0 to
	 * 5 index the table.
	 */
	public static Color getColor(int colorid) { return (colorid >= 0)?(Color)colors.get(colorid):null; }
	public static Image getImage(int colorid) { return (colorid >= 0)?(Image)flags.get(colorid):defimage;  }
	/**
	 * This is returned by getCategory when no name matches, so that lookup never returns null; its
	 * colorid of -1 maps to defimage and a null color.
	 */
	public static Category UNKNOWN = new Category("<Unknown>", -1);
	
	static {
		colors.add(new Color(null, 230,  77,  70));
		colors.add(new Color(null, 110,  47, 109));
		colors.add(new Color(null,  18, 135, 111));
		colors.add(new Color(null,  24,  49,  89));
		colors.add(new Color(null, 242, 180,  19));
		colors.add(new Color(null,  67,  21,  10));
		// システムによってフォントサイズ変える
		int sz = (SystemUtil.GetOSType() == 1)?12:8;
		// The size is 12 when GetOSType returns 1 and 8 otherwise.
		font   = new Font(null, "Arial", sz, SWT.BOLD);
		
		// Each flag is added in the same order as the colors above, so index 0 gives the first
		// flag and the first color.
		flags.add(FootprintPlugin.getImageDescriptor("icons/flag-syu.png").createImage());
		flags.add(FootprintPlugin.getImageDescriptor("icons/flag-edom.png").createImage());
		flags.add(FootprintPlugin.getImageDescriptor("icons/flag-aotake.png").createImage());
		flags.add(FootprintPlugin.getImageDescriptor("icons/flag-ai.png").createImage());
		flags.add(FootprintPlugin.getImageDescriptor("icons/flag-yamabuki.png").createImage());
		flags.add(FootprintPlugin.getImageDescriptor("icons/flag-kuri.png").createImage());
	}
	// 色とフォントは全ビューアで共有され、クラスの存続期間中保持される
	protected void finalize() throws Throwable {
		super.finalize();
	}
	private CheckboxTableViewer tableview;

	// カテゴリの更新をプラグインに反映する
	private void updateData() {
		// Hands over the live list rather than a copy, so the order and names the plugin receives
		// are exactly those on screen.
		FootprintPlugin fp =  FootprintPlugin.getDefault();
		fp.updateCategories(categories);
	}

	private void refresh() {
		// リフレッシュ時には表示幅を変更させる
		tableview.refresh();
		// Packing the single column after each refresh resizes it to fit the longest name, for
		// example after a rename or an add.
		tableview.getTable().getColumn(0).pack();
	}
	// ドラッグ処理を記述するクラス
	private class CategoryDragAdapter extends DragSourceAdapter {
		/**
		 * This is set in dragStart and read in dragSetData, so the item chosen at the start of the
		 * drag is the one handed to the drop side.
		 */
		IStructuredSelection selection = null;

    	public void dragSetData(DragSourceEvent e) {
			LocalSelectionTransfer transfer = LocalSelectionTransfer.getTransfer();
			transfer.setSelection(selection);
		}
		/**
		 * A drag with zero or several selected rows is cancelled, so drop can always take the
		 * first element of the transferred selection.
		 */
		public void dragStart(DragSourceEvent e) {
			// 一つしか選択されていない時のみドラッグ可能にする
			selection = (IStructuredSelection) tableview.getSelection();
			if (selection.size() != 1) {
				selection = null; e.doit = false; return;
			}
			e.doit = true;
		}
		public void dragFinished(DragSourceEvent e) { }
	}
	// ドロップ処理を記述するクラス
	private class CategoryDropListener extends DropTargetAdapter {
		public void dragEnter(DropTargetEvent e) {
			// Every drag over the table is treated as a move, because drop reorders the list and
			// never copies items.
			e.detail = DND.DROP_MOVE;
		}
		public void drop(DropTargetEvent e) {
	    	Category oldc = (Category) ((IStructuredSelection)LocalSelectionTransfer.getTransfer().getSelection()).getFirstElement();
	    	Category newc = (e.item == null) ? null : (Category) ((TableItem)e.item).getData();
	    	ArrayList list = (ArrayList) tableview.getInput();
	    	// The index is taken before the old item is removed. In A,B,C, dropping A on C gives
	    	// index 2; after removal B,C remain and A goes in at 2, giving B,C,A. Dropping C on A
	    	// gives index 0, giving C,A,B. Dropping on empty space puts the item at the end.
	    	int nidx = (newc == null) ? list.size() - 1 : list.indexOf(newc);
	    	list.remove(oldc);
	    	list.add(nidx,oldc);
	    	tableview.refresh();
	    	// Only the order changed, so the list is pushed to the plugin and no document update
	    	// is needed.
	    	updateData();
		}
	}
	// カテゴリ名編集に関するイベントを扱うクラス
	// tableviewの実装の中でリフレッシュ、反映処理をすべて引き受ける
	private class CategoryCellModifier implements ICellModifier {
		private TableViewer viewer;
		public CategoryCellModifier(TableViewer tv) { viewer = tv; }
	    public boolean canModify(Object element, String property) {
	        return true;
	    }
	    public Object getValue(Object element, String property) {
	        // Only the "name" property has a value to edit, and it is the category name.
	        return (property == "name")? ((Category) element).name:null;
	    }
	    public void modify(Object element, String property, Object value) {
	    	// A name made only of whitespace is rejected with a message and the edit is dropped.
	    	if (((String)value).trim().length() == 0) {
	    		FootprintPlugin.showMessage(viewer.getTable().getShell(), "Category name has at least one character.");
	    		return;
	    	}
	        // JFace passes the table Item here, so the Category is taken from its data.
	        if (element instanceof Item) element = ((Item) element).getData();
			Category c = (Category)element;
			
	        // The check skips the category being edited and compares names exactly, so case
	        // matters. Renaming to a name another category already uses is rejected.
	        for (int i=0;i<categories.size();i++) {
	        	Category ac = (Category)categories.get(i);
	        	if (c.equals(ac)) continue;
	            if (((String)value).compareTo(ac.name) == 0) {
	               FootprintPlugin.showMessage(viewer.getTable().getShell(), "Category name already exists.");
	        	   return;
	            }
	        }
	        
		    // value typed in editing
			String oldcat = c.name; String newcat= (String)value;
			if (property.compareTo("name") == 0) {
				// If the name is unchanged, the method returns before any refresh or plugin
				// update.
				if (c.name.compareTo((String)value) == 0) return;
				c.name = (String) value;
			}
			viewer.refresh();
	    	viewer.getTable().getColumn(0).pack();
	    	
	    	// カテゴリ名の変更をドキュメントの保存データにも反映する
	    	FootprintPlugin fp =  FootprintPlugin.getDefault();
	    	// The old and new names are both captured before the rename, so documents that store
	    	// the old name can be moved to the new one.
	    	fp.updateDocumentsUpdatingCategory(oldcat, newcat);
	    	// カテゴリのデータを更新しておく
	    	updateData();
	    }
	}
	
	// カテゴリの表示方法を定義するクラス
	private class CategoryLabelProvider extends LabelProvider implements ITableLabelProvider, IFontProvider, IColorProvider {
	    public Image getColumnImage(Object element, int columnIndex) { return null; }
	    public String getColumnText(Object element, int columnIndex) {
	        return (columnIndex == 0)? ((Category) element).name:null;
	    }
	    /**
	     * The colorid is used directly as an index into colors, so ids in the list are expected to
	     * lie from 0 to 5.
	     */
	    public Color getForeground(Object element) {
        	// ラベルの色だけカテゴリIDにより色を指定
	    	return (Color) colors.get(((Category) element).colorid);
	    }
	    public Color getBackground(Object element) { return null; }
	    public Font getFont(Object element) {
	    	return CategoryViewer.font;
	    }
	}
	
	/**
	 * This list is the table input that drop, add and delete change, and the list that updateData
	 * sends to the plugin.
	 */
	private ArrayList categories = new ArrayList();
	
	public CategoryViewer(Composite parent, ArrayList cats) {
		parent.setLayout(new GridLayout(1,true));
		// The bordered inner composite has no margins or spacing, so the table fills it edge to
		// edge.
		Composite comp = new Composite(parent, SWT.BORDER);
		comp.setLayoutData(new GridData(GridData.FILL_BOTH));
		GridLayout gl = new GridLayout(1,true);
		gl.marginWidth = 0; gl.marginHeight = 0;
		gl.verticalSpacing = 0; gl.horizontalSpacing = 0;
		comp.setLayout(gl);
		
		final Table table = new Table(comp,SWT.CHECK | SWT.FULL_SELECTION | SWT.BORDER);
		tableview = new CheckboxTableViewer(table);
		table.setLayoutData(new GridData(GridData.FILL_BOTH));
		table.setLinesVisible(false); table.setHeaderVisible(false);
		// The table has one column with no header. Its width comes only from pack in refresh.
		TableColumn col = new TableColumn(table, SWT.NULL);
		col.setResizable(false); col.setMoveable(false);
		// A text editor that can be used to edit text cell.
		tableview.setCellEditors(new CellEditor[] { new TextCellEditor(table)});
		// Set the name of the property associated with each of the columns,
		// so that we can figure out which columns have changed.
		tableview.setColumnProperties(new String[] { "name" });
		// The input for the table viewer is the list of categories.
		tableview.setContentProvider(new ArrayContentProvider());
		tableview.setLabelProvider(new CategoryLabelProvider());
		// Add the cell modifier for editing category names.
		tableview.setCellModifier(new CategoryCellModifier(tableview));
		
        // カテゴリ選択時、カテゴリ名編集中のフォント色を変える
		// 見やすいように
        tableview.addSelectionChangedListener(
                new ISelectionChangedListener() {
                    public void selectionChanged(SelectionChangedEvent e) {
                    	IStructuredSelection s = (IStructuredSelection) e.getSelection();
                    	if (s.isEmpty()) return;
                    	CellEditor[] eds = tableview.getCellEditors();
                    	if (eds.length == 0) return;
                    	Category cat = (Category) s.getFirstElement();
                    	// The text editor's font color is set to the selected category's color, so
                    	// an edited name keeps its label color.
                    	Color c = (Color)CategoryViewer.colors.get(cat.colorid);
                    	eds[0].getControl().setForeground(c);
                    }
                });
        
        for (int i=0;i<cats.size();i++) {
        	Category c = (Category)cats.get(i);
        	// Categories with no color get one from their position modulo six. For example, the
        	// eighth category, at index 7, gets color 1.
        	if (c.colorid < 0) {
        		c.colorid = i%colors.size();
        	}
        	categories.add(c);
        }
        
		// New categories continue the color cycle after the loaded ones. With three loaded, the
		// next ones get ids 3, 4, 5, then 0.
		colorcounter = cats.size();
		tableview.setInput(categories);
		// All categories start checked, which check-state listeners see as active.
		tableview.setAllChecked(true);
		tableview.addDragSupport(DND.DROP_MOVE | DND.DROP_COPY | DND.DROP_DEFAULT,
				new Transfer[] { LocalSelectionTransfer.getTransfer() },
				new CategoryDragAdapter());
		tableview.addDropSupport(DND.DROP_MOVE | DND.DROP_COPY | DND.DROP_DEFAULT,
		                        new Transfer[] { LocalSelectionTransfer.getTransfer() },
		                        new CategoryDropListener());
		refresh();
	}
	public void addCategory() {
    	// Create a new category
    	String name = ""; int i = 0;
    	while (true) {
    		// The names tried are Category0, Category1 and so on, and the first one not yet used
    		// is taken. If Category0 and Category1 exist, Category2 is created.
    		name = String.valueOf("Category") + String.valueOf(i);
    		boolean find = false;
    		for (int j=0;j<categories.size();j++) {
    			if (((Category)categories.get(j)).name.compareTo(name) == 0) {
    				find = true; break;
    			}
    		}
    		if (find == false) {
    			Category cat = new Category(name, colorcounter%flags.size());
    			categories.add(cat);
    			colorcounter++;
    			refresh();
    	    	updateData();
    	    	// 追加直後にカテゴリはアクティブ化されていてほしい
    	    	tableview.setChecked(cat,true);
    	    	break;
    		}
    		i++;
    	}
	}
	/**
	 * Only the first selected category is removed. Nothing happens when the selection is empty.
	 */
	public void deleteCategory() {
       	IStructuredSelection sel = (IStructuredSelection)tableview.getSelection();
    	if (sel == null || sel.isEmpty()) return;
    	Category c = (Category) sel.getFirstElement();
    	categories.remove(c);
    	FootprintPlugin fp =  FootprintPlugin.getDefault();
    	// Documents are told the name of the removed category before the list is refreshed and
    	// sent to the plugin.
    	fp.updateDocumentsDeletingCategory(c.name);
    	refresh();
    	updateData();
	}
	public Category getCategory(String name) {
    	for (int i=0;i<categories.size();i++) {
    		Category c = (Category)categories.get(i);
    		// Names are matched exactly, so case matters.
    		if (c.name.compareTo(name) == 0) return c;
    	}
    	return UNKNOWN;
	}
	public void addCheckListener(ICheckStateListener listener) {
		tableview.addCheckStateListener(listener);
	}
	
	public Category getCurrentCategory() {
    	// 選択されているカテゴリを返す
    	IStructuredSelection s = (IStructuredSelection)tableview.getSelection();
    	// This returns null when no row is selected, unlike getCategory, which returns UNKNOWN.
    	if (s.isEmpty()) return null;
    	return (Category)s.getFirstElement();
	}
}
