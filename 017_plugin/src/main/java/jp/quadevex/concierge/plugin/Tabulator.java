/*
 * Shows a two-pane Eclipse view with document types and their counts on the left and a table of
 * data documents on the right. The right table uses one of two column layouts: a fixed layout for
 * a mixed collection, or one built from the elements of the selected type document. Both panes
 * read the static DocumentList store. Actions and drag and drop edit, duplicate, delete, open or
 * create documents through dialog plugins and the framework plugin. Column moves and resizes are
 * written into the shared type documents and sent to the framework when the table loses focus.
 * Update applies requests from other senders and ignores those tagged with this plugin's bundle
 * name.
 */
package jp.quadevex.concierge.plugin;

import java.util.ArrayList;
import java.util.Date;

import jp.quadevex.concierge.framework.ConciergeDialog;
import jp.quadevex.concierge.framework.ConciergeViewPart;
import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.framework.IConciergeDialog;
import jp.quadevex.concierge.framework.Request;
import jp.quadevex.concierge.parser.IParserPlugin;
import jp.quadevex.concierge.parser.ITypeParser;
import jp.quadevex.concierge.plugin.tabulator.BaseComparator;
import jp.quadevex.concierge.plugin.tabulator.ContentComparator;
import jp.quadevex.concierge.plugin.tabulator.CreateComparator;
import jp.quadevex.concierge.plugin.tabulator.DefaultComparator;
import jp.quadevex.concierge.plugin.tabulator.DocumentList;
import jp.quadevex.concierge.plugin.tabulator.FileComparator;
import jp.quadevex.concierge.plugin.tabulator.LastModComparator;
import jp.quadevex.concierge.plugin.tabulator.TabulatorConstants;
import jp.quadevex.concierge.plugin.tabulator.TypeComparator;
import jp.quadevex.concierge.util.DataDomImpl;
import jp.quadevex.concierge.util.DataDomTransfer;
import jp.quadevex.concierge.util.DomImpl;
import jp.quadevex.concierge.util.ReferenceFormatDomImpl;
import jp.quadevex.concierge.util.ReferenceFormatNameData;
import jp.quadevex.concierge.util.TypeDomImpl;

import org.apache.commons.io.FilenameUtils;
import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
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
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Tabulator view.
 */
public class Tabulator extends ConciergeViewPart {
	
	/**
	 * Left pane. Its input is an ArrayList of type names, and the drop listener reorders that list
	 * in place.
	 */
	TableViewer	typetable;
	/**
	 * Right pane. Its input is an ArrayList of data Documents. Its columns are rebuilt by
	 * prepareTableForType or prepareTableForAll.
	 */
	TableViewer	tableview;
	/**
	 * Last mouse x in table client coordinates. It is kept by the mouse listeners so a
	 * double-click can tell whether it hit the File column.
	 */
	private int	currentx;
	/**
	 * True while columns are being disposed and created. The column ControlAdapter checks it so
	 * rebuilding the table does not save orders or widths into the type document.
	 */
	boolean istableupdate = false;
	/**
	 * Dirty flag for type documents. It is set after column moves, resizes, edits and duplicates,
	 * and cleared by the focus-lost handler once the type documents are sent to the framework.
	 */
	boolean iscolumnupdate = false;
	/**
	 * Type document behind the current column layout. It is null in the mixed-collection layout,
	 * so saveColumnOrder and saveColumnWidth do nothing there.
	 */
	Document currenttypedoc = null;
	
	Action		editItemAction;
	Action		openFileAction;
	Action		dupItemAction;
	Action		deleteItemAction;
	Action		syncAction;
	Action		dupTypeAction;
	Action		renameTypeAction;

	/**
	 * Shared comparator instances, attached to columns under the "comparator" key by
	 * addTableColumn. The same instance can serve several columns.
	 */
	private ContentComparator contentComparator = new ContentComparator();
	private CreateComparator createComparator = new CreateComparator();
	private DefaultComparator defaultComparator = new DefaultComparator();
	private FileComparator fileComparator = new FileComparator();
	private LastModComparator lastModComparator = new LastModComparator();
	private TypeComparator typeComparator = new TypeComparator();

	/**
	 * Selection listener attached to every data column. It must exist before any column is
	 * created, because addTableColumn registers it.
	 */
	private SelectionAdapter	tcSelectionAdapter = null;
	
	/**
	 * Header image for the File column. It is disposed with the data table in createPartControl.
	 */
	private Image	ftitle = TabulatorPlugin.getImageDescriptor("icons/ftitle.gif").createImage();
	
	/**
	 * Type Content Provider class.
	 */
	private class TypeContentProvider implements IStructuredContentProvider {
		public void dispose() {}
		/**
		 * The input must be an ArrayList. A null input is not passed here by JFace.
		 */
		public Object[] getElements(Object dataset)		{ return((ArrayList)dataset).toArray(); }
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {}
	}

	/**
	 * Type LabelProvider class.
	 */
	private class TypeLabelProvider implements ITableLabelProvider {
	
		/**
		 * Looks up the type's image in its DocumentList entry. It builds the image from the type
		 * document on first use, then caches it there so later repaints reuse it.
		 */
		public Image getColumnImage(Object object, int index) {
			DocumentList	dl = DocumentList.getByType((String)object);
			Document	tdoc = dl.getTypeDocument();
			Image	img = dl.getImage();
			if (img == null) {
				img = TypeDomImpl.getImage(tdoc, typetable.getTable().getDisplay());
				dl.setImage(img);
			}
			return(img);
		}
	
		/**
		 * Produces text such as "Book  (12)", with two spaces before the count. The file drop
		 * handler splits on spaces to recover the type name from this text.
		 */
		public String getColumnText(Object object, int index) {
			String type = (String)object;
			DocumentList dl = DocumentList.getByType(type);
			return(type + "  (" + dl.getCount() + ")");
		}

		public boolean isLabelProperty(Object object, String property) { return(false); }
		public void addListener(ILabelProviderListener listener) {}
		public void removeListener(ILabelProviderListener listener) {}
		public void dispose() {}
	}
	
	/**
	 * Item Content Provider class.
	 */
	private class ItemContentProvider implements IStructuredContentProvider {
		public void dispose() {}
		/**
		 * The input must be an ArrayList of Documents.
		 */
		public Object[] getElements(Object dataset)		{ return((ArrayList)dataset).toArray(); }
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {}
	}

	/**
	 * Item LabelProvider class.
	 */
	private class ItemLabelProvider implements ITableLabelProvider, ITableColorProvider {

		/**
		 * Icon shown in the File column when the document's ID maps to a path. It is released in
		 * dispose.
		 */
		private Image fileicon = TabulatorPlugin.getImageDescriptor("icons/attached.png").createImage();

