/*
 * Builds the "Smart Search" tab: a horizontal sash with a table of smart searches on the left and
 * a table of search history on the right, both fed from singleton lists. Selecting a smart search
 * passes its name to the history list's setHistory. Selecting a history entry at once runs a
 * CacheQuery built from it through searchWithQuery from SearchViewBase. Context menus add, edit,
 * remove or run smart searches and remove history entries. Column widths come from the IMemento
 * given to the constructor, and saveColumnWidth writes the smart table's widths back; like the
 * menu actions, it needs createSmartSearchTab to have run first.
 */
package jp.quadevex.concierge.plugin.ipapers.view;

import jp.quadevex.concierge.plugin.IPapersPlugin;
import jp.quadevex.concierge.plugin.ipapers.search.SearchQueryMaker;
import jp.quadevex.concierge.plugin.ipapers.search.smart.CacheQuery;
import jp.quadevex.concierge.plugin.ipapers.search.smart.QueryComposeDialog;
import jp.quadevex.concierge.plugin.ipapers.search.smart.SearchHistory;
import jp.quadevex.concierge.plugin.ipapers.search.smart.SearchHistoryList;
import jp.quadevex.concierge.plugin.ipapers.search.smart.SmartSearch;
import jp.quadevex.concierge.plugin.ipapers.search.smart.SmartSearchList;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.ColumnPixelData;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IWorkbenchPartSite;

public class SmartSearchView extends SearchViewBase{
	/*-----------------------------------------
	 *SWT
	 ----------------------------------------*/
	private Table historyTable = null;
	private TableViewer historyViewer = null;
	private Table smartTable = null;
	private TableViewer smartViewer = null;
	/*-----------------------------------------
	 *SWT
	 ----------------------------------------*/
	private IWorkbenchPartSite parentViewPartSite;
	/**
	 * May be null; getColumnLayouts then keeps every default width.
	 */
	private IMemento memento;
	/*----------------------------------------------------------------------------*
	 * Constructor
	 *----------------------------------------------------------------------------*/
	public SmartSearchView( IWorkbenchPartSite site, IMemento mem){
		super();
		parentViewPartSite = site;
		memento = mem;
	}
	/*----------------------------------------------------------------------------*
	 * createSmartSearchTab
	 **クエリ合成機能
	 *----------------------------------------------------------------------------*/
	public void createSmartSearchTab( CTabFolder tabFolder ) throws Exception {
		CTabItem tabItem = new CTabItem( tabFolder, SWT.NONE );
		tabItem.setText( "Smart Search" );

		// Composite
		Composite inputComposite = new Composite( tabFolder, SWT.NONE );
		// Only the sash goes into this composite, and it fills both directions, so it takes the
		// whole tab.
		GridLayout inputLayout = new GridLayout( 2, false );
		inputComposite.setLayout( inputLayout );
		tabItem.setControl( inputComposite );

		//-----------------------------------------
		SashForm sash_form = new SashForm( inputComposite, SWT.HORIZONTAL );
		GridData sashGridData1 = new GridData( GridData.FILL_BOTH );	
		sash_form.setLayoutData( sashGridData1 );
		
		//-----------------------------------------
		createSmartTable(sash_form);
		createHistoryTable(sash_form);
	}
	
	/**
	 * Returns a new array of the same length as data, with one width per column. For column i the
	 * memento key is name followed by i, for example "TAG_SMART_COLUMN_WIDTH1". A stored value
	 * above zero replaces the default. A missing, zero or negative value, or a null memento, keeps
	 * data[i].width.
	 */
	private ColumnPixelData[] getColumnLayouts( ColumnPixelData[] data, String name ){
		ColumnPixelData[] result = new ColumnPixelData[data.length];
		for(int i = 0; i < data.length; i++){
			final Integer widthInt;
			int width = data[i].width;
			if(memento != null){
				widthInt = memento.getInteger(new StringBuffer(String.valueOf(name)).append(i).toString());
				if(widthInt != null && widthInt.intValue() > 0){
					width = widthInt.intValue();
				}
			}
			result[i] = new ColumnPixelData(width);
		}
		return result;
	}

	/**
	 * Writes one width per smart table column under the same keys getColumnLayouts reads for that
	 * table; history column widths are not written here. smartViewer must already exist, so the
	 * tab must be built first.
	 */
	public void saveColumnWidth(IMemento memento){
		final TableColumn[] cols;
		cols = smartViewer.getTable().getColumns();
		for(int i = 0; i < cols.length; i++){
			memento.putInteger(new StringBuffer("TAG_SMART_COLUMN_WIDTH").append(i).toString(), cols[i].getWidth());
		}
	}
	
