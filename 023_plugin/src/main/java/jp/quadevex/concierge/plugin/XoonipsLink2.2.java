/*
 * Provides an Eclipse view that logs in to a XooNIps server, browses its index tree, lists the
 * items found by keyword search or under a chosen index, and shows one selected item's details
 * with Edit, Delete and Import controls. A successful login stores a XooNIpsConnection, makes it
 * the tree's input and enables the search controls; logout and dispose disconnect it and reset the
 * widgets. Searches and index selections either schedule a SearchJob that fills a list the table
 * already shows, or fill that list synchronously in batches. Items dragged from the table onto an
 * index get that index added, and Concierge documents dropped on a private index open one upload
 * dialog each. Column widths and order go to the view memento and are read back when the table is
 * built.
 */
package jp.quadevex.concierge.plugin;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Stack;

import jp.quadevex.concierge.editor.DataDialog;
import jp.quadevex.concierge.framework.ConciergeViewPart;
import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.mdocument.DataDomImpl;
import jp.quadevex.concierge.mdocument.TypeDomImpl;
import jp.quadevex.concierge.mdocument.TypeManager;
import jp.quadevex.concierge.plugin.XooNIps.XooNIpsLoginDialog;
import jp.quadevex.concierge.plugin.xoonipslink2.preferences.importpreference.ImportMappingData;
import jp.quadevex.concierge.plugin.xoonipslink2.preferences.importpreference.ImportMappingDataToDataDocument;
import jp.quadevex.concierge.util.DataDomTransfer;
import jp.quadevex.xoonips.XooNIpsException;
import jp.quadevex.xoonips.XooNIpsFile;
import jp.quadevex.xoonips.XooNIpsIndex;
import jp.quadevex.xoonips.XooNIpsItem;
import jp.quadevex.xoonips.XooNIpsItemPermission;
import jp.quadevex.xoonips.XooNIpsQuery;
import jp.quadevex.xoonips.XooNIpsQueryFactory;
import jp.quadevex.xoonips.XooNIpsSearchResult;
import jp.quadevex.xoonips.XooNIpsSession;
import jp.quadevex.xoonips.XooNIpsSimpleItem;

import org.apache.xmlrpc.XmlRpcException;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 
 * <span class=ja>IViewPart XooNIpsで検索した文献情報を一覧するビューを提供する。</span>
 * 
 * <span class=en> View for searching XooNIps items.</span>
 *  
 */
public class XoonipsLink2 extends ConciergeViewPart {
    /**
     * Parent composite handed to createPartControl; every dialog in this class takes its shell
     * from it, and setFocus forwards focus to it.
     */
    private Composite superParent = null;
    /**
     * Memento kept by init so createItemListPart can read saved column widths and order; it is
     * null on a first open, and then the defaults of width 100 and identity order apply.
     */
    private IMemento memento = null;

    private Text queryText = null;
    private Button searchButton = null;
    private SashForm rightSashForm = null;
    private TreeViewer xoonipsIndexTreeViewer = null;
    private TableViewer xoonipsItemTableViewer = null;
    private XooNIpsItemView xooNIpsItemView = null;

    private ToolItem editItemButton = null;
    private ToolItem deleteItemButton = null;
    private ToolItem importItemButton = null;

    private Action openPreferenceAction = null;
    private Action loginAction = null;
    private Action logoutAction = null;
    private Action editItemAction = null;
    private Action deleteItemAction = null;
    private Action importItemAction = null;

    private Action importMappingAction = null;
    private Action exportMappingAction = null;

    //Horizontal Layout
    private Action horizontalLayoutAction = null;
    //Vertical Layout
    private Action verticalLayoutAction = null;

    /**
     * Null whenever no one is logged in: xoonipsLogin sets it, xoonipsLogout and dispose
     * disconnect and clear it, and most server calls in this class dereference it directly.
     */
    private XooNIpsConnection xoonipsConnection = null;
    /**
     * Index whose items the table lists; a keyword search and a logout clear it, and an upload
     * reloads the table only when the drop target has the same index number.
     */
    private XooNIpsIndex currentXooNIpsIndex = null;
    /**
     * Item whose permissions decide whether the Edit, Delete and Import buttons are enabled; the
     * delete action and EditXooNIpsItem both work on it.
     */
    private XooNIpsItem currentXooNIpsItem = null;

    public XoonipsLink2() {
    }

    public void dispose() {
        // The server session is disconnected before the part itself is disposed, and the field is
        // cleared so nothing uses the closed connection afterwards.
        if (xoonipsConnection != null) {
            // logout
            xoonipsConnection.disconnect();
            xoonipsConnection = null;
        }
        super.dispose();
    }

    public void init(org.eclipse.ui.IViewSite site, IMemento memento)
            throws PartInitException {
        super.init(site, memento);
        // The memento is kept because the workbench calls init before createPartControl, and the
        // table columns are only created there.
        this.memento = memento;
    }

    public void saveState(IMemento memento) {
        super.saveState(memento);
        // Column layout is written after the superclass state, under keys built from the column
        // heads, so createItemListPart can find them on the next open.
        saveColumnWidth(memento);
    }

    /**
     * 
     * <span class=ja>テーブルのカラムの幅と順序をMementoに保存する。</span>
     * 
     * <span class=en> Save the width and order of columns
     * to the memento.</span>
     */

    private void saveColumnWidth(IMemento memento) {
        // A null memento saves nothing. Widths are stored per column index under the width prefix
        // plus that column's head name.
        if (memento != null) {
            TableColumn[] columns = xoonipsItemTableViewer.getTable()
                    .getColumns();
            for (int i = 0; i < columns.length; i++) {
                memento
                        .putInteger(
                                "TABLE_SIMPLE34_COLUMNWIDTH" +SimpleItemTableViewLabelProvider.xoonipsItemTableHead[i],
                                columns[i].getWidth());
            }
            // getColumnOrder lists column indexes by display position, and each column's key
            // receives its display position; for example the order {2,0,1} stores head[2] as 0,
            // head[0] as 1 and head[1] as 2.
            int[] order = xoonipsItemTableViewer.getTable()
                    .getColumnOrder();
            for (int i=0;i<order.length;i++){
                memento.putInteger("TABLE_SIMPLE34_COLUMNORDER"+SimpleItemTableViewLabelProvider.xoonipsItemTableHead[order[i]], i);
            }
        }
    }