		/**
		 * Picks the value by the header text of the column at this creation index. The three fixed
		 * titles are formatted directly; any other title is treated as a type element column, and
		 * its value comes from the ITypeParser stored on that column.
		 */
		public String getColumnText(Object object, int index) {
			Document	doc = (Document)object;
			TableColumn tc = tableview.getTable().getColumn(index);
			String title = tc.getText();
			if(title.compareTo("Created") == 0) {
				// Times are epoch milliseconds, formatted with Date.toString in the default locale
				// and time zone.
				return(new Date((DomImpl.getCreatedTime(doc))).toString());
			} else if(title.compareTo("Last Modified") == 0) {
				return(new Date(DomImpl.getLastModifiedTime(doc)).toString());
			} else if(title.compareTo("File") == 0) {
				// An empty stored file name falls back to the last path segment of the path
				// registered for the document ID.
				String fname = DataDomImpl.getFileName((Document)object);
				if (fname.length() == 0)
					fname = FilenameUtils.getName(FrameworkPlugin.getPathFromID(DomImpl.getID((Document)object)));
				return(fname);
			}
			ITypeParser	parser = (ITypeParser)tc.getData("parser");
			Element delem = DataDomImpl.getElement(doc, title);
			// A document that lacks this element shows an empty cell rather than asking the
			// parser.
			return(delem != null ? parser.getViewForm(delem) : "");
		}
	
		public boolean isLabelProperty(Object object, String property) { return(false); }
		public void addListener(ILabelProviderListener listener) {}
		public void removeListener(ILabelProviderListener listener) {}
		public void dispose() { fileicon.dispose(); }

		/**
		 * Only the File column can carry an icon, and only when the framework has a path for the
		 * document's ID.
		 */
		public Image getColumnImage(Object object, int index) {
			TableColumn tc = tableview.getTable().getColumn(index);
			String title = tc.getText();
			if(title.compareTo("File") != 0)
				return(null);
			String p = FrameworkPlugin.getPathFromID(DomImpl.getID((Document)object));
			return(p == null ? null : fileicon);
		}

		public Color getForeground(Object element, int columnIndex) { return null; }
		public Color getBackground(Object element, int columnIndex) { return null; }
	}

	/**
	 * All Item LabelProvider class.
	 */
	private class AllItemLabelProvider extends ItemLabelProvider {
		/**
		 * Column text for the mixed-collection layout built by prepareTableForAll. The matching is
		 * again by header text. Any title not listed, such as "Content", gets all of the
		 * document's text.
		 */
		public String getColumnText(Object object, int index) {
			Document doc = (Document)object;
			String title = tableview.getTable().getColumn(index).getText();
			if(title.compareTo("Path") == 0) {
				return(DataDomImpl.getFilePath(doc));
			} else if(title.compareTo("ID") == 0) {
				return(String.valueOf(DomImpl.getID(doc)));
			} else if(title.compareTo("Type") == 0) {
				return(DataDomImpl.getType(doc));
			} else if(title.compareTo("Created") == 0) {
				// This column formats the document ID value as a Date, not the created time used
				// by ItemLabelProvider.
				return(new Date(DomImpl.getID(doc)).toString());
			} else if(title.compareTo("Last Modified") == 0) {
				return(new Date(DomImpl.getLastModifiedTime(doc)).toString());
			} else if(title.compareTo("File") == 0) {
				String fname = DataDomImpl.getFileName((Document)object);
				if (fname.length() == 0)
					fname = FilenameUtils.getName(FrameworkPlugin.getPathFromID(DomImpl.getID((Document)object)));
				return(fname);
			}
			return(DomImpl.getAllText(doc));
		}
	}

	/**
	 * Disable menu/tool bar buttons.
	 */
	final void disableButtons() {
		editItemAction.setEnabled(false);
		openFileAction.setEnabled(false);
		dupItemAction.setEnabled(false);
		deleteItemAction.setEnabled(false);
	}

	/**
	 * Change sort direction.
	 * @param tc TableColumn
	 */
	final void setDirection(TableColumn tc) {
		// Flips the stored direction of the clicked column and applies it. For example, a stored
		// SWT.UP becomes SWT.DOWN in both the table and the column's "sortdirection" data.
		Table	tbl = tableview.getTable();
		// addTableColumn stores "sortdirection" on every column it creates, so this unboxing
		// assumes tc was made there.
		int	dir = (Integer)tc.getData("sortdirection"),
		newdir = dir == SWT.UP ? SWT.DOWN : SWT.UP;
		
		tbl.setSortColumn(tc);
		tbl.setSortDirection(newdir);
		tc.setData("sortdirection", new Integer(newdir));
	}
	
	/**
	 * Change the column size.
	 */
	final void resizeColumn() {
		Rectangle	r = typetable.getTable().getClientArea();
		
		typetable.getTable().getColumn(0).setWidth(r.width);
		typetable.refresh();
	}

	/**
	 * Save the column order in type file.
	 */
	final void saveColumnOrder() {
		// Writes display positions back into the type elements. It relies on the element columns
		// having been created first and in the same order as getAllElements, so creation index
		// orders[i] also indexes elems.
		Table	table = tableview.getTable();
		if (currenttypedoc == null)
			return;
		// getColumnOrder maps display position i to creation index orders[i]. For example,
		// {1,0,2,3,4} means element 1 is shown first and is given colOrder 0.
		int[]	orders = table.getColumnOrder();
		ArrayList	elems = TypeDomImpl.getAllElements(currenttypedoc);
		for (int i = 0; i < orders.length; i++) {
			TableColumn	tc = table.getColumn(orders[i]);
			// Skips File, Created and Last Modified, which carry no "element" data and have no
			// entry in elems.
			if (tc.getData("element") != null)
				TypeDomImpl.setColOrder((Element)elems.get(orders[i]), i);
		}
		TypeDomImpl.orderNormalize(currenttypedoc);
	}
	
	/**
	 * Save the column width in type file.
	 */
	final void saveColumnWidth() {
		// Stores each element column's current width in its type element. Like saveColumnOrder, it
		// assumes creation index equals element index.
		Table	table = tableview.getTable();
		if (currenttypedoc == null)
			return;
		int[]	orders = table.getColumnOrder();
		ArrayList	elems = TypeDomImpl.getAllElements(currenttypedoc);
		for (int i = 0; i < orders.length; i++) {
			TableColumn	tc = table.getColumn(orders[i]);
			if (tc.getData("element") != null) {
				Element	elem = (Element)elems.get(orders[i]);
				TypeDomImpl.setColWidth(elem, tc.getWidth());
			}
		}
	}