	private void createSmartTable(SashForm sash_form){
		// No SWT.MULTI style, so at most one row can be selected; the actions below read only the
		// first selected item.
		smartTable = new Table( sash_form, SWT.BORDER | SWT.V_SCROLL | SWT.FULL_SELECTION );
		smartTable.setHeaderVisible( true );
		smartTable.setLinesVisible( true );
		
		String[] smartCols = {
				"Name",
				"Latest Search Date",
				"Type"
		};
		
		// Default pixel widths, indexed in parallel with smartCols; both arrays must keep the same
		// length, since the loop below indexes one by the other.
		final ColumnPixelData[] SMART_DEFAULT_COLUMN_LAYOUTS = {
				new ColumnPixelData(100),
				new ColumnPixelData(200),
				new ColumnPixelData(100)
		};

		final ColumnPixelData[] smartColumnLayouts = getColumnLayouts(SMART_DEFAULT_COLUMN_LAYOUTS, 
				"TAG_SMART_COLUMN_WIDTH");

		for( int i = 0; i < smartCols.length; i++ ){
			TableColumn col = new TableColumn( smartTable, SWT.LEFT );
			col.setText(smartCols[i]);
			col.setWidth(smartColumnLayouts[i].width);
		}
		smartTable.setHeaderVisible( true );
		smartTable.setLinesVisible( true );

		smartViewer = new TableViewer( smartTable );
		smartViewer.setContentProvider( new SmartSearchContentProvider() );
		smartViewer.setLabelProvider( new SmartSearchLabelProvider() );
		// The input is the shared SmartSearchList instance; the content and label providers turn
		// it into rows and columns.
		smartViewer.setInput( SmartSearchList.getInstance() );

		// Post-selection events, which JFace delays during keyboard navigation, drive the history
		// table. Only the first selected element's name is handed on, and an emptied selection
		// does nothing.
		smartViewer.addPostSelectionChangedListener(
				new ISelectionChangedListener(){
					public void selectionChanged( SelectionChangedEvent event ){
						IStructuredSelection selection = ( IStructuredSelection )event.getSelection();
						Object selectedSmart = selection.getFirstElement();
						if( selectedSmart != null ){
							SearchHistoryList.getInstance().setHistory( ((SmartSearch)selectedSmart).getName());
						}
					}
				}
		);

		//Smart menu
		MenuManager smartMenuMgr = new MenuManager( "#PopupMenu" );
		// Menu items are added once below and kept across every showing rather than rebuilt.
		smartMenuMgr.setRemoveAllWhenShown( false );
		Menu smartMenu = smartMenuMgr.createContextMenu( smartViewer.getControl() );
		smartViewer.getControl().setMenu( smartMenu );
		parentViewPartSite.registerContextMenu( smartMenuMgr, smartViewer );

		Action addSmartAction = new Action(){
			public void run(){
				addSmartItem();
			}
		};
		addSmartAction.setText( "Append smart search" );
		smartMenuMgr.add( addSmartAction );

		Action editSmartAction = new Action(){
			public void run(){
				editSmartItem();
			}
		};
		editSmartAction.setText( "Edit selected smart search" );
		smartMenuMgr.add( editSmartAction );

		Action removeSmartAction = new Action(){
			public void run(){
				removeSmartItem();
			}
		};
		removeSmartAction.setText( "Remove selected smart search" );
		smartMenuMgr.add( removeSmartAction );

		Action searchSmartAction = new Action(){
			public void run(){
				search_Smart();
			}
		};
		searchSmartAction.setText( "Search now" );
		smartMenuMgr.add( searchSmartAction );
		
		// The "additions" group marks where menu items contributed through registerContextMenu are
		// placed.
		smartMenuMgr.add( new Separator("additions") );
	}
	