    public void createPartControl(Composite parent) {
        this.superParent = parent;
        // A single-column grid puts the search row on top and lets the body sash take the rest of
        // the height.
        parent.setLayout(new GridLayout(1, false));

        // top search query text
        Composite topComposite = new Composite(this.superParent, SWT.NONE);
        topComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        GridLayout gl = new GridLayout(2, false);
        gl.marginWidth = 0;
        gl.marginHeight = 0;
        topComposite.setLayout(gl);
        createTopPart(topComposite);

        // A SashForm without SWT.VERTICAL lays its children side by side, so the index tree sits
        // left of the item area.
        SashForm bodySashForm = new SashForm(this.superParent, SWT.NONE);
        bodySashForm
                .setLayoutData(new GridData(GridData.FILL_HORIZONTAL
                        | GridData.FILL_VERTICAL));
        bodySashForm.setLayout(new FillLayout());
        bodySashForm.SASH_WIDTH = 6;

        // Bottom (Left) Index Composite
        Composite leftComposite = new Composite(bodySashForm, SWT.NONE);
        GridLayout leftLayout = new GridLayout(1, false);
        leftLayout.marginWidth = 0;
        leftLayout.marginHeight = 0;
        leftComposite.setLayout(leftLayout);
        createIndexTreePart(leftComposite);

        // Bottom (Right)
        this.rightSashForm = new SashForm(bodySashForm, SWT.VERTICAL);
        this.rightSashForm.setLayoutData(new GridData(
                GridData.FILL_HORIZONTAL | GridData.FILL_VERTICAL));
        this.rightSashForm.setLayout(new FillLayout());
        this.rightSashForm.SASH_WIDTH = 6;
        createItemPart(this.rightSashForm);
        // Weights follow child creation order: the item list gets 40 and the detail area,
        // including its tool bar, gets 60.
        this.rightSashForm.setWeights(new int[] { 40, 60 });

        // The index tree gets 30 of the width and the item area 70.
        bodySashForm.setWeights(new int[] { 30, 70 });

        IStatusLineManager mgr = getViewSite().getActionBars()
                .getStatusLineManager();
        // Any leftover message is cleared; a successful login later puts the server URL here.
        mgr.setMessage(null);

        // ログイン中のユーザ表示
        StatusContributionItem linkStatus = new StatusContributionItem(
                "xoonipslink2", 100, "");
        mgr.add(linkStatus);

        // XooNIpsから読み出したItem数の表示
        StatusContributionItem itemsStatus = new StatusContributionItem(
                "xoonipslink2items", 100, "");
        mgr.add(itemsStatus);

        // makeActions has to run before contributeToActionBars, because fillLocalToolBar adds the
        // action fields and they would still be null otherwise.
        makeActions();
        contributeToActionBars();
    }

    private void setXoonipsitemsStatusBar(int number) {
        // Shows the number as decimal text in the items status field; if that field cannot be
        // found, nothing happens.
        IStatusLineManager mgr = getViewSite().getActionBars()
                .getStatusLineManager();
        StatusContributionItem contitem = (StatusContributionItem) mgr
                .find("xoonipslink2items");
        String value = String.valueOf(number);
        if (contitem != null) {
            contitem.setText(value);
        }
    }