	/**
	 * Initialize the type table.
	 */
	private void initialize() {
		// Providers are set before the null checks below, so the viewer is usable even when no
		// framework plugin or type exists.
		typetable.setContentProvider(new TypeContentProvider());
		typetable.setLabelProvider(new TypeLabelProvider());

		FrameworkPlugin plugin = FrameworkPlugin.getDefault();
		if (plugin == null)
			return;

		// Fetches every type document. An empty or null result leaves the type list without input.
		Request req = new Request(Request.CMD_XPATHQUERY, "/type", "type");
		ArrayList	list = plugin.getDocumentsOfQuery(req);
		if (list == null || list.size() == 0)
			return;
		
		// Rebuilds the static DocumentList from the type documents. The type names from it become
		// the left pane's input list.
		DocumentList.initialize(list);
		ArrayList	tps = DocumentList.getAllTypeNames();
		typetable.setInput(tps);
		resizeColumn();
	}
	
	/**
	 * Add a column to SWT table control.
	 * @param table SWT Table object
	 * @param title Column title
	 * @param img Title image
	 * @param width Column width
	 * @param rsz Resizable?
	 * @param mv Moveable?
	 * @param parser Type Parser
	 * @param elem Type Element object
	 * @param cl SWT control adapter
	 * @param comp Comparator for the column
	 */
	private void addTableColumn(Table table, String title, Image img, int width, 
	      boolean rsz, boolean mv, Object parser, Object elem, ControlListener cl, BaseComparator comp) {
		// Every column gets a default "sortdirection" of SWT.UP and the shared header listener.
		// Parser, element, resize listener and comparator are attached only when given.
		TableColumn tc = new TableColumn(table, SWT.LEFT);
		tc.setWidth(width);
		tc.setText(title);
		tc.setResizable(rsz);
		tc.setMoveable(mv);
		tc.setData("sortdirection", new Integer(SWT.UP));
		tc.addSelectionListener(tcSelectionAdapter);
		if (img != null)
			tc.setImage(img);
		if (parser != null)
			tc.setData("parser", parser);
		if (elem != null)
			tc.setData("element", elem);
		if (cl != null)
			tc.addControlListener(cl);
		if (comp != null)
			tc.setData("comparator", comp);
	}
	
	/**
	 * Convert the column order.
	 * @param orders Order array in type document
	 * @return New order array
	 */
	private int[] convertorders(int[] orders) {
		// Inverts a permutation. Input orders[i] is the display position of column i; the output
		// gives the column index at each display position, which is what Table.setColumnOrder
		// expects. For example, {2,0,1} becomes {1,2,0}. The input must be a permutation of
		// 0..n-1.
		int[]	neworders = new int[orders.length];
		for (int i = 0; i < orders.length; i++)
			neworders[orders[i]] = i;
		return(neworders);
	}

	/**
	 * Create SWT table columns according to the type definition.
	 * @param typedoc TypeDocument object
	 */
	private void prepareTableForType(Document typedoc) {
		// The flag stays set until the providers are installed, so that disposing and creating
		// columns does not write to the type document.
		istableupdate = true;
		Table table = tableview.getTable();
		
		currenttypedoc = typedoc;
		TableColumn[] cols = table.getColumns();
		for (int i = 0;	i < cols.length; i++)
			cols[i].dispose();
		table.setHeaderVisible(true);
		
		ArrayList elements = TypeDomImpl.getAllElements(typedoc);
		// One slot per type element plus three for File, Created and Last Modified.
		int[] orders = new int[elements.size() + 3];
		// A single adapter is shared by all element columns. A user move or resize saves into
		// currenttypedoc and marks it dirty for the focus-lost sync.
		final ControlAdapter ctrladapter = new ControlAdapter() {
			public void controlMoved(ControlEvent e) {
				if (!istableupdate) {
					saveColumnOrder();
					iscolumnupdate = true;
				}
			}
			public void controlResized(ControlEvent e) {
				if (!istableupdate) {
					saveColumnWidth();
					iscolumnupdate = true;
				}
			}
		};
		for(int i = 0; i < elements.size(); i++) {
			Element	elem = (Element)elements.get(i);
			orders[i] = TypeDomImpl.getColOrder(elem);
			// An unset (negative) stored order keeps the element in its natural place. A negative
			// width falls back to 100 pixels.
			if (orders[i] < 0)
				orders[i] = i; 
			int width = TypeDomImpl.getColWidth(elem);
			if (width < 0)
				width = 100;
			String itemname = TypeDomImpl.getElementName(elem);
			String itemtype = TypeDomImpl.getParser(elem);
			// Each column gets its own parser instance, chosen by the element's parser name. The
			// label provider and setSortType later use it.
			IParserPlugin ipp = FrameworkPlugin.getParserPlugin(itemtype);
			ITypeParser parser = ipp.createInstance();
			addTableColumn(table, itemname, null, width, true, true, parser, elem, 
			      ctrladapter, defaultComparator);
		}
		addTableColumn(table, "File", ftitle, 100, true, true, null, null, null, fileComparator);
		addTableColumn(table, "Created", null, 100, false, true, null, null, null, createComparator);
		addTableColumn(table, "Last Modified", null, 100, false, true, null, null, null, lastModComparator);
		
		// The three fixed columns always stay after the element columns, in creation order.
		orders[elements.size()] = elements.size();
		orders[elements.size() + 1] = elements.size() + 1;
		orders[elements.size() + 2] = elements.size() + 2;
		table.setColumnOrder(convertorders(orders));
		
		tableview.setContentProvider(new ItemContentProvider());
		tableview.setLabelProvider(new ItemLabelProvider());
		istableupdate = false;
	}

	/**
	 * Create SWT table columns for data collection.
	 */
	final void prepareTableForAll() {
		// Switches to the mixed-collection layout. With currenttypedoc null, column moves and
		// resizes are not saved anywhere.
		istableupdate = true;
		Table table = tableview.getTable();
		
		currenttypedoc = null;
		TableColumn[] cols = table.getColumns();
		for (int i = 0;	i < cols.length; i++)
			cols[i].dispose();
		table.setHeaderVisible(true);
		
		String[]	title = {"ID", "File", "Type", "Created", "Last Modified", "Content"};
		// Only the File column (index 1) has a header image; the other slots stay null, so
		// addTableColumn sets no image for them.
		Image[] images = new Image[6];
		images[1] = ftitle;
		Image[] imgs = images;
		int[]	width = {100, 100, 100, 100, 100, 300};
		boolean[]	crsz = {true, true, true, true, true, true};
		// The comparators are parallel to title by index. For example, index 2 "Type" uses
		// typeComparator and index 5 "Content" uses contentComparator.
		BaseComparator[] comp = {
				createComparator, fileComparator, typeComparator, 
				createComparator, lastModComparator, contentComparator
		};
		
		for(int i = 0; i < title.length; i++)
			addTableColumn(table, title[i], imgs[i], width[i], crsz[i], true, null, null, null, comp[i]);
		
		tableview.setContentProvider(new ItemContentProvider());
		tableview.setLabelProvider(new AllItemLabelProvider());
		
		istableupdate = false;
	}

