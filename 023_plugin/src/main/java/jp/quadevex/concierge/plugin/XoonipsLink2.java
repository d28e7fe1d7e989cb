/*
 * Shows a XooNIps repository inside a Concierge view: the user logs in through a
 * XooNIpsConnection, browses the index tree, lists the items of an index or of a keyword search,
 * and views, edits, deletes, imports or uploads items. createPartControl builds the query bar, the
 * index tree and a split of item table over item detail, then creates the actions. Login enables
 * the query controls and makes the connection the tree's input, and logout clears all of it again.
 * Selecting an index sets currentXooNIpsIndex and starts a background SearchJob that fills a list
 * serving as the table input. Selecting a row sets currentXooNIpsItem, whose server permissions
 * enable the Edit, Delete and Import buttons. Drag and drop joins the table, the tree and
 * Concierge data documents, and column widths and order are kept in the workbench memento.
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
import jp.quadevex.concierge.plugin.xoonipslink2.preferences.exportpreference.ExportPreferenceDialog;
import jp.quadevex.concierge.plugin.xoonipslink2.preferences.importpreference.ImportMappingData;
import jp.quadevex.concierge.plugin.xoonipslink2.preferences.importpreference.ImportMappingDataToDataDocument;
import jp.quadevex.concierge.plugin.xoonipslink2.preferences.importpreference.ImportPreferenceDialog;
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
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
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
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class controls View for XoonipsLink
 *
 */
public class XoonipsLink2 extends ConciergeViewPart {

	/**
	 * Composite handed to createPartControl. It is the owner of every dialog's shell and the
	 * target of setFocus.
	 */
	private Composite superParent = null;
	/**
	 * Memento received in init, which the workbench calls before createPartControl. It is null
	 * when there is no saved state, and createItemListPart then falls back to default widths and
	 * order.
	 */
	private IMemento memento = null;

	//Control Fields
	private Text queryText = null;
	private Button searchButton = null;
	/**
	 * Holds the item list above or beside the item detail. The horizontal and vertical layout
	 * actions change only its orientation.
	 */
	private SashForm rightSashForm = null;
	private TreeViewer xoonipsIndexTreeViewer = null;
	private TableViewer xoonipsItemTableViewer = null;
	/**
	 * Detail pane for one item. It is hidden whenever no item is selected or an item could not be
	 * loaded.
	 */
	private XooNIpsItemView xooNIpsItemView = null;
	/**
	 * The three toolbar buttons are enabled per item from the server's permissions in
	 * setItemControlsAttribute, not from the enabled state of the matching actions.
	 */
	private ToolItem editItemButton = null;
	private ToolItem deleteItemButton = null;
	private ToolItem importItemButton = null;

    private Action openPreferenceAction = null;
	private Action loginAction = null;
	private Action logoutAction = null;
	/**
	 * editItemAction, deleteItemAction and importItemAction are never added to the action bars.
	 * They run only when their toolbar buttons call run directly, so their own enabled flag is
	 * never checked, and each guards on currentXooNIpsItem instead.
	 */
	private Action editItemAction = null;
	private Action deleteItemAction = null;
	private Action importItemAction = null;
	private Action importMappingAction = null;
	private Action exportMappingAction = null;
	private Action horizontalLayoutAction = null;
	private Action verticalLayoutAction = null;


	//XooNIps API
	private XooNIpsConnection xoonipsConnection = null;

    /**
     * Index whose items the table shows. It is null after a keyword search or logout, and it is
     * the upload target for documents dropped on the table and the index reloaded after a delete.
     */
    private XooNIpsIndex currentXooNIpsIndex = null;
    /**
     * Item shown in the detail pane, on which the edit, delete and import actions operate.
     */
    private XooNIpsItem currentXooNIpsItem = null;

	//Dispose
	@Override
	public void dispose(){
		// Closes the server session, if one is open, before the view is torn down. Nulling the
		// field keeps later calls from reusing a closed connection.
		if(xoonipsConnection != null){
			xoonipsConnection.disconnect();
			xoonipsConnection = null;
		}
		super.dispose();
	}

	//Layout Save / Load
    @Override
    public void init(IViewSite site, IMemento memento) throws PartInitException {
        super.init(site, memento);

        // Kept so that createPartControl, which runs after init, can restore the column widths and
        // order.
        this.memento = memento;
        return;
    }

    @Override
    public void saveState(IMemento memento) {
        super.saveState(memento);
        // Runs after the superclass has stored its own state into the same memento.
        saveColumnWidth(memento);
    }

	// アイテムテーブルの列幅と列順を保存する
    private void saveColumnWidth(IMemento memento) {
		// Widths are keyed by each column's head id in creation order. getColumns returns creation
		// order regardless of display order.
		if(memento != null){
			TableColumn columns[] = xoonipsItemTableViewer.getTable().getColumns();
			for(int i=0; i<columns.length; i++){
				memento.putInteger(
						"TABLE_SIMPLE34_COLUMNWIDTH" + SimpleItemTableViewLabelProvider.xoonipsItemTableHead[i],
						columns[i].getWidth());
			}
			// Order keys map each column's head id to its display position. For a display order of
			// {2,0,1}, head[2] is stored as 0, head[0] as 1 and head[1] as 2.
			int orders[] = xoonipsItemTableViewer.getTable().getColumnOrder();
			for(int i=0; i<orders.length; i++){
				memento.putInteger(
						"TABLE_SIMPLE34_COLUMNORDER" + SimpleItemTableViewLabelProvider.xoonipsItemTableHead[orders[i]],
						i);
			}
		}
	}

	// Create UI

    public void createPartControl(Composite parent) {
		//parentは追加先（このコントロールの親コントロール）

        //全体
		superParent = parent;
		//レイアウト:
		// 1:Control Area
		// 2:UI Area

		//parent: GridLayoutを設定
		parent.setLayout(new GridLayout(1,false));

		// 1:Control Area
		Composite topComposite = new Composite(superParent,SWT.NONE);
        // The top row spans the full width. Its two-column grid holds the query text on the left
        // and the Search button on the right.
        topComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        GridLayout gl;
        gl = new GridLayout(2,false);
        gl.marginWidth = 0;
        gl.marginHeight = 0;
        topComposite.setLayout(gl);
		// Builds queryText and searchButton, which stay disabled until a login succeeds.
		createTopPart(topComposite);

		// 2:UI Area
		SashForm bodySashForm = new SashForm(superParent,SWT.NONE);
        // The body takes all remaining space below the top row. Its left side holds the index tree
        // and its right side the item split.
        bodySashForm.setLayoutData(new GridData(GridData.FILL_BOTH));
        bodySashForm.setLayout(new FillLayout());
        // Dividers 6 pixels wide.
        bodySashForm.SASH_WIDTH = 6;
		Composite leftComposite = new Composite(bodySashForm,SWT.NONE);
        gl = new GridLayout(1,false);
        gl.marginWidth = 0;
        gl.marginHeight = 0;
        leftComposite.setLayout(gl);
		createIndexTreePart(leftComposite);

		// The vertical split puts the item list on top and the detail below. createItemPart adds
		// them in that order, so the first weight goes to the list.
		rightSashForm = new SashForm(bodySashForm,SWT.VERTICAL);
        rightSashForm.setLayoutData(new GridData(GridData.FILL_BOTH));
        rightSashForm.setLayout(new FillLayout());
        rightSashForm.SASH_WIDTH = 6;
		createItemPart(rightSashForm);

		// Weights are relative: 40:60 between list and detail, and 30:70 between tree and right
		// side.
		rightSashForm.setWeights(new int[]{40,60});
        bodySashForm.setWeights(new int[]{30,70});

        //Status Bar
        IStatusLineManager mgr = getViewSite().getActionBars().getStatusLineManager();
        // The message area is empty until login writes the repository URL into it.
        mgr.setMessage(null);
        // Two status fields are registered by id. "xoonipslink2" later shows the user ID or
        // "Guest", and "xoonipslink2items" the number of listed items. Both are looked up again
        // through mgr.find.
        StatusContributionItem si = null;
        si = new StatusContributionItem(
        		"xoonipslink2",
        		100, "");
        mgr.add(si);
        si = new StatusContributionItem(
        		"xoonipslink2items",
        		100, "");
        mgr.add(si);

        // makeActions has to come before contributeToActionBars, which adds the action fields to
        // the toolbar. The item buttons created earlier read their action only when clicked, so
        // they are unaffected by this order.
        makeActions();
        contributeToActionBars();

	}