    private void createTopPart(Composite parent) {
        // The query text and the Search button start disabled; only a successful login enables
        // them, and logout disables them again.
        this.queryText = new Text(parent, SWT.BORDER);
        this.queryText.setText("");
        this.queryText.setEnabled(false);
        this.queryText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL
                | GridData.VERTICAL_ALIGN_CENTER));
        this.queryText
                .addSelectionListener(new QueryTextSelectionListener(this));
        this.queryText.addTraverseListener(new QueryTextTraverseListener(this));

        this.searchButton = new Button(parent, SWT.PUSH);
        this.searchButton.setText("Search");
        this.searchButton.setEnabled(false);
        this.searchButton.setLayoutData(new GridData());
        this.searchButton
                .addSelectionListener(new SearchButtonSelectionListener(this));
    }

    private void createIndexTreePart(Composite parent) {
        // SWT.SINGLE allows one selected index at a time, which is what IndexTreeSelectionListener
        // receives.
        this.xoonipsIndexTreeViewer = new TreeViewer(parent, SWT.BORDER
                | SWT.SINGLE | SWT.V_SCROLL | SWT.H_SCROLL);
        this.xoonipsIndexTreeViewer
                .setContentProvider(new IndexTreeViewContentProvider());
        this.xoonipsIndexTreeViewer
                .setLabelProvider(new IndexTreeViewLabelProvider());
        this.xoonipsIndexTreeViewer.getTree().setLayoutData(
                new GridData(GridData.FILL_HORIZONTAL | GridData.FILL_VERTICAL));
        // Only the first FontData of the current font is used: its name and style are kept and the
        // height is forced to 13.
        Font font = this.xoonipsIndexTreeViewer.getTree().getFont();
        FontData fd = font.getFontData()[0];
        fd.setHeight(13);
        Font newFont = XoonipsLink2Plugin.newFont(this.xoonipsIndexTreeViewer
                .getControl().getDisplay(), fd.getName(), fd.getHeight(), fd
                .getStyle());
        this.xoonipsIndexTreeViewer.getTree().setFont(newFont);

        this.xoonipsIndexTreeViewer
                .addSelectionChangedListener(new IndexTreeSelectionListener(
                        this));
        // The tree accepts two drop kinds: LocalSelectionTransfer for items dragged from this
        // view's table, and DataDomTransfer for Concierge documents; IndexTreeDropListener handles
        // both.
        this.xoonipsIndexTreeViewer.addDropSupport(DND.DROP_COPY | DND.DROP_MOVE | DND.DROP_DEFAULT, new Transfer[] {
                LocalSelectionTransfer.getTransfer(),
                DataDomTransfer.getInstance() }, new IndexTreeDropListener());
    }

    private void createItemPart(Composite parent) {
        // The list must be created before the detail part, because the weights set afterwards on
        // the right sash follow child order.
        createItemListPart(parent);
        createItemDetailPart(parent);
    }

    private void createItemListPart(Composite parent) {
        Composite listComposite = new Composite(parent, SWT.NONE);
        GridLayout gl = new GridLayout(1, false);
        gl.marginWidth = 0;
        gl.marginHeight = 0;
        listComposite.setLayout(gl);

        // SWT.MULTI lets several rows be selected, and a drag carries the whole selection through
        // LocalSelectionTransfer.
        this.xoonipsItemTableViewer = new TableViewer(listComposite,
                SWT.MULTI | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL
                        | SWT.BORDER);
        this.xoonipsItemTableViewer.getTable().setLayoutData(new GridData(
                GridData.FILL_HORIZONTAL | GridData.FILL_VERTICAL));
        this.xoonipsItemTableViewer
                .setContentProvider(new SimpleItemTableViewContentProvider());
        this.xoonipsItemTableViewer
                .setLabelProvider(new SimpleItemTableViewLabelProvider());
        this.xoonipsItemTableViewer.getTable().setLinesVisible(true);
        this.xoonipsItemTableViewer.getTable().setHeaderVisible(true);

        // orders[i] receives a stored or default position for each column i and is applied once
        // all columns exist.
        int[] orders = new int[SimpleItemTableViewLabelProvider.xoonipsItemTableHead.length];
        for (int i = 0; i < SimpleItemTableViewLabelProvider.xoonipsItemTableHead.length; i++) {
            TableColumn tc = new TableColumn(this.xoonipsItemTableViewer
                    .getTable(), SWT.LEFT, i);
            Integer widthInt = null;
            if (memento != null)
                widthInt = memento
                        .getInteger("TABLE_SIMPLE34_COLUMNWIDTH" +SimpleItemTableViewLabelProvider.xoonipsItemTableHead[i]);
            // A missing saved width, or no memento at all, gives a column 100 pixels.
            if (widthInt == null)
                tc.setWidth(100);
            else
                tc.setWidth(widthInt.intValue());
            tc.setText(SimpleItemTableViewLabelProvider.xoonipsItemTableHeadName[i]);
            // Columns cannot be dragged into a new order, so their order changes only through what
            // the memento supplies.
            tc.setMoveable(false);
            tc.setResizable(true);
            tc.addSelectionListener(new ColumnSelectionListener(this));
            Integer orderInt = null;
            if (memento != null)
                orderInt = memento
                .getInteger("TABLE_SIMPLE34_COLUMNORDER" +SimpleItemTableViewLabelProvider.xoonipsItemTableHead[i]);
            // Without a stored value, column i keeps position i.
            if (orderInt == null)
                orders[i] = i;
            else
                orders[i] = orderInt.intValue();
        }
        // SWT expects an array as long as the column count that holds each column index exactly
        // once; anything else is rejected with an IllegalArgumentException.
        this.xoonipsItemTableViewer.getTable().setColumnOrder(orders);
        this.xoonipsItemTableViewer
                .addSelectionChangedListener(new ItemTableSelectionListener(
                        this));
        // Rows dragged from here travel as a LocalSelectionTransfer selection, which
        // IndexTreeDropListener reads on the tree.
        this.xoonipsItemTableViewer.addDragSupport(DND.DROP_COPY | DND.DROP_MOVE
                | DND.DROP_DEFAULT, new Transfer[] { LocalSelectionTransfer
                .getTransfer() }, new DragItemTableAdapter());
        // The table itself accepts only DataDomTransfer drops, which are handled by
        // ItemTableDropListener.
        this.xoonipsItemTableViewer.addDropSupport(DND.DROP_COPY | DND.DROP_MOVE
                | DND.DROP_DEFAULT, new Transfer[] { DataDomTransfer
                .getInstance() }, new ItemTableDropListener());
    }

    /*
     * キーワードの検索処理
     */
    private void SearchXooNIpsWithThread(String query) {
        // Before the search starts, the table, the items count and the tree selection are reset.
        this.xoonipsItemTableViewer.setInput(null);
        setXoonipsitemsStatusBar(0);
        this.xoonipsIndexTreeViewer.getTree().deselectAll();
        // The current index is cleared, so the results belong to no index and a later upload to
        // any index does not reload this table.
        this.currentXooNIpsIndex = null;
        // A null or empty query leaves the table empty and schedules no job.
        if (query != null && query.length() > 0) {
            try {
                // 検索
                String sortField = "title";
                String sortDirection = "asc";
                XooNIpsQuery xnpQuery = XooNIpsQueryFactory.createSimpleQuery(
                        query, sortField, sortDirection);

                // The empty list becomes the table input before the job starts, and the job
                // receives the same list and viewer, so whatever it appends can show on the next
                // refresh.
                ArrayList<XooNIpsSimpleItem> al = new ArrayList<XooNIpsSimpleItem>();
                this.xoonipsItemTableViewer.setInput(al);

                SearchJob job = new SearchJob("XoonipsLink", "Search",
                        this.xoonipsItemTableViewer, this.xoonipsConnection
                                .getXooNIpsSession(), xnpQuery, al);
                job
                        .addJobChangeListener(new SearchJobChangeListener(this));
                // setUser(true) marks the job as user-initiated, so Eclipse reports its progress
                // to the user; schedule returns at once and the search runs in the background.
                job.setUser(true);
                job.schedule();

            } catch (XooNIpsException excp) {
                excp.printStackTrace();
            } catch (Exception excp) {
                excp.printStackTrace();
            }
        }
    }

    /*
     * キーワードの検索処理
     */
    private void SearchXooNIps(String query) {
        // Synchronous counterpart of SearchXooNIpsWithThread: the server search and every item
        // fetch run on the calling thread.
        this.xoonipsItemTableViewer.setInput(null);
        this.xoonipsIndexTreeViewer.getTree().deselectAll();
        if (query != null && query.length() > 0) {
            try {
                // 検索
                String sortField = "title";
                String sortDirection = "asc";
                XooNIpsQuery xnpQuery = XooNIpsQueryFactory.createSimpleQuery(
                        query, sortField, sortDirection);

                // The search request blocks until the server answers, and then only the result
                // count is known.
                XooNIpsSearchResult xnpSearchResult = this.xoonipsConnection
                        .getXooNIpsSession().search(xnpQuery);
                ArrayList<XooNIpsSimpleItem> al = new ArrayList<XooNIpsSimpleItem>();
                this.xoonipsItemTableViewer.setInput(al);
                int count = xnpSearchResult.getCount();
                // ItemTableに設定
                System.out.println("XooNIpsSearchResult:"+count);
                // Items are fetched one request at a time and the table is refreshed after each; a
                // failing position is logged and skipped, so the list can end up shorter than
                // count.
                for (int i = 0; i < count; i++) {
                    try {
                        XooNIpsSimpleItem xnpSimpleItem = xnpSearchResult
                                .getXooNIpsSimpleItem(i);
                        al.add(xnpSimpleItem);
                        this.xoonipsItemTableViewer.refresh();
                    } catch(XooNIpsException excp){
                        System.err.println("Fail number:"+i);
                        excp.printStackTrace();
                    } catch (Exception excp) {
                        System.err.println("Fail number:"+i);
                        excp.printStackTrace();
                    }
                }
                // Once filling is done, the viewer's current sorter, if any, is passed back to
                // setSorter.
                ViewerSorter sorter = this.xoonipsItemTableViewer.getSorter();
                if (sorter != null) {
                    this.xoonipsItemTableViewer.setSorter(sorter);
                }
            } catch (XooNIpsException excp) {
                excp.printStackTrace();
            } catch (Exception excp) {
                excp.printStackTrace();
            }
        }
    }

    private void setCurrentXooNIpsIndex(XooNIpsIndex xnpIndex) {
        // The current index is recorded before loading, so later uploads to this index can reload
        // the table.
        this.currentXooNIpsIndex = xnpIndex;
        updateItemTableWithThread(xnpIndex);
    }

    private void updateItemTableWithThread(XooNIpsIndex xnpIndex) {
        // Table input and items count are reset first, so a null index leaves an empty table
        // showing 0.
        this.xoonipsItemTableViewer.setInput(null);
        setXoonipsitemsStatusBar(0);
        if (xnpIndex == null) {
            return;
        }

        try {
            String sortField = "title";
            String sortDirection = "asc";

            // アイテムの取得
            XooNIpsQuery xnpQuery = XooNIpsQueryFactory.createIndexQuery(
                    xnpIndex, sortField, sortDirection);
            ArrayList<XooNIpsSimpleItem> al = new ArrayList<XooNIpsSimpleItem>();
            this.xoonipsItemTableViewer.setInput(al);
            // This works like the keyword search, except that the query selects the items under
            // one index and the job is labelled "Index Keyword".
            SearchJob job = new SearchJob("XoonipsLink", "Index Keyword",
                    this.xoonipsItemTableViewer, this.xoonipsConnection
                            .getXooNIpsSession(), xnpQuery, al);
            job
                    .addJobChangeListener(new IndexSearchJobChangeListener(
                            this));
            job.setUser(true);
            job.schedule();
        } catch (XooNIpsException excp) {
            excp.printStackTrace();
        } catch (Exception excp) {
            excp.printStackTrace();
        }
    }

    private void updateItemTable(XooNIpsIndex xnpIndex) {
        // Synchronous reload used after a delete or an upload; all server calls run on the calling
        // thread, in batches.
        this.xoonipsItemTableViewer.setInput(null);
        setXoonipsitemsStatusBar(0);
        if (xnpIndex == null) {
            return;
        }

        try {
            String sortField = "title";
            String sortDirection = "asc";
            // アイテムの取得
            XooNIpsQuery xnpQuery = XooNIpsQueryFactory.createIndexQuery(
                    xnpIndex, sortField, sortDirection);
            XooNIpsSearchResult xnpSearchResult = this.xoonipsConnection
                    .getXooNIpsSession().search(xnpQuery);
            ArrayList<XooNIpsSimpleItem> al = new ArrayList<XooNIpsSimpleItem>();
            this.xoonipsItemTableViewer.setInput(al);
            int count = xnpSearchResult.getCount();
            System.out.println("XooNIpsSearchResult:"+count);
            // Batches are 10 items long, and only the last one shrinks to what is left: a count of
            // 25 requests (0,10), (10,10) and then (20,5).
            int getsize = 10;
            // ItemTableに設定
            for (int i = 0; i < count; i += getsize) {
                // The list size is recorded before each batch, so a retry can skip the items that
                // batch already added.
                int sizeBefore = al.size();
                try {
                    if (getsize > (count - i)) {
                        getsize = count - i;
                    }
                    XooNIpsSimpleItem[] xnpSimpleItems = xnpSearchResult
                            .getXooNIpsSimpleItem(i, getsize);
                    for (int n = 0; n < xnpSimpleItems.length; n++) {
                        al.add(xnpSimpleItems[n]);
                    }
                    this.xoonipsItemTableViewer.refresh();
                } catch(XooNIpsException excp){
                    System.err.println("Fail number:"+i);
                    excp.printStackTrace();
                } catch (Exception excp) {
                    System.err.println("Fail number:"+i);
                    excp.printStackTrace();
                    // 一括取得に失敗した場合は1件ずつ取得する
                    int end = i + getsize;
                    // The range covers the batch just tried, less the items it already added, e.g.
                    // i 20 and getsize 3 with none added retry items 20, 21 and 22.
                    for (int j = i + al.size() - sizeBefore; j < end; j++) {
                        try {
                            XooNIpsSimpleItem xnpSimpleItem = xnpSearchResult.getXooNIpsSimpleItem(j);
                            al.add(xnpSimpleItem);
                        } catch(XooNIpsException excp2){
                            System.err.println("Fail number:"+j);
                            excp2.printStackTrace();
                        } catch (Exception excp2) {
                            System.err.println("Fail number:"+j);
                            excp2.printStackTrace();
                        }
                    }
                    this.xoonipsItemTableViewer.refresh();
                }
            }
            
            // Sorterを適用
            System.out.println("Upadate Table Item:"+al.size());
            // The viewer's current sorter, if any, is passed back to setSorter after loading.
            ViewerSorter sorter = this.xoonipsItemTableViewer.getSorter();
            if (sorter != null) {
                this.xoonipsItemTableViewer.setSorter(sorter);
            }
            
            // 読み出したItem数の表示
            int itemCount = this.xoonipsItemTableViewer.getTable().getItemCount();
            setXoonipsitemsStatusBar(itemCount);
        } catch (XooNIpsException excp) {
            excp.printStackTrace();
        } catch (Exception excp) {
            excp.printStackTrace();
        }
    }

    private void createItemDetailPart(Composite parent) {
        // The outer composite stacks the item detail view above the tool bar with no spacing
        // between them.
        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout gl = new GridLayout(1, false);
        gl.marginWidth = 0;
        gl.marginHeight = 0;
        gl.verticalSpacing = 0;
        composite.setLayout(gl);

        Composite detailComposite = new Composite(composite, SWT.NONE);
        GridLayout detailLayout = new GridLayout(1, false);
        detailLayout.marginWidth = 0;
        detailLayout.marginHeight = 0;
        detailLayout.verticalSpacing = 0;
        detailComposite.setLayout(detailLayout);
        detailComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL
                | GridData.FILL_VERTICAL));
        this.xooNIpsItemView = new XooNIpsItemView(detailComposite);
        // The detail view stays hidden until an item is shown.
        this.xooNIpsItemView.hide();

        createItemControlsPart(composite);
        // Clearing the current item disables the three buttons, so createItemControlsPart must run
        // just before this call, or the buttons would still be null.
        setCurrentXooNIpsItem(null);
    }

	private void showXooNIpsItemView(XooNIpsItem xnpItem) {
		// The first listener is for the related-to browser and the second for the index browser;
		// both are handed to XooNIpsItemView.show.
		LocationListener relatedtoBrowserLocationListener = new RelatedToLocationListener(this);
        LocationListener indexBrowserLocationListener = new LocationListener() {
            // True only until the first location change, which is the page the view loads itself.
            private boolean once = true;

            public void changed(org.eclipse.swt.browser.LocationEvent event) {
            }

            public void changing(org.eclipse.swt.browser.LocationEvent event) {
                // The first navigation is allowed and every later one is vetoed, so the browser
                // never leaves its page and links are handled only in code.
                event.doit = once;
                if (once == false) {
                    String headStr = "xoonips://";
                    if(event.location.startsWith(headStr)){
                        String substr = event.location.substring(headStr.length());
                        int index = Integer.valueOf(substr).intValue();
                        try {
                            Stack<XooNIpsIndex> stack = new Stack<XooNIpsIndex>();
                            int count = 0;
                            // The walk pushes the linked index and then each parent until one
                            // reports -1, leaving the top-level ancestor on top of the stack; for
                            // example, 5 under 2 under -1 pushes 5 and then 2.
                            while(index != -1){
                                XooNIpsIndex xnpIndex = xoonipsConnection.getXooNIpsSession().getIndex(index);
                                stack.push(xnpIndex);
                                index = xnpIndex.getParentIndex();
                                // The check comes after the push and before the increment, so at
                                // most 33 indexes are pushed if no parent of -1 is reached.
                                if (32 <= count){
                                    // privteのtopが見つからない時は
                                    // ここで止めることにする
                                    break;
                                }
                                count++;
                            }
                            TreeItem item = findTreeItemFromTreeViewer(null,stack);
                            if (item != null){
                                // The detail view is hidden, the matching tree item is selected,
                                // and its items are loaded through a background job.
                                xooNIpsItemView.hide();
                                xoonipsIndexTreeViewer.getTree().setSelection(item);
                                setCurrentXooNIpsIndex((XooNIpsIndex)item.getData());
                            }
                        } catch (XooNIpsException e){
                            e.printStackTrace();
                        } catch (Exception excp){
                            excp.printStackTrace();
                        }
                    }
                }
                once = false;
            }
        };
        this.xooNIpsItemView.show(this.xoonipsConnection, xnpItem,
                relatedtoBrowserLocationListener, indexBrowserLocationListener);
    }

    /**
     * 再帰でTreeViewから当てはまるTreeItemを見つける。
     */
    private TreeItem findTreeItemFromTreeViewer(TreeItem item,
            Stack<XooNIpsIndex> stack) {
        // A null item means the search starts at the tree's top-level items; otherwise it looks at
        // that item's children.
        TreeItem[] items = (TreeItem[]) null;
        if (item != null) {
            items = item.getItems();
        } else {
            items = this.xoonipsIndexTreeViewer.getTree().getItems();
        }
        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                Object objA = items[i].getData();
                // Tree items are matched to the top of the stack by getIndexNo, so each data
                // object must be a XooNIpsIndex.
                Object objB = stack.peek();
                if (((XooNIpsIndex) objA).getIndexNo() == ((XooNIpsIndex) objB)
                        .getIndexNo()) {
                    stack.pop();
                    // When the matched index was the last one on the stack, this tree item is the
                    // target.
                    if (stack.empty()) {
                        return items[i];
                    } else {
                        // 当てはまるTreeItemの再帰を呼び出す。
                        this.xoonipsIndexTreeViewer.expandToLevel(objA, 1);
                        item = findTreeItemFromTreeViewer(items[i], stack);
                        if(item != null){
                            return item;
                        }
                    }
                }
            }
            // If no item on this level matches the top of the stack, the search on this level
            // returns null.
            return null;
        } else {
            return null;
        }
    }

    private void createItemControlsPart(Composite parent) {
        // The tool bar is right-aligned beneath the detail view and holds the Edit, Delete and
        // Import buttons.
        ToolBar toolBar = new ToolBar(parent, SWT.FLAT | SWT.RIGHT);
        toolBar.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
        this.editItemButton = new ToolItem(toolBar, SWT.PUSH);
        this.editItemButton.setText("Edit");
        this.editItemButton.setImage(PlatformUI.getWorkbench()
                .getSharedImages()
                .getImageDescriptor(ISharedImages.IMG_OBJ_ELEMENTS)
                .createImage());
        // createImage makes a new Image that must be disposed, so it is tied to the button's
        // disposal; this only works after setImage.
        disposeImageWith(this.editItemButton);
        this.editItemButton
                .addSelectionListener(new EditItemSelectionListener(this));

        this.deleteItemButton = new ToolItem(toolBar, SWT.PUSH);
        this.deleteItemButton.setText("Delete");
        this.deleteItemButton.setImage(PlatformUI.getWorkbench()
                .getSharedImages().getImageDescriptor(
                        ISharedImages.IMG_TOOL_DELETE).createImage());
        disposeImageWith(this.deleteItemButton);
        this.deleteItemButton
                .addSelectionListener(new DeleteItemSelectionListener(this));

        this.importItemButton = new ToolItem(toolBar, SWT.PUSH);
        this.importItemButton.setText("Import");
        this.importItemButton.setImage(PlatformUI.getWorkbench()
                .getSharedImages().getImageDescriptor(
                        ISharedImages.IMG_ETOOL_IMPORT_WIZ).createImage());
        disposeImageWith(this.importItemButton);
        this.importItemButton
                .addSelectionListener(new ImportItemSelectionListener(this));
    }

    private void disposeImageWith(ToolItem item) {
        // The image is read once, when this method is called, and that same Image is disposed
        // later together with the item.
        final Image image = item.getImage();
        item.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                image.dispose();
            }
        });
    }

    private void setCurrentXooNIpsItem(XooNIpsItem xnpItem) {
        // The item is stored first, then the buttons are set from its permissions.
        this.currentXooNIpsItem = xnpItem;
        setItemControlsAttribute(xnpItem);
    }

    private void setItemControlsAttribute(XooNIpsItem xnpItem) {
        if (xnpItem != null) {
            try {
                // The buttons follow the server's permissions: write enables Edit, delete enables
                // Delete and read enables Import.
                XooNIpsItemPermission xnpItemPermission = this.xoonipsConnection
                        .getXooNIpsSession().getItemPermission(
                                xnpItem.getItemID());
                this.editItemButton.setEnabled(xnpItemPermission.write());
                this.deleteItemButton.setEnabled(xnpItemPermission.delete());
                this.importItemButton.setEnabled(xnpItemPermission.read());
                return;
            } catch (XooNIpsException e) {
            } catch (IOException e) {
            } catch (XmlRpcException e) {
            }
        }
        // A null item, or any of the three caught exceptions while asking for permissions, leaves
        // all three buttons disabled.
        this.editItemButton.setEnabled(false);
        this.deleteItemButton.setEnabled(false);
        this.importItemButton.setEnabled(false);
    }

    private Calendar StringToCalendar(String value) {
        // Formats are tried from most to least precise, and the first that parses wins; for
        // example "2004-07" fails the first two and parses as yyyy-MM, which gives July 1 at
        // midnight in the default time zone.
        Calendar srcCal = null;
        if (value != null) {
            if (srcCal == null) {
                try {
                    DateFormat myformat = new SimpleDateFormat(
                            "yyyy-MM-dd'T'HH:mm:ss");
                    // DateFormat.parse(String) reads from the start and may leave trailing text
                    // unused, so the longer patterns must be tried first.
                    Date theDay = myformat.parse(value);
                    srcCal = new GregorianCalendar();
                    srcCal.setTime(theDay);
                } catch (Exception excp) {
                }
            }
            if (srcCal == null) {
                try {
                    DateFormat myformat = new SimpleDateFormat("yyyy-MM-dd");
                    Date theDay = myformat.parse(value);
                    srcCal = new GregorianCalendar();
                    srcCal.setTime(theDay);
                } catch (Exception excp) {
                }
            }
            if (srcCal == null) {
                try {
                    DateFormat myformat = new SimpleDateFormat("yyyy-MM");
                    Date theDay = myformat.parse(value);
                    srcCal = new GregorianCalendar();
                    srcCal.setTime(theDay);
                } catch (Exception excp) {
                }
            }
            if (srcCal == null) {
                try {
                    DateFormat myformat = new SimpleDateFormat("yyyy");
                    Date theDay = myformat.parse(value);
                    srcCal = new GregorianCalendar();
                    srcCal.setTime(theDay);
                } catch (Exception excp) {
                }
            }
        }
        // A null value, or one that matches none of the four patterns, gives null.
        return srcCal;
    }

    private void xoonipsLogout() {
        // Login中のUser情報を削除
        try {
            // The UI reset and the disconnect are in separate try blocks, so an error while
            // clearing widgets still leaves the server session closed below.
            IStatusLineManager mgr = getViewSite().getActionBars()
                    .getStatusLineManager();
            mgr.setMessage(null);
            StatusContributionItem linkStatus = (StatusContributionItem) mgr
                    .find("xoonipslink2");
            if (linkStatus != null) {
                linkStatus.setText("");
            }

            // 読み出したItem数の表示も削除
            StatusContributionItem itemsStatus = (StatusContributionItem) mgr
                    .find("xoonipslink2items");
            if (itemsStatus != null) {
                itemsStatus.setText("");
            }

            // queryTextの削除
            this.queryText.setText("");
            this.queryText.setEnabled(false);
            this.searchButton.setEnabled(false);
            // Itemの情報を削除
            setCurrentXooNIpsItem(null);
            this.currentXooNIpsIndex = null;
            this.xoonipsItemTableViewer.setInput(null);
            this.xoonipsIndexTreeViewer.setInput(null);
            // Import mapping needs a connection, so it is disabled here; export mapping is not
            // touched.
            this.importMappingAction.setEnabled(false);

            this.logoutAction.setEnabled(false);
            // Login and Logout swap enabled states, so only one of them can be used at a time.
            this.loginAction.setEnabled(true);
        } catch (Exception e) {
            System.err.println(e.getMessage());
        }

        // XooNIpsとの接続を切断
        try {
            // connection close
            if (this.xoonipsConnection != null) {
                // The connection is disconnected and cleared, so later calls see the logged-out
                // state.
                this.xoonipsConnection.disconnect();
                this.xoonipsConnection = null;
            }
        } catch (Exception e) {
            System.err.println(e.getMessage());
        }
    }

    private void xoonipsLogin() {
        // The login dialog is given the shell and the string "3.4".
        XooNIpsLoginDialog dlg = new XooNIpsLoginDialog(this.superParent
                .getShell(), "3.4");
        // The previous session ends only after the dialog is confirmed, so cancelling keeps the
        // current login; a failed connect below leaves the view logged out.
        if (dlg.open() == Dialog.OK) {
            //Dialogが上がってきてからlogin
            xoonipsLogout();
            // A guest connection takes only the URL; otherwise the user name and password from the
            // dialog are passed as well.
            if (dlg.isGuestUser())
                this.xoonipsConnection = new XooNIpsConnection(dlg.getURL());
            else
                this.xoonipsConnection = new XooNIpsConnection(dlg.getURL(),
                        dlg.getUser(), dlg.getPasswd());
            // connect gets the shell, and only a true result enables the UI below.
            boolean success = this.xoonipsConnection
                    .connect(this.superParent.getShell());

            //接続結果をチェック
            if (success) {
                try {
                    IStatusLineManager mgr = this.getViewSite().getActionBars()
                            .getStatusLineManager();
                    // The status message shows the server URL, and the "xoonipslink2" field shows
                    // either "Guest" or the user id.
                    mgr.setMessage(dlg.getURL());

                    // ログイン中のユーザ表示
                    StatusContributionItem contitem = (StatusContributionItem) mgr
                            .find("xoonipslink2");
                    if (contitem != null) {
                        if (this.xoonipsConnection.isGuest())
                            contitem.setText("Guest");
                        else
                            contitem.setText(this.xoonipsConnection.getUserID());
                    }

                    //入力をEnableに
                    this.queryText.setText("");
                    this.queryText.setEnabled(true);
                    this.searchButton.setEnabled(true);
                    this.xoonipsItemTableViewer.setInput(null);
                    // The connection itself becomes the index tree's input.
                    this.xoonipsIndexTreeViewer
                            .setInput(this.xoonipsConnection);
                    this.importMappingAction.setEnabled(true);

                    // 接続できたら
                    this.loginAction.setEnabled(false);
                    this.logoutAction.setEnabled(true);
                } catch (Exception excp) {
                    System.err.println(excp.getMessage());
                    excp.printStackTrace();
                }
            }
        }
    }

    private void contributeToActionBars() {
        IActionBars bars = getViewSite().getActionBars();
        // Only the local tool bar receives actions; the pull-down menu and the context menu get
        // none.
        fillLocalToolBar(bars.getToolBarManager());
    }

    private void fillLocalToolBar(IToolBarManager manager) {
        // The tool bar holds Login, Logout, the mapping and preference actions, and the two layout
        // actions, separated into three groups.
        manager.add(this.loginAction);
        manager.add(this.logoutAction);
        manager.add(new Separator());
        manager.add(this.importMappingAction);
        manager.add(this.exportMappingAction);
        manager.add(this.openPreferenceAction);
        manager.add(new Separator());
        // Layout
        manager.add(this.horizontalLayoutAction);
        manager.add(this.verticalLayoutAction);
    }

    private void makeActions() {
        // Initial states match a logged-out view: Login enabled, Logout disabled, and the item
        // actions disabled.
        this.loginAction = new LoginAction(this);
        this.loginAction.setText("Login");
        this.loginAction.setToolTipText("Login");
        this.loginAction.setEnabled(true);
        this.loginAction.setImageDescriptor(XoonipsLink2Plugin
                .getImageDescriptor("icons/login.png"));

        this.logoutAction = new LogoutAction(this);
        this.logoutAction.setText("Logout");
        this.logoutAction.setToolTipText("Logout");
        this.logoutAction.setEnabled(false);
        this.logoutAction.setImageDescriptor(XoonipsLink2Plugin
                .getImageDescriptor("icons/logout.png"));

        this.openPreferenceAction = new OpenPreferenceAction(this);
        this.openPreferenceAction.setText("XooNIpsPlatform");
        this.openPreferenceAction.setToolTipText("XooNIps Platform on Preferences");
        this.openPreferenceAction.setImageDescriptor(XoonipsLink2Plugin
        		.getImageDescriptor("icons/preference.png"));

        this.editItemAction = new EditItemAction(this);
        this.editItemAction.setText("Edit");
        this.editItemAction.setToolTipText("Edit XooNIps Item");
        this.editItemAction.setEnabled(false);

        // The delete action asks for confirmation and does nothing when no item is current or no
        // connection exists.
        this.deleteItemAction = new Action() {
            public void run() {
                if (XoonipsLink2.this.currentXooNIpsItem != null) {
                    String msg = "Do you really want to delete the XooNIps items?";
                    boolean ans = MessageDialog.openQuestion(XoonipsLink2.this.superParent
                            .getShell(), "Delete Item", msg);
                    if (ans == true) {
                        if (XoonipsLink2.this.xoonipsConnection != null) {
                            try {
                                XooNIpsItem xnpItem = XoonipsLink2.this.currentXooNIpsItem;
                                // Only items contributed by the logged-in user are removed; for
                                // others the request is skipped without a message. A failed
                                // removal shows an error message.
                                if (xnpItem.getContributor().equals(
                                        XoonipsLink2.this.xoonipsConnection
                                                .getUserID())) {
                                    XoonipsLink2.this.xoonipsConnection
                                            .getXooNIpsSession()
                                            .removeXooNIpsItem(
                                                    xnpItem.getItemID());
                                }
                            } catch (XooNIpsException e) {
                                MessageDialog.openError(XoonipsLink2.this.superParent.getShell(),
                                        "Delete Item", "The item could not be deleted.");
                            } catch (Exception e) {
                                MessageDialog.openError(XoonipsLink2.this.superParent.getShell(),
                                        "Delete Item", "The item could not be deleted.");
                            }
                            // After an attempted delete, whatever the outcome, the table is
                            // reloaded for the current index; a null index just leaves it empty.
                            XoonipsLink2.this
                                    .updateItemTable(XoonipsLink2.this.currentXooNIpsIndex);
                        }
                    }
                }
            }
        };
        this.deleteItemAction.setText("Delete");
        this.deleteItemAction.setToolTipText("Delete XooNIps Item");
        this.deleteItemAction.setEnabled(false);

        this.importItemAction = new ImportItemAction(this);
        this.importItemAction.setText("Import");
        this.importItemAction.setToolTipText("Import XooNIps Item");
        this.importItemAction.setEnabled(false);

        this.horizontalLayoutAction = new HorizontalLayoutAction(this);
        this.horizontalLayoutAction.setText("Horizontal Layout");
        this.horizontalLayoutAction.setToolTipText("Horizontal Layout");
        this.horizontalLayoutAction.setImageDescriptor(XoonipsLink2Plugin
                .getImageDescriptor("icons/th_horizontal.gif"));

        this.verticalLayoutAction = new VerticalLayoutAction(this);
        this.verticalLayoutAction.setText("Vertical Layout");
        this.verticalLayoutAction.setToolTipText("Vertical Layout");
        this.verticalLayoutAction.setImageDescriptor(XoonipsLink2Plugin
                .getImageDescriptor("icons/th_vertical.gif"));

        this.importMappingAction = new ImportMappingAction(this);
        // Import mapping stays disabled until login, while export mapping is enabled from the
        // start.
        this.importMappingAction.setEnabled(false);
        this.importMappingAction.setText("Import Mapping");
        this.importMappingAction.setToolTipText("Import Mapping");
        this.importMappingAction.setImageDescriptor(PlatformUI.getWorkbench()
                .getSharedImages().getImageDescriptor(
                        ISharedImages.IMG_DEF_VIEW));

        this.exportMappingAction = new ExportMappingAction(this);
        this.exportMappingAction.setEnabled(true);
        this.exportMappingAction.setText("Export Mapping");
        this.exportMappingAction.setToolTipText("Export Mapping");
        this.exportMappingAction.setImageDescriptor(PlatformUI.getWorkbench()
                .getSharedImages().getImageDescriptor(
                        ISharedImages.IMG_DEF_VIEW));
    }

    public void setFocus() {
        // Focus goes to the view's parent composite.
        superParent.setFocus();
    }

    protected void catchTypeDocuments() {
        // Every type document is keyed by its type name; when two share a name, the later one in
        // the list replaces the earlier.
        ArrayList<Document> list = jp.quadevex.concierge.mdocument.TypeManager
                .getAllTypeDocuments(true, true, true);
        Hashtable<String, Document> ht = new Hashtable<String, Document>();
        for (int i = 0; i < list.size(); i++) {
            String key = TypeDomImpl.getTypeName(list.get(i));
            ht.put(key, list.get(i));
        }
    }

    /**
     * Handles drops on the index tree: table items get the target index added, and Concierge
     * documents are uploaded under it.
     */
    private class IndexTreeDropListener extends DropTargetAdapter {
        public void dragEnter(DropTargetEvent e) {
            if (LocalSelectionTransfer.getTransfer().isSupportedType(
                    e.currentDataType)) {
                // Both supported kinds are turned into a copy operation; any other data type keeps
                // the detail the event already had.
                e.detail = DND.DROP_COPY;
            } else if (DataDomTransfer.getInstance().isSupportedType(
                    e.currentDataType)) {
                e.detail = DND.DROP_COPY;
            }
        }

        public void drop(DropTargetEvent e) {
            // e.item is null when the drop does not land on a tree item, and then nothing happens.
            if (e.item == null)
                return;
            if (LocalSelectionTransfer.getTransfer().isSupportedType(
                    e.currentDataType)) {
                //Drop Data 取得
                IStructuredSelection selection = (IStructuredSelection) LocalSelectionTransfer
                        .getTransfer().getSelection();
                // 1つだけDropに対応している。
                if (selection == null)
                    return;
                // Only the first element of the dragged selection is used; the other selected rows
                // are ignored.
                Object obj = selection.getFirstElement();
                if (obj == null)
                    return;

                XooNIpsItem xnpItem = null;
                if (obj instanceof XooNIpsSimpleItem) {
                    XooNIpsSimpleItem xnpSimpleItem = (XooNIpsSimpleItem) obj;
                    try {
                        // Simple rows must be expanded to full items; if fetching the detail
                        // fails, xnpItem stays null and the drop does nothing.
                        xnpItem = xnpSimpleItem.getDetail();
                    } catch (XooNIpsException excp) {
                    } catch (Exception excp) {
                    }
                } else if (obj instanceof XooNIpsItem) {
                    xnpItem = (XooNIpsItem) obj;
                }
                // The tree item's data is the XooNIpsIndex that is the drop target.
                XooNIpsIndex xnpIndex = (XooNIpsIndex) e.item.getData();

                // 自分の投稿したItemかどうかチェック
                if (xnpItem != null) {
                    // The user id must equal the item's contributor; anyone else's item is left
                    // unchanged without any message.
                    if (xnpItem.getContributor().equals(
                            XoonipsLink2.this.xoonipsConnection.getUserID()) == false)
                        return;
                    // A copy one slot longer is built; for example indexes {3,7} dropped on 9
                    // become {3,7,9}, while dropping on 7 shows the warning and stops.
                    int[] indexes = xnpItem.getIndexes();
                    int[] newindexes = new int[indexes.length + 1];
                    int i;
                    for (i = 0; i < indexes.length; i++) {
                        newindexes[i] = indexes[i];
                        // すでに選択されている場合
                        if (indexes[i] == xnpIndex.getIndexNo()) {
                            MessageDialog.openWarning(XoonipsLink2.this.superParent.getShell(),
                                    "Add Index","This index is already selected.");
                            return;
                        }
                    }

                    boolean ans = MessageDialog.openQuestion(
                            XoonipsLink2.this.superParent.getShell(),
                            "Add Index", "Are you sure to add this index?");
                    if (ans == false)
                        return;
                    // 存在しなかった時のみ追加
                    newindexes[i] = xnpIndex.getIndexNo();
                    try {
                        // The index list is changed on the item and then written back to the
                        // server; a failure shows an error and stops before the refresh.
                        xnpItem.setIndexes(newindexes);
                        XoonipsLink2.this.xoonipsConnection
                                .getXooNIpsSession().putXooNIpsItem(xnpItem,
                                        true);
                    } catch (XooNIpsException excp) {
                        excp.printStackTrace();
                        MessageDialog.openError(XoonipsLink2.this.superParent.getShell(),
                                "Add Index", "Failed to add this index.");
                        return;
                    } catch (Exception excp) {
                        excp.printStackTrace();
                        MessageDialog.openError(XoonipsLink2.this.superParent.getShell(),
                                "Add Index", "Failed to add this index.");
                        return;
                    }
                    //  UI更新 <= Itemの更新
                    try {
                        // Only currentXooNIpsItem is refreshed, and only when it has the same item
                        // id; the table and the detail view are not reloaded here.
                        if (obj instanceof XooNIpsSimpleItem) {
                            int[] id = new int[1];
                            id[0] = xnpItem.getItemID();
                            XooNIpsSimpleItem[] items = XoonipsLink2.this.xoonipsConnection
                                    .getXooNIpsSession()
                                    .getXooNIpsSimpleItems(id, id.length);
                            if (items.length > 0) {
                                XooNIpsSimpleItem newItem = items[0];
                                if (XoonipsLink2.this.currentXooNIpsItem != null
                                        && XoonipsLink2.this.currentXooNIpsItem
                                                .getItemID() == newItem
                                                .getItemID())
                                    XoonipsLink2.this.currentXooNIpsItem = newItem
                                            .getDetail();
                            }
                        } else if (obj instanceof XooNIpsItem) {
                            XooNIpsItem newItem = XoonipsLink2.this.xoonipsConnection
                                    .getXooNIpsSession().getXooNIpsItem(
                                            xnpItem.getItemID());
                            if (XoonipsLink2.this.currentXooNIpsItem != null
                                    && XoonipsLink2.this.currentXooNIpsItem
                                            .getItemID() == newItem.getItemID())
                                XoonipsLink2.this.currentXooNIpsItem = newItem;
                        }
                    } catch (XooNIpsException excp) {
                        excp.printStackTrace();
                    } catch (Exception excp) {
                        excp.printStackTrace();
                    }
                }
            } else if (DataDomTransfer.getInstance().isSupportedType(
                    e.currentDataType)) {
                // A DataDomTransfer drop carries an array of DOM documents.
                Document[] docs = (Document[]) e.data;
                XooNIpsIndex xnpIndex = (XooNIpsIndex) e.item.getData();

                UploadConciergeItemToXooNIps(docs, xnpIndex);
            }
        }
    }

    private void UploadConciergeItemToXooNIps(Document[] docs, XooNIpsIndex xnpIndex) {
        // A null target index ends the upload at once.
        if (xnpIndex == null)
            return;
        // Uploads are only accepted under an index whose open level is "private"; any other level
        // shows a warning.
        if (!xnpIndex.getOpenLevel().equals("private")) {
            MessageDialog.openWarning(
                    XoonipsLink2.this.superParent.getShell(),
                    "Invalid Request",
                    "You cannot upload your items to the Public area through this software.");
            return;
        }

        // Dialog(XooNIps Itemの選択ボックス)
        try {
            String typeName = null;

            // docs[0] is read as the type document, and the data documents start at index 1.
            if (docs[0] != null) {
                typeName = TypeDomImpl.getTypeName(docs[0]);
            }

            // One upload dialog opens for each data document, so an array holding only the type
            // document opens none.
            for (int n = 1; n < docs.length; n++) {
                Document dataDoc = docs[n];

                // When docs[0] was null, the first data document's default type is used, and it is
                // kept for every later document.
                if (typeName == null) {
                    typeName = DataDomImpl.getDefaultType(dataDoc);
                }
                Document typeDoc = TypeManager.getTypeDocument(typeName);

                ArrayList<Element> typeElems = TypeDomImpl.getAllElements(typeDoc);
                ArrayList<String> ccgTypeElemNames = new ArrayList<String>();
                String value = null;
                // Only non-empty element names of the type are collected and passed to the upload
                // dialog.
                for (int j = 0; j < typeElems.size(); j++) {
                    Element typeelem = typeElems.get(j);
                    value = TypeDomImpl.getElementName(typeelem);
                    if (value != null && value.length() > 0)
                        ccgTypeElemNames.add(value);
                }
                Element dataElem = DataDomImpl.getDataOfType(dataDoc, typeName);
                String pluginid = TypeDomImpl.getPluginID(typeDoc);

                String defaultXooNIpsItemType = null;

                // Only documents from the ipapers plugin get a preset XooNIps item type
                // ("xnppaper"); for all others null is passed.
                if (pluginid.equals("jp.quadevex.concierge.plugin.ipapers")) {
                    defaultXooNIpsItemType = "xnppaper";
                }

                UploadNewXooNIpsItemDialog dlg = new UploadNewXooNIpsItemDialog(
                        XoonipsLink2.this.superParent.getShell(),
                        XoonipsLink2.this.xoonipsConnection,
                        defaultXooNIpsItemType, xnpIndex, ccgTypeElemNames,
                        dataDoc, dataElem);
                if (dlg.open() == Dialog.OK) {
                    // The table is reloaded only if it is currently showing the index that
                    // received the upload.
                    if (XoonipsLink2.this.currentXooNIpsIndex != null
                            && XoonipsLink2.this.currentXooNIpsIndex.getIndexNo() == xnpIndex.getIndexNo()) {
                        XoonipsLink2.this.updateItemTable(xnpIndex);
                    }
                }
            }
        } catch (Exception excp) {
            excp.printStackTrace();
            // Any exception stops the remaining documents and shows a single error message.
            MessageDialog.openError(XoonipsLink2.this.superParent.getShell(),
                    "Upload Item", "Failed to upload the items.");
        }
    }

    private void ImportXooNIpsItemToConcierge(XooNIpsItem xnpItem) {
        // Import runs in three stages: a license check, saving the main file, and opening a mapped
        // Concierge document.
        try {
            if (xnpItem.isDefinedField("detail_field.rights")) {
                //ライセンスの同意画面を表示
                licenseAgreementDialog dlg = new licenseAgreementDialog(
                        XoonipsLink2.this.superParent.getShell(), xnpItem);
                // Cancelling the license dialog, or not accepting the license, ends the import; an
                // exception in this stage is only printed and the import continues.
                if (dlg.open() != Dialog.OK)
                    return;
                if (dlg.isAccept() == false)
                    return;
            }
        } catch (Exception excp) {
            System.err.println(excp.getMessage());
            excp.printStackTrace();
        } catch (Throwable excp) {
            System.err.println(excp.getMessage());
            excp.printStackTrace();
        }

        //ファイルの保存
        File file = null;
        try {
            // Only the first file of the main file field is offered for saving.
            if (xnpItem.hasMainFile() == true) {
                String fieldName = xnpItem.getMainFileField();
                if (xnpItem.getCount(fieldName) > 0) {
                    XooNIpsFile xnpFile = xnpItem.getFile(fieldName, 0);
                    // ファイルダイアログ表示
                    FileDialog dialog = new FileDialog(
                            XoonipsLink2.this.superParent.getShell(), SWT.SAVE);
                    dialog
                            .setFilterNames(new String[] { "All Files (*.*)", });
                    dialog.setFilterExtensions(new String[] { "*.*", });
                    dialog.setFileName(xnpFile.getFileName());
                    dialog.setText("Save File");
                    String filepath = dialog.open();
                    // Cancelling the save dialog ends the whole import, including the mapping
                    // stage.
                    if (filepath == null)
                        return;

                    // ファイル保存
                    file = xnpFile.getFile(filepath);
                    // The saved file's absolute path is printed; it also becomes the data
                    // document's file path in the mapping stage below.
                    System.out.println(file.getAbsolutePath());
                }
            }
        } catch (XooNIpsException excp) {
            // A failure here leaves file null, and the import continues without a file path.
            System.err.println(excp.getMessage());
            excp.printStackTrace();
        } catch (Exception excp) {
            System.err.println(excp.getMessage());
            excp.printStackTrace();
        } catch (Throwable excp) {
            System.err.println(excp.getMessage());
            excp.printStackTrace();
        }

        //マッピングの実行
        boolean installed = false;
        Document dataDoc = null;
        // The mapping is chosen by the item's type name from the connection's current import
        // mapping list.
        ImportMappingData mappingData = XoonipsLink2.this.xoonipsConnection
                .getCurrentImportMappingDataList().getCurrentMappingData(
                        xnpItem.getItemType().getTypeName());
        if (mappingData != null) {
            dataDoc = ImportMappingDataToDataDocument.createDataDocument(
                    mappingData, xnpItem);
            String pluginid = TypeDomImpl.getPluginID(mappingData
                    .getDstTypeDoc());
            // The result is only opened if the plugin that owns the target type is installed.
            installed = FrameworkPlugin.isInstalledPlugin(pluginid);
        }

        // Without a mapping, or without the target plugin, nothing opens and the import ends
        // silently.
        if (installed && dataDoc != null) {
            if (file != null) {
                DataDomImpl.setFilePath(dataDoc, file.getAbsolutePath());
            }

            //エディタで開く
            DataDialog dd = new DataDialog(XoonipsLink2.this.superParent
                    .getShell(), SWT.NONE);
            // The document opens in its default type, with this plugin's bundle symbolic name
            // passed to the dialog.
            dd.setDocument(dataDoc, DataDomImpl.getDefaultType(dataDoc),
                    XoonipsLink2Plugin.getDefault().getBundle()
                            .getSymbolicName());
            dd.open();
        }
    }

    private void EditXooNIpsItem() {
        // The edit dialog works on currentXooNIpsItem through the active connection.
        EditXooNIpsItemDialog dlg = new EditXooNIpsItemDialog(
                XoonipsLink2.this.superParent.getShell(),
                XoonipsLink2.this.xoonipsConnection, currentXooNIpsItem);
        if (dlg.open() == Dialog.OK) {
            XooNIpsItem newItem = null;
            try {
                // After OK, the item is fetched again so that the detail view and the buttons show
                // the server's current state.
                newItem = XoonipsLink2.this.xoonipsConnection
                        .getXooNIpsSession().getXooNIpsItem(
                                currentXooNIpsItem.getItemID());
            } catch (XooNIpsException e) {
            } catch (Exception e) {
            }
            // If the fetch fails, newItem is null, so the detail view is hidden and the three
            // buttons are disabled.
            if (newItem != null)
                showXooNIpsItemView(newItem);
            else
                xooNIpsItemView.hide();
            setCurrentXooNIpsItem(newItem);
        }
    }

    private void test() {
        // Opens a session with fixed credentials, reads item 135 and prints its read, write and
        // delete permissions, sets its keywords value and writes it back, then closes the session;
        // every error is swallowed.
        try {
            XooNIpsSession xoonipsSession = null;
            URL site = new URL(
                    "http://xoonips-dev.example/xoops34/html/modules/xoonips/xoonipsapi.php");
            xoonipsSession = new XooNIpsSession(site, "testuser", "PASSWORD_PLACEHOLDER");

            int itemid = 135;

            XooNIpsItem xnpItem = xoonipsSession.getXooNIpsItem(itemid);
            XooNIpsItemPermission permission = xoonipsSession
                    .getItemPermission(itemid);
            System.out.println("Read:" + permission.read() + ", Write:"
                    + permission.write() + ", Delete:" + permission.delete());
            xnpItem.putValue("keywords", "TEST7");
            xoonipsSession.putXooNIpsItem(xnpItem, true);

            xoonipsSession.close();
            xoonipsSession = null;
        } catch (XooNIpsException excp) {
        } catch (Exception excp) {
        }
    }
}
