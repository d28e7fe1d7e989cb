/*
 * Shows stored metadata documents as an Eclipse view with two panes: a list of type (category)
 * names with item counts on the left, and a table of data documents on the right. Type documents
 * and data documents come from FrameworkPlugin XPath queries and are indexed by type in the static
 * DocumentList, which every handler here reads and changes. Selecting a type rebuilds the right
 * table's columns from that type document's elements, and each column carries a parser for display
 * and a comparator for sorting. User actions change DocumentList and the viewer input lists
 * directly, then send Request batches to FrameworkPlugin.updateDocuments tagged with this bundle's
 * symbolic name. Update skips batches carrying that tag and reloads for all others, while column
 * layout, type order and sash ratio are persisted separately.
 */
package jp.quadevex.concierge.plugin;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;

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
import jp.quadevex.concierge.util.FileLauncher;
import jp.quadevex.concierge.util.ReferenceFormatDomImpl;
import jp.quadevex.concierge.util.SystemUtil;
import jp.quadevex.concierge.util.TypeDomImpl;
import jp.quadevex.concierge.util.XMLReader;
import jp.quadevex.concierge.util.XMLWriter;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableColorProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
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
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Resource;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Tabulator extends ConciergeViewPart {

	/**
	 * Left viewer. Its input is an ArrayList<String> of type names, and the order of that list is
	 * both the display order and the TYPEORDER value written by saveState.
	 */
	private TableViewer typetable;
	/**
	 * Right viewer. Its input is an ArrayList<Document>, and several actions edit that same list
	 * in place before refreshing, so it must stay a mutable ArrayList.
	 */
	private TableViewer tableview;
	private SashForm sashform;
	/**
	 * Last mouse x in table client coordinates. Callers add the horizontal scroll offset before
	 * hit-testing the File column, because inFileColumn measures from the start of the content.
	 */
	private int currentx;
	/**
	 * Kept from init so that createPartControl and initialize, which run later, can restore the
	 * sash ratio and type order.
	 */
	private IMemento memento;
	/**
	 * True while columns are being disposed and rebuilt, so the resize and move events fired
	 * during construction are not saved as user layout changes.
	 */
	private boolean istableupdate = false;
	/**
	 * Set when the user resizes or moves an element column. Losing focus on the item table then
	 * writes every type document back and clears the flag.
	 */
	private boolean iscolumnupdate = false;
	/**
	 * Type document whose elements define the current columns, or null in the all-items layout.
	 * The column-saving methods return early on null, and the type selection listener compares
	 * against it to skip rebuilds.
	 */
	private Document currenttypedoc = null;

	Action editItemAction;

	Action openFileAction;

	Action dupItemAction;

	Action deleteItemAction;

	Action exportFileAction;

	Action syncAction;

	Action dupTypeAction;

	Action addTypeAction;

	Action renameTypeAction;

	Action deleteTypeAction;

	Action exportItemAction;

	Action importItemAction;

	private Cursor normalCursor = new Cursor(null, SWT.CURSOR_ARROW);

	private Cursor fileCursor = new Cursor(null, SWT.CURSOR_HAND);

	/**
	 * One comparator instance per kind is shared by all columns and all rebuilds. A header click
	 * calls setColumn on it, so the same instance is reconfigured for whichever column was
	 * clicked.
	 */
	private ContentComparator contentComparator = new ContentComparator();

	private CreateComparator createComparator = new CreateComparator();

	private DefaultComparator defaultComparator = new DefaultComparator();

	private FileComparator fileComparator = new FileComparator();

	private LastModComparator lastModComparator = new LastModComparator();

	private TypeComparator typeComparator = new TypeComparator();

	/**
	 * Assigned in createPartControl before the first column is built. addTableColumn attaches it
	 * to every header, so prepareTableForType or prepareTableForAll must not run earlier.
	 */
	private SelectionAdapter tcSelectionAdapter = null;

	private Image ftitle = TabulatorPlugin.getImageDescriptor(
			"icons/ftitle.gif").createImage();

	/**
	 * Colors and fonts created for the widgets, registered through track and released in dispose.
	 */
	private ArrayList<Resource> resources = new ArrayList<Resource>();

	/**
	 * Records the resource for disposal and returns it unchanged, so creation and registration fit
	 * into one expression.
	 */
	private <T extends Resource> T track(T r) {
		resources.add(r);
		return r;
	}

	public Tabulator() {
	}

	/**
	 * Releases the cursors, the title icon and every tracked resource before the superclass tears
	 * down the part.
	 */
	@Override
	public void dispose() {
		normalCursor.dispose();
		fileCursor.dispose();
		ftitle.dispose();
		for (Resource r : resources)
			r.dispose();
		super.dispose();
	}
	
	/**
	 * Turns off the four item actions that need a selection. exportFileAction is left as it is and
	 * only itemClickAction toggles it.
	 */
	private void disableButtons() {

		editItemAction.setEnabled(false);
		openFileAction.setEnabled(false);
		dupItemAction.setEnabled(false);
		deleteItemAction.setEnabled(false);

	}

	/**
	 * Flips the header sort arrow from the direction stored on the column. addTableColumn starts
	 * each column at SWT.UP, so the first click shows DOWN, the second UP, and so on. The
	 * comparator keeps its own order through changeSortOrder, and this method only updates the
	 * indicator and the stored value.
	 */
	private void setDirection(TableColumn tc) {

		Table tbl = tableview.getTable();

		int dir = ((Integer) tc.getData("sortdirection")).intValue();
		int newdir = (dir == SWT.UP) ? SWT.DOWN : SWT.UP;

		tbl.setSortColumn(tc);
		tbl.setSortDirection(newdir);

		tc.setData("sortdirection", new Integer(newdir));

	}

	/**
	 * Stretches the single type column to the table's client width so the name and count fill the
	 * left pane.
	 */
	private void resizeColumn() {

		Rectangle r = typetable.getTable().getClientArea();

		typetable.getTable().getColumn(0).setWidth(r.width);

		typetable.refresh();

	}

	/**
	 * Walks the columns in display order and writes each element column's visible position into
	 * its element, then normalizes the orders across the type document. Positions count the File
	 * column at 0 and any moved Created or Last Modified columns too, because those columns carry
	 * no element but still take a slot.
	 */
	private void saveColumnOrder() {

		Table table = tableview.getTable();

		Document doc = currenttypedoc;

		if (doc == null)
			return;

		int[] orders = table.getColumnOrder();

		for (int i = 0; i < orders.length; i++) {
			TableColumn tc = table.getColumn(orders[i]);
			Element el = (Element) tc.getData("element");
			if (el != null)
				TypeDomImpl.setColOrder(el, i);
		}

		TypeDomImpl.orderNormalize(doc);

	}

	/**
	 * Writes each element column's current pixel width into its element. Columns without an
	 * element (File, Created, Last Modified) are not stored and get fixed widths on rebuild.
	 */
	private void saveColumnWidth() {

		Table table = tableview.getTable();

		Document doc = currenttypedoc;

		if (doc == null)
			return;

		int[] orders = table.getColumnOrder();

		for (int i = 0; i < orders.length; i++) {
			TableColumn tc = table.getColumn(orders[i]);
			Element el = (Element) tc.getData("element");
			if (el != null)
				TypeDomImpl.setColWidth(el, tc.getWidth());
		}

	}

	/**
	 * Installs the type providers, queries all type documents with the XPath "/type" in the "type"
	 * collection, and rebuilds the DocumentList index from them. The type names are then reordered
	 * by the memento: saved names that still exist come first, in saved order, and unseen names
	 * follow. Example: saved "B\nA\nX" with current [A, B, C] gives [B, A, C]. With no plugin or
	 * no types it returns before any input is set.
	 */
	private void initialize() {

		typetable.setContentProvider(new TypeContentProvider());
		typetable.setLabelProvider(new TypeLabelProvider());

		FrameworkPlugin plugin = FrameworkPlugin.getDefault();
		if (plugin == null)
			return;

		Request req = new Request(Request.CMD_XPATHQUERY, "/type", "type");
		ArrayList<Document> list = plugin.getDocumentsOfQuery(req);
		if (list == null || list.size() == 0)
			return;

		DocumentList.initialize(list);

		ArrayList<String> tps = DocumentList.getAllTypeNames();

		if (memento != null) {

			String typeorder = memento.getString("TYPEORDER");
			if (typeorder != null) {
				ArrayList<String> newl = new ArrayList<String>();
				// saveState appends a newline after every name, and String.split drops the
				// trailing empty string, so no blank type is produced.
				String[] types = typeorder.split("\n");
				for (int i = 0; i < types.length; i++) {
					if (tps.contains(types[i]))
						newl.add(types[i]);
				}
				for (int i = 0; i < tps.size(); i++)
					if (!newl.contains(tps.get(i)))
						newl.add(tps.get(i));

				tps.clear();
				tps = newl;
			}

		}

		typetable.setInput(tps);

		resizeColumn();

	}

	/**
	 * Creates one header and attaches the data keys read elsewhere: "sortdirection" by
	 * setDirection, "parser" and "element" by the label providers, setSortType and the column
	 * savers, and "comparator" by the header-click handler. A null argument leaves the key unset
	 * rather than storing null.
	 */
	private void addTableColumn(Table table, String title, Image img,
			int width, boolean rsz, boolean mv, Object parser, Object elem,
			ControlListener cl, BaseComparator comp) {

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
	 * Inverts a permutation. The input maps creation index to display position, and the output
	 * maps display position to creation index, as Table.setColumnOrder expects. Example: [0, 2, 1,
	 * 3, 4] stays [0, 2, 1, 3, 4], while [0, 3, 1, 2] becomes [0, 2, 3, 1]. The input must be a
	 * permutation of 0..n-1.
	 */
	private int[] convertorders(int[] orders) {

		int[] neworders = new int[orders.length];

		for (int i = 0; i < orders.length; i++) {
			neworders[orders[i]] = i;
		}

		return neworders;
	}

	/**
	 * Rebuilds the right table for one type: File first, then one column per type element, then
	 * Created and Last Modified. Each element column gets its stored width (default 100), a fresh
	 * parser instance and the shared layout listener. The stored orders are then applied in a
	 * single setColumnOrder call.
	 */
	private void prepareTableForType(Document typedoc) {

		istableupdate = true;

		Table table = tableview.getTable();

		currenttypedoc = typedoc;

		TableColumn[] cols = table.getColumns();
		for (int i = 0; i < cols.length; i++)
			cols[i].dispose();

		table.setHeaderVisible(true);

		ArrayList elements = TypeDomImpl.getAllElements(typedoc);

		int[] orders = new int[elements.size() + 3];

		// One adapter serves every element column. A resize saves all widths and a move saves all
		// orders into the type document, and either one marks the layout as changed for the
		// focus-lost writer.
		ControlAdapter ctrladapter = new ControlAdapter() {

			@Override
			public void controlResized(ControlEvent e) {
				if (istableupdate)
					return;
				saveColumnWidth();
				iscolumnupdate = true;
			}

			@Override
			public void controlMoved(ControlEvent e) {
				if (istableupdate)
					return;
				saveColumnOrder();
				iscolumnupdate = true;
			}

		};

		addTableColumn(table, "File", ftitle, 100, true, false, null, null,
				null, fileComparator);

		orders[0] = 0;
		for (int i = 1; i < elements.size() + 1; i++) {

			Element elem = (Element) elements.get(i - 1);

			// A negative stored order means no saved position, so the column keeps its creation
			// index. Otherwise the position is shifted by one because display slot 0 belongs to
			// File. Example: elements A (stored 1) and B (stored 0) give orders [0, 2, 1, 3, 4],
			// which shows File, B, A, Created, Last Modified.
			orders[i] = TypeDomImpl.getColOrder(elem);
			if (orders[i] < 0)
				orders[i] = i;
			else
				orders[i]++;

			int width = TypeDomImpl.getColWidth(elem);
			if (width < 0)
				width = 100;

			String itemname = TypeDomImpl.getElementName(elem);

			String itemtype = TypeDomImpl.getParser(elem);
			// The parser plugin is looked up by the parser name stored on the element, and each
			// column gets its own instance for rendering values.
			IParserPlugin ipp = FrameworkPlugin.getParserPlugin(itemtype);
			ITypeParser parser = ipp.createInstance();

			addTableColumn(table, itemname, null, width, true, true, parser,
					elem, ctrladapter, defaultComparator);

		}

		addTableColumn(table, "Created", null, 100, true, true, null, null,
				null, createComparator);
		addTableColumn(table, "Last Modified", null, 100, true, true, null,
				null, null, lastModComparator);

		// Created and Last Modified always take the last two display slots, whatever orders the
		// elements hold.
		orders[elements.size() + 1] = elements.size() + 1;
		orders[elements.size() + 2] = elements.size() + 2;

		table.setColumnOrder(convertorders(orders));

		// The providers are replaced so the label provider reads the columns just built.
		// ItemLabelProvider dispatches on header titles.
		tableview.setContentProvider(new ItemContentProvider());
		tableview.setLabelProvider(new ItemLabelProvider());

		istableupdate = false;
	}

	/**
	 * Switches to the fixed six-column layout used for mixed types. No column carries a parser or
	 * element, so layout changes are not saved, and currenttypedoc becomes null to signal this
	 * mode.
	 */
	private void prepareTableForAll() {

		istableupdate = true;

		Table table = tableview.getTable();

		currenttypedoc = null;

		TableColumn[] cols = table.getColumns();
		for (int i = 0; i < cols.length; i++)
			cols[i].dispose();

		table.setHeaderVisible(true);

		String[] title = { "File", "ID", "Type", "Created", "Last Modified",
				"Content" };
		Image[] icons = new Image[] { ftitle, null, null, null, null, null };
		int[] width = { 100, 100, 100, 100, 100, 300 };
		boolean[] moves = new boolean[] { false, true, true, true, true, true };
		boolean[] resizable = new boolean[] { true, true, true, true, true,
				true };
		// Indexed in step with title, so entry i is the comparator for column i.
		BaseComparator[] comp = new BaseComparator[] { fileComparator,
				createComparator, typeComparator, createComparator,
				lastModComparator, contentComparator };

		for (int i = 0; i < title.length; i++) {
			addTableColumn(table, title[i], icons[i], width[i], resizable[i],
					moves[i], null, null, null, comp[i]);
		}

		tableview.setContentProvider(new ItemContentProvider());
		tableview.setLabelProvider(new AllItemLabelProvider());

		istableupdate = false;
	}

	/**
	 * Installs separate pop-up menus on the item table and the type table. Both share
	 * fillContextMenu, which tells them apart by the MenuManager text, and setRemoveAllWhenShown
	 * makes the menu contents rebuild on each opening so they follow the current selection.
	 */
	private void hookContextMenu() {
		MenuManager menuMgr = new MenuManager("#PopupMenu");
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				Tabulator.this.fillContextMenu(manager);
			}
		});
		Menu menu = menuMgr.createContextMenu(tableview.getTable());
		tableview.getTable().setMenu(menu);

		menuMgr = new MenuManager("#PopupMenu2");
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				Tabulator.this.fillContextMenu(manager);
			}
		});
		menu = menuMgr.createContextMenu(typetable.getTable());
		typetable.getTable().setMenu(menu);
	}

	private void fillLocalToolBar(IToolBarManager manager) {

		manager.add(editItemAction);
		manager.add(openFileAction);
		manager.add(dupItemAction);
		manager.add(deleteItemAction);
		manager.add(new Separator());
		manager.add(syncAction);

	}

	/**
	 * The item menu is fixed. The type menu offers only "Create new category" unless exactly one
	 * type is selected; then it offers rename when the type document allows renaming, and delete
	 * in every case.
	 */
	private void fillContextMenu(IMenuManager manager) {

		MenuManager mm = (MenuManager) manager;
		if (mm.getMenuText().equals("#PopupMenu")) {
			manager.add(editItemAction);
			manager.add(openFileAction);
			manager.add(dupItemAction);
			manager.add(deleteItemAction);
			manager.add(new Separator());
			manager.add(exportFileAction);
		} else {
			IStructuredSelection sel = (IStructuredSelection) typetable
					.getSelection();
			if (sel == null || sel.size() != 1) {
				manager.add(addTypeAction);
				return;
			}

			DocumentList dl = DocumentList.getByType((String) sel
					.getFirstElement());
			if (TypeDomImpl.getRename(dl.getTypeDocument())) {
				manager.add(renameTypeAction);
			}
			manager.add(deleteTypeAction);

		}

	}

	private void contributeToActionBars() {
		IActionBars bars = getViewSite().getActionBars();
		fillLocalToolBar(bars.getToolBarManager());
	}

	/**
	 * Gives every element column a new parser instance built from the parser name currently stored
	 * on its element. Columns without an element are skipped.
	 */
	private void refreshcolumn() {
		
		Table table = tableview.getTable();
		
		for (int i = 0; i < table.getColumnCount(); i++) {
			TableColumn tc = table.getColumn(i);
			
			Element elem = (Element) tc.getData("element");
			
			if (elem != null) {
				
				String itemtype = TypeDomImpl.getParser(elem);
				IParserPlugin ipp = FrameworkPlugin.getParserPlugin(itemtype);
				ITypeParser parser = ipp.createInstance();
				tc.setData("parser", parser);
				
			}

		}
		
	}
	
	/**
	 * Tests whether content x lies inside the File column by summing widths in display order until
	 * File is reached. Example: display order Name (120) then File (100) puts File at 120..220, so
	 * x = 150 is true and x = 60 is false. Both ends are inclusive, and with no File column the
	 * result is false.
	 */
	private boolean inFileColumn(int x) {

		TableColumn[] cols = tableview.getTable().getColumns();
		int[] order = tableview.getTable().getColumnOrder();

		int colwidth = 0;
		for (int i = 0; i < order.length; i++) {
			if (cols[order[i]].getText().compareTo("File") == 0) {
				if (colwidth <= x && x <= colwidth + cols[order[i]].getWidth())
					return true;
				else
					return false;
			}
			colwidth += cols[order[i]].getWidth();
		}

		return false;
	}

	/**
	 * The memento has to be stored before createPartControl runs, because that method reads it for
	 * the sash weights and type order.
	 */
	@Override
	public void init(IViewSite site, IMemento memento)
			throws PartInitException {

		this.memento = memento;

		super.init(site, memento);

	}

	/**
	 * TYPEORDER is the type names joined with newline separators. SASHRATIO is the left weight as
	 * an integer percentage of the total. Example: weights {300, 700} store 30.
	 */
	@Override
	public void saveState(IMemento memento) {

		super.saveState(memento);

		String s = "";
		ArrayList types = (ArrayList) typetable.getInput();
		for (int i = 0; i < types.size(); i++) {
			s += types.get(i) + "\n";
		}

		memento.putString("TYPEORDER", s);

		int[] ratio = sashform.getWeights();
		memento.putInteger("SASHRATIO", ratio[0] * 100 / (ratio[0] + ratio[1]));

	}

	/**
	 * Builds the search bar and the two tables inside a horizontal sash, then loads data and wires
	 * actions, listeners and menus. The order matters: initialize needs typetable,
	 * prepareTableForAll needs tcSelectionAdapter, and the menu and toolbar hooks need the actions
	 * already created.
	 */
	public void createPartControl(Composite parent) {

		parent.setLayout(new GridLayout(1, false));
		parent.setBackground(track(new Color(parent.getDisplay(), 250, 250, 255)));

		Composite searchbar = new Composite(parent, SWT.NONE);
		searchbar.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		searchbar.setBackground(track(new Color(parent.getDisplay(), 250, 250, 255)));

		sashform = new SashForm(parent, SWT.HORIZONTAL);
		sashform.setLayoutData(new GridData(GridData.FILL_HORIZONTAL
				| GridData.FILL_VERTICAL));
		sashform.setBackground(track(new Color(parent.getDisplay(), 250, 250, 255)));
		sashform.SASH_WIDTH = 2;

		// search box

		searchbar.setLayout(new GridLayout(2, false));

		// Create text field.

		final Text text = new Text(searchbar, SWT.BORDER);
		text.setFont(track(new Font(null, "Arial", 13, SWT.NORMAL)));
		text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// On Enter, builds an XPath over /data that requires every space-separated word to appear
		// in the document text, ignoring case. translate lowercases only ASCII letters. Example:
		// "Foo bar" gives /data[contains(translate(., ...), 'foo') and contains(translate(., ...),
		// 'bar')]. Doubled spaces yield an empty word, and contains with '' matches every node.
		// Only the documents currently in the table are searched, and the hits go to setDocuments
		// of the view registered under the tabulator id.
		text.addTraverseListener(new TraverseListener() {

			public void keyTraversed(TraverseEvent e) {
				if (e.detail != SWT.TRAVERSE_RETURN)
					return;

				String[] words = text.getText().split(" ");
				String xpath = "/data[";
				for (int i = 0; i < words.length; i++) {
					xpath += "contains(translate(., 'ABCDEFGHIJKLMNOPQRSTUVWXYZ', 'abcdefghijklmnopqrstuvwxyz'), "
							+ xpathLiteral(words[i].toLowerCase()) + ")";
					if (i < words.length - 1)
						xpath += " and ";
				}
				xpath += "]";
				ArrayList<Document> results = new ArrayList<Document>();
				ArrayList<Document> curdocs = (ArrayList<Document>) tableview
						.getInput();
				if (curdocs != null) {
					results.addAll(FrameworkPlugin.getDefault()
							.getDocumentsOfQuery(curdocs, xpath));
				}
				if (results != null) {
					IWorkbenchPage page = PlatformUI.getWorkbench()
							.getActiveWorkbenchWindow().getActivePage();
					ConciergeViewPart tabulator = (ConciergeViewPart) page
							.findView("jp.quadevex.concierge.plugin.tabulator");
					if (tabulator == null)
						return;
					tabulator.setDocuments(results);
				}
			}
		});
		text.addMouseListener(new MouseListener() {

			public void mouseDoubleClick(MouseEvent e) {
			}

			// Selects the whole query on click so a new search replaces the old text.
			public void mouseDown(MouseEvent e) {
				text.selectAll();
			}

			public void mouseUp(MouseEvent e) {
			}
		});

		// Create search button.
		Button button = new Button(searchbar, SWT.NONE);
		button.setText("search");
		// Runs on mouse up and builds and runs the same query as the Enter handler.
		button.addMouseListener(new MouseListener() {

			public void mouseDoubleClick(MouseEvent e) {
			}

			public void mouseDown(MouseEvent e) {
			}

			public void mouseUp(MouseEvent e) {
				String[] words = text.getText().split(" ");
				String xpath = "/data[";
				for (int i = 0; i < words.length; i++) {
					xpath += "contains(translate(., 'ABCDEFGHIJKLMNOPQRSTUVWXYZ', 'abcdefghijklmnopqrstuvwxyz'), "
							+ xpathLiteral(words[i].toLowerCase()) + ")";
					if (i < words.length - 1)
						xpath += " and ";
				}
				xpath += "]";
				ArrayList<Document> results = new ArrayList<Document>();
				ArrayList<Document> curdocs = (ArrayList<Document>) tableview
						.getInput();
				if (curdocs != null) {
					results.addAll(FrameworkPlugin.getDefault()
							.getDocumentsOfQuery(curdocs, xpath));
				}
				if (results != null) {
					IWorkbenchPage page = PlatformUI.getWorkbench()
							.getActiveWorkbenchWindow().getActivePage();
					ConciergeViewPart tabulator = (ConciergeViewPart) page
							.findView("jp.quadevex.concierge.plugin.tabulator");
					if (tabulator == null)
						return;
					tabulator.setDocuments(results);
				}
			}

		});

		// table on left side.

		Composite typecomp = new Composite(sashform, SWT.BORDER);
		GridLayout tcgl = new GridLayout(1, true);
		tcgl.marginWidth = 0;
		tcgl.marginHeight = 0;
		tcgl.verticalSpacing = 0;
		tcgl.horizontalSpacing = 0;
		typecomp.setLayout(tcgl);

		typetable = new TableViewer(typecomp, SWT.MULTI);
		typetable.getTable().setLayoutData(
				new GridData(GridData.FILL_HORIZONTAL | GridData.FILL_VERTICAL));
		typetable.getTable()
				.setFont(
						track(new Font(sashform.getDisplay(), "Vernada", 13,
								SWT.NORMAL)));

		TableColumn tc = new TableColumn(typetable.getTable(), SWT.LEFT);
		tc.setWidth(200);
		tc.setResizable(true);

		// table on right side.

		Composite tablecomp = new Composite(sashform, SWT.BORDER);
		GridLayout tbgl = new GridLayout(1, true);
		tbgl.marginWidth = 0;
		tbgl.marginHeight = 0;
		tbgl.verticalSpacing = 0;
		tbgl.horizontalSpacing = 0;
		tablecomp.setLayout(tbgl);

		tableview = new TableViewer(tablecomp, SWT.MULTI | SWT.V_SCROLL
				| SWT.H_SCROLL | SWT.FULL_SELECTION);
		tableview.getTable().setLayoutData(
				new GridData(GridData.FILL_HORIZONTAL | GridData.FILL_VERTICAL));
		tableview.getTable()
				.setFont(
						track(new Font(sashform.getDisplay(), "Vernada", 10,
								SWT.NORMAL)));

		// Restores the left pane share from SASHRATIO. Example: 30 gives weights {30, 70}. Without
		// a saved value, or without a memento, the split is 25/75.
		if (memento != null) {
			Integer sr = memento.getInteger("SASHRATIO");
			if (sr != null)
				sashform.setWeights(new int[] { sr, 100 - sr });
			else
				sashform.setWeights(new int[] { 25, 75 });
		} else
			sashform.setWeights(new int[] { 25, 75 });

		// Fills the type list before the item table gets its providers and data.
		initialize();

		tableview.setContentProvider(new ItemContentProvider());
		tableview.setLabelProvider(new ItemLabelProvider());

		tableview.getTable().setLinesVisible(true);

		tc.pack();

		// A header click sorts the current input list in place with the column's comparator, then
		// toggles the header arrow. The input is set to null and back so the viewer rebuilds all
		// rows in the new order. The loops find the clicked column's creation index and then its
		// display slot, so showColumn scrolls that column into view. Columns without a comparator,
		// or an empty viewer, are ignored.
		tcSelectionAdapter = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {

				ArrayList list = (ArrayList) tableview.getInput();
				if (list == null)
					return;

				TableColumn tc = (TableColumn) e.widget;

				BaseComparator comp = (BaseComparator) tc
						.getData("comparator");
				if (comp == null)
					return;

				tableview.setInput(null);

				comp.setColumn(tc);
				comp.changeSortOrder();
				Collections.sort(list, comp);

				tableview.setInput(list);

				setDirection(tc);

				Table tbl = tableview.getTable();

				TableColumn[] tcs = tbl.getColumns();
				int cnt = 0;
				for (; cnt < tcs.length; cnt++)
					if (tcs[cnt].equals(tc))
						break;

				int[] orders = tbl.getColumnOrder();
				for (int i = 0; i < orders.length; i++) {
					if (orders[i] == cnt) {
						tbl.showColumn(tcs[orders[i]]);
						break;
					}
				}

			}

		};

		// The first load uses the all-items layout and every data document. DocumentList is only
		// replaced when the query returns a list, so with no framework plugin it keeps whatever it
		// already held.
		prepareTableForAll();

		ArrayList<Document> docs = getAllDocumentsOfType(null);
		if (docs != null) {
			DocumentList.clearAll();
			DocumentList.addDocuments(docs);
		}

		tableview.setInput(DocumentList.getAll());

		typetable.getTable().addControlListener(new ControlAdapter() {

			@Override
			public void controlResized(ControlEvent e) {
				resizeColumn();
			}

		});

		typetable.getTable().addMouseTrackListener(new MouseTrackListener() {

			public void mouseEnter(MouseEvent e) {
				showMessageOnStatusLine("Press the right button to show the pop-up menu.");
			}

			public void mouseHover(MouseEvent e) {
			}

			public void mouseExit(MouseEvent e) {
				showMessageOnStatusLine("");
			}

		});

		// An empty selection clears the type table. Reselecting the type already shown returns
		// early to avoid rebuilding the columns. Otherwise the input is cleared before the columns
		// change, so the viewer never labels old rows against the new layout, and then the type's
		// documents are shown.
		typetable.addSelectionChangedListener(new ISelectionChangedListener() {

			public void selectionChanged(SelectionChangedEvent e) {

				IStructuredSelection selection = (IStructuredSelection) e
						.getSelection();
				String type = (String) selection.getFirstElement();

				if (type == null) {
					typetable.getTable().deselectAll();
					return;
				}

				if (currenttypedoc != null
						&& TypeDomImpl.getTypeName(currenttypedoc).equals(type))
					return;

				tableview.setInput(null);
				DocumentList dl = DocumentList.getByType(type);
				prepareTableForType(dl.getTypeDocument());
				tableview.setInput(dl.getDocuments());

			}

		});

		// A click on empty space below the rows clears the type selection.
		typetable.getTable().addMouseListener(new MouseAdapter() {

			@Override
			public void mouseDown(MouseEvent e) {

				TableItem ti = typetable.getTable().getItem(new Point(e.x, e.y));
				if (ti == null)
					typetable.setSelection(null);

			}

		});

		// After confirmation, removes the type name from the list and the viewer, takes its
		// DocumentList out of the index, and removes its documents from the item table. It then
		// sends one batch deleting all the type's data documents, followed by a separate batch
		// deleting the type document. The documents are copied into a new list first because
		// dl.clear() empties the original at the end.
		deleteTypeAction = new Action() {
			@Override
			public void run() {

				IStructuredSelection selection = (IStructuredSelection) typetable
						.getSelection();
				if (selection.size() != 1)
					return;

				String type = (String) selection.getFirstElement();
				if (type == null)
					return;

				if (!MessageDialog
						.openConfirm(
								typetable.getTable().getShell(),
								"Delete",
								"Deleting the category causes elimination of items related to it. Delete anyway?"))
					return;

				ArrayList list = (ArrayList) typetable.getInput();
				list.remove(type);
				typetable.remove(type);

				DocumentList dl = DocumentList.removeType(type);
				ArrayList<Document> docs = new ArrayList(dl.getDocuments());

				ArrayList<Request> reqs = new ArrayList<Request>();
				ArrayList tblin = (ArrayList) tableview.getInput();
				for (int i = 0; i < docs.size(); i++) {
					Document doc = docs.get(i);
					tblin.remove(doc);
					tableview.remove(doc);
				}

				for (int i = 0; i < docs.size(); i++) {
					Document doc = docs.get(i);
					reqs.add(new Request(Request.CMD_DELDOCUMENT, doc, "data"));
				}

				FrameworkPlugin.getDefault().updateDocuments(
						reqs,
						TabulatorPlugin.getDefault().getBundle()
								.getSymbolicName());

				reqs.clear();
				reqs.add(new Request(Request.CMD_DELDOCUMENT, dl.getTypeDocument(), "type"));

				FrameworkPlugin.getDefault().updateDocuments(
						reqs,
						TabulatorPlugin.getDefault().getBundle()
								.getSymbolicName());

				dl.clear();
				dl = null;

			}
		};

		deleteTypeAction.setText("Delete");
		deleteTypeAction.setDescription("Delete selected category");

		// Asks for a new name prefilled with the current one and puts it at the same index in the
		// type list. A name already in the list returns early; this includes the unchanged name,
		// because it equals the selected type. The type document is renamed through DocumentList
		// and sent with OP_NAME. Stored data documents of the old type are queried and retyped.
		// The whole batch, type document included, is sent only when that query returns a list.
		renameTypeAction = new Action() {
			@Override
			public void run() {

				IStructuredSelection selection = (IStructuredSelection) typetable
						.getSelection();
				if (selection.size() != 1)
					return;

				String type = (String) selection.getFirstElement();
				if (type == null)
					return;

				InputDialog dlg = new InputDialog(typetable.getTable()
						.getShell(), "Rename", "Input new category name", type,
						null);
				if (dlg.open() != Window.OK)
					return;

				ArrayList list = (ArrayList) typetable.getInput();
				String nt = dlg.getValue();
				if (list.indexOf(nt) >= 0)
					return;
				int idx = list.indexOf(type);
				list.remove(type);
				list.add(idx, nt);

				ArrayList<Request> reqs = new ArrayList<Request>();

				DocumentList dl = DocumentList.getByType(type);
				dl.renameType(nt);

				Request req = new Request(Request.CMD_UPDDOCUMENT, Request.OP_NAME, dl.getTypeDocument(), "type");
				reqs.add(req);

				ArrayList<String> types = new ArrayList<String>();
				types.add(type);
				ArrayList<Document> docs = getAllDocumentsOfType(types);
				if (docs != null) {
					for (int i = 0; i < docs.size(); i++) {
						Document doc = docs.get(i);
						DataDomImpl.setType(doc, nt);
						req = new Request(Request.CMD_UPDDOCUMENT, doc, "data");
						reqs.add(req);
					}

					FrameworkPlugin.getDefault().updateDocuments(
							reqs,
							TabulatorPlugin.getDefault().getBundle()
									.getSymbolicName());
				}

				typetable.refresh();

			}
		};

		renameTypeAction.setText("Rename");
		renameTypeAction.setDescription("Rename selected category");

		// Clones the selected type, marks the clone as copyable and renamable, stores it, and
		// inserts its name just before the original, since add at idx shifts the original down.
		dupTypeAction = new Action() {
			@Override
			public void run() {

				IStructuredSelection selection = (IStructuredSelection) typetable
						.getSelection();
				if (selection.size() != 1)
					return;

				String type = (String) selection.getFirstElement();
				if (type == null)
					return;

				ArrayList<Request> list = new ArrayList<Request>();

				DocumentList newdl = DocumentList.cloneType(type);
				TypeDomImpl.setCopy(newdl.getTypeDocument(), true);
				TypeDomImpl.setRename(newdl.getTypeDocument(), true);

				Request req = new Request(Request.CMD_ADDDOCUMENT, newdl.getTypeDocument(), "type");
				list.add(req);

				FrameworkPlugin.getDefault().updateDocuments(
						list,
						TabulatorPlugin.getDefault().getBundle()
								.getSymbolicName());

				ArrayList tlist = (ArrayList) typetable.getInput();
				int idx = tlist.indexOf(type);
				tlist.add(idx,
						TypeDomImpl.getTypeName(newdl.getTypeDocument()));

				typetable.refresh(false);

			}
		};

		dupTypeAction.setText("Duplicate");
		dupTypeAction.setDescription("Duplicate selected category");

		// Uses the first type document whose copy flag is set as a template for a clone based on
		// "NewType". The name is read back from the clone rather than assumed. If no type has the
		// flag set, nothing is created.
		addTypeAction = new Action() {
			@Override
			public void run() {

				ArrayList<DocumentList> dls = DocumentList
						.getAllDocumentLists();
				for (int i = 0; i < dls.size(); i++) {

					Document tdoc = dls.get(i).getTypeDocument();
					if (TypeDomImpl.getCopy(tdoc) == true) {
						DocumentList newdl = DocumentList.cloneType(dls.get(i),
								"NewType");
						Document newtdoc = newdl.getTypeDocument();

						TypeDomImpl.setCopy(newtdoc, true);
						TypeDomImpl.setRename(newtdoc, true);

						ArrayList<Request> list = new ArrayList<Request>();

						Request req = new Request(Request.CMD_ADDDOCUMENT, newtdoc, "type");
						list.add(req);

						FrameworkPlugin.getDefault().updateDocuments(
								list,
								TabulatorPlugin.getDefault().getBundle()
										.getSymbolicName());

						ArrayList tlist = (ArrayList) typetable.getInput();
						tlist.add(TypeDomImpl.getTypeName(newtdoc));

						typetable.refresh(false);

						break;

					}

				}
			}
		};

		addTypeAction.setText("Create new category");
		addTypeAction.setDescription("Create a new category");

		// Action defined here can be refered inside anonymous functions.

		final Action itemClickAction = new Action() {
			public void run() {

				IStructuredSelection selection = (IStructuredSelection) tableview
						.getSelection();
				if (selection.size() == 0) {
					disableButtons();
					return;
				}

				if (selection.size() == 1) {

					Object obj = selection.getFirstElement();

					String path = FrameworkPlugin.getPathFromID(DomImpl.getID((Document) obj));
					if (path == null || path.length() == 0) {
						openFileAction.setEnabled(false);
						exportFileAction.setEnabled(false);
					} else {
						openFileAction.setEnabled(true);
						exportFileAction.setEnabled(true);
					}

					ArrayList<Document> docs = new ArrayList<Document>();
					docs.add((Document) obj);
					
					deleteItemAction.setEnabled(true);
					dupItemAction.setEnabled(true);
					editItemAction.setEnabled(true);
				}

				if (selection.size() > 1) {
					openFileAction.setEnabled(false);
					deleteItemAction.setEnabled(true);
					dupItemAction.setEnabled(false);
					editItemAction.setEnabled(false);
					exportFileAction.setEnabled(false);
				}

			}

		};

		// After confirmation, builds a delete request per selected document and removes each from
		// DocumentList and from the table input. It refreshes the type counts while keeping the
		// type selection, and selects the row that now sits at the old index. The requests are
		// sent last, so without a framework plugin the rows are removed locally and nothing is
		// sent.
		deleteItemAction = new Action() {
			@Override
			public void run() {

				if (!showConfirm("Delete?"))
					return;

				int curidx = tableview.getTable().getSelectionIndex();

				IStructuredSelection selection = (IStructuredSelection) tableview
						.getSelection();
				ArrayList<Request> reqs = new ArrayList<Request>();

				ArrayList tblin = (ArrayList) tableview.getInput();
				for (Iterator it = selection.iterator(); it.hasNext();) {
					Document doc = (Document) it.next();
					reqs.add(new Request(Request.CMD_DELDOCUMENT, doc, "data"));

					ArrayList<Document> l = new ArrayList<Document>();
					l.add(doc);
					DocumentList.removeDocuments(l);
					tblin.remove(doc);
				}

				StructuredSelection ss = (StructuredSelection) typetable
						.getSelection();
				typetable.refresh();
				if (!ss.isEmpty())
					typetable.setSelection(ss);

				tableview.refresh(false);

				// Example: deleting the last of five rows (index 4) leaves four, so the selection
				// moves to index 3. Emptying the table gives -1 and leaves no selection.
				if (curidx >= tblin.size())
					curidx = tblin.size() - 1;
				if (curidx >= 0) {
					tableview.setSelection(new StructuredSelection(tblin
							.get(curidx)));
				}

				FrameworkPlugin plugin = FrameworkPlugin.getDefault();
				if (plugin == null)
					return;
				plugin
						.updateDocuments(
								reqs,
								TabulatorPlugin.getDefault().getBundle()
										.getSymbolicName());

			}
		};

		deleteItemAction.setText("Delete");
		deleteItemAction.setToolTipText("Delete the selected items.");
		deleteItemAction.setImageDescriptor(PlatformUI.getWorkbench()
				.getSharedImages().getImageDescriptor(
						ISharedImages.IMG_TOOL_DELETE));

		// Copies the single selected document's attached file, or a whole directory, to a location
		// chosen in a save dialog. The dialog is filtered to the source extension when there is
		// one, and its default name is the stored original file name, or the base name of the path
		// when that is empty. Any copy failure is reported in an error dialog.
		exportFileAction = new Action() {
			@Override
			public void run() {

				IStructuredSelection sel = (IStructuredSelection) tableview
						.getSelection();
				if (sel.size() != 1)
					return;

				Document doc = (Document) sel.getFirstElement();

				String path = FrameworkPlugin.getPathFromID(DomImpl.getID(doc));

				String ext = FilenameUtils.getExtension(path);

				FileDialog fd = new FileDialog(tableview.getTable().getShell(),
						SWT.SAVE);
				if (ext.length() > 0)
					fd.setFilterExtensions(new String[] { FilenameUtils
							.getExtension(path) });
				String org1 = DataDomImpl.getFileName(doc);
				if (org1.length() == 0)
					org1 = FilenameUtils.getName(path);
				fd.setFileName(org1);

				String exppath = fd.open();
				if (exppath == null)
					return;

				File srcf = new File(path);
				File dstf = new File(exppath);

				try {
					if (srcf.isDirectory()) {
						FileUtils.copyDirectory(srcf, dstf);
					} else
						FileUtils.copyFile(srcf, dstf);
				} catch (Exception e) {
					MessageDialog.openError(tableview.getTable().getShell(),
							"Error", "Cannot export the file.");
				}

			}
		};

		exportFileAction.setText("Export File");
		exportFileAction.setToolTipText("Export the resource file.");

		// Reloads every data document into DocumentList, switches to the all-items layout, and
		// shows either the documents of the selected types or all of them. The type table is
		// refreshed so the counts match the reload.
		syncAction = new Action() {
			@Override
			public void run() {

				ArrayList<Document> docs = getAllDocumentsOfType(null);
				if (docs != null) {
					DocumentList.clearAll();
					DocumentList.addDocuments(docs);

				}

				IStructuredSelection sel = (IStructuredSelection) typetable
						.getSelection();

				ArrayList<String> list = new ArrayList<String>();
				if (sel.size() > 0) {
					list.addAll(sel.toList());
				}

				tableview.setInput(null);
				prepareTableForAll();

				if (list.size() > 0)
					tableview.setInput(DocumentList.getDocumentsByTypes(list));
				else
					tableview.setInput(DocumentList.getAll());

				typetable.refresh();

			}
		};

		syncAction.setText("Synchronize");
		syncAction.setToolTipText("Show all items.");
		syncAction.setImageDescriptor(TabulatorPlugin
				.getImageDescriptor("icons/synchronize.gif"));

		// Duplicates only the first selected document. The clone is sent as an add request,
		// registered in DocumentList, and inserted just before the original in the table input.
		// The type table is refreshed because the count changes.
		dupItemAction = new Action() {
			@Override
			public void run() {

				IStructuredSelection selection = (IStructuredSelection) tableview
						.getSelection();
				if (selection.size() == 0)
					return;

				Document doc = (Document) selection.getFirstElement();
				if (doc == null)
					return;

				ArrayList<Request> list = new ArrayList<Request>();

				Document newdoc = DomImpl.cloneDocument(doc);

				Request req = new Request(Request.CMD_ADDDOCUMENT, newdoc, "data");
				list.add(req);

				FrameworkPlugin.getDefault().updateDocuments(
						list,
						TabulatorPlugin.getDefault().getBundle()
								.getSymbolicName());

				ArrayList<Document> dl = new ArrayList<Document>();
				dl.add(newdoc);
				DocumentList.addDocuments(dl);

				typetable.refresh();

				ArrayList tblin = (ArrayList) tableview.getInput();
				int idx = tblin.indexOf(doc);
				tblin.add(idx, newdoc);
				tableview.refresh(true);

			}
		};

		dupItemAction.setText("Duplicate");
		dupItemAction.setToolTipText("Duplicate the selected item.");
		dupItemAction.setImageDescriptor(TabulatorPlugin
				.getImageDescriptor("icons/duplicate.gif"));

		openFileAction = new Action() {
			@Override
			public void run() {

				IStructuredSelection selection = (IStructuredSelection) tableview
						.getSelection();
				if (selection.size() == 0)
					return;

				Document doc = (Document) selection.getFirstElement();
				if (doc == null)
					return;

				FileLauncher.LaunchFile(doc);

			}
		};

		openFileAction.setText("Open");
		openFileAction.setToolTipText("Open the resource file.");
		openFileAction.setImageDescriptor(TabulatorPlugin
				.getImageDescriptor("icons/openfile.gif"));

		// Opens the metadata dialog registered for the document's type, found through the plugin
		// ID on the type document. If the type has no plugin ID or no plugin is found, nothing
		// happens. When the dialog returns OK with a changed type, the document moves between the
		// two DocumentLists and the new type is selected, which rebuilds the table for that type.
		editItemAction = new Action() {
			@Override
			public void run() {

				IStructuredSelection selection = (IStructuredSelection) tableview
						.getSelection();
				if (selection.size() == 0)
					return;

				Document doc = (Document) selection.getFirstElement();
				if (doc == null)
					return;

				DocumentList dl = DocumentList.getByType(DataDomImpl
						.getType(doc));
				Document tdoc = dl.getTypeDocument();

				String pluginid = TypeDomImpl.getPluginID(tdoc);
				if (pluginid != null && pluginid.length() > 0) {

					IConciergeDialog plugin = FrameworkPlugin
							.getDialogPlugin(pluginid);
					if (plugin == null)
						return;

					String ot = DataDomImpl.getType(doc);

					ConciergeDialog dlg = plugin.getDialog(tableview.getTable()
							.getShell(), 0);
					dlg.setDocument(doc, TabulatorPlugin.getDefault()
							.getBundle().getSymbolicName());

					if (dlg.open() == Window.OK) {
						String nt = DataDomImpl.getType(doc);
						if (!nt.equals(ot)) {
							dl.remove(doc);
							DocumentList.getByType(nt).add(doc);
							typetable.refresh();
							typetable.setSelection(new StructuredSelection(nt));
						}

						tableview.refresh();
						tableview
								.setSelection(new StructuredSelection(doc));
					}

				}

			}
		};

		editItemAction.setText("Edit");
		editItemAction.setToolTipText("Edit the metadata.");
		editItemAction.setImageDescriptor(TabulatorPlugin
				.getImageDescriptor("icons/editmetadata.gif"));

		// Exports every selected document together through one save dialog.
		exportItemAction = new Action() {
			@Override
			public void run() {

				IStructuredSelection selection = (IStructuredSelection) tableview
						.getSelection();
				if (selection.size() == 0)
					return;

				ArrayList<Document> docs = new ArrayList<Document>();
				for (Iterator it = selection.iterator(); it.hasNext();) {
					Document doc = (Document) it.next();
					docs.add(doc);
				}

				XMLWriter.ExportDataDocumentWithSaveDialog(docs, tableview.getControl().getShell());

			}
		};

		exportItemAction.setText("Export Metadata");
		exportItemAction.setToolTipText("Export the metadata.");
		exportItemAction.setImageDescriptor(PlatformUI.getWorkbench()
				.getSharedImages().getImageDescriptor(
						ISharedImages.IMG_ETOOL_EXPORT_WIZ));

		// Imports only files whose extension is "xml", in any case, and adds each resulting
		// document to DocumentList. It then rebuilds the table the same way as synchronize, but
		// without re-querying the store.
		importItemAction = new Action() {
			@Override
			public void run() {
				
				String[] filenames = XMLReader.openFilesDialog(tableview.getControl().getShell());

				if (filenames != null) {
					ArrayList<Document> al = new ArrayList<Document>();

					for (int i = 0; i < filenames.length; i++) {
						String extension = FilenameUtils.getExtension(filenames[i]);
						if (extension.equalsIgnoreCase("xml")) {
							Document doc = XMLReader.ImportXMLFileToConciergeDatabase(
									new File(filenames[i]), tableview.getControl().getShell(),
											TabulatorPlugin.getDefault().getBundle().getSymbolicName());
							al.add(doc);
						}
					}

					if (al.size() > 0) {

						DocumentList.addDocuments(al);

						IStructuredSelection sel = (IStructuredSelection) typetable
								.getSelection();

						ArrayList<String> list = new ArrayList<String>();
						if (sel.size() > 0) {
							list.addAll(sel.toList());
						}

						tableview.setInput(null);
						prepareTableForAll();

						if (list.size() > 0)
							tableview.setInput(DocumentList
									.getDocumentsByTypes(list));
						else
							tableview.setInput(DocumentList.getAll());

						typetable.refresh();

					}

				}

			}

		};

		importItemAction.setText("Import Metadata");
		importItemAction.setToolTipText("Import the metadata.");
		importItemAction.setImageDescriptor(PlatformUI.getWorkbench()
				.getSharedImages().getImageDescriptor(
						ISharedImages.IMG_ETOOL_IMPORT_WIZ));

		tableview.addSelectionChangedListener(new ISelectionChangedListener() {

			public void selectionChanged(SelectionChangedEvent e) {
				// Routes every selection change to itemClickAction so action enablement always
				// follows the selection.
				itemClickAction.run();

			}

		});

		tableview.getTable().addMouseListener(new MouseListener() {

			// A double click over the File column opens the attached file, and anywhere else edits
			// the metadata. The position used is the last recorded x plus the horizontal scroll
			// offset.
			public void mouseDoubleClick(MouseEvent e) {
				if (inFileColumn(currentx
						+ tableview.getTable().getHorizontalBar()
								.getSelection()))
					openFileAction.run();
				else
					editItemAction.run();
			}

			public void mouseDown(MouseEvent e) {
				currentx = e.x;
			}

			public void mouseUp(MouseEvent e) {
				currentx = e.x;
			}

		});

		// Switches to the hand cursor and shows a hint while the pointer is over the File column,
		// and restores the arrow elsewhere.
		tableview.getTable().addMouseMoveListener(new MouseMoveListener() {

			public void mouseMove(MouseEvent e) {
				currentx = e.x;
				if (inFileColumn(currentx
						+ tableview.getTable().getHorizontalBar()
								.getSelection())) {
					tableview.getTable().setCursor(fileCursor);
					showMessageOnStatusLine("Double click here to open this file.");
				} else {
					tableview.getTable().setCursor(normalCursor);
					showMessageOnStatusLine("");
				}
			}

		});

		tableview.getTable().addFocusListener(new FocusListener() {

			public void focusGained(FocusEvent e) {
			}

			public void focusLost(FocusEvent e) {
				
				// Writes the layout back only after a user resize or move, once focus leaves the
				// table, so dragging a column edge does not send a store update for every pixel.
				if (!iscolumnupdate) return;
				
				FrameworkPlugin plugin = FrameworkPlugin.getDefault();
				if (plugin == null)
					return;

				ArrayList<Request> list = new ArrayList<Request>();

				ArrayList tdocs = DocumentList.getAllTypeDocuments();
				for (int i = 0; i < tdocs.size(); i++) {
					Request req = new Request(Request.CMD_UPDDOCUMENT, (Document)tdocs.get(i), "type");
					// Options 8 marks a layout-only update. Update treats (options & 7) != 0 as a
					// type change, and 8 & 7 is 0, so other views receiving this batch do not
					// reload their type lists.
					req.options = 8;
					list.add(req);
				}

				plugin.updateDocuments(list,TabulatorPlugin.getDefault().getBundle()
						.getSymbolicName());

				iscolumnupdate = false;
				
			}

		});

		Transfer[] transferTypes = null;

		DataDomTransfer dataDomTransfer = DataDomTransfer.getInstance();
		TextTransfer textTransfer = TextTransfer.getInstance();
		RTFTransfer rtfTransfer = RTFTransfer.getInstance();

		// Items drag out as documents, RTF or plain text. The type list drags its own selection
		// for reordering, and accepts dropped files, a type being reordered, or dragged documents.
		transferTypes = new Transfer[] { dataDomTransfer, rtfTransfer,
				textTransfer };

		tableview.addDragSupport(DND.DROP_COPY | DND.DROP_MOVE, transferTypes,
				new DragTableAdapter());
		typetable.addDragSupport(DND.DROP_DEFAULT | DND.DROP_MOVE | DND.DROP_COPY,
				new Transfer[] { LocalSelectionTransfer.getTransfer() },
				new DragTypeAdapter());
		typetable.addDropSupport(DND.DROP_DEFAULT | DND.DROP_MOVE | DND.DROP_COPY,
				new Transfer[] { FileTransfer.getInstance(),
						LocalSelectionTransfer.getTransfer(),
						DataDomTransfer.getInstance() },
				new TypeTableDropListener());

		hookContextMenu();
		contributeToActionBars();

		disableButtons();

	}
	
	private boolean showConfirm(String message) {

		return MessageDialog.openConfirm(tableview.getTable().getShell(),
				"Tabulator", message);
	}

	// Quotes a value as an XPath string literal, using concat() when it holds both quote kinds.
	private static String xpathLiteral(String value) {
		// Example: O'Brien has an apostrophe and no double quote, so it becomes "O'Brien". The
		// value a'b"c has both kinds and becomes concat('a', "'", 'b"c'). String.valueOf turns
		// null into the text "null".
		String s = String.valueOf(value);
		if (s.indexOf('\'') < 0)
			return "'" + s + "'";
		if (s.indexOf('"') < 0)
			return "\"" + s + "\"";
		return "concat('" + s.replace("'", "', \"'\", '") + "')";
	}

	/**
	 * Marks each element column INTTYPE when every document's displayed value, trimmed, parses as
	 * an Integer, and STRTYPE otherwise. Columns without a parser or element are always STRTYPE.
	 * Example: values "12" and " 7 " give INTTYPE, while "12" and "n/a" give STRTYPE, and the
	 * check stops at the first failure. An empty list returns early and leaves the previous marks.
	 */
	private void setSortType(ArrayList<Document> docs) {
		
		if (docs.size() == 0) return;
		
		TableColumn[] tcs = tableview.getTable().getColumns();
		for (int i = 0; i < tcs.length; i++) {
			ITypeParser parser = (ITypeParser)tcs[i].getData("parser");
			Element elem = (Element)tcs[i].getData("element");
			
			boolean isint = true;
			if (parser != null && elem != null) {
				
				String title = tcs[i].getText();
				
				for (int j = 0; j < docs.size() && isint; j++) {
					Element delem = DataDomImpl.getElement(docs.get(j), title);
					String val = parser.getViewForm(delem);
					try {
						Integer.valueOf(val.trim());
					}
					catch (Exception e) {
						isint = false;
					}
				}
			}
			else
				isint = false;

			tcs[i].setData("sorttype", (isint) ? TabulatorConstants.INTTYPE:TabulatorConstants.STRTYPE);
			
		}
		
	}
		
	/**
	 * Replaces DocumentList with the given documents. When all of them share one type that
	 * DocumentList knows, the table is built for that type; mixed or unknown types get the
	 * all-items layout. An empty list keeps the current columns. Sort types are computed only in
	 * the single-type case, and the table then shows every document in DocumentList.
	 */
	@Override
	public void setDocuments(ArrayList<Document> docs) {

		tableview.setInput(null);

		DocumentList.clearAll();
		DocumentList.addDocuments(docs);

		boolean thesame = true;
		if (docs.size() > 0) {
			String type = DataDomImpl.getType(docs.get(0));
			for (int i = 0; i < docs.size(); i++)
				if (type.compareTo(DataDomImpl.getType(docs.get(i))) != 0) {
					thesame = false;
					break;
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

	public void setFocus() {

		tableview.getTable().setFocus();

	}

	public void clear() {

	}

	@SuppressWarnings("unchecked")
	public void Update(ArrayList<Request> requests, Object sender) {

		// Batches sent by this view carry its bundle name as sender and are already applied
		// locally, so they are skipped.
		if (sender.equals(TabulatorPlugin.getDefault().getBundle()
				.getSymbolicName()))
			return;

		boolean typeupd = false;
		ArrayList<Document> updlist = new ArrayList<Document>();
		ArrayList<Document> dellist = new ArrayList<Document>();
		for (int i = 0; i < requests.size(); i++) {
			Request req = requests.get(i);
			// The first type-collection request that adds, deletes or sets any of the low three
			// option bits marks the type list for reload. Every other request goes to the else
			// branch, which collects data deletions in dellist and data adds and updates in
			// updlist; type requests there are ignored.
			if (!typeupd
					&& (req.command == Request.CMD_ADDDOCUMENT
							|| req.command == Request.CMD_DELDOCUMENT || (req.options & 7) != 0)
					&& req.collection
							.compareTo("type") == 0)
				typeupd = true;
			else {
				if (req.command == Request.CMD_DELDOCUMENT
						&& req.collection
								.compareTo("data") == 0)
					dellist.add((Document) req.data);
				if ((req.command == Request.CMD_UPDDOCUMENT || req.command == Request.CMD_ADDDOCUMENT)
						&& req.collection.equals("data"))
					updlist.add((Document) req.data);
			}
		}

		// Reloads the type list while keeping the item table's input object. The previous row
		// index is reselected when it still exists, and otherwise the first row is selected.
		if (typeupd) {

			Table table = typetable.getTable();
			int sel = table.getSelectionIndex();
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

		// Removes deleted documents from DocumentList and from the current input list, renews the
		// column parsers, and resizes the type column to the left pane's share minus 10 pixels.
		// Example: an 800-pixel sash with weights 25/75 gives 190.
		if (dellist.size() > 0) {

			ArrayList list = (ArrayList) tableview.getInput();
			tableview.setInput(null);

			DocumentList.removeDocuments(dellist);

			for (int j = 0; j < dellist.size(); j++) {
				Document doc = dellist.get(j);
				list.remove(doc);
			}

			refreshcolumn();
			
			SashForm ctrl = sashform;
			int[] weights = ctrl.getWeights();
			Point sz = ctrl.getSize();
			typetable.getTable().getColumn(0).setWidth(
					sz.x * weights[0] / (weights[0] + weights[1]) - 10);

			typetable.refresh();

			setSortType(list);
			tableview.setInput(list);

		}

		// Collects the distinct types of the changed documents and reloads only those types'
		// documents, which replace all of DocumentList. The table is rebuilt in the all-items
		// layout and the changed documents are selected.
		if (updlist.size() > 0) {

			ArrayList<String> list = new ArrayList<String>();
			for (int j = 0; j < updlist.size(); j++) {
				Document udoc = updlist.get(j);
				String ut = DataDomImpl.getType(udoc);
				if (!list.contains(ut))
					list.add(ut);
			}

			ArrayList<Document> docs = getAllDocumentsOfType(list);
			if (docs != null) {
				DocumentList.clearAll();
				DocumentList.addDocuments(docs);
			}

			tableview.setInput(null);
			prepareTableForAll();
			tableview.setInput(DocumentList.getAll());

			StructuredSelection sel = new StructuredSelection(updlist.toArray());
			tableview.setSelection(sel);

			typetable.refresh();

		}

	}

	private ArrayList<Document> getAllDocumentsOfType(ArrayList<String> types) {

		FrameworkPlugin plugin = FrameworkPlugin.getDefault();
		if (plugin == null)
			return null;

		String xpath = "/data";
		if (types != null && types.size() > 0) {

			xpath += "[";

			for (int i = 0; i < types.size(); i++) {
				if (i >= 1)
					xpath += " or ";
				xpath += "@name=" + xpathLiteral(types.get(i));
			}

			xpath += "]";

		}

		Request req = new Request(Request.CMD_XPATHQUERY, xpath, "data");

		return plugin.getDocumentsOfQuery(req);

	}

	/**
	 * Returns the input list's elements as an array. It serves both the type list and any
	 * ArrayList input.
	 */
	private class TypeContentProvider implements IStructuredContentProvider {

		public TypeContentProvider() {
		}

		public void dispose() {
		}

		public Object[] getElements(Object dataset) {

			return ((ArrayList) dataset).toArray();

		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}

	}

	/**
	 * Item content: the ArrayList<Document> input becomes the row array in list order, which is
	 * how in-place sorting and insertion show up.
	 */
	private class ItemContentProvider implements IStructuredContentProvider {

		public ItemContentProvider() {
		}

		public void dispose() {
		}

		public Object[] getElements(Object dataset) {

			return ((ArrayList) dataset).toArray();

		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}

	}

	private class TypeLabelProvider implements ITableLabelProvider {

		public TypeLabelProvider() {
		}

		public boolean isLabelProperty(Object object, String property) {
			return false;
		}

		public void dispose() {
		}

		/**
		 * The type's icon is built from its type document on first use and cached on the
		 * DocumentList, so later calls reuse it.
		 */
		public Image getColumnImage(Object object, int index) {

			DocumentList dl = DocumentList.getByType((String) object);

			Document tdoc = dl.getTypeDocument();
			Image img = dl.getImage();
			if (img == null) {
				img = TypeDomImpl.getImage(tdoc, typetable.getTable()
						.getDisplay());
				dl.setImage(img);
			}

			return img;

		}

		public String getColumnText(Object object, int index) {
			String type = (String) object;
			DocumentList dl = DocumentList.getByType(type);
			// Produces "Name  (count)" with two spaces. The drop handler in TypeTableDropListener
			// parses this exact format back into the type name.
			return type + "  (" + dl.getCount() + ")";
		}

		public void removeListener(ILabelProviderListener listener) {
		}

		public void addListener(ILabelProviderListener listener) {
		}

	}

	/**
	 * Renders rows by dispatching on the column header text rather than the index, so it works
	 * whatever order the columns are in. Each instance creates its own attachment icons and
	 * disposes them when the viewer replaces or drops the provider. The no-file icon is null when
	 * SystemUtil reports OS type 0.
	 */
	private class ItemLabelProvider implements ITableLabelProvider, ITableColorProvider {

		private Image fileicon = TabulatorPlugin.getImageDescriptor(
				"icons/attached.png").createImage();

		private Image nofileicon = SystemUtil.GetOSType() == 0 ? null : TabulatorPlugin
				.getImageDescriptor("icons/noattached.png").createImage();
		
		public boolean isLabelProperty(Object object, String property) {
			return false;
		}

		public String getColumnText(Object object, int index) {

			Document doc = (Document) object;

			Table table = tableview.getTable();
			TableColumn tc = table.getColumn(index);
			String title = tc.getText();
			if (title.compareTo("Created") == 0)
				return new Date(DomImpl.getCreatedTime(doc)).toString();
			else if (title.compareTo("Last Modified") == 0) {
				return new Date(DomImpl.getLastModifiedTime(doc))
						.toString();
			} else if (title.compareTo("File") == 0) {
				// Returns null text when the framework has no path for the document's ID.
				// Otherwise it shows the stored original file name, or the base name of the path
				// when that is empty.
				String fname = FrameworkPlugin.getPathFromID(DomImpl.getID((Document) object));
				if (fname == null)
					return null;
				String oname = DataDomImpl.getFileName((Document)object);
				return (oname.length() == 0) ? FilenameUtils.getName(fname):oname;
			} else {

				ITypeParser parser = (ITypeParser) tc.getData("parser");
				Element delem = DataDomImpl.getElement(doc, title);
				// Element columns look up the document element named like the header and render it
				// with the column's parser. A missing element shows as empty text.
				return (delem != null) ? parser.getViewForm(delem):"";

			}

		}

		public Image getColumnImage(Object object, int index) {

			TableColumn tc = tableview.getTable().getColumn(index);
			String title = tc.getText();
			if (title.compareTo("File") != 0)
				return null;

			String p = FrameworkPlugin.getPathFromID(DomImpl.getID((Document) object));
			
			// The File column shows one icon when the framework has a path for the document and
			// the other when it does not. Every other column has no image.
			return (p == null) ? nofileicon:fileicon;

		}

		public void removeListener(ILabelProviderListener listener) {
		}

		public void addListener(ILabelProviderListener listener) {
		}

		public void dispose() {
			fileicon.dispose();
			if (nofileicon != null)
				nofileicon.dispose();
		}

		public Color getForeground(Object element, int columnIndex) {
			return null;
		}

		public Color getBackground(Object element, int columnIndex) {
			return null;
		}
		
	}

	/**
	 * Labels the fixed all-items columns by title, and any title not matched falls through to the
	 * document's full text, which is how the Content column is filled.
	 */
	private class AllItemLabelProvider extends ItemLabelProvider {

		@Override
		public String getColumnText(Object object, int index) {

			Document doc = (Document) object;

			Table table = tableview.getTable();
			String title = table.getColumn(index).getText();
			if (title.compareTo("Path") == 0)
				return DataDomImpl.getFilePath(doc);
			else if (title.compareTo("ID") == 0)
				return String.valueOf(DomImpl.getID(doc));
			else if (title.compareTo("Type") == 0) {
				return DataDomImpl.getType(doc);
			} else if (title.compareTo("Created") == 0)
				return new Date(DomImpl.getID(doc)).toString();
			else if (title.compareTo("Last Modified") == 0) {
				return new Date(DomImpl.getLastModifiedTime(doc))
						.toString();
			} else if (title.compareTo("File") == 0) {
				String fname = FrameworkPlugin.getPathFromID(DomImpl.getID((Document) object));
				if (fname == null)
					return null;
				String oname = DataDomImpl.getFileName((Document)object);
				return (oname.length() == 0) ? FilenameUtils.getName(fname):oname;
			}

			return DomImpl.getAllText(doc);

		}

	}

	/**
	 * Takes a snapshot of the selected documents when a drag starts and clears it when the drag
	 * finishes. For each transfer the drop target requests, it supplies the document array, one
	 * plain-text line per document, RTF, or HTML. When nothing was selected, no data is set.
	 */
	private class DragTableAdapter extends DragSourceAdapter {

		private Document[] docs = null;

		@Override
		public void dragSetData(DragSourceEvent e) {

			if (docs == null)
				return;
			if (DataDomTransfer.getInstance().isSupportedType(e.dataType)) {
				if (docs != null)
					e.data = docs;
			} else if (TextTransfer.getInstance().isSupportedType(e.dataType)) {
				StringBuffer strBuf = new StringBuffer();

				for (int i = 0; i < docs.length; i++) {
					Document datadoc = docs[i];
					strBuf.append(ReferenceFormatDomImpl
							.getNewPlainText(datadoc));
					strBuf.append("\n"); //$NON-NLS-1$
				}
				if (strBuf.length() > 0) {
					e.data = strBuf.toString();
				}
			} else if (RTFTransfer.getInstance().isSupportedType(e.dataType)) {
				String rtfStr;

				rtfStr = ReferenceFormatDomImpl.getNewRTFText(docs);
				if (rtfStr.length() > 0) {
					e.data = rtfStr;
				}
			} else if (HTMLTransfer.getInstance().isSupportedType(e.dataType)) {
				String htmlStr;

				htmlStr = ReferenceFormatDomImpl.getNewHTMLText(docs);
				if (htmlStr.length() > 0) {
					e.data = htmlStr;
				}

			}

		}

		@Override
		public void dragStart(DragSourceEvent e) {

			docs = null;
			IStructuredSelection selection = (IStructuredSelection) tableview
					.getSelection();
			if (selection != null && selection.size() > 0) {
				Object[] obj = selection.toArray();
				docs = new Document[obj.length];
				for (int i = 0; i < obj.length; i++)
					docs[i] = (Document) obj[i];
			}
			e.doit = true;

		}

		@Override
		public void dragFinished(DragSourceEvent e) {
			docs = null;
		}

	}

	/**
	 * Imports dropped .xml files, in any case, into the store and DocumentList, then rebuilds the
	 * item table in the all-items layout filtered by the selected types.
	 */
	private class TableDropListener extends DropTargetAdapter {

		@Override
		public void drop(DropTargetEvent e) {

			if (FileTransfer.getInstance().isSupportedType(e.currentDataType)) {

				String[] filepath = (String[]) e.data;
				
				if (filepath != null) {
					ArrayList<Document> al = new ArrayList<Document>();

					for (int i = 0; i < filepath.length; i++) {
						String extension = FilenameUtils.getExtension(filepath[i]);
						if (extension.equalsIgnoreCase("xml")) {
							Document newDoc = XMLReader.ImportXMLFileToConciergeDatabase(
									new File(filepath[i]), TabulatorPlugin.getDefault().getBundle().getSymbolicName());
							al.add(newDoc);
						}
					}

					if (al.size() > 0) {

						DocumentList.addDocuments(al);

						IStructuredSelection sel = (IStructuredSelection) typetable
								.getSelection();

						ArrayList<String> list = new ArrayList<String>();
						if (sel.size() > 0) {
							list.addAll(sel.toList());
						}

						tableview.setInput(null);
						prepareTableForAll();

						if (list.size() > 0)
							tableview.setInput(DocumentList
									.getDocumentsByTypes(list));
						else
							tableview.setInput(DocumentList.getAll());

						typetable.refresh();

					}

				}

			}

		}

	}

	/**
	 * Allows dragging only when exactly one type is selected, and publishes that selection through
	 * LocalSelectionTransfer so the type table's drop handler can reorder it.
	 */
	private class DragTypeAdapter extends DragSourceAdapter {

		IStructuredSelection selection = null;

		@Override
		public void dragSetData(DragSourceEvent e) {
			if (LocalSelectionTransfer.getTransfer().isSupportedType(
					e.dataType)) {
				LocalSelectionTransfer.getTransfer().setSelection(selection);
			}
		}

		@Override
		public void dragStart(DragSourceEvent e) {

			selection = (IStructuredSelection) typetable.getSelection();
			if (selection.size() != 1) {
				selection = null;
				e.doit = false;
				return;
			}
			e.doit = true;
		}

		@Override
		public void dragFinished(DragSourceEvent e) {
		}

	}

	private class TypeTableDropListener extends DropTargetAdapter {

		@Override
		public void dragEnter(DropTargetEvent e) {
			// Dropped files default to a copy and a dragged type to a move. Other data keeps the
			// platform's default operation.
			if (FileTransfer.getInstance().isSupportedType(e.currentDataType)) {
				e.detail = DND.DROP_COPY;
				return;
			} else if (LocalSelectionTransfer.getTransfer().isSupportedType(
					e.currentDataType)) {
				e.detail = DND.DROP_MOVE;
				return;
			}
		}

		@Override
		public void drop(DropTargetEvent e) {

			if (LocalSelectionTransfer.getTransfer().isSupportedType(
					e.currentDataType)) {
				// Reorders types: the dragged name is removed, then inserted at the target's index
				// measured before the removal. Example: in [A, B, C], dropping C on A gives [C, A,
				// B], and dropping A on C gives [B, C, A]. Dropping on empty space does nothing.
				String oldp = (String) ((IStructuredSelection) LocalSelectionTransfer
						.getTransfer().getSelection()).getFirstElement();
				if (e.item == null)
					return;
				String newp = (String) ((TableItem) e.item).getData();

				ArrayList<String> list = (ArrayList) typetable.getInput();
				int nidx = list.indexOf(newp);
				list.remove(oldp);
				list.add(nidx, oldp);

				typetable.refresh();

				return;
			}

			if (FileTransfer.getInstance().isSupportedType(e.currentDataType)) {

				if (e.item == null)
					return;

				// Recovers the type name from the row text "Name  (count)": split on spaces, drop
				// the last token (the count) and rejoin the non-empty middle tokens. Example: "My
				// Type  (3)" splits to [My, Type, "", (3)] and yields "My Type". Runs of spaces
				// inside a name come back as a single space.
				String type = ((TableItem) e.item).getText();
				String[] spt = type.split(" ");
				type = spt[0];
				for (int i = 1; i < spt.length - 1; i++)
					if (spt[i].length() > 0)
						type += " " + spt[i];
				Document tdoc = DocumentList.getByType(type)
						.getTypeDocument();
				ArrayList<Document> input = new ArrayList<Document>();

				String[] files = (String[]) e.data;

				String pluginid = TypeDomImpl.getPluginID(tdoc);
				if (pluginid != null && pluginid.length() > 0) {

					IConciergeDialog plugin = FrameworkPlugin
							.getDialogPlugin(pluginid);
					if (plugin == null)
						return;

					// Opens the type's metadata dialog once per dropped file, each time with a new
					// document built from the type document and holding that file path. Only
					// documents confirmed with OK are kept. The table then switches to the first
					// kept document's type, since the dialog may have changed it.
					for (int i = 0; i < files.length; i++) {

						Document mdoc = DataDomImpl.createDocument(tdoc);
						DataDomImpl.setFilePath(mdoc, files[i]);

						ConciergeDialog dlg = plugin.getDialog(tableview
								.getTable().getShell(), 0);
						dlg.setDocument(mdoc, TabulatorPlugin.getDefault()
								.getBundle().getSymbolicName());

						int ret = dlg.open();
						if (ret == Window.OK)
							input.add(mdoc);

					}

					if (input.size() > 0) {

						type = DataDomImpl.getType(input.get(0));

						DocumentList.addDocuments(input);

						tableview.setInput(null);
						DocumentList dl = DocumentList.getByType(type);
						prepareTableForType(dl.getTypeDocument());
						tableview.setInput(dl.getDocuments());
						typetable.refresh(type);
						typetable.setSelection(new StructuredSelection(type));
						StructuredSelection sel = new StructuredSelection(input
								.toArray());
						tableview.setSelection(sel);
					}

				}

				return;
			}

			if (DataDomTransfer.getInstance().isSupportedType(e.currentDataType)) {
				
				if (e.item == null)
					return;
				String type = ((TableItem) e.item).getText();
				String[] spt = type.split(" ");
				type = spt[0];
				for (int i = 1; i < spt.length - 1; i++)
					if (spt[i].length() > 0)
						type += " " + spt[i];
				Document tdoc = DocumentList.getByType(type)
						.getTypeDocument();
				
				// Moving documents requires the target type to allow copies, and each document's
				// current type must allow them too. Documents already in the target type are
				// skipped. When only some documents can move, the moved ones are still updated and
				// sent, and a warning is shown.
				if (TypeDomImpl.getCopy(tdoc) == false) {
					MessageDialog.openError(typetable.getTable()
							.getShell(), "Error",
							"Cannot move the item to this type.");
					return;
				}

				ArrayList<Request> list = new ArrayList<Request>();

				Document[] docs = (Document[]) e.data;

				for (int i = 0; i < docs.length; i++) {

					String dt = DataDomImpl.getType(docs[i]);
					if (TypeDomImpl.getCopy(DocumentList.getByType(dt)
							.getTypeDocument())
							&& !dt.equals(type)) {

						DocumentList.getByType(dt).remove(docs[i]);

						DataDomImpl.setType(docs[i], type);

						DocumentList.getByType(type).add(docs[i]);

						Request req = new Request(Request.CMD_UPDDOCUMENT, docs[i], "data");
						list.add(req);

					}

				}

				if (list.size() == 0) {
					MessageDialog.openError(typetable.getTable()
							.getShell(), "Error",
							"Cannot move the item to this type.");
					return;
				}

				if (list.size() != docs.length) {
					MessageDialog.openError(typetable.getTable()
							.getShell(), "Error",
							"Some items cannot be moved to this type.");
				}

				FrameworkPlugin.getDefault().updateDocuments(
						list,
						TabulatorPlugin.getDefault().getBundle()
								.getSymbolicName());

				DocumentList dl = DocumentList.getByType(type);

				tableview.setInput(dl.getDocuments());
				typetable.refresh();
				typetable.setSelection(new StructuredSelection(type));
				StructuredSelection sel = new StructuredSelection(docs);
				tableview.setSelection(sel);

				
			}

		}
	}
}
