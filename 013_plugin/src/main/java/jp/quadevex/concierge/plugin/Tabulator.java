/*
 * An Eclipse view part that shows database documents in a table (InternalTabulator) under an index
 * pane (InternalIndexer), the two stacked in a vertical sash that can collapse the index pane. The
 * document set comes from one of two sources: an XPath query held in xpath, or an explicit list
 * held in documents. Each setDocuments overload clears the other source. createPartControl
 * restores the sash weights, the title and that source from the memento that init stored, and
 * saveState writes them back. Table selection decides which actions are enabled, and hovering over
 * the file column shows a preview tooltip. A listener on the "data" collection applies added,
 * deleted and updated documents to what the table shows.
 */
package jp.quadevex.concierge.plugin;

import java.io.File;
import java.util.ArrayList;

import jp.quadevex.concierge.event.CCGUpdateEvent;
import jp.quadevex.concierge.event.CCGUpdateThread;
import jp.quadevex.concierge.event.ICCGUpdateListener;
import jp.quadevex.concierge.framework.ConciergeViewPart;
import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.framework.Request;
import jp.quadevex.concierge.mdocument.DataDomImpl;
import jp.quadevex.concierge.mdocument.DomImpl;
import jp.quadevex.concierge.plugin.tabulator.InternalTabulator;
import jp.quadevex.concierge.plugin.tabulator.actions.DeleteItemAction;
import jp.quadevex.concierge.plugin.tabulator.actions.EditItemAction;
import jp.quadevex.concierge.plugin.tabulator.actions.ExpandAction;
import jp.quadevex.concierge.plugin.tabulator.actions.ExportFileAction;
import jp.quadevex.concierge.plugin.tabulator.actions.ExportItemAction;
import jp.quadevex.concierge.plugin.tabulator.actions.MailAction;
import jp.quadevex.concierge.plugin.tabulator.actions.OpenFileAction;
import jp.quadevex.concierge.plugin.tabulator.actions.ShowAllAction;
import jp.quadevex.concierge.plugin.tabulator.actions.ShowPathAction;
import jp.quadevex.concierge.plugin.tabulator.actions.SyncAction;
import jp.quadevex.concierge.plugin.tabulator.indexer.InternalIndexer;
import jp.quadevex.concierge.util.CCGFileUtils;
import jp.quadevex.concierge.util.GraphicUtil;
import jp.quadevex.concierge.widget.BrowserToolTip;
import jp.quadevex.concierge.widget.CCGToolTip;
import jp.quadevex.concierge.widget.ImageToolTip;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.w3c.dom.Document;

public class Tabulator extends ConciergeViewPart
{
    /**
     * Stored by init and read later in createPartControl. If it is null, the reads there throw and
     * fall into their catch blocks.
     */
    private IMemento memento;
    private SashForm sashform;
    private InternalTabulator tabulator;
    private InternalIndexer indexer;
    private CCGToolTip tooltip;
    /**
     * The arrow cursor is used outside the file column and the hand cursor inside it. The
     * mouse-move listener swaps between them.
     */
    private Cursor normalCursor = new Cursor(null, SWT.CURSOR_ARROW);
    private Cursor fileCursor = new Cursor(null, SWT.CURSOR_HAND);
    private Color background;
    /**
     * Sash weights saved when the indexer collapses, so that expanding restores them. Until the
     * first collapse this is null, and expanding falls back to 30/70.
     */
    private int curratio[];
    /**
     * True when the upper (indexer) pane has a weight above zero.
     */
    private boolean expanded;
    /**
     * Query source. When it is non-null it takes precedence over documents in saveState and
     * refresh, and it is the only mode in which database additions reach the table.
     */
    private String xpath;
    /**
     * Explicit-list source, saved as a comma-separated ID list when xpath is null.
     */
    private ArrayList<Document> documents;
    /**
     * Kept so that dispose can remove the same listener object from the "data" collection.
     */
    private CCGUpdateThread updatelistener;

