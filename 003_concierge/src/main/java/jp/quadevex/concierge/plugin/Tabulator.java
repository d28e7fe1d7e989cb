/*
 * Shows stored documents in a two-pane Eclipse view: the left table lists document types with
 * their counts, and the right table lists documents. The right table has two layouts. One is built
 * from the selected type's definition, with one column per element plus File, Created and Last
 * Modified; the other is a fixed layout for all documents. Data is fetched from the framework by
 * XPath queries, held in DocumentList, and handed to the viewers as ArrayList inputs that header
 * clicks sort in place. Shared flags coordinate the layouts: currenttypedoc is null in the
 * all-documents layout, istableupdate mutes sorting while columns are rebuilt, and iscolumnupdate
 * defers saving the column layout until the table loses focus. Update reacts to request batches
 * from other senders by reloading types, dropping deleted documents and re-deriving the sort
 * types.
 */
package jp.quadevex.concierge.plugin;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;

import jp.quadevex.concierge.framework.ConciergeDialog;
import jp.quadevex.concierge.framework.ConciergeViewPart;
import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.framework.IConciergeDialog;
import jp.quadevex.concierge.framework.Request;
import jp.quadevex.concierge.parser.IParserPlugin;
import jp.quadevex.concierge.parser.ITypeParser;
import jp.quadevex.concierge.plugin.tabulator.DocumentList;
import jp.quadevex.concierge.util.DataDomImpl;
import jp.quadevex.concierge.util.DataDomTransfer;
import jp.quadevex.concierge.util.DomImpl;
import jp.quadevex.concierge.util.ReferenceFormatDomImpl;
import jp.quadevex.concierge.util.ReferenceFormatNameData;
import jp.quadevex.concierge.util.TypeDomImpl;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableColorProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.HTMLTransfer;
import org.eclipse.swt.dnd.RTFTransfer;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Tabulator extends ConciergeViewPart {

	/**
	 * Keys under which each TableColumn stores, via setData, its parser, its type-definition
	 * element, its sort type and its last shown sort direction.
	 */
	private static final String PARSERDATASTR 		= "parser";
	private static final String ELEMENTDATASTR 		= "element";
	private static final String SORTTYPEDATASTR 	= "sorttype";
	private static final String SORTDIRECTION 	= "sortdirection";
	/**
	 * Sort-type markers stored under SORTTYPEDATASTR; ItemComparator tests them with ==, so only
	 * these exact instances may be stored, which setSortType does.
	 */
	private static final Integer INTTYPE = Integer.valueOf ("0");
	private static final Integer STRTYPE = Integer.valueOf ("1");

	/**
	 * typetable is the left pane of type names; tableview is the right pane of documents whose
	 * columns are rebuilt per layout.
	 */
	TableViewer typetable;
	TableViewer tableview;
	/**
	 * Last mouse x in tableview client coordinates, updated on down, up and move; read on double
	 * click to decide whether the File column was hit.
	 */
	private int currentx;
	/**
	 * True while prepareTableForType or prepareTableForAll dispose and recreate columns; the type
	 * layout's header listener returns early while it is set.
	 */
	boolean istableupdate = false;
	/**
	 * Set when a type-layout column is resized or sorted; focusLost then pushes every type
	 * document to the framework and clears it.
	 */
	boolean iscolumnupdate = false;
	/**
	 * Type definition whose columns are shown, or null in the all-documents layout; duplicate and
	 * file drop append straight to the table input only when it is null.
	 */
	Document currenttypedoc = null;

	Action editItemAction;
	Action openFileAction;
	Action dupItemAction;
	Action deleteItemAction;
	Action syncAction;

	/**
	 * One comparator per layout, reused across rebuilds, so the current column and the sign of
	 * sortorder persist between header clicks.
	 */
	ItemComparator itemComparator = new ItemComparator();
	AllItemComparator allItemComparator = new AllItemComparator();

	/**
	 * Orders Documents by the current column's title: Created and Last Modified by timestamp, File
	 * by attached path, and any other column by its parser's view form, either as text or as a
	 * number.
	 */
	class ItemComparator implements Comparator {
		protected TableColumn tablecolumn;
		/**
		 * Either 1 or -1. Header listeners flip it before sorting, so the first click after
		 * construction sorts largest first. Because the sign is shared by all columns, clicking a
		 * different column continues the alternation instead of starting over.
		 */
		protected int sortorder = 1;

		public void changeSortOrder() {
			sortorder *= -1;
		};

		public void setColumn (TableColumn tc) {
			tablecolumn = tc;
		}

		public int compare(Object obj1, Object obj2) {
			if (tablecolumn == null) {
				// With no column chosen yet, every pair counts as equal and the sort keeps the
				// current order.
				return 0;
			}

			String title = tablecolumn.getText();

			if( title.compareTo("Created") == 0 ){
				long id1 = DomImpl.getCreatedTime((Document)obj1);
				long id2 = DomImpl.getCreatedTime((Document)obj2);

				// Explicit three-way comparison of the long values, so no subtraction result has
				// to be narrowed to int.
				int ret = id1 > id2 ? 1 : id1 < id2 ? -1 : 0;
				return ret*sortorder;
			}

			if( title.compareTo("Last Modified") == 0 ){
				long id1 = DomImpl.getLastModifiedTime((Document)obj1);
				long id2 = DomImpl.getLastModifiedTime((Document)obj2);

				int ret = id1 > id2 ? 1 : id1 < id2 ? -1 : 0;
				return ret*sortorder;
			}

			if( title.compareTo("File") == 0 ){
				long id1 = DomImpl.getID((Document)obj1);
				long id2 = DomImpl.getID((Document)obj2);

				String p1 = FrameworkPlugin.getPathFromID(id1);
				// A document with no attached file compares as the empty string, so it sorts
				// before every path in ascending order.
				if( p1 == null ) p1 = "";
				String p2 = FrameworkPlugin.getPathFromID(id2);
				if( p2 == null ) p2 = "";

				return p1.compareTo(p2)*sortorder;
			}


			// Any remaining title is an element column; its parser and the element of the same
			// name in each document produce the strings to compare.
			ITypeParser parser = (ITypeParser)tablecolumn.getData(PARSERDATASTR);
			Element delem1 = DataDomImpl.getElement((Document)obj1, title);
			Element delem2 = DataDomImpl.getElement((Document)obj2, title);

			String str1 = parser.getViewForm(delem1);
			String str2 = parser.getViewForm(delem2);

			Integer sorttype = (Integer)tablecolumn.getData(SORTTYPEDATASTR);
			// Without a marker, or with STRTYPE, values compare as text: "10" sorts before "9",
			// whereas INTTYPE orders 9 before 10.
			if( sorttype == null || sorttype == STRTYPE 	 ){
				return str1.compareTo(str2)*sortorder;
			}

			// Parsed as long after trimming. setSortType marks INTTYPE only when every value of
			// the marked documents parsed with Integer.valueOf.
			long v1 = Long.parseLong(str1.trim());
			long v2 = Long.parseLong(str2.trim());
			int ret = v1 > v2 ? 1 : v1 < v2 ? -1 : 0;
			return ret*sortorder;


		}
	}

	/**
	 * Comparator for the all-documents layout. It reuses the inherited column and sortorder but
	 * has its own rules per fixed title.
	 */
	class AllItemComparator extends ItemComparator {

		public int compare(Object obj1, Object obj2) {
			if (tablecolumn == null) {
				return 0;
			}

			String title = tablecolumn.getText();

			// Created is ordered by ID, which matches AllItemLabelProvider showing Created as the
			// date made from the ID.
			if( title.compareTo("ID") == 0 ||
				title.compareTo("Created") == 0 ){
				long id1 = DomImpl.getID((Document)obj1);
				long id2 = DomImpl.getID((Document)obj2);

				int ret = id1 > id2 ? 1 : id1 < id2 ? -1 : 0;
				return ret*sortorder;
			}
			if( title.compareTo("Last Modified") == 0 ){
				long id1 = DomImpl.getLastModifiedTime((Document)obj1);
				long id2 = DomImpl.getLastModifiedTime((Document)obj2);

				int ret = id1 > id2 ? 1 : id1 < id2 ? -1 : 0;
				return ret*sortorder;
			}
			if( title.compareTo("Path") == 0 ){
				String p1 = DataDomImpl.getFilePath((Document)obj1);
				String p2 = DataDomImpl.getFilePath((Document)obj2);

				return p1.compareTo(p2);
			}

			if( title.compareTo("Type") == 0 ){
				String t1 = DataDomImpl.getType((Document)obj1);
				String t2 = DataDomImpl.getType((Document)obj2);
				return t1.compareTo(t2)*sortorder;
			}

			// Content and any other title fall back to the document's whole text, compared as a
			// string.
			String c1 = DomImpl.getAllText((Document)obj1);
			String c2 = DomImpl.getAllText((Document)obj2);

			return c1.compareTo(c2)*sortorder;
		}
	}

	/**
	 * Input is the ArrayList of type-name Strings that initialize passes in.
	 */
	private class TypeContentProvider implements IStructuredContentProvider {
		public Object[] getElements(Object dataset) {
			return ((ArrayList)dataset).toArray();
		}

		public void dispose() {}
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {}
	}

	private class TypeLabelProvider implements ITableLabelProvider {

		public Image getColumnImage(Object object, int index) {

			// The image is created on first use from the type document and cached in the type's
			// DocumentList entry, so each type builds it once; the column index is ignored because
			// the table has a single column.
			DocumentList dl = DocumentList.getByType((String)object);
			Document tdoc  = dl.getTypeDocument();
			Image img = dl.getImage();

			if( img == null ){
				img = TypeDomImpl.getImage(tdoc, typetable.getTable().getDisplay());
				dl.setImage(img);
			}

    		return img;

		}


		public String getColumnText(Object object, int index) {
			String type = (String)object;
			DocumentList dl = DocumentList.getByType(type);

			// Produces "name  (count)" with two spaces. TypeTableDropListener parses this exact
			// label back into the type name, so both must change together.
			return type + "  (" + dl.getCount() + ")";
		}

		public boolean isLabelProperty(Object object, String property) {
			return false;
		}
		public void dispose() {}
		public void addListener(ILabelProviderListener listener) {}
		public void removeListener(ILabelProviderListener listener) {}

	}

	/**
	 * Returns a fresh array from the list, so sorting the input list in place and calling refresh
	 * shows the new order.
	 */
	private class ItemContentProvider implements IStructuredContentProvider {
		public Object[] getElements(Object dataset) {
			return ((ArrayList)dataset).toArray();
		}

		public void dispose() {}
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {}
	}

	/**
	 * Labels for the type layout. Each call looks its column up by creation index, so moving
	 * columns does not shift text, and titles must be unique because they select the element
	 * shown.
	 */
	private class ItemLabelProvider implements ITableLabelProvider, ITableColorProvider {
		/**
		 * The colours use the default device and, with the icon, are released in dispose.
		 */
		private Color black = new Color(null, 0, 0, 0);
		private Color white = new Color(null, 255, 255, 255);
		private Color blue = new Color(null, 216, 234, 234);
		private Image fileicon = TabulatorPlugin.getImageDescriptor("icons/attached.png").createImage();

		public Image getColumnImage(Object object, int index) {
			TableColumn tc = tableview.getTable().getColumn(index);
			String title = tc.getText();

			// Only the File column gets an image, and only when the framework knows a path for the
			// document's ID.
			if( title.compareTo("File") != 0 ) return null;

			String p = FrameworkPlugin.getPathFromID(DomImpl.getID((Document)object));
			if( p == null ) return null;

			return fileicon;
		}

		public String getColumnText(Object object, int index) {
			Document doc = (Document)object;

			TableColumn tc = tableview.getTable().getColumn(index);
			String title = tc.getText();

			if( title.compareTo("Created") == 0 ){
				Date dt = new Date(DomImpl.getCreatedTime(doc));
				return dt.toString();
			}
			if( title.compareTo("Last Modified") == 0 ){
				Date dt = new Date(DomImpl.getLastModifiedTime(doc));
				return dt.toString();
			}
			if( title.compareTo("File") == 0 ){
				// The File column shows only the icon and no text.
				return null;
			}

			ITypeParser parser = (ITypeParser)tc.getData(PARSERDATASTR);
			Element delem = DataDomImpl.getElement(doc, title);

			// A document lacking an element of the column's name shows an empty cell rather than
			// reaching the parser.
			return delem != null ? parser.getViewForm(delem) : "";
		}

		public Color getForeground(Object element, int index) {
			return black;
		}

		public Color getBackground(Object element, int index) {
			// Null keeps the table's default background.
			return null;
		}
		public boolean isLabelProperty(Object object, String property) {  return false; }
		public void dispose() { black.dispose(); white.dispose(); blue.dispose(); fileicon.dispose(); }
		public void addListener(ILabelProviderListener listener) { }
		public void removeListener(ILabelProviderListener listener) { }

	}

	/**
	 * Labels for the all-documents layout; it inherits the File icon and colours and only replaces
	 * the text.
	 */
	private class AllItemLabelProvider extends ItemLabelProvider {

		public String getColumnText(Object object, int index) {
			Document doc = (Document)object;

			String title = tableview.getTable().getColumn(index).getText();

			if( title.compareTo("Path") == 0 ){
				return DataDomImpl.getFilePath(doc);
			}
			if( title.compareTo("ID") == 0 ){
				return String.valueOf(DomImpl.getID(doc));
			}
			if( title.compareTo("Type") == 0 ){
				return DataDomImpl.getType(doc);
			}
			if( title.compareTo("Created") == 0 ){
				// Created is rendered by treating the ID as milliseconds since the epoch.
				Date dt = new Date(DomImpl.getID(doc));
				return dt.toString();
			}
			if( title.compareTo("Last Modified") == 0 ){
				Date dt = new Date(DomImpl.getLastModifiedTime(doc));
				return dt.toString();
			}
			if( title.compareTo("File") == 0 ){
				return null;
			}

			// Content and any other column show the document's whole text.
			return DomImpl.getAllText(doc);
		}
	}

	/**
	 * Disables every selection-dependent action; syncAction stays enabled.
	 */
	final void disableButtons () {
		editItemAction.setEnabled(false);
		openFileAction.setEnabled(false);
		dupItemAction.setEnabled(false);
		deleteItemAction.setEnabled(false);
	}

	/**
	 * Toggles the arrow stored on the column. Each column starts with SWT.UP, so its first click
	 * shows SWT.DOWN and the next shows SWT.UP.
	 */
	final void setDirection (TableColumn tc) {
		Table tbl = tableview.getTable();

		int dir = ((Integer)tc.getData(SORTDIRECTION)).intValue();
		int newdir = dir == SWT.UP ? SWT.DOWN : SWT.UP;
		tbl.setSortColumn(tc);
		tbl.setSortDirection(newdir);
		tc.setData(SORTDIRECTION, new Integer(newdir));
	}

	/**
	 * Stretches the type table's only column to the visible client width and repaints the labels.
	 */
	final void resizeColumn () {
		Rectangle r = typetable.getTable().getClientArea();
		typetable.getTable().getColumn(0).setWidth(r.width);
		typetable.refresh();
	}

	/**
	 * Writes each element column's visual position into the type document. Element columns are
	 * created first in element order, so a creation index equals an element index: with
	 * getColumnOrder {2,0,1,...}, element 2 gets order 0 and element 0 gets order 1.
	 */
	final void saveColumnOrder () {
		Table table = tableview.getTable();

		if( currenttypedoc == null ){
			return;
		}

		int[] orders = table.getColumnOrder();

		ArrayList elems = TypeDomImpl.getAllElements(currenttypedoc);
		for (int i = 0; i < orders.length; i++) {
			TableColumn tc = table.getColumn(orders[i]);

			// The fixed columns carry no element, so they are skipped and their positions are
			// never stored.
			if( tc.getData(ELEMENTDATASTR) != null ){
				TypeDomImpl.setColOrder((Element)elems.get(orders[i]), i);
			}

		}
		TypeDomImpl.orderNormalize(currenttypedoc);
	}

	/**
	 * Stores each element column's current width in its type element, using the same
	 * creation-index-to-element mapping as saveColumnOrder.
	 */
	final void saveColumnWidth () {
		Table table = tableview.getTable();

		if( currenttypedoc == null ){
			return;
		}

		int[] orders = table.getColumnOrder();
		ArrayList elems = TypeDomImpl.getAllElements(currenttypedoc);
		for (int i = 0; i < orders.length; i++) {
			TableColumn tc = table.getColumn(orders[i]);
			if( tc.getData(ELEMENTDATASTR) != null ){
				Element elem = (Element)elems.get(orders[i]);
				TypeDomImpl.setColWidth(elem, tc.getWidth());
			}
		}
	}

	/**
	 * Installs the type providers, queries all type documents, rebuilds DocumentList from them and
	 * shows the type names. It returns early without setting input when there is no framework
	 * plugin or no types.
	 */
	private void initialize(){
		typetable.setContentProvider(new TypeContentProvider());
		typetable.setLabelProvider(new TypeLabelProvider());

		FrameworkPlugin plugin = FrameworkPlugin.getDefault();
		if( plugin == null ) return;

		Request req = new Request(Request.CMD_XPATHQUERY, "/type", "type");
		ArrayList list = plugin.getDocumentsOfQuery(req);
		if( list == null || list.size() == 0 ) return;

		DocumentList.initialize(list);

		ArrayList tps = DocumentList.getAllTypeNames();

		typetable.setInput(tps);
		resizeColumn();
	}

	/**
	 * Creates one column with a sort arrow state of SWT.UP. Fixed columns pass a null parser and
	 * element, and the absence of ELEMENTDATASTR is how other methods tell them apart.
	 */
	private void addTableColumn (
			final Table table, String title, int width, boolean rsz, boolean mv,
			Object parser, Object elem,
			final ControlListener cl,
			SelectionListener sl) {
		TableColumn tc = new TableColumn(table, SWT.LEFT);
		tc.setWidth(width);
		tc.setText(title);
		tc.setResizable(rsz);
		tc.setMoveable(mv);
		tc.setData (SORTDIRECTION, new Integer(SWT.UP));
		if( parser != null ) tc.setData(PARSERDATASTR, parser);
		if( elem != null ) tc.setData(ELEMENTDATASTR, elem);
		if( cl != null ) tc.addControlListener(cl);
		if( sl != null ) tc.addSelectionListener(sl);
	}

	/**
	 * Inverts a permutation: the input maps creation index to visual position, and SWT's
	 * setColumnOrder wants visual position to creation index. For {1,2,0} the result is {2,0,1}.
	 * The input must hold each of 0..n-1 exactly once; a value out of range throws.
	 */
	private int[] convertorders (int []orders){
		int [] neworders = new int[orders.length];
		for(int i = 0; i < orders.length; i++){
			neworders[orders[i]] = i;
		}
		return neworders;
	}

	/**
	 * Rebuilds the document table for one type. It disposes the old columns, adds one per element
	 * with its stored order and width, appends the three fixed columns, applies the order and
	 * installs the type-layout providers.
	 */
	private void prepareTableForType(Document typedoc) {
		istableupdate = true;
		Table table = tableview.getTable();
		currenttypedoc = typedoc;

		TableColumn[] cols = table.getColumns();
		for(int i = 0; i < cols.length; i++){
			cols[i].dispose();
		}

		table.setHeaderVisible(true);

		ArrayList elements = TypeDomImpl.getAllElements(typedoc);

		// Three extra slots hold File, Created and Last Modified after the element columns.
		int[] orders = new int[elements.size() + 3];

		// Shared by all element columns: any resize stores every element column's width and marks
		// the layout for saving on focus loss.
		ControlAdapter ctrladapter = new ControlAdapter() {
			public void controlResized(ControlEvent e) {
				int[] orders = tableview.getTable().getColumnOrder();

				for( int i = 0; i < orders.length; i++){
					TableColumn tc = tableview.getTable().getColumn(orders[i]);
					if( tc.getData(ELEMENTDATASTR) != null ){
						tc.setWidth(tc.getWidth());
					}
				}
				saveColumnWidth();
				iscolumnupdate = true;
			}
		};

		// Header click in the type layout. It first saves the possibly dragged column order, then
		// sorts the input list in place with the shared comparator, refreshes and flips the arrow.
		SelectionAdapter seladapter = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if( istableupdate ) return;

				saveColumnOrder();

				ArrayList list = (ArrayList)tableview.getInput();
				if( list == null ) return;


				itemComparator.setColumn((TableColumn)e.widget);
				itemComparator.changeSortOrder();

				Collections.sort(list, itemComparator);

				iscolumnupdate = true;
				tableview.refresh();
				setDirection((TableColumn)e.widget);
			}
		};

		for(int i = 0; i < elements.size(); i++){
			Element elem = (Element)elements.get(i);

			// A negative stored order or width means none was saved: the column takes its creation
			// index as its position, or a width of 100.
			orders[i] = TypeDomImpl.getColOrder(elem);
			if( orders[i] < 0 ){
				orders[i] = i;
			}

			int width = TypeDomImpl.getColWidth(elem);
			if( width < 0 ){
				width = 100;
			}

			String itemname = TypeDomImpl.getElementName(elem);
			String itemtype = TypeDomImpl.getParser(elem);
			// Each element column gets its own parser instance from the parser plugin named by the
			// element.
			IParserPlugin ipp = FrameworkPlugin.getParserPlugin(itemtype);
			ITypeParser parser = ipp.createInstance();

			addTableColumn(table, itemname, width, true, true, parser, elem, ctrladapter, seladapter);
		}

		addTableColumn(table, "File", 24, false, true, 			null, null, null, 	seladapter);
		addTableColumn(table, "Created", 100, false, true, 		null, null, null, 	seladapter);
		addTableColumn(table, "Last Modified", 100, false, true, null, null, null, seladapter);

		// The fixed columns keep the last three positions, so the order array stays a permutation
		// as long as the stored element orders are.
		orders[elements.size()] = elements.size();
		orders[elements.size()+1] = elements.size()+1;
		orders[elements.size()+2] = elements.size()+2;

		table.setColumnOrder(convertorders(orders));

		tableview.setContentProvider(new ItemContentProvider());
		tableview.setLabelProvider(new ItemLabelProvider());

		istableupdate = false;
	}

	/**
	 * Rebuilds the document table with six fixed columns and clears currenttypedoc. None of these
	 * columns carries an element, so saveColumnOrder and saveColumnWidth do nothing here, and
	 * sorting never sets iscolumnupdate.
	 */
	final void prepareTableForAll (){
		istableupdate = true;
		Table table = tableview.getTable();
		currenttypedoc = null;

		TableColumn[] cols = table.getColumns();
		for(int i = 0; i < cols.length; i++){
			cols[i].dispose();
		}

		table.setHeaderVisible(true);

		String[] title = {"ID", "File", "Type", "Created", "Last Modified", "Content"};
		int[] width =   {100, 24, 100, 100, 100, 300};
		boolean[] resz = {true, false, true, true, true, true};

		for (int i=0; i<title.length; i++) {
			TableColumn tc = new TableColumn(table, SWT.LEFT);
			tc.setWidth(width[i]);
			tc.setText(title[i]);
			tc.setMoveable(true);
			tc.setResizable(resz[i]);
			tc.setData (SORTDIRECTION, new Integer(SWT.UP));
			// Each column gets its own listener, but all of them share allItemComparator and so
			// its sortorder.
			tc.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					ArrayList list = (ArrayList)tableview.getInput();
					if( list == null ) return;

					allItemComparator.setColumn((TableColumn)e.widget);
					allItemComparator.changeSortOrder();

					Collections.sort(list, allItemComparator);

					tableview.refresh();
					setDirection((TableColumn)e.widget);
				}
			});
		}

		tableview.setContentProvider(new ItemContentProvider());
		tableview.setLabelProvider(new AllItemLabelProvider());

		istableupdate = false;
	}

	private void hookContextMenu() {
		// Because removeAllWhenShown is set, the menu is emptied and refilled through
		// fillContextMenu every time it opens.
		MenuManager menuMgr = new MenuManager("#PopupMenu");
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				fillContextMenu(manager);
			}
		});
		Menu menu = menuMgr.createContextMenu(tableview.getTable());
		tableview.getTable().setMenu(menu);
	}

	private void fillLocalToolBar(IToolBarManager manager) {
		manager.add(editItemAction);
		manager.add(openFileAction);
		manager.add(dupItemAction);
		manager.add(deleteItemAction);
		manager.add(new Separator());
		manager.add(syncAction);
	}

	private void fillContextMenu(IMenuManager manager) {
		manager.add(editItemAction);
		manager.add(openFileAction);
		manager.add(dupItemAction);
		manager.add(deleteItemAction);
	}

	private void contributeToActionBars() {
		IActionBars bars = getViewSite().getActionBars();
		fillLocalToolBar(bars.getToolBarManager());
	}

	/**
	 * Replaces the parser on every element column with a new instance from the currently
	 * registered parser plugin; fixed columns are left alone.
	 */
	private void refreshcolumn(){
		Table table = tableview.getTable();

		for(int i = 0; i < table.getColumnCount(); i++){
			TableColumn tc = table.getColumn(i);

			Element elem = (Element)tc.getData(ELEMENTDATASTR);
			if( elem != null ){
				String itemtype = TypeDomImpl.getParser(elem);
				IParserPlugin ipp = FrameworkPlugin.getParserPlugin(itemtype);

				ITypeParser parser = ipp.createInstance();

				tc.setData(PARSERDATASTR, parser);
			}
		}
	}

	/**
	 * Sums column widths in visual order until it reaches File and tests whether x lies in that
	 * span, both ends inclusive. With widths 100 and 24 and File second, File covers 100..124, so
	 * x=110 is inside. x must be in content coordinates.
	 */
	private boolean inFileColumn(int x){
		TableColumn[] cols = tableview.getTable().getColumns();
		int[] order = tableview.getTable().getColumnOrder();

		int colwidth = 0;
		for(int i = 0; i < order.length; i++){
			if( cols[order[i]].getText().compareTo("File") == 0 ){
				return (colwidth <= x && x <= colwidth + cols[order[i]].getWidth());
			}
			colwidth += cols[order[i]].getWidth();
		}

		return false;
	}

	/**
	 * This is a callback that will allow us
	 * to create the viewer and initialize it.
	 */
	public void createPartControl(Composite parent) {
		parent.setLayout(new FillLayout());

		// Left pane holds single-selection type names and right pane holds multi-selection
		// documents; each font is disposed together with its table.
		SashForm sash = new SashForm(parent, SWT.HORIZONTAL);
		typetable = new TableViewer(sash, SWT.SINGLE | SWT.BORDER);
		final Font typefont = new Font(sash.getDisplay(), "Vernada", 12, SWT.NORMAL);
		typetable.getTable().setFont(typefont);
		typetable.getTable().addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				typefont.dispose();
			}
		});
		// The type table's only column; resizeColumn later stretches it to the pane width.
		TableColumn tc = new TableColumn(typetable.getTable(), SWT.LEFT);
		tc.setWidth(200);
		tc.setResizable(true);

		tableview = new TableViewer(sash, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.BORDER);
		final Font itemfont = new Font(sash.getDisplay(), "Vernada", 10, SWT.NORMAL);
		tableview.getTable().setFont(itemfont);
		tableview.getTable().addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				itemfont.dispose();
			}
		});
		sash.setWeights(new int[] { 25, 75 });

		// Types are loaded first so the label provider can resolve counts and images once
		// documents are shown.
		initialize();

		tableview.setContentProvider(new ItemContentProvider());
		tableview.setLabelProvider(new ItemLabelProvider());
		tableview.getTable().setLinesVisible(true);

		tc.pack();

		// The first view is the all-documents layout. getAllDocumentsOfType refills DocumentList
		// before its contents are set as input.
		prepareTableForAll();
		getAllDocumentsOfType(null);
		tableview.setInput(DocumentList.getAll());

		typetable.getTable().addControlListener(new ControlAdapter() {
			public void controlResized(ControlEvent e) {
				resizeColumn();
			}
		});

		typetable.addSelectionChangedListener (new ISelectionChangedListener () {
			public void selectionChanged (SelectionChangedEvent e){

				IStructuredSelection selection = (IStructuredSelection) e.getSelection();

				String type = (String)selection.getFirstElement();
				if( type == null ) return;

				// Input is cleared before the columns are disposed and rebuilt, then set to the
				// chosen type's documents.
				tableview.setInput(null);

				DocumentList dl = DocumentList.getByType(type);

				prepareTableForType(dl.getTypeDocument());

				tableview.setInput(dl.getDocuments());
			}
		});

		// Enables actions by selection size. With none, all four are disabled. With one, all are
		// enabled, Open only when a file path exists, and the document is pushed to the editor
		// view if it is open. With more than one, only Delete stays enabled.
		Action itemClickAction = new Action() {
			public void run() {
				IStructuredSelection selection = (IStructuredSelection) tableview.getSelection();

				IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
				IViewPart mview = null;
				mview = page.findView("jp.quadevex.concierge.plugin.editor");

				if (selection.size() == 0) {
					disableButtons ();
				} else if (selection.size() == 1) {
					Object obj = selection.getFirstElement();

					String path = FrameworkPlugin.getPathFromID(DomImpl.getID((Document)obj));
					if( path == null || path.length() == 0 ){
						openFileAction.setEnabled(false);
					}else{
						openFileAction.setEnabled(true);
					}

					ArrayList docs = new ArrayList();
					docs.add((Document)obj);
					if( mview != null ){
						((ConciergeViewPart)mview).setDocuments(docs);
					}

					deleteItemAction.setEnabled(true);
					dupItemAction.setEnabled(true);
					editItemAction.setEnabled(true);

				}
				if( selection.size() > 1 ){
					openFileAction.setEnabled(false);
					deleteItemAction.setEnabled(true);
					dupItemAction.setEnabled(false);
					editItemAction.setEnabled(false);
				}
			}
		};

		// After confirmation, removes each selected document from DocumentList and from the table
		// input, refreshes both tables, then sends all deletions to the framework as one batch
		// with this view as the sender.
		deleteItemAction = new Action() {
			public void run() {

				if (!showConfirm("Delete?"))
					return;

				tableview.getTable().getSelectionIndex();

				IStructuredSelection selection = (IStructuredSelection) tableview.getSelection();

				ArrayList reqs = new ArrayList();

				ArrayList tblin = (ArrayList)tableview.getInput();
				for( Iterator it = selection.iterator(); it.hasNext();){
					Document doc = (Document)it.next();
					reqs.add(new Request(Request.CMD_DELDOCUMENT, doc, "data"));

					ArrayList l = new ArrayList();
					l.add(doc);
					DocumentList.removeDocuments(l);
					tblin.remove(doc);
				}

				tableview.refresh(false);
				typetable.refresh();

				FrameworkPlugin plugin = FrameworkPlugin.getDefault();
				if( plugin == null ) return;

				plugin.updateDocuments(reqs, Tabulator.this);
			}
		};
		deleteItemAction.setText("Delete");
		deleteItemAction.setToolTipText("Delete the selected items.");
		deleteItemAction.setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().
				getImageDescriptor(ISharedImages.IMG_TOOL_DELETE));

		// Reloads every data document, switches to the all-documents layout and refreshes the type
		// counts; input is cleared before the columns are rebuilt.
		syncAction = new Action() {
			public void run() {
				getAllDocumentsOfType(null);

				tableview.setInput(null);
				prepareTableForAll();
				tableview.setInput(DocumentList.getAll());
				typetable.refresh();
			}
		};
		syncAction.setText("Synchronize");
		syncAction.setToolTipText("Show all items.");
		syncAction.setImageDescriptor(TabulatorPlugin.getImageDescriptor("icons/synchronize.gif"));

		// Clones the first selected document, sends an add request with this bundle as the sender
		// and registers the clone in DocumentList.
		dupItemAction = new Action() {
			public void run() {
				IStructuredSelection selection = (IStructuredSelection) tableview.getSelection();
				if (selection.size() == 0)
					return;

				Document doc = (Document)selection.getFirstElement();
				if( doc == null ) return;

				ArrayList list = new ArrayList();
				Document newdoc = DomImpl.cloneDocument(doc);

				Request req = new Request(Request.CMD_ADDDOCUMENT, newdoc, "data");
				list.add(req);

				FrameworkPlugin.getDefault().updateDocuments(
						list, TabulatorPlugin.getDefault().getBundle().getSymbolicName());

				ArrayList dl = new ArrayList();
				dl.add(newdoc);

				DocumentList.addDocuments(dl);
				typetable.refresh();
				// Only in the all-documents layout is the clone inserted into the input, at the
				// original's index, so it appears just above the original.
				if( currenttypedoc == null ){
					ArrayList tblin = (ArrayList)tableview.getInput();
					int idx = tblin.indexOf(doc);
					tblin.add(idx, newdoc);
				}
				tableview.refresh(false);
			}
		};
		dupItemAction.setText("Duplicate");
		dupItemAction.setToolTipText("Duplicate the selected item.");
		dupItemAction.setImageDescriptor(TabulatorPlugin.getImageDescriptor("icons/duplicate.gif"));

		// Opens the attached file only when its path starts with "file": the path is parsed as a
		// URI and opened through the local file system store. Any exception is swallowed, so a bad
		// URI or an editor failure does nothing.
		openFileAction = new Action() {
			public void run() {
				IStructuredSelection selection = (IStructuredSelection) tableview.getSelection();
				if (selection.size() == 0)
					return;

				Document doc = (Document)selection.getFirstElement();
				if( doc == null ) return;

				String path = FrameworkPlugin.getPathFromID(DomImpl.getID(doc));
				if( path == null || path.length() == 0 ) return;

				try {
					if( path.startsWith("file") ){
						IFileStore store = EFS.getLocalFileSystem().getStore(new URI(path));
						IDE.openEditorOnFileStore(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage(), store);
					}
				} catch(PartInitException e) {
				} catch(Exception e){}

			}
		};
		openFileAction.setText("Open");
		openFileAction.setToolTipText("Open the resource file.");
		openFileAction.setImageDescriptor(TabulatorPlugin.getImageDescriptor("icons/openfile.gif"));

		// Edits the first selected document in the dialog of the plugin named by its type
		// document. Nothing happens when the type names no plugin or the plugin is not found, and
		// the table is refreshed only when the dialog returns OK.
		editItemAction = new Action() {
			public void run() {
				IStructuredSelection selection = (IStructuredSelection) tableview.getSelection();
				if (selection.size() == 0)
					return;

				Document doc = (Document)selection.getFirstElement();
				if( doc == null ) return;

				DocumentList dl = DocumentList.getByType(DataDomImpl.getType(doc));
				Document tdoc  = dl.getTypeDocument();

				String pluginid = TypeDomImpl.getPluginID(tdoc);
				if( pluginid != null && pluginid.length() > 0) {
					IConciergeDialog plugin = FrameworkPlugin.getDialogPlugin(pluginid);
					if( plugin == null ) return;

					ConciergeDialog dlg = plugin.getDialog(tableview.getTable().getShell(), 0);
					dlg.setDocument(doc, TabulatorPlugin.getDefault().getBundle().getSymbolicName());
					if( dlg.open() == Window.OK )
						tableview.refresh();
				}
			}
		};
		editItemAction.setText("Edit");
		editItemAction.setToolTipText("Edit the metadata.");
		editItemAction.setImageDescriptor(TabulatorPlugin.getImageDescriptor("icons/editmetadata.gif"));

		// Every selection change re-runs the enabling logic and updates the editor view.
		tableview.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent e) {
				itemClickAction.run();
			}});

		tableview.getTable().addMouseListener(new MouseListener () {
			public void mouseDown(MouseEvent e) { currentx = e.x; }
			public void mouseUp(MouseEvent e) { currentx = e.x; }
			public void mouseDoubleClick(MouseEvent e) {
				// The horizontal scroll offset is added to turn the client x into content
				// coordinates for inFileColumn. A double click elsewhere edits the item instead of
				// opening its file.
				if( inFileColumn(currentx + tableview.getTable().getHorizontalBar().getSelection()) ) {
					openFileAction.run();
				}else {
					editItemAction.run();
				}
			}

		});

		tableview.getTable().addMouseMoveListener(new MouseMoveListener () {
			public void mouseMove(MouseEvent e) { currentx = e.x; }
		});

		tableview.getTable().addFocusListener(new FocusListener () {
			public void focusGained(FocusEvent e) {}
			// Column changes are saved only on focus loss: every type document is sent as an
			// update with options 8, using this bundle's symbolic name as the sender, which Update
			// ignores.
			public void focusLost(FocusEvent e) {
				if( !iscolumnupdate ) return;
				FrameworkPlugin plugin = FrameworkPlugin.getDefault();
				if( plugin == null ) return;

				ArrayList list = new ArrayList();

				ArrayList tdocs = DocumentList.getAllTypeDocuments();
				for( int i = 0; i < tdocs.size(); i++){
					Request req = new Request(Request.CMD_UPDDOCUMENT, (Document)tdocs.get(i), "type");
					req.options = 8;
					list.add(req);
				}

				plugin.updateDocuments(
						list, TabulatorPlugin.getDefault().getBundle().getSymbolicName());
				iscolumnupdate = false;

			}
		});

		Transfer[] transferTypes = (Transfer[]) null;
		DataDomTransfer dataDomTransfer = DataDomTransfer.getInstance();
        TextTransfer textTransfer = TextTransfer.getInstance();
        HTMLTransfer htmlTransfer = HTMLTransfer.getInstance();
        RTFTransfer rtfTransfer = RTFTransfer.getInstance();

    	transferTypes = new Transfer[] { dataDomTransfer, rtfTransfer, textTransfer, htmlTransfer};

    	// Documents can be dragged out as the framework's own DOM transfer, RTF, plain text or
    	// HTML; DragTableAdapter converts them per requested type.
    	tableview.addDragSupport(DND.DROP_COPY | DND.DROP_MOVE, transferTypes, new DragTableAdapter(this));

    	// Type rows can be dragged only within the workbench, for reordering. The type table
    	// accepts that drag, and also file drops that create documents of the target type.
    	typetable.addDragSupport(DND.DROP_COPY | DND.DROP_MOVE | DND.DROP_DEFAULT,
    			new Transfer[] { LocalSelectionTransfer.getTransfer() }, new DragTypeAdapter(this));

    	typetable.addDropSupport(DND.DROP_COPY | DND.DROP_MOVE | DND.DROP_DEFAULT,
    			new Transfer[] { FileTransfer.getInstance(), LocalSelectionTransfer.getTransfer()},
    			new TypeTableDropListener(this));

		hookContextMenu();
		contributeToActionBars();

		disableButtons ();

	}


	/**
	 * Takes a snapshot of the selected documents at dragStart, converts the snapshot for each
	 * requested transfer type in dragSetData, and forgets it when the drag ends.
	 */
	private static class DragTableAdapter extends DragSourceAdapter {
		private Document docs[];
		final Tabulator tabulator;

		private DragTableAdapter(Tabulator tabulator){
			this.tabulator = tabulator;
			docs = null;
		}

		public void dragSetData(DragSourceEvent e) {
			System.out.println("dragSetData");
			// An empty selection leaves docs null, so no transfer type receives data.
			if( docs == null ) return;
			if (DataDomTransfer.getInstance().isSupportedType(e.dataType)){
				if( docs != null ){
					e.data = docs;
				}
			} else if (TextTransfer.getInstance().isSupportedType(e.dataType)) {
				System.out.println("TextTransfer");

				StringBuffer strBuf = new StringBuffer();
				for( int i = 0; i < docs.length; i++){
					Document datadoc = docs[i];

					Element root_elem = datadoc.getDocumentElement();
					// A document without a tid attribute uses "0" to pick its reference format
					// table for the plain-text form.
					String tid = root_elem.getAttribute("tid");
					if( tid == null || tid.length() == 0 ){
						tid = "0";
					}

					ReferenceFormatNameData rfnd =
						ReferenceFormatDomImpl.getReferenceFormatTable(tid);

					strBuf.append(ReferenceFormatDomImpl.getPlainText(datadoc, rfnd));
					strBuf.append("\n");
				}

				if (strBuf.length() > 0) {
					e.data = strBuf.toString();
				}
				return;
			} else if (HTMLTransfer.getInstance().isSupportedType(e.dataType)) {
				System.out.println("HTMLTransfer");

				String htmlStr = ReferenceFormatDomImpl.getHTMLText(docs);
				if( htmlStr.length() > 0 ){
					e.data = htmlStr;
				}
			} else if (RTFTransfer.getInstance().isSupportedType(e.dataType)) {
				System.out.println("RTFTransfer");

				String rtfStr = ReferenceFormatDomImpl.getRTFText(docs);

				System.out.println("RTF: " + rtfStr);

				if( rtfStr.length() > 0 ){
					e.data = rtfStr;
				}
			}

		}

		public void dragStart(DragSourceEvent e) {
			System.out.println("dragStart");

			docs = null;

			IStructuredSelection selection = (IStructuredSelection) tabulator.tableview.getSelection();
			if( selection != null && selection.size() > 0 ){
				Object[] obj = selection.toArray();
				docs = new Document[obj.length];
				for( int i = 0; i < obj.length; i++ ){
					docs[i] = (Document)obj[i];
				}

			}
			e.doit = true;
		}

		public void dragFinished(DragSourceEvent e) {
			System.out.println("dragFinished");
			docs = null;
		}
	}

	/**
	 * Allows a drag only when exactly one type is selected and publishes that selection through
	 * LocalSelectionTransfer.
	 */
	private static class DragTypeAdapter extends DragSourceAdapter {
		IStructuredSelection selection;
		final Tabulator tabulator;
		private DragTypeAdapter(Tabulator tabulator){
			this.tabulator = tabulator;
			selection = null;
		}

		public void dragSetData(DragSourceEvent e) {
			if (LocalSelectionTransfer.getTransfer().isSupportedType(e.dataType)) {
				LocalSelectionTransfer.getTransfer().setSelection(selection);
			}
		}

		public void dragStart(DragSourceEvent e) {
			selection = (IStructuredSelection) tabulator.typetable.getSelection();
			if( selection.size() != 1 ){
				selection = null;
				e.doit = false;
				return;
			}
			e.doit = true;
		}

		public void dragFinished(DragSourceEvent e) {
			return;
		}
	}

	/**
	 * Handles drops on the type table: a dragged type name reorders the list, and dropped files
	 * become new documents of the type under the cursor.
	 */
	private static class TypeTableDropListener extends DropTargetAdapter {
		final Tabulator tabulator;

		private TypeTableDropListener(Tabulator tabulator) {
			this.tabulator = tabulator;
		}

		/**
		 * File drags are shown as copies and type reorders as moves.
		 */
		public void dragEnter(DropTargetEvent e) {
			if (FileTransfer.getInstance().isSupportedType(e.currentDataType)) {
				e.detail = DND.DROP_COPY;
			} else if (LocalSelectionTransfer.getTransfer().isSupportedType(e.currentDataType)) {
				e.detail = DND.DROP_MOVE;
			}
		}

		public void drop(DropTargetEvent e) {
			if (LocalSelectionTransfer.getTransfer().isSupportedType(e.currentDataType)){
				if( e.item == null ) return;

				String oldp = (String)((IStructuredSelection)LocalSelectionTransfer.getTransfer().getSelection()).getFirstElement();
				String newp = (String)((TableItem)e.item).getData();


				ArrayList list = (ArrayList)tabulator.typetable.getInput();
				// The target index is taken before removal. Dragging A onto C in [A,B,C] gives
				// [B,C,A], and dragging C onto A gives [C,A,B]. Only the viewer's input list
				// changes.
				int nidx = list.indexOf(newp);

				list.remove(oldp);
				list.add(nidx, oldp);

				tabulator.typetable.refresh();
				return;
			}
			if (FileTransfer.getInstance().isSupportedType(e.currentDataType)){
				if( e.item == null ) return;

				String type = ((TableItem)e.item).getText();
				// the label is "type  (count)"; drop the count to get the type name
				String[] spt = type.split(" ");
				// With "My Type  (3)" the split gives ["My","Type","","(3)"]; the loop skips the
				// empty part and the count, giving "My Type". Names containing runs of spaces do
				// not survive this step.
				type = spt[0];
				for(int i = 1; i < spt.length - 1; i++){
					if( spt[i].length() > 0 )
						type += " " + spt[i];
				}

				Document tdoc = DocumentList.getByType(type).getTypeDocument();

				ArrayList input = new ArrayList();
				String [] files = (String [])e.data;

				String pluginid = TypeDomImpl.getPluginID(tdoc);
				// For each dropped path, a new document of the type is prefilled with that path
				// and shown in the type's dialog; only documents confirmed with OK are kept.
				if( pluginid != null && pluginid.length() > 0) {
					IConciergeDialog plugin = FrameworkPlugin.getDialogPlugin(pluginid);
					if( plugin == null ) return;

					for( int i = 0; i < files.length; i++){
						Document mdoc = DataDomImpl.createDocument(tdoc);
						DataDomImpl.setFilePath(mdoc, files[i]);

						ConciergeDialog dlg = plugin.getDialog(tabulator.tableview.getTable().getShell(), 0);
						dlg.setDocument(mdoc, TabulatorPlugin.getDefault().getBundle().getSymbolicName());

						int ret = dlg.open();

						if( ret == Window.OK )
							input.add(mdoc);

					}

					// Accepted documents go to the framework as one add batch and into
					// DocumentList; they are appended to the input only in the all-documents
					// layout.
					if( input.size() > 0 ){
						ArrayList reqs = new ArrayList();
						for( int i = 0; i < input.size(); i++){
							reqs.add(new Request(Request.CMD_ADDDOCUMENT, (Document)input.get(i), "data"));
						}
						FrameworkPlugin.getDefault().updateDocuments(
								reqs, TabulatorPlugin.getDefault().getBundle().getSymbolicName());

						DocumentList.addDocuments(input);
						if( tabulator.currenttypedoc == null ){
							ArrayList tblin = (ArrayList)tabulator.tableview.getInput();
							if( tblin != null ) tblin.addAll(input);
						}
					}
				}
			}
			// Both tables are refreshed after any drop so type counts follow DocumentList.
			tabulator.typetable.refresh();
			tabulator.tableview.refresh(false);
		}
	}

	final boolean showConfirm(String message) {
		return MessageDialog.openConfirm(tableview.getTable().getShell(), "Tabulator", message);
	}

	/**
	 * Marks each element column INTTYPE when every document's view form parses with
	 * Integer.valueOf after trimming, and otherwise STRTYPE; fixed columns are always STRTYPE.
	 * Values " 12" and "7" give INTTYPE, "7a" stops the scan with STRTYPE, and a value beyond the
	 * int range also yields STRTYPE.
	 */
	private void setSortType (ArrayList docs){
		// An empty list leaves the existing markers unchanged.
		if( docs.size() == 0 ) return;

		TableColumn[] tcs = tableview.getTable().getColumns();

		for(int i = 0; i < tcs.length; i++){
			ITypeParser parser = (ITypeParser)tcs[i].getData(PARSERDATASTR);
			Element elem = (Element)tcs[i].getData(ELEMENTDATASTR);

			boolean isint = true;
			if( parser != null && elem != null ){
				String title = tcs[i].getText();
				for(int j  = 0; j < docs.size() && isint; j++){
					Element delem = DataDomImpl.getElement((Document)docs.get(j), title);

					String val = parser.getViewForm(delem);

					try{
						Integer.valueOf(val.trim());
					}catch(Exception e){ isint =  false; }
				}
			}else {
				isint = false;
			}

			tcs[i].setData(SORTTYPEDATASTR, isint ? INTTYPE : STRTYPE);
		}
	}

	/**
	 * Replaces DocumentList with the given documents. It chooses the type layout when all share
	 * one known type and the all-documents layout otherwise; an empty list keeps the current
	 * columns and skips the sort-type marking.
	 */
	public void setDocuments(ArrayList docs) {
		tableview.setInput (null);

		DocumentList.clearAll();
		DocumentList.addDocuments(docs);

		boolean thesame = true;
		if( docs.size() > 0 ){
			String type = DataDomImpl.getType((Document)docs.get(0));
			for (int i=0; i<docs.size(); i++) {
				if(type.compareTo(DataDomImpl.getType((Document)docs.get(i))) != 0){
					thesame = false;
					break;
				}
			}

			DocumentList dl = DocumentList.getByType(type);
			if( thesame && dl != null ){
				prepareTableForType(dl.getTypeDocument());
			}else{
				prepareTableForAll();
			}
		}
		if( thesame ){
			setSortType(docs);
		}

		typetable.refresh();
		tableview.setInput (DocumentList.getAll());
	}

	public void setFocus() {
		tableview.getTable().setFocus();
	}

	public void clear() {
	}


	/**
	 * Ignores batches sent under this bundle's symbolic name. Otherwise it scans the requests: a
	 * type add, delete, or option with any of the low three bits set triggers a type reload; data
	 * deletions are collected; and an update of a shown document triggers a repaint.
	 */
	public void Update(ArrayList requests, Object sender) {

		if (sender.equals(TabulatorPlugin.getDefault().getBundle().getSymbolicName()))
			return;

		boolean typeupd = false;
		boolean dataupd = false;
		ArrayList dellist = new ArrayList();

		for (int i=0; i<requests.size(); i++) {
			Request req = (Request)requests.get(i);

			if ( !typeupd &&
					(req.command == Request.CMD_ADDDOCUMENT  || req.command == Request.CMD_DELDOCUMENT ||
							(req.options & 7) != 0) &&
					req.collection.compareTo("type") == 0) {

				// Once a type change is seen, later type requests are checked only against the
				// data rules; continue skips those rules for this request.
				typeupd = true;
				continue;
			}


			if (req.command == Request.CMD_DELDOCUMENT && req.collection.compareTo("data") == 0 ) {
				dellist.add(req.data);
			}

			if( !dataupd && req.command == Request.CMD_UPDDOCUMENT && req.collection.equals("data")) {
				ArrayList list = (ArrayList)tableview.getInput();
				if( list.contains(req.data) )
					dataupd = true;
			}

		}

		if (typeupd) {
			Table table = typetable.getTable();

			// The type list is reloaded with the document input detached and then restored. The
			// old selection index is reselected when still in range, otherwise the first row;
			// programmatic select fires no selection event, so the document layout is not rebuilt.
			int sel = table.getSelectionIndex();

			table.deselectAll();

			typetable.setInput(null);

			Object obj = tableview.getInput();
			tableview.setInput(null);
			initialize();
			tableview.setInput(obj);

			if( table.getItemCount() > sel && sel >= 0 )
				table.select(sel);
			else
				table.select(0);
		}

		// Input is detached while deleted documents leave DocumentList and parsers are recreated,
		// then reattached.
		ArrayList list = (ArrayList)tableview.getInput();
		if (list != null) {
			tableview.setInput(null);
		}

		DocumentList.removeDocuments(dellist);

		refreshcolumn();
		SashForm ctrl = (SashForm)tableview.getTable().getParent();
		int[] weights = ctrl.getWeights();
		Point sz = tableview.getTable().getParent().getSize();
		// Sets the type column to its pane's share of the sash width minus 10: 800 pixels with
		// weights 25 and 75 give 800*25/100-10 = 190.
		typetable.getTable().getColumn(0).setWidth(sz.x * weights[0] / (weights[0]+weights[1]) - 10);
		typetable.refresh();


		setSortType(list);

		tableview.setInput(list);
		if( dataupd ) tableview.refresh();

	}

	final void getAllDocumentsOfType(String type) {

		FrameworkPlugin plugin = FrameworkPlugin.getDefault();
		if( plugin == null ) return;

		String xpath = "/data";
		if( type != null ){
			// pick a quote character the name does not contain
			String quote = type.indexOf('\'') < 0 ? "'" : "\"";
			xpath += "[@name=" + quote + type + quote + "]";
		}

		Request req = new Request(Request.CMD_XPATHQUERY, xpath, "data");
		ArrayList list = plugin.getDocumentsOfQuery(req);
		if (list == null){
			return;
		}

		DocumentList.clearAll();
		DocumentList.addDocuments(list);
	}
}