	private void createHistoryTable(SashForm sash_form){
		// Also single-select, so the loop in removeSelectedHistory sees at most one item.
		historyTable = new Table( sash_form, SWT.BORDER | SWT.V_SCROLL | SWT.FULL_SELECTION );
		historyTable.setHeaderVisible( true );
		historyTable.setLinesVisible( true );		
		
		String[] historyCols = {
				"History"
		};
		 
		final ColumnPixelData[] DEFAULT_COLUMN_LAYOUTS = {
				new ColumnPixelData(200)
		};

		// The key is spelled "TAG_HOSTORY_COLUMN_WIDTH" and must match exactly wherever history
		// widths are stored.
		final ColumnPixelData[] columnLayouts = getColumnLayouts(DEFAULT_COLUMN_LAYOUTS, 
				"TAG_HOSTORY_COLUMN_WIDTH");

		
		for( int i = 0; i < historyCols.length; i++ ){
			TableColumn col = new TableColumn( historyTable, SWT.LEFT );
			col.setText(historyCols[i]);
			col.setWidth(columnLayouts[i].width);
		}
		historyTable.setHeaderVisible( true );
		historyTable.setLinesVisible( true );

		historyViewer = new TableViewer( historyTable );
		historyViewer.setContentProvider( new SearchHistoryContentProvider() );
		historyViewer.setLabelProvider( new SearchHistoryLabelProvider() );
		historyViewer.setInput( SearchHistoryList.getInstance() );

		// Selecting a history entry runs its search at once, with no menu action needed. The cast
		// assumes the history content provider yields only SearchHistory elements.
		historyViewer.addPostSelectionChangedListener(
				new ISelectionChangedListener(){
					public void selectionChanged( SelectionChangedEvent event ){
						IStructuredSelection selection = ( IStructuredSelection )event.getSelection();
						Object selectedSearch = selection.getFirstElement();
						if( selectedSearch == null ){
							return;
						}
						
						SearchQueryMaker paperSearchQuery = new CacheQuery();
						((CacheQuery)paperSearchQuery).makeQuery((SearchHistory)selectedSearch);

						searchWithQuery(paperSearchQuery);
					}
				}
		);

		//History menu
		MenuManager historyMenuMgr = new MenuManager( "#PopupMenu" );
		historyMenuMgr.setRemoveAllWhenShown( false );
		Menu historyMenu = historyMenuMgr.createContextMenu( historyViewer.getControl() );
		historyViewer.getControl().setMenu( historyMenu );
		parentViewPartSite.registerContextMenu( historyMenuMgr, historyViewer );

		Action removeHistoryAction = new Action(){
			public void run(){
				removeSelectedHistory();
			}
		};
		removeHistoryAction.setText( "Remove selected history" );
		historyMenuMgr.add( removeHistoryAction );
		
		historyMenuMgr.add( new Separator("additions") );
	}

	/*----------------------------------------------------------------------------*
	 * １、search_Smart and createSmartTable Start
	 *----------------------------------------------------------------------------*/
	final void editSmartItem(){
		// Takes the first selected smart search and opens the compose dialog on that same object
		// in EDIT mode. Nothing is done here with the dialog's result, since both outcomes end the
		// method.
		final Shell shell = IPapersPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow().getShell();
	
		final TableItem[] selectedItems = smartViewer.getTable().getSelection();
		if( selectedItems.length == 0 ){
			return;
		}
		final SmartSearch smartSearchItem = (SmartSearch)selectedItems[0].getData();
		
		// mode 1: update an existing smart search
		final QueryComposeDialog cd = new QueryComposeDialog( shell, smartSearchItem, QueryComposeDialog.EDIT );
		if( cd.open() == Window.OK ){
			return;
		}
	}

	final void addSmartItem(){
		// Opens the compose dialog in ADD mode on a new, empty SmartSearch; this method itself
		// does not put the object into SmartSearchList.
		final Shell shell = IPapersPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow().getShell();
		// インサータインスタンス作成
		final SmartSearch smartSearchItem = new SmartSearch();
		// 合成ダイアログ生成・ロード (mode 0: insert a new smart search)
		final QueryComposeDialog cd = new QueryComposeDialog( shell, smartSearchItem, QueryComposeDialog.ADD );
		if( cd.open() == Window.OK ){
			return;
		}
	}

	final void removeSmartItem(){
		// Removes only the first selected smart search from the shared list; with nothing selected
		// it returns without change.
		final TableItem[] selectedItems = smartViewer.getTable().getSelection();
		if( selectedItems.length == 0 ){
			return;
		}
		final SmartSearch smartSearchItem = (SmartSearch)selectedItems[0].getData();
		SmartSearchList.getInstance().removeSmartSearch(smartSearchItem);
	}

	final void search_Smart(){
		// Runs the first selected smart search through its own search method instead of
		// searchWithQuery; with nothing selected it does nothing.
		TableItem[] selectedItems = smartViewer.getTable().getSelection();
		if( selectedItems.length == 0 ){
			return;
		}
		SmartSearch smartSearchItem = (SmartSearch)selectedItems[0].getData();
		smartSearchItem.search();
	}
	/*----------------------------------------------------------------------------*
	 * １、search_Smart and createSmartTable End
	 *----------------------------------------------------------------------------*/
	/*----------------------------------------------------------------------------*
	 *	２、createHistoryTable Start
	 *----------------------------------------------------------------------------*/
	final void removeSelectedHistory() {
		// Each selected history entry is removed from the shared SearchHistoryList; an empty
		// selection removes nothing.
		final TableItem[] selectedItems = historyViewer.getTable().getSelection();
		for( int i = 0; i < selectedItems.length; i++ ){
			final SearchHistory anHistory = ( SearchHistory )selectedItems[i].getData();
			anHistory.getQuery();
			SearchHistoryList.getInstance().removeHistory(anHistory);
		}
	}
	/*----------------------------------------------------------------------------*
	 *	２、createHistoryTable End
	 *----------------------------------------------------------------------------*/
}