    /**
     * These actions are package-visible and created in setActions. The action classes receive this
     * part, so they can reach the tabulator and indexer through the getters.
     */
    Action editItemAction;
    Action openFileAction;
    Action deleteItemAction;
    Action exportFileAction;
    Action syncAction;
    Action showPathAction;
    Action selectAllTabulatorAction;
    Action dupTypeAction;
    Action addTypeAction;
    Action renameTypeAction;
    Action deleteTypeAction;
    Action exportItemAction;
    Action mailAction;
    Action expandAction;
    Action showAllAction;
    
    /**
     * Builds each action bound to this part, with its label, tooltip and icon. It must run before
     * the context menu, the toolbar or disableActions touch these fields.
     */
    private void setActions()
    {
	deleteItemAction = new DeleteItemAction(this);
	deleteItemAction.setText(TabulatorPlugin.getString("Tabulator.88")); //$NON-NLS-1$
	deleteItemAction.setToolTipText(TabulatorPlugin.getString("Tabulator.89")); //$NON-NLS-1$
	deleteItemAction.setImageDescriptor(PlatformUI.getWorkbench().
								getSharedImages().getImageDescriptor(ISharedImages.IMG_TOOL_DELETE));

	exportFileAction = new ExportFileAction(this);
	exportFileAction.setText(TabulatorPlugin.getString("Tabulator.90")); //$NON-NLS-1$
	exportFileAction.setToolTipText(TabulatorPlugin.getString("Tabulator.91")); //$NON-NLS-1$

	syncAction = new SyncAction(this);
	syncAction.setText(TabulatorPlugin.getString("Tabulator.92")); //$NON-NLS-1$
	syncAction.setToolTipText(TabulatorPlugin.getString("Tabulator.93")); //$NON-NLS-1$
	syncAction.setImageDescriptor(TabulatorPlugin.getImageDescriptor("icons/synchronize.gif")); //$NON-NLS-1$

	showPathAction = new ShowPathAction(this);
	showPathAction.setText("Toggle filename/filepath");
	showPathAction.setToolTipText("Toggle filename/filepath");
	showPathAction.setImageDescriptor(TabulatorPlugin.getImageDescriptor("icons/filepath.png"));

	openFileAction = new OpenFileAction(this);
	openFileAction.setText(TabulatorPlugin.getString("Tabulator.99")); //$NON-NLS-1$
	openFileAction.setToolTipText(TabulatorPlugin.getString("Tabulator.100")); //$NON-NLS-1$
	openFileAction.setImageDescriptor(TabulatorPlugin.getImageDescriptor("icons/openfile.png")); //$NON-NLS-1$

	editItemAction = new EditItemAction(this);
	editItemAction.setText(TabulatorPlugin.getString("Tabulator.102")); //$NON-NLS-1$
	editItemAction.setToolTipText(TabulatorPlugin.getString("Tabulator.103")); //$NON-NLS-1$
	editItemAction.setImageDescriptor(TabulatorPlugin.getImageDescriptor("icons/editmetadata.png")); //$NON-NLS-1$

	exportItemAction = new ExportItemAction(this);
	exportItemAction.setText(TabulatorPlugin.getString("Tabulator.105")); //$NON-NLS-1$
	exportItemAction.setToolTipText(TabulatorPlugin.getString("Tabulator.106")); //$NON-NLS-1$
	exportItemAction.setImageDescriptor(PlatformUI.getWorkbench().
								getSharedImages().getImageDescriptor("IMG_ETOOL_EXPORT_WIZ"));

	mailAction = new MailAction(this);
	mailAction.setText("Send email");
	mailAction.setToolTipText("Send email with selected items.");

	expandAction = new ExpandAction(this);
	expandAction.setText("Expand/Shrink indexer");
	expandAction.setImageDescriptor(TabulatorPlugin.getImageDescriptor("icons/expand.png")); //$NON-NLS-1$

	showAllAction = new ShowAllAction(this);
	showAllAction.setText("Show all documents in database");
	showAllAction.setImageDescriptor(TabulatorPlugin.getImageDescriptor("icons/home_nav.png")); //$NON-NLS-1$

	// Table.selectAll does not itself send a Selection event, so one is sent by hand. That lets
	// the viewer's selection listeners, including the enablement logic in createPartControl, see
	// the new selection.
	selectAllTabulatorAction = new Action() {
		public void run() {
		    TableViewer tableview = tabulator.getView();
		    tableview.getTable().selectAll();
		    tableview.getTable().notifyListeners(SWT.Selection, null);
		}
	    };
	selectAllTabulatorAction.setText("Select All");
	selectAllTabulatorAction.setToolTipText("Select All");
    }