	/**
	 * Create context menu.
	 */
	private void hookContextMenu() {
		// The manager text "#PopupMenu" is what fillContextMenu tests to choose the item actions.
		// setRemoveAllWhenShown makes the menu repopulate each time it opens.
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

	/**
	 * Fill menu/tool bars' buttons.
	 * @param manager IToolBarManager object
	 */
	private void fillLocalToolBar(IToolBarManager manager) {
		manager.add(editItemAction);
		manager.add(openFileAction);
		manager.add(dupItemAction);
		manager.add(deleteItemAction);
		manager.add(new Separator());
		manager.add(syncAction);
	}

	/**
	 * Fill context menu.
	 * @param manager IMenuManager object
	 */
	private void fillContextMenu(IMenuManager manager) {
		MenuManager	mm = (MenuManager)manager;
		// Managers with this text get the item actions. Any other manager text gets the type
		// actions instead.
		if (mm.getMenuText().equals("#PopupMenu")) {
			manager.add(editItemAction);
			manager.add(openFileAction);
			manager.add(dupItemAction);
			manager.add(deleteItemAction);
		} else {
			manager.add(renameTypeAction);
			manager.add(dupTypeAction);
		}
	}

	/**
	 * Contribute to action bars.
	 */
	private void contributeToActionBars() {
		IActionBars bars = getViewSite().getActionBars();
		fillLocalToolBar(bars.getToolBarManager());
	}

	/**
	 * Create all type parsers in each table column.
	 */
	private void refreshcolumn() {
		// Gives every element column a fresh parser instance from its element's parser name.
		// Update calls it after type documents may have changed. Columns without "element" data
		// are left alone.
		Table	table = tableview.getTable();
		
		for (int i = 0; i < table.getColumnCount(); i++) {
			TableColumn	tc = table.getColumn(i);
			Element	elem = (Element)tc.getData("element");
			if (elem == null)
				continue;
			String itemtype = TypeDomImpl.getParser(elem);
			IParserPlugin ipp = FrameworkPlugin.getParserPlugin(itemtype);
			ITypeParser parser = ipp.createInstance();
			tc.setData("parser", parser);
		}
	}
	
	/**
	 * check if the position is in the File column.
	 * @param x Position X
	 * @return File column?
	 */
	private boolean inFileColumn(int x) {
		// Adds up column widths in display order until it reaches the File column, then tests
		// whether x falls in that span. For example, with widths 120 and 100 and File shown
		// second, x from 120 to 220 returns true. x must be in content coordinates.
		TableColumn[]	cols = tableview.getTable().getColumns();
		int[]	order = tableview.getTable().getColumnOrder();
		int	colwidth = 0;
		for (int i = 0; i < order.length; i++) {
			if (cols[order[i]].getText().compareTo("File") == 0) {
				if (colwidth <= x && x <= colwidth + cols[order[i]].getWidth())
					return(true);
				return(false);
			}
			colwidth += cols[order[i]].getWidth();
		}
		return(false);
	}

	/**
	 * Create part controls, which are	SashForm, TableViewer(type), TableView(data), 
	 * @param	parent Parent composite
	 * @see org.eclipse.ui.part.ViewPart#createPartControl(org.eclipse.swt.widgets.Composite)
	 */
	public void createPartControl(Composite parent) {
		parent.setLayout(new FillLayout());

		// Splits the view horizontally at 25/75 between the type list and the data table.
		final SashForm sash = new SashForm(parent, SWT.HORIZONTAL);
		typetable = new TableViewer(sash, SWT.MULTI | SWT.BORDER);
		final Font typefont = new Font(sash.getDisplay(), "Vernada", 12, SWT.NORMAL);
		typetable.getTable().setFont(typefont);
		// The fonts are created here, so each is disposed with the table that uses it. The data
		// table's listener also disposes the shared File header image.
		typetable.getTable().addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				typefont.dispose();
			}
		});
		TableColumn	tc = new TableColumn(typetable.getTable(), SWT.LEFT);
		tc.setWidth(200);
		tc.setResizable(true);
		tableview = new TableViewer(sash, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION);
		final Font itemfont = new Font(sash.getDisplay(), "Vernada", 10, SWT.NORMAL);
		tableview.getTable().setFont(itemfont);
		tableview.getTable().addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				itemfont.dispose();
				ftitle.dispose();
			}
		});
		sash.setWeights(new int[]{25, 75});
		
		// Loads the type list before the data table is set up.
		initialize();
		tableview.setContentProvider(new ItemContentProvider());
		tableview.setLabelProvider(new ItemLabelProvider());
		tableview.getTable().setLinesVisible(true);
		tc.pack();
		// Clicking the current sort column flips its direction. Clicking another column makes it
		// the sort column with SWT.DOWN. Either way the rows are re-sorted with refresh(false),
		// which does not update labels.
		tcSelectionAdapter = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				TableColumn	ptc = (TableColumn)e.widget,
				tc = tableview.getTable().getSortColumn();
				if (ptc == tc) {
					setDirection(tc);
				} else {
					tableview.getTable().setSortColumn(ptc);
					tableview.getTable().setSortDirection(SWT.DOWN);
					ptc.setData("sortdirection", new Integer(SWT.DOWN));
				}
				tableview.refresh(false);
			}
		};
		// Must run after tcSelectionAdapter is assigned, since every column created here registers
		// it.
		prepareTableForAll();

		// Loads all data documents, replacing the store only when the query returned a list, and
		// shows them in the mixed layout.
		ArrayList docs = getAllDocumentsOfType(null);
		if (docs != null) {
			DocumentList.clearAll();
			DocumentList.addDocuments(docs);
		}
		tableview.setInput(DocumentList.getAll());

		typetable.getTable().addControlListener(new ControlAdapter() {
			public void controlResized(ControlEvent e) {
				resizeColumn();
			}
		});

		// Selecting a type rebuilds the columns and shows only that type's documents. Reselecting
		// the current type does nothing, which avoids a rebuild that would reset user column
		// state.
		typetable.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent e) {
				IStructuredSelection selection = (IStructuredSelection)e.getSelection();
				String type = (String)selection.getFirstElement();
				if (type == null)
					return;
				if (currenttypedoc != null && TypeDomImpl.getTypeName(currenttypedoc).equals(type))
					return;
				// Clearing the input first means no rows are labelled against columns that are
				// about to be disposed.
				tableview.setInput(null);
				DocumentList dl = DocumentList.getByType(type);
				prepareTableForType(dl.getTypeDocument());
				tableview.setInput(dl.getDocuments());
			}
		});

		renameTypeAction = new Action() {
			public void run() {
			}
		};
		renameTypeAction.setText("Rename Type");
		renameTypeAction.setDescription("Rename selected type");

		dupTypeAction = new Action() {
			public void run() {
			}
		};
		dupTypeAction.setText("Duplicate Type");
		dupTypeAction.setDescription("Duplicate selected type");

		// Enables the four item actions only while at least one row is selected. It is invoked
		// from the table's selection listener.
		final Action itemClickAction = new Action() {
			public void run() {
				if (tableview.getSelection() == null || tableview.getTable().getSelectionCount() == 0)
					disableButtons();
				else {
					editItemAction.setEnabled(true);
					openFileAction.setEnabled(true);
					dupItemAction.setEnabled(true);
					deleteItemAction.setEnabled(true);
				}
			}
		};
		
		deleteItemAction = new Action() {
			public void run() {
				IStructuredSelection selection = (IStructuredSelection)tableview.getSelection();
				if (selection == null || selection.isEmpty())
					return;
				// Stops if the user cancels the confirmation or no framework plugin is available.
				// Nothing is changed in either case.
				if (!showConfirm("Delete the selected items?"))
					return;
				FrameworkPlugin plugin = FrameworkPlugin.getDefault();
				if (plugin == null)
					return;
				Object[] objs = selection.toArray();
				ArrayList requests = new ArrayList();
				ArrayList dels = new ArrayList();
				// Builds one delete request per selected document. They are sent as a single batch
				// under this plugin's bundle name, so this view's own Update ignores the batch.
				for (int i = 0; i < objs.length; i++) {
					requests.add(new Request(Request.CMD_DELDOCUMENT, (Document)objs[i], "data"));
					dels.add(objs[i]);
				}
				plugin.updateDocuments(requests, TabulatorPlugin.getDefault().getBundle().getSymbolicName());
				// Detaches and restores the same input list around the removal. typetable.refresh
				// updates the per-type counts.
				Object obj = tableview.getInput();
				tableview.setInput(null);
				DocumentList.removeDocuments(dels);
				typetable.refresh();
				tableview.setInput(obj);
			} 
		};
		deleteItemAction.setText("Delete");
		deleteItemAction.setToolTipText("Delete the selected items.");
		deleteItemAction.setImageDescriptor(PlatformUI.getWorkbench().
				getSharedImages().getImageDescriptor(ISharedImages.IMG_TOOL_DELETE));

		syncAction = new Action() {
			public void run() {
				FrameworkPlugin plugin = FrameworkPlugin.getDefault();
				if (plugin == null)
					return;
				// Re-queries every data document and switches to the mixed-collection layout,
				// dropping any type-specific columns.
				ArrayList docs = getAllDocumentsOfType(null);
				if (docs != null) {
					DocumentList.clearAll();
					DocumentList.addDocuments(docs);
				}
				prepareTableForAll();
				tableview.setInput(DocumentList.getAll());
			} 
		};
		syncAction.setText("Synchronize");
		syncAction.setToolTipText("Show all items.");
		syncAction.setImageDescriptor(TabulatorPlugin.getImageDescriptor("icons/synchronize.gif"));

		dupItemAction = new Action() {
			public void run() {
				IStructuredSelection selection = (IStructuredSelection)tableview.getSelection();
        
				// Only the first selected document is duplicated.
				Object obj = selection.getFirstElement();
				if (obj == null)
					return;
				DocumentList dl = DocumentList.getByType(DataDomImpl.getType((Document)obj));
				if (dl == null)
					return;
				Document tdoc = dl.getTypeDocument();
				String pluginid = TypeDomImpl.getPluginID(tdoc);
				// A type without a dialog plugin ID, or with an unknown ID, cannot be duplicated,
				// and the action returns quietly.
				if ((pluginid == null) || (pluginid.length() <= 0))
					return;
				IConciergeDialog plugin = FrameworkPlugin.getDialogPlugin(pluginid);
				if (plugin == null)
					return;
				// The copy is a new document from the type template and shares only the original's
				// file path. The dialog is opened with mode 0 to fill in the rest.
				Document mdoc = DataDomImpl.createDocument(tdoc);
				DataDomImpl.setFilePath(mdoc, DataDomImpl.getFilePath((Document)obj));
				ConciergeDialog dlg = plugin.getDialog(tableview.getTable().getShell(), 0);
				dlg.setDocument(mdoc, TabulatorPlugin.getDefault().getBundle().getSymbolicName());
				// A return of 0 is treated as confirmation. Only then is the copy added to the
				// store and both panes refreshed, so the type count changes too.
				if (dlg.open() == 0) {
					ArrayList list = new ArrayList();
					list.add(mdoc);
					DocumentList.addDocuments(list);
					iscolumnupdate = true;
					typetable.refresh();
					tableview.refresh();
				}
			} 
		};
		dupItemAction.setText("Duplicate");
		dupItemAction.setToolTipText("Duplicate the selected item.");
		dupItemAction.setImageDescriptor(TabulatorPlugin.getImageDescriptor("icons/duplicate.gif"));

		openFileAction = new Action() {
			public void run() {
				IStructuredSelection selection = (IStructuredSelection)tableview.getSelection();
				
				Object obj = selection.getFirstElement();
				if (obj == null)
					return;
				// The document's ID is resolved to a file system path. A null path means there is
				// nothing to open.
				String path = FrameworkPlugin.getPathFromID(DomImpl.getID((Document)obj));
				
				if (path == null)
					return;
				
				try {
					IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
					IFile resource = null;
					// Prefers the first accessible workspace file mapped to the path, so it opens
					// as a workspace resource. Otherwise it opens the path directly from the local
					// file system store.
					IFile[] files = ResourcesPlugin.getWorkspace().getRoot().findFilesForLocation(new Path(path));
					if (files.length > 0) {
						for (int i = 0; i < files.length; i++) {
							if (files[i].isAccessible()) {
								resource = files[i];
								break;
							}
						}
					}
					if (resource != null) {
						IDE.openEditor(page, resource, true);
					} else {
						IDE.openEditorOnFileStore(page, EFS.getLocalFileSystem().getStore(new Path(path)));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		openFileAction.setText("Open");
		openFileAction.setToolTipText("Open the resource file.");
		openFileAction.setImageDescriptor(TabulatorPlugin.getImageDescriptor("icons/openfile.gif"));

		editItemAction = new Action() {
			public void run() {
				IStructuredSelection selection = (IStructuredSelection) tableview.getSelection();
				Document	doc = (Document)selection.getFirstElement();
				if (doc == null)
					return;
				FrameworkPlugin	plugin = FrameworkPlugin.getDefault();
				if (plugin == null)
					return;
				DocumentList dl = DocumentList.getByType(DataDomImpl.getType(doc));
				if (dl == null)
					return;
				Document tdoc = dl.getTypeDocument();
				String pluginid = TypeDomImpl.getPluginID(tdoc);
				if ((pluginid == null) || (pluginid.length() <= 0))
					return;
				IConciergeDialog plugmgr = FrameworkPlugin.getDialogPlugin(pluginid);
				if (plugmgr == null)
					return;
				// Mode 1 is passed here for editing the existing document, where duplication
				// passes 0.
				ConciergeDialog dlg = plugmgr.getDialog(tableview.getTable().getShell(), 1);
				dlg.setDocument(doc, TabulatorPlugin.getDefault().getBundle().getSymbolicName());
				int ret = dlg.open();
				// On confirmation only the edited row is relabelled. The type documents are marked
				// dirty for the next focus-lost sync.
				if (ret == 0) {
					tableview.refresh(doc);
					iscolumnupdate = true;
				}
			} 
		};
		editItemAction.setText("Edit");
		editItemAction.setToolTipText("Edit the metadata.");
		editItemAction.setImageDescriptor(TabulatorPlugin.getImageDescriptor("icons/editmetadata.gif"));
		 
		tableview.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent e) {
				itemClickAction.run();
			}
		});

		tableview.getTable().addMouseListener(new MouseListener() {
			// Every mouse event updates currentx, so the double-click handler knows where the
			// pointer was.
			public void mouseDown(MouseEvent e) { currentx = e.x; }
			public void mouseUp(MouseEvent e) { currentx = e.x; }
			public void mouseDoubleClick(MouseEvent e) {
				// Adds the horizontal scroll offset to turn the client x into a content x before
				// the File column test. A hit opens the file; anywhere else edits the metadata.
				if (inFileColumn(currentx + tableview.getTable().getHorizontalBar().getSelection()))
					openFileAction.run();
				else
					editItemAction.run();
			}
		});
		tableview.getTable().addMouseMoveListener(new MouseMoveListener() {
			public void mouseMove(MouseEvent e) { currentx = e.x; }
		});

		tableview.getTable().addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent e) {}
			public void focusLost(FocusEvent e) {
				// Runs only when something marked the type documents dirty. It then sends every
				// type document as an update in one batch under this plugin's name.
				if (!iscolumnupdate)
					return;
				FrameworkPlugin	plugin = FrameworkPlugin.getDefault();
				if (plugin == null)
					return;
				ArrayList list = new ArrayList();
				ArrayList tdocs = DocumentList.getAllTypeDocuments();
				for (int i = 0; i < tdocs.size(); i++) {
					Request req = new Request(Request.CMD_UPDDOCUMENT, (Document)tdocs.get(i), "type");
					req.options = 8;
					list.add(req);
				}
				plugin.updateDocuments(list, TabulatorPlugin.getDefault().getBundle().getSymbolicName());
				iscolumnupdate = false;
			}
		});
		Transfer[] transferTypes = null;
		DataDomTransfer dataDomTransfer = DataDomTransfer.getInstance();
		TextTransfer   textTransfer = TextTransfer.getInstance();
		HTMLTransfer   htmlTransfer = HTMLTransfer.getInstance();
		RTFTransfer    rtfTransfer = RTFTransfer.getInstance(); 
		// The order lists the formats offered for dragged rows. DragTableAdapter fills whichever
		// format the drop target requests.
		transferTypes = new Transfer[] {dataDomTransfer, rtfTransfer, textTransfer, htmlTransfer };
		tableview.addDragSupport(DND.DROP_MOVE | DND.DROP_COPY, transferTypes, new Tabulator.DragTableAdapter(this));
		
		// Types can be dragged out as a local selection. The type list accepts dropped files and
		// local selections: files create documents, and a type selection reorders the list.
		typetable.addDragSupport(DND.DROP_COPY | DND.DROP_MOVE | DND.DROP_DEFAULT, 
				new Transfer[] { LocalSelectionTransfer.getTransfer() }, new DragTypeAdapter(this));
		typetable.addDropSupport(DND.DROP_COPY | DND.DROP_MOVE | DND.DROP_DEFAULT,
				new Transfer[] { FileTransfer.getInstance(), LocalSelectionTransfer.getTransfer() }, 
					new TypeTableDropListener(this));
		hookContextMenu();
		contributeToActionBars();
		// Runs last because disableButtons needs every item action to exist.
		disableButtons();
	}
	
	
	/**
	 * Drag source for data rows. dragStart takes a snapshot of the selected documents, dragSetData
	 * converts that snapshot into the requested format, and dragFinished drops it.
	 */
	private static class DragTableAdapter extends DragSourceAdapter {
		private Document[] docs;
		final Tabulator tabulator;

		private DragTableAdapter(Tabulator tab) {
			tabulator = tab;
			docs = null;
		}

		/**
		 * Supply the dragged documents in the requested format.
		 */
		public void dragSetData(org.eclipse.swt.dnd.DragSourceEvent e) {
			System.out.println("dragSetData");
			// With no snapshot, such as a drag started on an empty selection, no data is supplied.
			if (docs == null)
				return;
			if (DataDomTransfer.getInstance().isSupportedType(e.dataType)) {
				if (docs != null) {
					e.data = docs;
				}
			} else if (TextTransfer.getInstance().isSupportedType(e.dataType)) {
				System.out.println("TextTransfer");
				StringBuffer strBuf = new StringBuffer();
				for (int i = 0; i < docs.length; i++) { 
					Document datadoc = docs[i];
					Element root_elem = datadoc.getDocumentElement();
					// DOM getAttribute returns an empty string for a missing attribute. In that
					// case "0" is used to pick the reference format table.
					String tid = root_elem.getAttribute("tid");
					if (tid == null || tid.length() == 0) tid = "0";
					ReferenceFormatNameData rfnd = ReferenceFormatDomImpl.getReferenceFormatTable(tid);
					// Each document becomes one line of plain text in its reference format.
					strBuf.append(ReferenceFormatDomImpl.getPlainText(datadoc, rfnd));
					strBuf.append("\n");
				}
				// An empty result leaves e.data unset rather than supplying an empty string.
				if (strBuf.length() > 0) {
					e.data = strBuf.toString();
				}
			} else if (HTMLTransfer.getInstance().isSupportedType(e.dataType)) {
				System.out.println("HTMLTransfer");
				String htmlStr = ReferenceFormatDomImpl.getHTMLText(docs);
				if (htmlStr.length() > 0) {
					e.data = htmlStr;
				}
			} else if (RTFTransfer.getInstance().isSupportedType(e.dataType)) {
				System.out.println("RTFTransfer");
				String rtfStr = ReferenceFormatDomImpl.getRTFText(docs);
				System.out.println("RTF: " + rtfStr);
				if (rtfStr.length() > 0) {
					e.data = rtfStr;
				}
			}
		}
		public void dragStart(org.eclipse.swt.dnd.DragSourceEvent e) {
			System.out.println("dragStart");
			 // The user is about to start dragging 
			docs = null;
			IStructuredSelection selection = (IStructuredSelection)tabulator.tableview.getSelection();
			// The snapshot is taken at drag start, so later selection changes do not change what
			// is dropped.
			if (selection != null && selection.size() > 0) {
				Object[]	obj = selection.toArray();
				docs = new Document[obj.length];
				for (int i = 0; i < obj.length; i++)
					docs[i] = (Document)obj[i];
			}
			e.doit = true;
			
		}
	    public void  dragFinished(DragSourceEvent e) {
			System.out.println("dragFinished");
	   		docs = null;
	    }
	}
	
	/**
	 * Drag source for the type list. It passes the dragged type name through
	 * LocalSelectionTransfer.
	 */
	private static class DragTypeAdapter extends DragSourceAdapter {

		IStructuredSelection selection;
		final Tabulator tabulator;
		
		private DragTypeAdapter(Tabulator tab) {
			tabulator = tab;
			selection = null;
		}
		
		/**
		 * Supply the dragged type selection.
		 */
		public void dragSetData(org.eclipse.swt.dnd.DragSourceEvent e) {
			if (LocalSelectionTransfer.getTransfer().isSupportedType(e.dataType)) {
				LocalSelectionTransfer.getTransfer().setSelection(selection);
			}
		}

		// The user is about to start dragging 
		public void dragStart(org.eclipse.swt.dnd.DragSourceEvent e) {
			selection = (IStructuredSelection)tabulator.typetable.getSelection();
			// Only a drag of exactly one type may start. Multi-selections and empty selections are
			// refused through e.doit.
			if (selection.size() != 1) {
				selection = null;
				e.doit = false;		
			} else {
				e.doit = true;		
			}		
		}
	    public void  dragFinished(DragSourceEvent e) {
	    }
	}
	
	/**
	 * Drop target on the type list. Local selections reorder the types; dropped files become new
	 * data documents of the type they are dropped on.
	 */
	private static class TypeTableDropListener extends DropTargetAdapter {
		final Tabulator tabulator;
		private TypeTableDropListener(Tabulator tab) {
			tabulator = tab;
		}
		
		// detect hovering item 
		public void dragEnter(DropTargetEvent e) {
			// Files are accepted as a copy and type selections as a move. Other data types keep
			// the detail the platform proposed.
			if (FileTransfer.getInstance().isSupportedType(e.currentDataType)) {
	    		e.detail = DND.DROP_COPY;
	    	} else if (LocalSelectionTransfer.getTransfer().isSupportedType(e.currentDataType)) {
	    		e.detail = DND.DROP_MOVE;
	    	}			
		}
	    public void drop(DropTargetEvent e) {
	        if (LocalSelectionTransfer.getTransfer().isSupportedType(e.currentDataType)) {
	            // move the dragged type to the position of the drop target
	            if (e.item == null)
	            	return;
	            // oldp is the dragged type name and newp is the type it was dropped on.
	            String oldp = (String)((IStructuredSelection) LocalSelectionTransfer.
	            		getTransfer().getSelection()).getFirstElement();
	            String newp = (String)((TableItem) e.item).getData();
				ArrayList list = (ArrayList)tabulator.typetable.getInput();
				// The target index is taken before removal. With [A,B,C], dropping C on A gives
				// index 0 and [C,A,B]; dropping A on C gives index 2 and [B,C,A].
				int nidx = list.indexOf(newp);
				list.remove(oldp);
				list.add(nidx, oldp);
				tabulator.typetable.refresh();
				return;
	        } else if (FileTransfer.getInstance().isSupportedType(e.currentDataType)) {
	        	//create a data document
	        	if (e.item == null)
	        		return;

				// the item text is "type  (count)"; strip the count
				String type = ((TableItem)e.item).getText();
	        	// For example, "My Type  (3)" splits into My, Type, empty, (3). The last piece is
	        	// dropped and empty pieces are skipped, which gives "My Type".
	        	String[] spt = type.split(" ");
	        	type = spt[0];
	        	for (int i = 1; i < spt.length - 1; i++)
	        		if (spt[i].length() > 0)
	        			type = type + " " + spt[i];
	        	
				Document	tdoc = DocumentList.getByType(type).getTypeDocument();
				ArrayList 	input = new ArrayList();
				// Each dropped path gets its own dialog on a new document from the type template.
				// Only the confirmed documents are added, in one call.
				String[]	files = (String[])e.data;
				String pluginid = TypeDomImpl.getPluginID(tdoc);
				// Without a dialog plugin ID nothing is created, but both panes are still
				// refreshed below.
				if ((pluginid != null) && (pluginid.length() > 0)) {
					IConciergeDialog plugin = FrameworkPlugin.getDialogPlugin(pluginid);
					if (plugin == null)
						return;
					for (int i = 0; i < files.length; i++) {
						Document mdoc = DataDomImpl.createDocument(tdoc);
						DataDomImpl.setFilePath(mdoc, files[i]);
						ConciergeDialog dlg = plugin.getDialog(tabulator.
								tableview.getTable().getShell(), 0);
						dlg.setDocument(mdoc, TabulatorPlugin.getDefault().getBundle().getSymbolicName());
						int	ret = dlg.open();
						if (ret == 0)
							input.add(mdoc);
					}
					DocumentList.addDocuments(input);
				}
			}
	        // The file branch and the no-op cases fall through to here. Counts and rows are
	        // refreshed; refresh(false) on the data table does not relabel existing rows.
	        tabulator.typetable.refresh();
	        tabulator.tableview.refresh(false);
	    }
	}
	
	
	/**
	 * Show a confirmation dialog.
	 * @param message String
	 * @return confirmed?
	 */
	final boolean showConfirm(String message) {
		// Returns true only when the user presses OK.
		return(MessageDialog.openConfirm(tableview.getTable().getShell(), "Tabulator", message));
	}
	
	
	/**
	 * Marks each element column as integer or string for sorting. A column is integer only if
	 * every document's view form of that element parses as an int after trimming. A column without
	 * parser or element is always string. An empty list leaves the marks unchanged.
	 */
	private void setSortType(ArrayList docs) {
		if (docs.size() == 0)
			return;
		
		TableColumn[]	tcs = tableview.getTable().getColumns();
		for (int i = 0; i < tcs.length; i++) {
			ITypeParser parser = (ITypeParser)tcs[i].getData("parser");
			Element	elem = (Element)tcs[i].getData("element");
			boolean isint = true;
			if (parser != null && elem != null) {
				String title = tcs[i].getText();
				for (int j = 0; j < docs.size() && isint; j++) {
					Element delem = DataDomImpl.getElement((Document)docs.get(j), title);
					String val = parser.getViewForm(delem);
					// Any failure ends the scan for this column. For example, values "12" and " 7
					// " keep it integer, while "7a" makes it string.
					try {
						Integer.valueOf(val.trim());
					} catch (Exception e) {
						isint = false;
					}
				}
			} else
				isint = false;
			tcs[i].setData("sorttype", isint ? TabulatorConstants.INTTYPE : TabulatorConstants.STRTYPE);
		}
	}
	
	
	/**
	 * Set the documents.
	 * @param docs ArrayList
	 */
	public void setDocuments(ArrayList docs) {
		// Replaces the whole store with docs. Columns are rebuilt only when docs is non-empty; for
		// an empty list the current layout stays.
		tableview.setInput(null);
		DocumentList.clearAll();
		DocumentList.addDocuments(docs);
		
		// If all documents share one known type, that type's columns are used and integer sorting
		// is checked. Otherwise the mixed layout is used.
		boolean thesame = true;
		if (docs.size() > 0) {
			String type = DataDomImpl.getType((Document)docs.get(0));
			for (int i = 0; i < docs.size(); i++) {
				if (type.compareTo(DataDomImpl.getType((Document)docs.get(i))) != 0) {
					thesame = false;
					break;
				}
			}
			DocumentList dl = DocumentList.getByType(type);
			if (!thesame || dl == null) {
				prepareTableForAll();
			} else {
				prepareTableForType(dl.getTypeDocument());
			}
		}
		if (thesame)
			setSortType(docs);
		typetable.refresh();
		tableview.setInput(DocumentList.getAll());
	}

	/**
	 * Set the focus to the table.
	 * @see org.eclipse.ui.part.WorkbenchPart#setFocus()
	 */
	public void setFocus() { tableview.getTable().setFocus(); }
		
	/**
	 * Clear all the data.
	 * @see jp.quadevex.concierge.framework.ConciergeViewPart#clear()
	 */
	public void clear() {}
	
	/**
	 * Document update/query method.
	 * @param requests Document Request List
	 * @param sender Sender of the requests
	 * @see jp.quadevex.concierge.framework.ConciergeViewPart#Update(java.util.ArrayList, Object)
	 */
	public void Update(ArrayList requests, Object sender) {
		// Batches this plugin sent itself are skipped. Its actions have already applied those
		// changes locally.
		if (sender.equals(TabulatorPlugin.getDefault().getBundle().getSymbolicName()))
			return;
		boolean	typeupd = false;
		boolean	dataupd = false;
		ArrayList dellist = new ArrayList();
		
		for (int i = 0; i < requests.size(); i++) {
			Request req = (Request)requests.get(i);
			// Adding or deleting a type, or a request whose options share a bit with 7, on the
			// type collection forces a full reload of the type list. Other requests are checked
			// for data deletions and for updates to documents now displayed.
			if (!typeupd && (req.command == Request.CMD_ADDDOCUMENT || req.command == Request.CMD_DELDOCUMENT ||
					(req.options & 7) != 0) && 
					req.collection.compareTo("type") == 0) {
				typeupd = true;
			} else {
				if(req.command == Request.CMD_DELDOCUMENT && req.collection.compareTo("data") == 0)
					dellist.add(req.data);
				if(!dataupd && req.command == Request.CMD_UPDDOCUMENT && req.collection.equals("data")) {
					// A data update matters only if the document is in the current input. Then a
					// full relabel is done at the end.
					ArrayList list = (ArrayList)tableview.getInput();
					if(list.contains(req.data))
						dataupd = true;
				}
			}
		}
	
		if (typeupd) {
			Table	table = typetable.getTable();
			// Remembers the selected type index before reloading. It is restored if still in
			// range; otherwise the first type is selected.
			int	sel = table.getSelectionIndex();
			table.deselectAll();
			typetable.setInput(null);
			Object obj = tableview.getInput(); 
			tableview.setInput(null);
			initialize();
			tableview.setInput(obj);
			if (table.getItemCount() > sel && sel >= 0)
				table.select(sel);
			else
				table.select(0);
		}
		
		ArrayList list = (ArrayList)tableview.getInput();
		if(list != null)
			tableview.setInput(null);
		// Deleted documents are removed from the store while the data table is detached. Parsers
		// are then recreated, since type definitions may have changed.
		DocumentList.removeDocuments(dellist);
		refreshcolumn();
		final SashForm ctrl = (SashForm)tableview.getTable().getParent();
		int[] weights = ctrl.getWeights();
		Point	sz = tableview.getTable().getParent().getSize();
		// Sets the type column to the left pane's share of the sash width minus 10 pixels. For
		// example, width 800 with weights 25 and 75 gives 800*25/100-10 = 190.
		typetable.getTable().getColumn(0).setWidth(sz.x * weights[0] / (weights[0] + weights[1]) - 10);
		typetable.refresh();
		setSortType(list);
		tableview.setInput(list);
		if (dataupd)
			tableview.refresh();
	}
	
	
	
	final ArrayList getAllDocumentsOfType(ArrayList types) {
		FrameworkPlugin plugin = FrameworkPlugin.getDefault();
		if (plugin == null)
			return(null);
		String xpath = "/data";
		if (types != null && types.size() > 0) {
			xpath = xpath + "[";
			for (int i = 0; i < types.size(); i++) {
				if(i >= 1)
					xpath += " or ";
				xpath += "@name=" + toXPathLiteral(String.valueOf(types.get(i)));
			}
			xpath += "]";
		}
		Request req = new Request(Request.CMD_XPATHQUERY, xpath, "data");
		return(plugin.getDocumentsOfQuery(req));
	}

	/**
	 * Quote a value as an XPath string literal.
	 * @param value String value
	 * @return XPath literal expression
	 */
	private static String toXPathLiteral(String value) {
		// Values without an apostrophe use single quotes and values without a double quote use
		// double quotes. A value with both, a'b"c, becomes concat('a',"'",'b"c'), since XPath 1.0
		// string literals have no escapes.
		if (value.indexOf('\'') < 0)
			return("'" + value + "'");
		if (value.indexOf('"') < 0)
			return("\"" + value + "\"");
		return("concat('" + value.replace("'", "',\"'\",'") + "')");
	}
}