	/**
	 * Writes the count as text into the item-count status field. It does nothing if that field is
	 * not registered.
	 */
	private void setXoonipsitemsStatusBar(int number){
        IStatusLineManager mgr = getViewSite().getActionBars().getStatusLineManager();
        StatusContributionItem contitem = (StatusContributionItem) mgr.find("xoonipslink2items");
		String value = String.valueOf(number);
		if(contitem != null){
			contitem.setText(value);
		}
	}

	// create top part
	private void createTopPart(Composite parent){

    	// Create Query Text Frame
        queryText = new Text(parent,SWT.BORDER);
        // The query field starts empty and disabled. xoonipsLogin enables it only after a
        // successful connect.
        queryText.setText("");
        queryText.setEnabled(false);
        queryText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_CENTER));
        // In a single-line Text, Enter raises widgetDefaultSelected, so pressing Enter runs the
        // same search as the button.
        queryText.addSelectionListener(new SelectionAdapter(){
			public void widgetDefaultSelected(SelectionEvent e){

		        String query = queryText.getText();
				SearchXooNIpsWithThread(query);
			}
        });

        // Cancels Return as a traversal so it cannot move focus or trigger a default button. The
        // Enter key still reaches the field's default-selection handler.
        queryText.addTraverseListener(new TraverseListener(){
            public void keyTraversed(TraverseEvent e) {
                if(e.detail == SWT.TRAVERSE_RETURN){
                    e.doit = false;
                    e.detail = SWT.TRAVERSE_NONE;
                }
            }
        });

        // Create Search Button

        searchButton = new Button(parent,SWT.PUSH);
        searchButton.setText("Search");
        searchButton.setEnabled(false);
        searchButton.setLayoutData(new GridData());
        // The button searches for the current query text along the same path as Enter.
        searchButton.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e){

		        String query = queryText.getText();
				SearchXooNIpsWithThread(query);
			}
        });

	}

	/**
	 * setup treeview
	 *
	 * @param parent
	 */
	private void createIndexTreePart(Composite parent){

		 // Create xoonipsIndexTreeViewer
		xoonipsIndexTreeViewer = new TreeViewer(parent,
				SWT.SINGLE
				| SWT.H_SCROLL
				| SWT.V_SCROLL
				| SWT.BORDER );

	    // The content provider is given the XooNIpsConnection as input at login and null at
	    // logout.
	    xoonipsIndexTreeViewer.setContentProvider(new IndexTreeViewContentProvider());
	    xoonipsIndexTreeViewer.setLabelProvider(new IndexTreeViewLabelProvider());
	    xoonipsIndexTreeViewer.getTree().setLayoutData(new GridData(GridData.FILL_BOTH));

    	// Copies the tree's first FontData and raises its height to 13, then builds a new font
    	// through the plugin helper with the same name and style.
    	Font font = xoonipsIndexTreeViewer.getTree().getFont();
		FontData fd[] = font.getFontData();
		fd[0].setHeight(13);
		Font newFont =
			XoonipsLink2Plugin.newFont(
					xoonipsIndexTreeViewer.getControl().getDisplay(),
					fd[0].getName(),fd[0].getHeight(),fd[0].getStyle());
		xoonipsIndexTreeViewer.getTree().setFont(newFont);

        // An empty selection has no first element, which clears the current index and the table.
        // An element that is not a XooNIpsIndex is ignored.
        xoonipsIndexTreeViewer.addSelectionChangedListener(new ISelectionChangedListener(){
            public void selectionChanged(SelectionChangedEvent event){

            	XooNIpsIndex xnpIndex = null;
        	    IStructuredSelection selection = (IStructuredSelection)event.getSelection();
        	    if(selection == null){
        	    	setCurrentXooNIpsIndex(null);
        	    	return;
        	    }
        	    Object obj = selection.getFirstElement();
        	    if(obj == null){
        	    	setCurrentXooNIpsIndex(null);
        	    	return;
        	    }


        	    if(obj instanceof XooNIpsIndex){
        	    	xnpIndex = (XooNIpsIndex)obj;
                    setCurrentXooNIpsIndex(xnpIndex);
                }
            }
        });

	    // The tree accepts table rows through LocalSelectionTransfer, which are added as an index
	    // of the item, and Concierge documents through DataDomTransfer, which are uploaded.
	    // IndexTreeDropListener decides which.
	    xoonipsIndexTreeViewer.addDropSupport(
	    		DND.DROP_MOVE | DND.DROP_COPY | DND.DROP_DEFAULT,
				new Transfer[]{
	    			LocalSelectionTransfer.getTransfer(),
	    			DataDomTransfer.getInstance()},
	    		new IndexTreeDropListener());
	}

	// create right part
	private void createItemPart(Composite parent){
		// The list is created before the detail so that it is the first child of the split and
		// takes the first sash weight.
		createItemListPart(parent);
		createItemDetailPart(parent);
	}

	@SuppressWarnings("restriction")
	private void createItemListPart(Composite parent){

		// The table allows multiple selection, but only the first selected row drives the detail
		// pane, and dragging allows a single row only.
		Composite listComposite = new Composite(parent, SWT.NONE);
		GridLayout gl = new GridLayout(1, false);
        gl.marginWidth = 0;
        gl.marginHeight = 0;
        listComposite.setLayout(gl);

	    xoonipsItemTableViewer = new TableViewer(listComposite,SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.BORDER);
	    xoonipsItemTableViewer.getTable().setLayoutData(new GridData(GridData.FILL_BOTH));
	    xoonipsItemTableViewer.setContentProvider(new SimpleItemTableViewContentProvider());
	    xoonipsItemTableViewer.setLabelProvider(new SimpleItemTableViewLabelProvider());
	    // リストの線
	    xoonipsItemTableViewer.getTable().setLinesVisible(true);
	    xoonipsItemTableViewer.getTable().setHeaderVisible(true);

	    // One slot per column, filled inside the loop below from saved values or with the identity
	    // order.
	    int orders[] = new int[SimpleItemTableViewLabelProvider.xoonipsItemTableHead.length];

	    for(int i=0; i < SimpleItemTableViewLabelProvider.xoonipsItemTableHead.length; i++){
        // カラムの生成
	    	TableColumn tc = new TableColumn(xoonipsItemTableViewer.getTable(), SWT.LEFT, i);
			Integer widthInt = null;
			if(memento != null){
				widthInt = memento.getInteger("TABLE_SIMPLE34_COLUMNWIDTH" + SimpleItemTableViewLabelProvider.xoonipsItemTableHead[i]);
			}
			// A column without a saved width gets 100 pixels.
			if(widthInt == null){
		        tc.setWidth(100);
			}
			else{
				tc.setWidth(widthInt.intValue());
			}
	    	tc.setText(SimpleItemTableViewLabelProvider.xoonipsItemTableHeadName[i]);
            // Columns cannot be dragged by the user, so their display order changes only through
            // setColumnOrder below.
            tc.setMoveable(false);
            tc.setResizable(true);
            // A header click replaces the sorter with a new one on that column and flips the
            // previous sorter's direction. For example, a current sorter with sortUp true yields
            // false, even when the click moves to a different column. Without a previous sorter,
            // the new sorter keeps its default direction.
            tc.addSelectionListener(new SelectionListener(){
				public void widgetSelected(SelectionEvent e){

		            //Column Number
	                TableColumn column = (TableColumn)e.getSource();
	                int colNum = xoonipsItemTableViewer.getTable().indexOf(column);

		            //Sorter Create
	                XooNIpsSimpleItemSorter newSorter = new XooNIpsSimpleItemSorter();

	                //Sorter Set
	                XooNIpsSimpleItemSorter nowSorter = (XooNIpsSimpleItemSorter)xoonipsItemTableViewer.getSorter();

	                if(nowSorter != null){
	                	newSorter.setSortUp(!nowSorter.getSortUp());
	                }
                    newSorter.setColumnIndex(colNum);
	                xoonipsItemTableViewer.setSorter(newSorter);

	                //SeledctColum Setting
	                xoonipsItemTableViewer.getTable().setSortColumn(column);
	                int direction = SWT.DOWN;
	                // The header arrow shows SWT.UP for ascending and SWT.DOWN otherwise.
	                if(newSorter.getSortUp()) direction = SWT.UP;
        	    	xoonipsItemTableViewer.getTable().setSortDirection(direction);
                }
				public void widgetDefaultSelected(SelectionEvent e){
            		/*dummy*/
            	}
            });

			// Without a saved order, column i keeps position i.
			Integer orderInt = null;
			if(memento != null){
				orderInt = memento.getInteger("TABLE_SIMPLE34_COLUMNORDER" + SimpleItemTableViewLabelProvider.xoonipsItemTableHead[i]);
			}
			if(orderInt == null){
				orders[i] = i;
			}
			else{
				orders[i] = orderInt.intValue();
			}
		}
        xoonipsItemTableViewer.getTable().setColumnOrder(orders);

        // A search row holds a XooNIpsSimpleItem, whose full item is fetched with getDetail on the
        // UI thread. A failed fetch hides the detail and clears the current item, which disables
        // the Edit, Delete and Import buttons.
        xoonipsItemTableViewer.addSelectionChangedListener(new ISelectionChangedListener(){
            public void selectionChanged(SelectionChangedEvent event){

        		XooNIpsItem xnpItem = null;

        	    IStructuredSelection selection = (IStructuredSelection)event.getSelection();
        	    if(selection == null){
        	    	xooNIpsItemView.hide();
    				setCurrentXooNIpsItem(null);
        	    	return;
        	    }
        	    Object obj = selection.getFirstElement();
        	    if(obj == null){
        	    	xooNIpsItemView.hide();
    				setCurrentXooNIpsItem(null);
        	    	return;
        	    }

        	    if(obj instanceof XooNIpsSimpleItem){
	 				XooNIpsSimpleItem xnpSimpleItem = (XooNIpsSimpleItem)obj;
	 				xnpItem = null;
	 				try{
		 				xnpItem = xnpSimpleItem.getDetail();
	 				}
	 				catch(XooNIpsException excp){
	 					excp.printStackTrace();
						xnpItem = null;
	 				}
	 				catch(Exception excp){
	 					excp.printStackTrace();
						xnpItem = null;
	 				}
					if(xnpItem != null){
						showXooNIpsItemView(xnpItem);
					}
					else{
						xooNIpsItemView.hide();
					}
					setCurrentXooNIpsItem(xnpItem);
	 			}
        	    else if(obj instanceof XooNIpsItem){
        	    	xnpItem = (XooNIpsItem)obj;
					if(xnpItem != null){
						showXooNIpsItemView(xnpItem);
					}
					else{
						xooNIpsItemView.hide();
					}
					setCurrentXooNIpsItem(xnpItem);
        	    }
            }
        });

        // D&D Table
	    xoonipsItemTableViewer.addDragSupport(DND.DROP_MOVE | DND.DROP_COPY | DND.DROP_DEFAULT,
				  new Transfer[]{LocalSelectionTransfer.getTransfer()},
				  new DragItemTableAdapter());
	    // Concierge documents dropped on the table are uploaded into currentXooNIpsIndex. With no
	    // current index the upload returns without doing anything.
	    xoonipsItemTableViewer.addDropSupport(DND.DROP_MOVE | DND.DROP_COPY | DND.DROP_DEFAULT,
				  new Transfer[]{DataDomTransfer.getInstance()},
				  new ItemTableDropListener());

	}

	/**
	 * Starts a keyword search in a background job after clearing the table and the count.
	 * Deselecting the tree raises no selection event, so currentXooNIpsIndex is cleared here
	 * directly. A null or empty query leaves the table empty.
	 */
	private void SearchXooNIpsWithThread(String query){

    	//Clear Current Items
		xoonipsItemTableViewer.setInput(null);
		setXoonipsitemsStatusBar(0);
	    xoonipsIndexTreeViewer.getTree().deselectAll();
	    currentXooNIpsIndex = null;


	    //Search
		if((query != null) && (query.length() > 0)){
			try{

				// Results are requested sorted by title in ascending order.
				String sortField = "title";
				String sortDirection = "asc";
				XooNIpsQuery xnpQuery = XooNIpsQueryFactory.createSimpleQuery(query, sortField, sortDirection);

				// The empty list becomes the table input before the job starts. It is handed to
				// SearchJob together with the viewer, so the job works on the table's own input.
				ArrayList<XooNIpsSimpleItem> al = new ArrayList<XooNIpsSimpleItem>();
				xoonipsItemTableViewer.setInput(al);


				// Job 作成と起動
				SearchJob job = new SearchJob("XoonipsLink", "Search", xoonipsItemTableViewer,
						xoonipsConnection.getXooNIpsSession(), xnpQuery, al);
				// done runs on the job's thread, so every widget access inside it is moved to the
				// UI thread with asyncExec.
				job.addJobChangeListener(new JobChangeAdapter() {
					public void done(IJobChangeEvent event) {
						IStatus status = event.getResult();
						// Judge whether job is finished successfully
						boolean jobSuccess = status.isOK();

						// UI Thread に処理を移す
						PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
							public void run() {
								// The view may be closed while the job is still running, and its
								// widgets must not be touched once disposed.
								if(xoonipsItemTableViewer.getControl().isDisposed()) return;
						        // Setting the same sorter again re-sorts the rows that the job has
						        // added.
						        ViewerSorter sorter = xoonipsItemTableViewer.getSorter();
						        if(sorter != null){
						        	xoonipsItemTableViewer.setSorter(sorter);
						        }

								// The status bar shows the number of table rows once the job has
								// ended.
								int count = xoonipsItemTableViewer.getTable().getItemCount();
								setXoonipsitemsStatusBar(count);
							}
						});
					}
				});

				// Job 起動
				job.setUser(true);
				job.schedule();
			}
			catch(XooNIpsException excp){
				excp.printStackTrace();
			}
			catch(Exception excp){
				excp.printStackTrace();
			}
		}
	}

	/**
	 * Search and show XooNIps
	 * @param query
	 */
	private void SearchXooNIps(String query){

    	//Clear Current Items
		xoonipsItemTableViewer.setInput(null);
	    xoonipsIndexTreeViewer.getTree().deselectAll();


	    //Search
		if((query != null) && (query.length() > 0)){
			try{

				String sortField = "title";
				String sortDirection = "asc";
				XooNIpsQuery xnpQuery = XooNIpsQueryFactory.createSimpleQuery(query, sortField, sortDirection);

				XooNIpsSearchResult xnpSearchResult = xoonipsConnection.getXooNIpsSession().search(xnpQuery);

				ArrayList<XooNIpsSimpleItem> al = new ArrayList<XooNIpsSimpleItem>();
				xoonipsItemTableViewer.setInput(al);

				int count = xnpSearchResult.getCount();

System.out.println("XooNIpsSearchResult:" + count);

				for(int i=0; i < count ; i++){
					try{
						XooNIpsSimpleItem xnpSimpleItem =
							xnpSearchResult.getXooNIpsSimpleItem(i);
						al.add(xnpSimpleItem);
						xoonipsItemTableViewer.refresh();
					}
					catch(XooNIpsException excp){
System.err.println("Fail number:" + i);

excp.printStackTrace();
					}
					catch(Exception excp){
System.err.println("Fail number:" + i);
excp.printStackTrace();
					}
				}

		        ViewerSorter sorter = xoonipsItemTableViewer.getSorter();
		        if(sorter != null){
		        	xoonipsItemTableViewer.setSorter(sorter);
		        }

			}
			catch(XooNIpsException excp){
				excp.printStackTrace();
			}
			catch(Exception excp){
				excp.printStackTrace();
			}
		}
	}

	/**
	 * Records the index and reloads the table from it. A null index only clears the table and sets
	 * the count to 0.
	 */
	private void setCurrentXooNIpsIndex(XooNIpsIndex xnpIndex){
		currentXooNIpsIndex = xnpIndex;
		updateItemTableWithThread(xnpIndex);
	}

	/**
	 * Same job-based flow as SearchXooNIpsWithThread, but with an index query built from the given
	 * index. The tree selection and currentXooNIpsIndex are left as they are.
	 */
	private void updateItemTableWithThread(XooNIpsIndex xnpIndex){
		xoonipsItemTableViewer.setInput(null);
		setXoonipsitemsStatusBar(0);

		if(xnpIndex != null){
			try{
				String sortField = "title";
				String sortDirection = "asc";
				// The query lists the index's items sorted by title in ascending order.
				XooNIpsQuery xnpQuery = XooNIpsQueryFactory.createIndexQuery(xnpIndex, sortField, sortDirection);
				ArrayList<XooNIpsSimpleItem> al = new ArrayList<XooNIpsSimpleItem>();
				xoonipsItemTableViewer.setInput(al);

				// Job 作成と起動
				SearchJob job = new SearchJob("XoonipsLink", "Index Keyword", xoonipsItemTableViewer,
						xoonipsConnection.getXooNIpsSession(), xnpQuery, al);
				job.addJobChangeListener(new JobChangeAdapter() {
					public void done(IJobChangeEvent event) {
						IStatus status = event.getResult();
						// Judge whether job is finished successfully
						boolean jobSuccess = status.isOK();

						// UI Thread に処理を移す
						PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
							public void run() {
								// Skips the update when the view was disposed before the job
								// finished.
								if(xoonipsItemTableViewer.getControl().isDisposed()) return;
								ViewerSorter sorter = xoonipsItemTableViewer.getSorter();
							    if(sorter != null){
							    	xoonipsItemTableViewer.setSorter(sorter);
							    }

								int count = xoonipsItemTableViewer.getTable().getItemCount();
								setXoonipsitemsStatusBar(count);
							}
						});
					}
				});

				// Job 起動
				job.setUser(true);
				job.schedule();
			}
			catch(XooNIpsException excp){
				excp.printStackTrace();
			}
			catch(Exception excp){
				excp.printStackTrace();
			}
		}
	}

	// 索引のアイテムを10件ずつ同期的に取得してテーブルを更新する
	private void updateItemTable(XooNIpsIndex xnpIndex){
		// Synchronous reload, run on the UI thread after a delete and after an upload. Clearing
		// the table first also covers the null-index case, which ends with an empty table.
		xoonipsItemTableViewer.setInput(null);
		setXoonipsitemsStatusBar(0);

		if(xnpIndex != null){
			try{



				String sortField = "title";
				String sortDirection = "asc";
				XooNIpsQuery xnpQuery =
					XooNIpsQueryFactory.createIndexQuery(xnpIndex, sortField, sortDirection);
				// The search call and every batch fetch below block the UI thread until the server
				// answers.
				XooNIpsSearchResult xnpSearchResult =
					xoonipsConnection.getXooNIpsSession().search(xnpQuery);

				ArrayList<XooNIpsSimpleItem> al = new ArrayList<XooNIpsSimpleItem>();
				xoonipsItemTableViewer.setInput(al);

				int count = xnpSearchResult.getCount();

System.out.println("XooNIpsSearchResult:" + count);

				// For a count of 23, the batches start at 0, 10 and 20, and the last one holds 3
				// items. A XooNIpsException skips its whole batch. Any other exception makes the
				// rest of the batch, past the items already added, be fetched one item at a time,
				// so only the items that fail are skipped.
				for(int i=0; i < count ; ){
					// Items are requested in batches of at most 10, and the table is refreshed
					// after each batch.
					int getsize = 10;
					// The list size before this batch lets the fallback path know how many of the
					// batch's items were already added.
					int sizeBefore = al.size();
					try{
						// Trims the last batch to what remains. With count 23 and i 20, getsize
						// becomes 3.
						if(getsize > (count - i)) getsize = count - i;
						XooNIpsSimpleItem xnpSimpleItems[] = xnpSearchResult.getXooNIpsSimpleItem(i,getsize);
						for(int n=0; n < xnpSimpleItems.length; n++){
							al.add(xnpSimpleItems[n]);

						}
						xoonipsItemTableViewer.refresh();

						i+= getsize;
					}
					catch(XooNIpsException excp){
System.err.println("Fail number:" + i);
excp.printStackTrace();
						i+= getsize;
					}
					catch(Exception excp){
System.err.println("Fail number:" + i);
excp.printStackTrace();
						int count2 = i + getsize;
						// Fetching resumes after the items already added from this batch. If the
						// batch at i 10 added 4 items before failing, sizeBefore is 10 and
						// al.size() is 14, so j runs from 14 to 19.
						for(int j=i + al.size() - sizeBefore; j<count2; j++){
							try{
								XooNIpsSimpleItem xnpSimpleItem =
									xnpSearchResult.getXooNIpsSimpleItem(j);
								al.add(xnpSimpleItem);
							}
							catch(XooNIpsException excp2){
System.err.println("Fail number:" + j);
excp2.printStackTrace();
							}
							catch(Exception excp2){
System.err.println("Fail number:" + j);
excp2.printStackTrace();
							}
						}
						xoonipsItemTableViewer.refresh();
						i+= getsize;
					}
				}
System.out.println("Upadate Table Item:" + al.size());

		        ViewerSorter sorter = xoonipsItemTableViewer.getSorter();
		        if(sorter != null){
		        	xoonipsItemTableViewer.setSorter(sorter);
		        }

				// Counts the table rows after sorting and shows that number in the status bar.
				int count2 = xoonipsItemTableViewer.getTable().getItemCount();
				setXoonipsitemsStatusBar(count2);
			}
			catch(XooNIpsException excp){
				excp.printStackTrace();
			}
			catch(Exception excp){
				excp.printStackTrace();
			}
		}
	}

	/**
	 * Stacks the detail pane above the item toolbar in a single column with no margins or spacing.
	 */
	private void createItemDetailPart(Composite parent){
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout gl;

		gl = new GridLayout(1, false);
        gl.marginWidth = 0;
        gl.marginHeight = 0;
        gl.verticalSpacing = 0;
        composite.setLayout(gl);


		Composite detailComposite = new Composite(composite, SWT.NONE);
		gl = new GridLayout(1, false);
        gl.marginWidth = 0;
        gl.marginHeight = 0;
        gl.verticalSpacing = 0;
        detailComposite.setLayout(gl);
        detailComposite.setLayoutData(new GridData(GridData.FILL_BOTH));


		// The detail view is created hidden and is shown only once an item is selected.
		xooNIpsItemView = new XooNIpsItemView(detailComposite);
		xooNIpsItemView.hide();

		// The toolbar is placed below the detail area, so the grid puts it at the bottom.
		createItemControlsPart(composite);

		// Disables Edit, Delete and Import until an item is selected.
		setCurrentXooNIpsItem(null);
	}

	/**
	 * Shows the item in the detail view together with two fresh location listeners. Each call,
	 * including the recursive calls from the listeners, builds new listeners with their own once
	 * flag.
	 */
	private void showXooNIpsItemView(XooNIpsItem xnpItem){

		// 関連アイテムのLinkが選ばれたときの処理(アイテムの変更)
		LocationListener relatedtoBrowserLocationListener = new LocationListener(){
			private boolean once = true;
			public void changed(LocationEvent event){
			}
			public void changing(LocationEvent event){
				event.doit = once;
				if(!once){
					String headStr = "xoonips://";
					if(event.location.startsWith(headStr)){
						String substr = event.location.substring(headStr.length());
						int value = Integer.valueOf(substr);

						XooNIpsItem xnpItem = null;
		 				try{
			 				xnpItem = xoonipsConnection.getXooNIpsSession().getXooNIpsItem(value); 
		 				}
		 				catch(XooNIpsException excp){
		 					excp.printStackTrace();
							xnpItem = null;
		 				}
		 				catch(Exception excp){
		 					excp.printStackTrace();
							xnpItem = null;
		 				}
					    // The linked item may not be in the table, so the table selection is
					    // cleared to keep it from pointing at another item.
					    xoonipsItemTableViewer.getTable().deselectAll();

						if(xnpItem != null){
							showXooNIpsItemView(xnpItem);
						}
						else{
							xooNIpsItemView.hide();
						}
						setCurrentXooNIpsItem(xnpItem);
					}
				}
				once = false;
			}
		};

		// 索引が選ばれたときの処理(索引の変更)
		LocationListener indexBrowserLocationListener = new LocationListener(){
			private boolean once = true;
			public void changed(LocationEvent event){
			}
			// Index links work the same way, but the number after the prefix is an index number,
			// and the tree is moved to that index.
			public void changing(LocationEvent event){
				event.doit = once;
				if(!once){
					String headStr = "xoonips://";
					if(event.location.startsWith(headStr)){
						String substr = event.location.substring(headStr.length());
						int index = Integer.valueOf(substr);

		 				try{
		 					int count = 0;
		 					Stack<XooNIpsIndex> stack = new Stack<XooNIpsIndex>();
		 					// Walks up the parent chain until the parent is -1, pushing each
		 					// index, so the root-most index ends up on top of the stack. The count
		 					// check stops the walk after 33 pushes.
		 					while(index != -1){
			 					XooNIpsIndex xnpIndex =
			 						xoonipsConnection.getXooNIpsSession().getIndex(index);
			 					stack.push(xnpIndex);
				 				index = xnpIndex.getParentIndex();
				 				if(32 <= count)	break;
								count++;
		 					}
		 					// Starting from the tree's top-level items, follows the stack down to
		 					// the linked index.
		 					TreeItem item = findTreeItemFromTreeViewer(null,stack);
		 					if(item != null){
								// setSelection on the SWT tree raises no selection event, so the
								// detail is hidden and the index is set directly, which also
								// reloads the table.
								xooNIpsItemView.hide();
								xoonipsIndexTreeViewer.getTree().setSelection(item);
								setCurrentXooNIpsIndex((XooNIpsIndex)item.getData());
		 					}
		 				}
		 				catch(XooNIpsException excp){
		 					excp.printStackTrace();
		 				}
		 				catch(Exception excp){
		 					excp.printStackTrace();
		 				}
					}
				}
				once = false;
			}
		};

		// The detail view receives the connection along with the listeners that handle its item
		// and index links.
		xooNIpsItemView.show(
				xoonipsConnection,
				xnpItem,
				relatedtoBrowserLocationListener,
				indexBrowserLocationListener);
	}

	//Indexのtreeを選択状態にする
	//indexBrowserLocationListenerで使用
	private TreeItem findTreeItemFromTreeViewer(TreeItem item, Stack<XooNIpsIndex> stack){

		// With a null item the search starts at the tree's top-level items, otherwise at the
		// children of the given item.
		TreeItem[] items=(TreeItem[])null;
		if(item != null)
			items = item.getItems();
		else
			items = xoonipsIndexTreeViewer.getTree().getItems();

		if(items!=null){
			for(int i=0; i<items.length; i++){
				Object objA = items[i].getData();
			    Object objB = stack.peek();
				// Tree items are compared by index number with the top of the stack. Every item's
				// data is expected to be a XooNIpsIndex.
				if(((XooNIpsIndex)objA).getIndexNo() == ((XooNIpsIndex)objB).getIndexNo()){
					stack.pop();
					if(stack.empty())return items[i];

					// Expands the matched item one level so that its child TreeItems exist before
					// the next level is searched.
					xoonipsIndexTreeViewer.expandToLevel(objA, 1);

					// Example: clicking index 9, whose parent is 5, whose parent is 1, pushes 9, 5
					// and 1. The roots match 1, their children match 5 and the grandchildren match
					// 9, and item 9 is returned once the stack is empty.
					item = findTreeItemFromTreeViewer(items[i],stack);
					if(item != null) return item;
				}
			}
		}
		return null;
	}

	/**
	 * Builds the right-aligned Edit, Delete and Import buttons below the detail. Each one
	 * delegates to its action's run method.
	 */
	private void createItemControlsPart(Composite parent){

		// Item Add/Edit Contol Panel
		ToolBar toolBar = new ToolBar(parent, SWT.FLAT | SWT.RIGHT);
        toolBar.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));


		editItemButton = new ToolItem(toolBar, SWT.PUSH);
		editItemButton.setText("Edit");
		editItemButton.setImage(PlatformUI.getWorkbench().getSharedImages()
				.getImage("IMG_OBJ_ELEMENTS"));
		editItemButton.addSelectionListener(new SelectionAdapter(){
	        public void widgetSelected(SelectionEvent e) {
	         	editItemAction.run();
        	}
		});

		deleteItemButton = new ToolItem(toolBar, SWT.PUSH);
		deleteItemButton.setText("Delete");
		deleteItemButton.setImage(PlatformUI.getWorkbench().getSharedImages()
				.getImage("IMG_TOOL_DELETE"));
		deleteItemButton.addSelectionListener(new SelectionAdapter(){
	        public void widgetSelected(SelectionEvent e) {
	         	deleteItemAction.run();
        	}
		});

		importItemButton = new ToolItem(toolBar, SWT.PUSH);
		importItemButton.setText("Import");
		importItemButton.setImage(
				PlatformUI.getWorkbench().getSharedImages().getImage("IMG_ETOOL_IMPORT_WIZ"));
		importItemButton.addSelectionListener(new SelectionAdapter(){
	        public void widgetSelected(SelectionEvent e) {
	         	importItemAction.run();
        	}
		});

	}

	/**
	 * Every change of the current item also updates which item buttons are enabled.
	 */
	private void setCurrentXooNIpsItem(XooNIpsItem xnpItem){
		currentXooNIpsItem = xnpItem;
		setItemControlsAttribute(xnpItem);
	}

	/**
	 * Asks the server for the item's permissions on each selection: write enables Edit, delete
	 * enables Delete, and read enables Import. A null item, or a XooNIpsException, IOException or
	 * XmlRpcException, ends with all three buttons disabled.
	 */
	private void setItemControlsAttribute(XooNIpsItem xnpItem){

		if(xnpItem != null){
			try{
				XooNIpsItemPermission xnpItemPermission =
					xoonipsConnection.getXooNIpsSession().getItemPermission(xnpItem.getItemID());
				editItemButton.setEnabled(xnpItemPermission.write());
				deleteItemButton.setEnabled(xnpItemPermission.delete());
				importItemButton.setEnabled(xnpItemPermission.read());
				return;
			}
			catch(XooNIpsException e){

			}
			catch(IOException e){

			}
			catch(XmlRpcException e){

			}
		}
		editItemButton.setEnabled(false);
		deleteItemButton.setEnabled(false);
		importItemButton.setEnabled(false);
	}
	// -- Control Panel --



	//Local Method
	//--------------------------------------------------------------------

	/**
	 * Translate from String to Calendar
	 * @param value
	 * @return
	 */
	private Calendar StringToCalendar(String value){

		Calendar srcCal = null;
		if(value != null){
			if(srcCal == null){
				try{
					//"yyyy-MM-dd'T'HH:mm:ss"
					DateFormat myformat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
					Date theDay = null;
					theDay = myformat.parse(value);
					srcCal = new GregorianCalendar();
					srcCal.setTime(theDay);
				}
				catch(Exception e){
				}
			}
			if(srcCal == null){
				try{
					DateFormat myformat = new SimpleDateFormat("yyyy-MM-dd");
					Date theDay = null;
					theDay = myformat.parse(value);
					srcCal = new GregorianCalendar();
					srcCal.setTime(theDay);
				}
				catch(Exception e){
				}
			}
			if(srcCal == null){
				try{
					DateFormat myformat = new SimpleDateFormat("yyyy-MM");
					Date theDay = null;
					theDay = myformat.parse(value);
					srcCal = new GregorianCalendar();
					srcCal.setTime(theDay);
				}
				catch(Exception e){
				}
			}
			if(srcCal == null){
				try{
					DateFormat myformat = new SimpleDateFormat("yyyy");
					Date theDay = null;
					theDay = myformat.parse(value);
					srcCal = new GregorianCalendar();
					srcCal.setTime(theDay);
				}
				catch(Exception e){
				}
			}
		}
		return srcCal;
	}

	/**
	 * The widget reset sits in its own try block, so the connection below is still closed if the
	 * reset throws.
	 */
	private void xoonipsLogout(){
	    try{
	        IStatusLineManager mgr = getViewSite().getActionBars().getStatusLineManager();
	        mgr.setMessage(null);
	        StatusContributionItem contitem = null;
			contitem = (StatusContributionItem) mgr.find("xoonipslink2");
			if(contitem != null){
				contitem.setText("");
			}
			contitem = (StatusContributionItem) mgr.find("xoonipslink2items");
			if(contitem != null){
				contitem.setText("");
			}

			//Fields Set
			queryText.setText("");
			queryText.setEnabled(false);
			searchButton.setEnabled(false);

			// Clearing the current item also disables the item buttons, and a null tree input
			// empties the index tree.
			setCurrentXooNIpsItem(null);
			currentXooNIpsIndex = null;
			xoonipsItemTableViewer.setInput(null);
			xoonipsIndexTreeViewer.setInput(null);
			// Import Mapping needs a connection, so it is disabled again. Login and logout swap
			// their enabled states.
			importMappingAction.setEnabled(false);

			//Action
	    	logoutAction.setEnabled(false);
	    	loginAction.setEnabled(true);
		}
		catch(Exception e){
			System.err.println(e.getMessage());
		}

	    //Connection
    	try{
	    	// Closes and drops the session last, after the widgets no longer refer to data from
	    	// it.
	    	if(xoonipsConnection != null){
				xoonipsConnection.disconnect();
				xoonipsConnection = null;
	    	}
    	}
    	catch(Exception e){
			System.err.println(e.getMessage());
    	}
	}

	/**
	 * Nothing happens when the login dialog is cancelled. On OK, any earlier session is closed
	 * first, and the view then stays in that logged-out state unless connect returns true.
	 */
	private void xoonipsLogin(){
		XooNIpsLoginDialog dlg = new XooNIpsLoginDialog(superParent.getShell(),
				"3.4");

		if(dlg.open() == Dialog.OK){
			xoonipsLogout();

			// A guest connection is built from the URL alone, any other from the URL, user and
			// password.
			if(dlg.isGuestUser()){
				xoonipsConnection = new XooNIpsConnection(dlg.getURL());
			}
			else{
				xoonipsConnection =
					new XooNIpsConnection(dlg.getURL(), dlg.getUser(), dlg.getPasswd());
			}
			boolean success = xoonipsConnection.connect(superParent.getShell());
			if(success){
			    try{
			        IStatusLineManager mgr = getViewSite().getActionBars().getStatusLineManager();

			        // The status bar shows the repository URL as its message and "Guest" or the
			        // user ID in the "xoonipslink2" field.
			        mgr.setMessage(dlg.getURL());
			        StatusContributionItem contitem = null;
					contitem = (StatusContributionItem) mgr.find("xoonipslink2");
					if(contitem != null){
						if(xoonipsConnection.isGuest()){
							contitem.setText("Guest");
						}
						else{
							contitem.setText(xoonipsConnection.getUserID());
						}
					}

					queryText.setText("");
					queryText.setEnabled(true);
					searchButton.setEnabled(true);

					//Table初期化
					xoonipsItemTableViewer.setInput(null);
					// Using the connection as the tree's input makes the content provider load the
					// index tree.
					xoonipsIndexTreeViewer.setInput(xoonipsConnection);

					importMappingAction.setEnabled(true);

			    	loginAction.setEnabled(false);
			    	logoutAction.setEnabled(true);
				}
				catch(Exception excp){
					System.err.println(excp.getMessage());
excp.printStackTrace();
				}
			}
		}
	}

	// make Actions

	private void contributeToActionBars() {
		// Only the view's local toolbar is filled, with no menus.
		IActionBars bars = getViewSite().getActionBars();
		fillLocalToolBar(bars.getToolBarManager());
	}

	/**
	 * The toolbar shows login and logout, then the mapping and preference actions, then the two
	 * layout toggles, with separators between the groups.
	 */
	private void fillLocalToolBar(IToolBarManager manager) {
		manager.add(loginAction);
		manager.add(logoutAction);
		manager.add(new Separator());
		manager.add(importMappingAction);
		manager.add(exportMappingAction);
		manager.add(openPreferenceAction);
		manager.add(new Separator());
		manager.add(horizontalLayoutAction);
		manager.add(verticalLayoutAction);
	}


	/**
	 * Creates every action. Only login and export mapping start out enabled.
	 */
	private void makeActions(){

		loginAction = new Action() {
			@Override
			public void run() {
				xoonipsLogin();
			}
		};
		loginAction.setText("Login");
		loginAction.setToolTipText("Login");
		loginAction.setEnabled(true);
		loginAction.setImageDescriptor(XoonipsLink2Plugin.getImageDescriptor("icons/login.png"));

		logoutAction = new Action() {
			@Override
			public void run() {
				xoonipsLogout();
			}
		};
		logoutAction.setText("Logout");
		logoutAction.setToolTipText("Logout");
		logoutAction.setEnabled(false);
		logoutAction.setImageDescriptor(XoonipsLink2Plugin.getImageDescriptor("icons/logout.png"));

		openPreferenceAction = new Action() {
			@Override
			public void run() {

                // Opens the preference dialog on the page with the given id, with no parent shell.
                PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(
                		null,
        				"jp.quadevex.concierge.plugin.XooNIps.Preference.XooNIpsPlatformPreferencePage",
        				null,
        				null);
                dialog.open();
			}
		};
		openPreferenceAction.setText("XooNIpsPlatform");
		openPreferenceAction.setToolTipText("XooNIps Platform on Preferences");
		openPreferenceAction.setImageDescriptor(XoonipsLink2Plugin.getImageDescriptor("icons/preference.png"));

		// Opens the edit dialog for the current item and does nothing when no item is selected.
		editItemAction = new Action() {
			@Override
			public void run() {
				if(currentXooNIpsItem != null){
					EditXooNIpsItem();
				}
			}
		};
		editItemAction.setText("Edit");
		editItemAction.setToolTipText("Edit XooNIps Item");
		editItemAction.setEnabled(false);


		// Asks for confirmation first. Nothing else happens on No or when there is no connection.
		deleteItemAction = new Action() {
			@Override
			public void run() {
				if(currentXooNIpsItem != null){

					String msg = "Do you really want to delete the XooNIps items?";
				boolean ans = MessageDialog.openQuestion(superParent.getShell(),
						"Delete Item", msg);
					if(ans && xoonipsConnection != null){
						try{
							XooNIpsItem xnpItem =
								currentXooNIpsItem;
							// The item is removed only when its contributor equals the logged-in
							// user ID. Otherwise nothing is removed and no message is shown. A
							// failed removal shows an error message.
							if(xnpItem.getContributor().equals(xoonipsConnection.getUserID())){
								xoonipsConnection.getXooNIpsSession().removeXooNIpsItem(xnpItem.getItemID());
							}
						}
						catch(XooNIpsException e){
							MessageDialog.openError(superParent.getShell(), "Delete Item", "The item could not be deleted.");
						}
						catch(Exception e){
							MessageDialog.openError(superParent.getShell(), "Delete Item", "The item could not be deleted.");
						}
						// Reloads the current index synchronously whether or not anything was
						// removed. After a keyword search currentXooNIpsIndex is null, so the
						// table is just cleared.
						updateItemTable(currentXooNIpsIndex);
					}
				}
			}
		};
		deleteItemAction.setText("Delete");
		deleteItemAction.setToolTipText("Delete XooNIps Item");
		deleteItemAction.setEnabled(false);

		// Imports the current item into Concierge after the license and file steps in
		// ImportXooNIpsItemToConcierge.
		importItemAction = new Action() {
			@Override
			public void run() {
				if(currentXooNIpsItem != null){
				 	ImportXooNIpsItemToConcierge(currentXooNIpsItem);
				}
			}
		};
		importItemAction.setText("Import");
		importItemAction.setToolTipText("Import XooNIps Item");
		importItemAction.setEnabled(false);

		horizontalLayoutAction = new Action() {
			@Override
			public void run() {
				// Puts the item list and the detail side by side. The vertical action stacks them
				// again.
				rightSashForm.setOrientation(SWT.HORIZONTAL);
			}
		};
		horizontalLayoutAction.setText("Horizontal Layout");
		horizontalLayoutAction.setToolTipText("Horizontal Layout");
		horizontalLayoutAction.setImageDescriptor(
				XoonipsLink2Plugin.getImageDescriptor("icons/th_horizontal.gif"));

		verticalLayoutAction = new Action() {
			@Override
			public void run() {
				rightSashForm.setOrientation(SWT.VERTICAL);
			}
		};
		verticalLayoutAction.setText("Vertical Layout");
		verticalLayoutAction.setToolTipText("Vertical Layout");
		verticalLayoutAction.setImageDescriptor(
				XoonipsLink2Plugin.getImageDescriptor("icons/th_vertical.gif"));

		importMappingAction = new Action() {
			@Override
			public void run() {

                // Edits the mappings used for imports. It is enabled only while a connection
                // exists.
                ImportPreferenceDialog dlg =
                	new ImportPreferenceDialog(superParent.getShell(), xoonipsConnection);
                dlg.open();

			}
		};
		importMappingAction.setEnabled(false);
		importMappingAction.setText("Import Mapping");
		importMappingAction.setToolTipText("Import Mapping");
		importMappingAction.setImageDescriptor(
				PlatformUI.getWorkbench().getSharedImages().getImageDescriptor("IMG_DEF_VIEW"));

		exportMappingAction = new Action() {
			@Override
			public void run() {

                // Export Mapping is enabled from the start, so this dialog can also be opened
                // before any login.
                ExportPreferenceDialog dlg = new ExportPreferenceDialog(superParent.getShell(), xoonipsConnection);
                dlg.open();
			}
		};
		exportMappingAction.setEnabled(true);
		exportMappingAction.setText("Export Mapping");
		exportMappingAction.setToolTipText("Export Mapping");
		exportMappingAction.setImageDescriptor(
				PlatformUI.getWorkbench().getSharedImages().getImageDescriptor("IMG_DEF_VIEW"));


	}



	// End Actions

	public void setFocus(){
		// Gives focus to the view's top composite.
		superParent.setFocus();
	}

	protected void catchTypeDocuments(){
		ArrayList<org.w3c.dom.Document> list = TypeManager.getAllTypeDocuments(true, true, true);
		Hashtable<String, org.w3c.dom.Document> ht = new Hashtable<String, org.w3c.dom.Document>();
		for(int i=0; i<list.size(); i++){
			String key =
				TypeDomImpl.getTypeName(
						list.get(i));
			ht.put(key, list.get(i));
		}
	}



	// DataDomのDrop用
	private class ItemTableDropListener extends DropTargetAdapter{

		/**
		 * Marks Concierge document drops on the table as copies.
		 */
		public void dragEnter(DropTargetEvent e){
        	if(DataDomTransfer.getInstance().isSupportedType(e.currentDataType)){
				e.detail = DND.DROP_COPY;
			}
		}

		/**
		 * Uploads the dropped documents into the index currently shown in the table. Before the
		 * first index selection that index is null, and the upload returns at once.
		 */
		public void drop(DropTargetEvent e){
        	if(DataDomTransfer.getInstance().isSupportedType(e.currentDataType)){
				Document docs[] = (Document[])e.data;
				UploadConciergeItemToXooNIps(docs,currentXooNIpsIndex);
			}
		}
	}

	//DragItemTable用
	//TableViewerからのDrag用
	//XNPItem以外のObjectに適用しない
	private class DragItemTableAdapter extends DragSourceAdapter{

		/**
		 * Selection taken at drag start and handed to LocalSelectionTransfer when data is
		 * requested. It is cleared when the drag ends.
		 */
		IStructuredSelection selection;

		DragItemTableAdapter(){
			selection = null;
		}

		/**
		 * The transfer keeps the selection object itself, so the tree's drop listener reads the
		 * same table elements.
		 */
		public void dragSetData(DragSourceEvent e){
        	if(LocalSelectionTransfer.getTransfer().isSupportedType(e.dataType)){
				LocalSelectionTransfer.getTransfer().setSelection(selection);
			}
		}

		public void dragStart(DragSourceEvent e){
			selection =
				(IStructuredSelection)xoonipsItemTableViewer.getSelection();
			// Dragging more than one row is refused, so a drop always concerns exactly one item.
			if(selection.size() > 1){
				selection = null;
				e.doit = false;
				return;
			}
			e.doit = true;
		}

		public void dragFinished(DragSourceEvent e){
			selection = null;
		}
	}

	/**
	 * Index Tree側でDropされた時のリスナー
	 *
	 */
	private class IndexTreeDropListener extends DropTargetAdapter{

		IndexTreeDropListener(){
		}

		/**
		 * Both table rows and Concierge documents are accepted as copies.
		 */
		public void dragEnter(DropTargetEvent e){
			if(LocalSelectionTransfer.getTransfer().isSupportedType(e.currentDataType)){
				e.detail = DND.DROP_COPY;
			}
	       	else if(DataDomTransfer.getInstance().isSupportedType(e.currentDataType)){
	       		e.detail = DND.DROP_COPY;
	       	}
		}

		public void drop(DropTargetEvent e){
			// A drop that lands outside a tree item is ignored, because there is no target index.
			if(e.item == null) return;
           	if(LocalSelectionTransfer.getTransfer().isSupportedType(e.currentDataType)){
           		IStructuredSelection selection =
           			(IStructuredSelection)LocalSelectionTransfer.getTransfer().getSelection();
           		if(selection == null) return;
           		Object obj = selection.getFirstElement();
           		if(obj == null) return;

           		XooNIpsItem xnpItem = null;
				// A search row is resolved to its full item with getDetail. If that fails the item
				// stays null and the drop does nothing.
				if(obj instanceof XooNIpsSimpleItem){
	 				XooNIpsSimpleItem xnpSimpleItem = (XooNIpsSimpleItem)obj;

	 				try{
		 				xnpItem = xnpSimpleItem.getDetail();
	 				}
	 				catch(XooNIpsException e1){
						xnpItem = null;
	 				}
	 				catch(Exception e1){
						xnpItem = null;
	 				}
	 			}
				else if(obj instanceof XooNIpsItem){
					xnpItem = (XooNIpsItem)obj;
				}
	 			// The tree item under the drop point supplies the index to add.
	 			XooNIpsIndex xnpIndex = (XooNIpsIndex)e.item.getData();

	 			if(xnpItem != null){
		 			// Only items whose contributor equals the logged-in user ID are changed. Any
		 			// other item is skipped without a message.
		 			if(xnpItem.getContributor().equals(xoonipsConnection.getUserID()) == false)	return;

	 			int indexes[] = xnpItem.getIndexes();

	 			// The new array is one longer than the old one. The loop copies the old indexes
	 			// and stops with a warning if the target is already among them. For {3,7},
	 			// dropping on 7 warns, while dropping on 12 gives {3,7,12}.
	 			int newindexes[] = new int[indexes.length+1];

 				int i = 0;
	 			for(i=0; i < indexes.length ; i++){
	 				newindexes[i] = indexes[i];
	 				if(indexes[i] == xnpIndex.getIndexNo()){
	 					MessageDialog.openWarning(superParent.getShell(),
								"Add Index", "This index is already selected.");
	 					return;
					}
	 			}
	 			boolean ans = MessageDialog.openQuestion(superParent.getShell(),
						"Add Index", "Are you sure to add this index?");
	 			if(ans == false) return;
 				// After a full loop i equals indexes.length, the last free slot.
 				newindexes[i] = xnpIndex.getIndexNo();

 				// A failed save shows an error, but the refresh below still runs.
 				try{
					xnpItem.setIndexes(newindexes);
					xoonipsConnection.getXooNIpsSession().putXooNIpsItem(xnpItem,true);
	 			}
	 			catch(XooNIpsException e1){
					MessageDialog.openError(superParent.getShell(), "Add Index", "The index could not be added.");
				}
				catch(Exception e1){
					MessageDialog.openError(superParent.getShell(), "Add Index", "The index could not be added.");
				}

				//自分が選択しているアイテムに変更があった場合
				try{
					// Re-reads the item from the server and replaces currentXooNIpsItem when it is
					// the same item. Later edit, delete and import then work with the new index
					// list, while the detail pane is not redrawn.
					if(obj instanceof XooNIpsSimpleItem){
						int[] id = new int[1];
						id[0] = xnpItem.getItemID();
						XooNIpsSimpleItem items[] =
							xoonipsConnection.getXooNIpsSession().getXooNIpsSimpleItems(id, id.length);
						if(items.length > 0){
							XooNIpsSimpleItem newItem = items[0];
							if((currentXooNIpsItem != null) &&
									(currentXooNIpsItem.getItemID() == newItem.getItemID())){
								currentXooNIpsItem = newItem.getDetail();
							}
						}
					}
					else if(obj instanceof XooNIpsItem){
						XooNIpsItem newItem =
							xoonipsConnection.getXooNIpsSession().getXooNIpsItem(xnpItem.getItemID());
						if((currentXooNIpsItem != null) &&
							(currentXooNIpsItem.getItemID() == newItem.getItemID())){
								currentXooNIpsItem = newItem;
						}
					}
				}
				catch(XooNIpsException excp){
					excp.printStackTrace();
				}
				catch(Exception excp){
					excp.printStackTrace();
				}
	 			}
	 		}
	       	else if(DataDomTransfer.getInstance().isSupportedType(e.currentDataType)){
				// Documents dropped on a tree item are uploaded into that index, whatever index
				// the table is showing.
				Document docs[] = (Document[])e.data;
				XooNIpsIndex xnpIndex = (XooNIpsIndex)e.item.getData();
				UploadConciergeItemToXooNIps(docs,xnpIndex);
	 		}
		}
	}

	/**
	 * ドキュメントをアップロード
	 * @param docs
	 * @param xnpIndex
	 */
	private void UploadConciergeItemToXooNIps(Document[] docs, XooNIpsIndex xnpIndex){

		// Only indexes whose open level is "private" accept uploads, and a null index is ignored.
		if(xnpIndex == null) return;
		if(xnpIndex.getOpenLevel().equals("private") == false){
			MessageDialog.openWarning(superParent.getShell(),
					"Invalid Request", "You cannot upload your items to the Public area through this software.");
			return;
		}


		// Any exception ends the remaining uploads and shows an error message.
		try{
			// docs[0] is the type document. If it is null, the type is taken from the first data
			// document's default type and then kept for every later document.
			String typeName = null;
			//TypeName
			if(docs[0] != null){
				typeName = TypeDomImpl.getTypeName(docs[0]);
			}

			//docs[0]は型、docs[1]以降がデータ
			for(int n = 1; n < docs.length; n++){
				Document dataDoc = docs[n];
				if(typeName == null){
					typeName = DataDomImpl.getDefaultType(dataDoc);
				}

				//Typeを取得
				Document typeDoc = TypeManager.getTypeDocument(typeName);

				//Keywordsに使用
				ArrayList<Element> typeElems = TypeDomImpl.getAllElements(typeDoc);
				// The type's non-empty element names are passed to the upload dialog to be used as
				// keywords.
				ArrayList<String> ccgTypeElemNames = new ArrayList<String>();
				for(int j = 0; j < typeElems.size(); j++){
		    	    Element typeelem = typeElems.get(j);
		    	    String value = TypeDomImpl.getElementName(typeelem);
		    	    if((value != null) && (value.length() > 0)){
	    				ccgTypeElemNames.add(value);
		    	    }
				}

				//マージ用にdataElemも渡す
				Element dataElem = DataDomImpl.getDataOfType(dataDoc, typeName);

				//I-PapersのDocumentはXooNIpsのPaperとして登録
				String pluginid = TypeDomImpl.getPluginID(typeDoc);
				// Documents whose type belongs to the plugin
				// "jp.quadevex.concierge.plugin.ipapers" get "xnppaper" as the default XooNIps
				// item type. All others get null.
				String defaultXooNIpsItemType = null;
				if(pluginid.equals("jp.quadevex.concierge.plugin.ipapers")){
					defaultXooNIpsItemType = "xnppaper";
				}

				// Upload your concierge file to xoonips
			 	UploadNewXooNIpsItemDialog dlg =
		 			new UploadNewXooNIpsItemDialog(
		 					superParent.getShell(), xoonipsConnection,
		 					defaultXooNIpsItemType,
		 					xnpIndex,
		 					ccgTypeElemNames, dataDoc, dataElem);

		 		// One upload dialog opens for each data document, in order.
		 		if(dlg.open() == Dialog.OK){
					//Viewの更新
		 			if(currentXooNIpsIndex != null && currentXooNIpsIndex.getIndexNo() == xnpIndex.getIndexNo()){
		 				// The table is reloaded only when the upload went into the index currently
		 				// on display.
		 				updateItemTable(xnpIndex);
		 			}
		 		}
			}
		}
		catch(Exception e){
			e.printStackTrace();
			MessageDialog.openError(superParent.getShell(), "Upload Item", "The items could not be uploaded.");
		}
	}

	/**
	 * Importボタンが押された際の処理
	 * @param xnpItem
	 */
	private void ImportXooNIpsItemToConcierge(XooNIpsItem xnpItem){

		//ライセンスの確認
		try{
			// An item with the rights field defined must pass the license dialog. Cancel or
			// refusal ends the import, while an exception in this check is printed and the import
			// continues.
			if(xnpItem.isDefinedField("detail_field.rights")){
				licenseAgreementDialog dlg = new licenseAgreementDialog(superParent.getShell(), xnpItem);
				if(dlg.open() != Window.OK)
					return;
				if(dlg.isAccept() == false)
					return;
			}
		}
		catch(Exception excp){
			System.err.println(excp.getMessage());
			excp.printStackTrace();
		}
		catch(Throwable excp){
			System.err.println(excp.getMessage());
			excp.printStackTrace();
		}

		//メインファイルの保存
		File file = null;
		// For an item with a main file, the user picks a save path, pre-filled with the file's
		// name. Cancelling the dialog ends the import. A failure here leaves file null, and the
		// import continues without a file path.
		try{
			if(xnpItem.hasMainFile()){
				String fieldName = xnpItem.getMainFileField();
				if(xnpItem.getCount(fieldName) > 0){
					//File Name
					XooNIpsFile xnpFile = xnpItem.getFile(fieldName, 0);

					//Ask File Download Place
				    FileDialog dialog = new FileDialog(superParent.getShell(), SWT.SAVE);
				    dialog.setFilterNames(new String[]{"All Files (*.*)"});
				    dialog.setFilterExtensions(new String[]{"*.*"});
				    dialog.setFileName(xnpFile.getFileName());

				    dialog.setText("Save File");
			        String filepath = dialog.open();
			        if(filepath == null) return;
			        // The File returned for the chosen path is later recorded in the data
			        // document.
			        file = xnpFile.getFile(filepath);
System.out.println(file.getAbsolutePath());
				}
			}
		}
		catch(XooNIpsException excp){
			System.err.println(excp.getMessage());
			excp.printStackTrace();
		}
		catch(Exception excp){
			System.err.println(excp.getMessage());
			excp.printStackTrace();
		}
		catch(Throwable excp){
			System.err.println(excp.getMessage());
			excp.printStackTrace();
		}


		//ImportできるTypeかどうかを確認
		//MappingData取り出し
		ImportMappingData data = null;
		//TypeName
		boolean installed = false;
		Document dataDoc = null;

		// Looks up the current import mapping for the item's type name. Without a mapping nothing
		// more happens and no message is shown.
		data = xoonipsConnection.getCurrentImportMappingDataList().getCurrentMappingData(xnpItem.getItemType().getTypeName());
		if(data != null){
			//TypeNameに合致するDataDocumentの作成
			dataDoc = ImportMappingDataToDataDocument.createDataDocument(data, xnpItem);
			//PluginIDの取得
			String pluginid = TypeDomImpl.getPluginID(data.getDstTypeDoc());
			//Pluginの起動確認
			installed = FrameworkPlugin.isInstalledPlugin(pluginid);
		}

		//Dataの編集
		if(installed && (dataDoc != null)){

			// Stores the saved file's absolute path in the new data document when a file was
			// saved.
			if(file != null){
				DataDomImpl.setFilePath(dataDoc, file.getAbsolutePath());
			}
			// Opens the Concierge data editor on the mapped document, using its default type and
			// this plugin's bundle symbolic name. This happens only when the target type's plugin
			// is installed.
			DataDialog dd = new DataDialog(superParent.getShell(), SWT.NONE);
		    dd.setDocument(
		    		dataDoc,
		    		DataDomImpl.getDefaultType(dataDoc),
		    		XoonipsLink2Plugin.getDefault().getBundle().getSymbolicName());
		    dd.open();
		}
	}

	/**
	 * After OK, re-reads the item from the server and shows it again. If the re-read fails, the
	 * detail is hidden and the item buttons are disabled. On Cancel nothing changes.
	 */
	private void EditXooNIpsItem(){
		EditXooNIpsItemDialog dlg = new EditXooNIpsItemDialog(
				superParent.getShell(), xoonipsConnection, currentXooNIpsItem);
		if(dlg.open() == Window.OK){


			XooNIpsItem newItem = null;
			try{
				newItem =
					xoonipsConnection.getXooNIpsSession().getXooNIpsItem(currentXooNIpsItem.getItemID());
			}
			catch(XooNIpsException e){
			}
			catch(Exception e){
			}
			if(newItem != null){
				showXooNIpsItemView(newItem);
			}
			else{
				xooNIpsItemView.hide();
			}
			setCurrentXooNIpsItem(newItem);
		}
	}

	private void test(){
		try{
			XooNIpsSession xoonipsSession = null;
			URL site = new URL("http://203.0.113.10/xoops34/html/modules/xoonips/xoonipsapi.php");
			xoonipsSession = new XooNIpsSession(site, "sampleuser", "YOUR_PASSWORD");

			int itemid = 135;
			XooNIpsItem xnpItem = xoonipsSession.getXooNIpsItem(itemid);
			XooNIpsItemPermission permission = xoonipsSession.getItemPermission(itemid);
			System.out.println(
					"Read:" + permission.read() + ", Write:" +
					permission.write() + ", Delete:" + permission.delete());

			//Set Value
			xnpItem.putValue("keywords","TEST7");
			xoonipsSession.putXooNIpsItem(xnpItem,true);

			xoonipsSession.close();
			xoonipsSession = null;
		}
		catch(XooNIpsException e){
		}
		catch(Exception e){
		}
	}

}