    /**
     * The state for an empty selection. Sync, show-all, show-path and expand stay enabled because
     * they do not depend on selected rows.
     */
    private void disableActions()
    {
	editItemAction.setEnabled(false);
	openFileAction.setEnabled(false);
	deleteItemAction.setEnabled(false);
	exportItemAction.setEnabled(false);
	exportFileAction.setEnabled(false);
	mailAction.setEnabled(false);
    }

    private void hookContextMenu()
    {
	MenuManager menuMgr = new MenuManager("#PopupMenu"); //$NON-NLS-1$
	// The menu is emptied before each showing and rebuilt by fillContextMenu, so it always
	// reflects the actions' current enabled state.
	menuMgr.setRemoveAllWhenShown(true);
	menuMgr.addMenuListener(new IMenuListener() {
		public void menuAboutToShow(IMenuManager manager)
		{
		    fillContextMenu(manager);
		}
	    });
	TableViewer tableview = tabulator.getView();
	Menu menu = menuMgr.createContextMenu(tableview.getTable());
	tableview.getTable().setMenu(menu);
	// Registering with the site lets other plug-ins add entries at the "additions" separator.
	getSite().registerContextMenu(menuMgr, tableview);
    }

    /**
     * The toolbar holds the item actions plus sync, show-all, show-path and expand. Export and
     * mail appear only in the context menu.
     */
    private void fillLocalToolBar(IToolBarManager manager)
    {
	manager.add(editItemAction);
	manager.add(openFileAction);
	manager.add(deleteItemAction);
	manager.add(new Separator());
	manager.add(syncAction);
	manager.add(showAllAction);
	manager.add(new Separator());
	manager.add(showPathAction);
	manager.add(expandAction);
    }

    private void fillContextMenu(IMenuManager manager)
    {
	manager.add(editItemAction);
	manager.add(openFileAction);
	manager.add(deleteItemAction);
	manager.add(new Separator());
	manager.add(exportFileAction);
	manager.add(new Separator());
	manager.add(exportItemAction);
	manager.add(new Separator());
	manager.add(mailAction);
	manager.add(new Separator());
	manager.add(showPathAction);
	manager.add(expandAction);
	// Other plug-ins can contribute their actions here
	manager.add(new Separator("additions")); //$NON-NLS-1$
    }

    private void contributeToActionBars()
    {
	IActionBars bars = getViewSite().getActionBars();
	fillLocalToolBar(bars.getToolBarManager());
    }

    /**
     * The two cursors are created when the field initializers run, so they are owned by this part
     * and must be disposed here, before the superclass tears the part down. The database listener
     * is removed here too.
     */
    public void dispose()
    {
	FrameworkPlugin.removeDatabaseListener("data", updatelistener); //$NON-NLS-1$
	normalCursor.dispose();
	fileCursor.dispose();
	// background is created only in createPartControl, so it is still null if the part never built
	// its controls.
	if (background != null)
	    background.dispose();
	super.dispose();
    }
    
    public void init(IViewSite site, IMemento memento) throws PartInitException
    {
	this.memento = memento;
	super.init(site, memento);
    }

    /**
     * The table and the indexer save their own state. The sash weights, the title and the document
     * source follow. Only one source is written: xpath if set, otherwise the ID list. If both are
     * null, neither key is written, and on restore reading "TabulatorIDs" throws, leaving the
     * table empty.
     */
    public void saveState(IMemento memento)
    {
	super.saveState(memento);
	tabulator.saveStatus(memento);
	indexer.saveState(memento);
	// The sash has exactly two children, indexer then tabulator, so w[0] is the index pane and
	// w[1] is the table.
	int w[] = sashform.getWeights();
	memento.putInteger("TabulatorSashRatioU", w[0]); //$NON-NLS-1$
	memento.putInteger("TabulatorSashRatioD", w[1]);
	memento.putString("TabulatorTitle", getPartName());
	if (xpath != null)
	    memento.putString("TabulatorXPath", xpath); //$NON-NLS-1$
	else if (documents != null) {
	    // The IDs are joined with commas, with no separator before the first. For documents with
	    // IDs 5, 12 and 40 this gives "5,12,40".
	    String ids = ""; //$NON-NLS-1$
	    for (int i = 0; i < documents.size(); i++) {
		if (i != 0)
		    ids += ","; //$NON-NLS-1$
		long id = DomImpl.getID(documents.get(i));
		ids += String.valueOf(id);
	    }
	    memento.putString("TabulatorIDs", ids); //$NON-NLS-1$
	}
    }

    public void createPartControl(Composite parent)
    {
	parent.setLayout(new GridLayout(1, false));
	background = new Color(parent.getDisplay(), 250, 250, 255);
	parent.setBackground(background);
	sashform = new SashForm(parent, SWT.VERTICAL);
	sashform.setLayoutData(new GridData(GridData.FILL_BOTH));
	sashform.setBackground(background);
	// SASH_WIDTH is a public field and must be set before layout to take effect on the divider.
	sashform.SASH_WIDTH = 2;
	
	// The indexer is created first, so it becomes the upper pane and the first weight. The order
	// of the two constructors fixes the weights order used throughout.
	indexer = new InternalIndexer(sashform, SWT.NONE, memento);

	tabulator = new InternalTabulator(sashform, SWT.NONE, memento);
	indexer.setTabulator(tabulator);

	try {
	    // getInteger returns an Integer. A missing key unboxes null and throws, so the catch
	    // collapses the indexer to {0, 100}. The title is read inside the same try, so it is not
	    // restored either when the weights are missing.
	    int uratio = memento.getInteger("TabulatorSashRatioU"); //$NON-NLS-1$
	    int dratio = memento.getInteger("TabulatorSashRatioD"); //$NON-NLS-1$
	    sashform.setWeights(new int[] {uratio, dratio});
	    String title = memento.getString("TabulatorTitle");
	    if (title != null)
		setPartName(title);
	}
	catch (Exception e) {
	    sashform.setWeights(new int[] {0, 100});
	}
	int w[] = sashform.getWeights();
	// expanded is derived from the weights that were actually applied, whether restored or the
	// collapsed fallback.
	expanded = (w[0] > 0);

	// Sets action enablement from the selection size. Example: one selected document with an empty
	// file path enables edit, delete, export-item and mail, but disables open-file and
	// export-file. Two or more documents always disable open-file and export-file.
	final Action itemClickAction = new Action() {
		public void run() {
		    TableViewer tableview = tabulator.getView();
		    IStructuredSelection selection = (IStructuredSelection) tableview.getSelection();
		    if (selection.size() == 0) {
			disableActions();
		    }
		    else {
			if (selection.size() == 1) {
			    Document doc = (Document) selection.getFirstElement();
			    String path = DataDomImpl.getFilePath(doc);
			    if (path == null || path.length() == 0) {
				openFileAction.setEnabled(false);
				exportFileAction.setEnabled(false);
			    }
			    else {
				openFileAction.setEnabled(true);
				exportFileAction.setEnabled(true);
			    }
			    ArrayList<Document> docs = new ArrayList<Document>();
			    docs.add(doc);
			    deleteItemAction.setEnabled(true);
			    editItemAction.setEnabled(true);
			    exportItemAction.setEnabled(true);
			    mailAction.setEnabled(true);
			}
			if (selection.size() > 1) {
			    openFileAction.setEnabled(false);
			    deleteItemAction.setEnabled(true);
			    editItemAction.setEnabled(true);
			    exportItemAction.setEnabled(true);
			    exportFileAction.setEnabled(false);
			    mailAction.setEnabled(true);
			}
		    }
		}
	    };

	TableViewer tableview = tabulator.getView();
	tableview.addSelectionChangedListener(new ISelectionChangedListener() {
		public void selectionChanged(SelectionChangedEvent e) {
			itemClickAction.run();
		}
	    });

	tableview.getTable().addMouseListener(new MouseListener() {
		public void mouseDoubleClick(MouseEvent e)
		{
		    TableViewer tableview = tabulator.getView();
		    // Adding the horizontal scroll position turns the widget x coordinate into a content x
		    // coordinate, so the file-column test still holds when the table is scrolled sideways.
		    if (tabulator.inFileColumn(e.x+tableview.getTable().getHorizontalBar().getSelection()))
			openFileAction.run();
		    else
			editItemAction.run();
		}
		public void mouseDown(MouseEvent e) { }
		public void mouseUp(MouseEvent e) { }
	    });

	tableview.getTable().addMouseMoveListener(new MouseMoveListener() {
		// Remembers the row whose tooltip is showing, so that moving within the same row does not
		// rebuild the tooltip.
		private TableItem currentitem = null;
		public void mouseMove(MouseEvent e) {
		    TableViewer tableview = tabulator.getView();
		    if (tabulator.inFileColumn(e.x+tableview.getTable().getHorizontalBar().getSelection())) {
			tableview.getTable().setCursor(fileCursor);
			showMessageOnStatusLine(TabulatorPlugin.getString("Tabulator.111")); // in status line //$NON-NLS-1$

			TableItem ti = tableview.getTable().getItem(new Point(e.x, e.y));
			if (ti == null)
			    return;
			if (currentitem != null && currentitem == ti) // ignore same row
			    return;
			
			currentitem = ti;
			
			// Any previous tooltip is hidden and disposed before a new one is made. This happens
			// even when the new row ends up with no preview.
			if (tooltip != null) {
			    tooltip.hide();
			    tooltip.dispose();
			    tooltip = null;
			}
			if (!(ti.getData() instanceof Document))
			    return;
			
			Document doc = (Document) ti.getData();
			String path = DataDomImpl.getFilePath(doc);

			// HTML files get a browser preview, but only if the file exists on disk. Otherwise no
			// tooltip is shown for that row.
			if (CCGFileUtils.isHtml(path)) {
			    File f = new File(path);
			    if (! f.exists())
				return;
			    BrowserToolTip btooltip = new BrowserToolTip(tableview.getControl(), SWT.NONE, true);
			    btooltip.setDocument(doc);
			    tooltip = btooltip;
			}
			else {
			    Image img = null;
			    if (CCGFileUtils.isImage(path)) {
				// The full-size image is passed to getResizedImage with bounds 200 by 200 and then
				// disposed at once. An unreadable image throws SWTException, and the code falls
				// back to the thumbnail stored for the document's ID.
				try {
				    Image fimg = new Image(PlatformUI.getWorkbench().getDisplay(), path);
				    img = GraphicUtil.getResizedImage(fimg, 200, 200);
				    fimg.dispose();
				}
				catch (SWTException ex) {
				    img = null;
				}
			    }
			    if (img == null)
				img = FrameworkPlugin.getThumbnailImage(DomImpl.getID(doc));
			    // With neither a loaded image nor a stored thumbnail, no tooltip is created, and
			    // the row stays recorded in currentitem.
			    if (img == null)
				return;
			    ImageToolTip itooltip = new ImageToolTip(tableview.getControl(), SWT.NONE, true);
			    itooltip.setImage(img);
			    tooltip = itooltip;
			}
			Rectangle r = ti.getBounds();
			// The tooltip is anchored at the centre of the row's bounds. Bounds x=0, y=40, w=300,
			// h=20 give the point (150, 50).
			tooltip.show(new Point(r.x+r.width/2, r.y+r.height/2));
		    }
		    else {
			// Leaving the file column forgets the row, so re-entering the same row shows its
			// tooltip again. The status line switches from the file hint to the document count of
			// the table input.
			currentitem = null;
			if (tooltip != null) {
			    tooltip.hide();
			    tooltip.dispose();
			    tooltip = null;
			}

			tableview.getTable().setCursor(normalCursor);
			ArrayList<Document> docs = (ArrayList<Document>) tableview.getInput();
			if (docs != null)
			    showMessageOnStatusLine("Number of Documents: " + docs.size()); // in status line
			else
			    showMessageOnStatusLine("");
		    }
		}
	    });
	tableview.getTable().addKeyListener(new KeyListener() {
		public void keyPressed(KeyEvent e) {
		    // Both the Delete and Backspace keys start deletion of the selection.
		    if (e.keyCode == SWT.DEL || e.keyCode == SWT.BS) {
			deleteItemAction.run();
		    }
		}
		public void keyReleased(KeyEvent e) {
		}
	    });
	tableview.getTable().addFocusListener(new FocusListener() {
		public void focusGained(FocusEvent e) {
		    IActionBars bars = getViewSite().getActionBars();
		    // The workbench Select All command is routed to the table only while it has focus. On
		    // focus loss every global handler of this part is cleared.
		    bars.setGlobalActionHandler(ActionFactory.SELECT_ALL.getId(), selectAllTabulatorAction);
		    bars.updateActionBars();
		}
		public void focusLost(FocusEvent e) {
		    IActionBars bars = getViewSite().getActionBars();
		    bars.clearGlobalActionHandlers();
		    bars.updateActionBars();
		}
	    });
			    
	// The listeners above read the action fields only when events arrive, so creating the actions
	// here, after attaching the listeners, is early enough. disableActions then sets the
	// empty-selection state, since nothing is selected yet.
	setActions();
	hookContextMenu();
	contributeToActionBars();
	disableActions();

	try {
	    ArrayList<Document> docs = null;
	    xpath = memento.getString("TabulatorXPath"); //$NON-NLS-1$
	    if (xpath == null) {
		// Each saved ID is looked up with its own query, and the first match is kept. IDs no
		// longer in the database are dropped. A malformed ID throws, and the empty catch skips the
		// rest. An empty saved string splits into one empty element whose parse throws, so the
		// indexer gets nothing.
		String ids[] = memento.getString("TabulatorIDs").split(","); //$NON-NLS-1$ //$NON-NLS-2$
		if (ids.length > 0) {
		    documents = new ArrayList<Document>();
		    for (int i = 0; i < ids.length; i++) {
			String xp = "/mdata[@id='" + Long.parseLong(ids[i]) + "']";  //$NON-NLS-1$//$NON-NLS-2$
			ArrayList<Document> rds = FrameworkPlugin.getDocumentsOfQuery(new Request(Request.CMD_XPATHQUERY, xp, "data")); //$NON-NLS-1$
			if (rds != null && rds.size() > 0)
			    documents.add(rds.get(0));
		    }
		    indexer.setDocuments(documents, false);
		}
	    }
	    else {
		docs = FrameworkPlugin.getDocumentsOfQuery(new Request(Request.CMD_XPATHQUERY, xpath, "data")); //$NON-NLS-1$
		if (docs != null)
		    indexer.setDocuments(docs, false);
	    }
	}
	catch (Exception e) {
	}
	
	// A "TITLE" part property renames the view. saveState stores that name, and createPartControl
	// restores it.
	addPartPropertyListener(new IPropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent event)
		{
		    if ("TITLE".equals(event.getProperty())) {
			setPartName((String) event.getNewValue());
		    }
		}
	    });
	FrameworkPlugin.addDatabaseListener("data", updatelistener = new CCGUpdateThread(tabulator, new ICCGUpdateListener(){ //$NON-NLS-1$
		public void  updated(CCGUpdateEvent event) {
		    // Only "data" events are handled, and event types other than add, delete and update
		    // are ignored.
		    if (! event.collection.equals("data")) //$NON-NLS-1$
			return;
		    switch(event.type) {
		    case ADD_DOCUMENT:
			appendDocuments(event.documents);
			break;
		    case DEL_DOCUMENT:
			deleteDocuments(event.documents);
			break;
		    case UPD_DOCUMENT:
			updateDocuments(event.documents);
			break;
		    default:
		    }
		}
	    }));
    }

    /**
     * Switches to explicit-list mode. Clearing xpath makes saveState write IDs and makes refresh
     * reuse this same list.
     */
    public void setDocuments(ArrayList<Document> docs)
    {
	documents = docs;
	indexer.setDocuments(docs, false);
	xpath = null;
    }

    /**
     * If the query returns null, the call returns early and the previous source and contents are
     * kept unchanged.
     */
    public void setDocuments(String xp)
    {
	Request r = new Request(Request.CMD_XPATHQUERY, xp, "data");
	ArrayList<Document> docs = FrameworkPlugin.getDocumentsOfQuery(r);
	if (docs == null)
	    return;
	documents = null;
	indexer.setDocuments(docs, false);
	xpath = xp;
    }

    /**
     * New documents are filtered through the current query, so only those matching it are added.
     * In explicit-list mode additions are ignored.
     */
    private void appendDocuments(ArrayList<Document> adocs)
    {
	if (xpath != null) {
	    ArrayList<Document> docs = FrameworkPlugin.getDocumentsOfQuery(adocs, xpath);
	    if (docs == null)
		return;
	    indexer.addDocuments(docs, true);
	}
    }

    /**
     * Works directly on the viewer's input list. Matches are collected first and removed after the
     * loop, so the list is not changed while it is being iterated. A full refresh then redraws the
     * table.
     */
    private void deleteDocuments(ArrayList<Document> ddocs)
    {
	TableViewer tv = tabulator.getView();
	ArrayList<Document> input = (ArrayList<Document>) tv.getInput();
	if (input == null)
	    return;
	ArrayList<Document> rmdocs = new ArrayList<Document>();
	for (int i = 0; i < input.size(); i++) {
	    Document doc = input.get(i);
	    Document ndoc = DomImpl.findDocument(ddocs, doc);
	    if (ndoc != null) {
		rmdocs.add(ndoc);
	    }
	}
	input.removeAll(rmdocs);
	tv.refresh();
    }

    /**
     * Each updated document replaces the shown one at the same index. Only those elements are
     * updated in the viewer, not the whole table. Updated documents that are not shown are
     * ignored.
     */
    private void updateDocuments(ArrayList<Document> ndocs)
    {
	TableViewer tv = tabulator.getView();
	ArrayList<Document> input = (ArrayList<Document>) tv.getInput();
	if (input == null)
	    return;
	ArrayList<Document> updlist = new ArrayList<Document>();
	for (int i = 0; i < ndocs.size(); i++) {
	    Document ndoc = ndocs.get(i);
	    int idx = DomImpl.findDocumentIndex(input, ndoc);
	    if (idx != -1) {
		input.set(idx, ndoc);
		updlist.add(ndoc);
	    }
	}
	tv.update(updlist.toArray(), null);
    }
    
    /**
     * Re-runs the saved query, or hands the same explicit list back to the indexer. A null query
     * result leaves the table as it is.
     */
    public void refresh()
    {
	if (xpath != null) {
	    Request r = new Request(Request.CMD_XPATHQUERY, xpath, "data");
	    ArrayList<Document> docs = FrameworkPlugin.getDocumentsOfQuery(r);
	    if (docs == null)
		return;
	    indexer.setDocuments(docs, true);
	}
	else if (documents != null) {
	    indexer.setDocuments(documents, true);
	}
    }
    
    public InternalIndexer getIndexer()
    {
	return indexer;
    }

    public InternalTabulator getTabulator()
    {
	return tabulator;
    }

    public boolean isExpanded()
    {
	return expanded;
    }
    
    /**
     * Collapsing saves the current weights and sets {0, 100}. Expanding restores the saved
     * weights, or 30/70 if none were saved. Example: weights 40/60, collapse, then expand gives
     * 40/60 again.
     */
    public void ExpandIndexer(boolean expand)
    {
	if (expand) {
	    if (curratio != null)
		sashform.setWeights(curratio);
	    else
		sashform.setWeights(new int[] {30, 70});
	}
	else {
	    curratio = sashform.getWeights();
	    sashform.setWeights(new int[] {0, 100});
	}
	expanded = expand;
    }

    /**
     * A public entry to the superclass's status-line method, for callers outside this part.
     */
    public void setMessageOnStatusLine(String msg)
    {
	super.showMessageOnStatusLine(msg);
    }

    /**
     * Focus goes to the table: an index list that takes the focus selects its first entry, which
     * would hand the table the "[ALL]" (Unclassified) type.
     */
    public void setFocus()
    {
	tabulator.getView().getTable().setFocus();
    }

    public void Update(ArrayList<Request> requests, Object sender) {

    }
    
}
