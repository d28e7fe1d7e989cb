/*
 * Builds the search side of a PubMed view: a tabbed form with a basic keyword and date search, a
 * single citation match, and a smart search tab that holds a smart search table beside a search
 * history table. Each search turns widget values into a query string, then runs a background Job
 * that calls PubMedCore to search, fetches each hit and adds it to the shared ArticleList given
 * through setArticleList. Selecting a history row fetches its articles the same way in a job.
 * Callers construct the object, set the article list, then call createSearchControlForm before any
 * search or saveColumnWidth, since those use the widgets it creates.
 */
package jp.quadevex.concierge.plugin.ipapers.view;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Calendar;

import jp.quadevex.concierge.plugin.IPapersPlugin;
import jp.quadevex.concierge.plugin.ipapers.ArticleInfo;
import jp.quadevex.concierge.plugin.ipapers.ArticleList;
import jp.quadevex.concierge.plugin.ipapers.PubMedCore;
import jp.quadevex.concierge.plugin.ipapers.PubMedQuery;
import jp.quadevex.concierge.plugin.ipapers.QueryComposeDialog;
import jp.quadevex.concierge.plugin.ipapers.SearchHistory;
import jp.quadevex.concierge.plugin.ipapers.SmartSearch;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.preference.IPreferenceStore;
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
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Not itself a widget: it holds references to the controls it creates inside a parent SashForm,
 * and the enclosing view drives it through the constructor, setArticleList,
 * createSearchControlForm and saveColumnWidth.
 */
public class SearchView {
    // keyword
    Text text; 
    /**
     * Check box that decides in search_Basic whether the six date combos are read and validated;
     * its listener does nothing, so the check state is only read when a search starts.
     */
    private Button DPchk;
    
    // 開始日
    private Combo sYEAR;
    private Combo sMONTH;
    private Combo sDAY;
    
    // Publication Type
    private Combo publicationType;
    
    // 終了日
    private Combo eYEAR;
    private Combo eMONTH;
    private Combo eDAY;
    
    // SCM(Single Citation Match)
    private Text journal_SCM; // 雑誌名
    private Text volume_SCM;  // 巻
    private Text page_SCM;    // ページ

    /**
     * Both tables and their viewers are built by createSmartSearchTab; the viewers' selection
     * gives the rows that the context menu actions act upon.
     */
    private Table historyTable;
    private TableViewer historyViewer;
    private Table smartTable;
    private TableViewer smartViewer;
    
    // memento
    private IMemento memento;
    /**
     * Used only to register the two context menus, so other contributions can join them at the
     * additions separator; the memento above is read only by getColumnLayouts while the tables are
     * built.
     */
    private IWorkbenchPartSite parentViewPartSite;
    
    /**
     * Shared result list that both kinds of job clear and refill while holding its monitor; it
     * must be set through setArticleList before a search runs, because synchronizing on a null
     * reference throws NullPointerException.
     */
    ArticleList articles = null;
    
    /**
     * Only stores the site and memento; every widget field stays null until
     * createSearchControlForm builds the tabs. The memento may be null, in which case
     * getColumnLayouts keeps the default widths.
     */
    public  SearchView(IWorkbenchPartSite site,IMemento mem) {
        historyTable = null;
        historyViewer = null;
        smartTable = null;
        smartViewer = null;
        
        text = null;
        DPchk = null;
        
        sYEAR = null;
        sMONTH = null;
        sDAY = null;

        publicationType = null;
        
        eYEAR = null;
        eMONTH = null;
        eDAY = null;
        
        // SCM(Single Citation Match)
        journal_SCM = null; // 雑誌名
        volume_SCM = null;  // 巻
        page_SCM =null;    // ページ
        this.parentViewPartSite = site;
        this.memento = mem;
    }
    public void setArticleList(ArticleList list)
    {
        articles = list;
    }
    
    /**
     * Writes the width of each smart table column under TAG_SMART_COLUMN_WIDTH followed by its
     * index, e.g. TAG_SMART_COLUMN_WIDTH2 for the Type column, which are the keys getColumnLayouts
     * reads when the table is next built. Requires the smart tab to exist, as smartViewer is null
     * before that.
     */
    public void saveColumnWidth(IMemento memento) {
        TableColumn[] smartColumns = smartViewer.getTable().getColumns();
        for (int i = 0; i < smartColumns.length; i++) {
            memento.putInteger(new StringBuffer("TAG_SMART_COLUMN_WIDTH")
                    .append(i).toString(), smartColumns[i].getWidth()); 
        }
    }
    
    public void createSearchControlForm(SashForm mainForm) {
        CTabFolder tabFolder = new CTabFolder(mainForm, SWT.NONE);
        Display display = Display.getCurrent();
        Color titleForeColor = display.getSystemColor(SWT.COLOR_TITLE_FOREGROUND);
        Color titleBackColor1 = display.getSystemColor(SWT.COLOR_TITLE_BACKGROUND);
        Color titleBackColor2 = display.getSystemColor(SWT.COLOR_TITLE_BACKGROUND_GRADIENT);
        tabFolder.setSelectionForeground(titleForeColor);
        // The selected tab is drawn with a gradient from the title background to its gradient
        // color over 100 percent of the height, the final true making the gradient vertical.
        tabFolder.setSelectionBackground(new Color[] {titleBackColor1,titleBackColor2}, new int[] {100},true);
        
        // Tabs appear in creation order: Basic, Single Citation Match, Smart Search.
        createSimpleSearchTab(tabFolder);
        
        // Single Citation Match
        createSCMTab(tabFolder);
        
        // A failure while building the smart search tab is only logged, so the first two tabs
        // still work; smartViewer may then stay null.
        try {        
            createSmartSearchTab(tabFolder);
        } catch (Exception e) {
            IPapersPlugin.log.fatal(new StringBuffer("Cound not lunch ").append(e.getMessage()).toString());
        }
    }

    private void createSimpleSearchTab(CTabFolder tabFolder){
        CTabItem tabItem1 = new CTabItem (tabFolder,SWT.NONE);

        // Set it to be the default tab
        tabItem1.setText("Basic");
        tabFolder.setSelection(tabItem1);
        
        Composite inputComposite = new Composite(tabFolder, SWT.NONE);
        // Eight columns give three rows: label, keyword field spanning six and the button; then
        // the check box, three start combos, a dash and three end combos; then the type label with
        // its combo spanning three.
        GridLayout inputLayout = new GridLayout(8,false);
        inputComposite.setLayout(inputLayout);
        tabItem1.setControl(inputComposite);
        
        Label label = new Label(inputComposite, SWT.NONE);
        label.setText("keyword");
        
        // keyword
        text = new Text(inputComposite, SWT.BORDER | SWT.SINGLE);
        GridData textGridData = new GridData(GridData.FILL_HORIZONTAL);
        textGridData.horizontalSpan = 6;
        textGridData.grabExcessHorizontalSpace = false;
        text.setLayoutData(textGridData);
        
        // Enter で検索、Esc で選択解除
        text.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent e) {
                // Enter arrives on release as the carriage return character and starts the same
                // search as the button.
                if (e.character == '\r') {
                    search_Basic();
                } else if (e.keyCode == SWT.ESC) {
                    text.clearSelection();
                }
            }
        });
        
        Button search = new Button(inputComposite,SWT.NONE);
        search.setText("Search");
        search.setSize(100,30);
        search.addSelectionListener(new SelectionAdapter(){
            public void widgetSelected(SelectionEvent e){
                search_Basic();
            }
        });

        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH)+1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        // 1950年からの年リスト
        int value = year - 1950 + 1;
        String [] years = new String[value];
        value = year;
        for (int i = 0; i < years.length; i++) {
            years[i] = String.valueOf(value);
            value--;
        }
        
        String [] months = new String[12];
        for (int i = 0; i < months.length; i++) {
            months[i] = String.valueOf(i+1);
        }
        
        String [] days = new String [31];
        for (int i = 0; i < days.length; i++) {
            days[i] = String.valueOf(i+1);
        }
        
        // preYear and preMonth pick the default start date one month back on the same day, and
        // preYear is an index into the descending years list, so 0 is this year and 1 last year.
        // In month 1 the month before is 12 of last year, giving preYear 1 and preMonth 12; in
        // month 5 it gives index 0 and month 4.
        int preYear = 0;
        int preMonth = month-1;
        if(preMonth==0){
            preYear = 1;
            preMonth = 12;
        }
        
        this.DPchk = new Button(inputComposite,SWT.CHECK);
        DPchk.setText("Limit by Publication Date");
        DPchk.setBounds(10,10,120,24);
        DPchk.addSelectionListener(new SelectionListener(){
            public void widgetDefaultSelected(SelectionEvent e){
            }
            
            public void widgetSelected(SelectionEvent e){
            }
        });
        
        // 開始日の場合のコンポーネント（公開日のみ）
        sYEAR = new Combo(inputComposite, SWT.READ_ONLY);
        sYEAR.setItems(years);
        sYEAR.select(preYear);
        
        sMONTH = new Combo(inputComposite, SWT.READ_ONLY);
        sMONTH.setItems(months);
        // select takes a zero-based index, so month 4 is selected as index 3, and likewise day d
        // as index d minus 1.
        sMONTH.select(preMonth-1);
        
        sDAY = new Combo(inputComposite, SWT.READ_ONLY);
        sDAY.setItems(days);
        sDAY.select(day-1);
        
        Label label1 = new Label(inputComposite,SWT.NONE);
        label1.setText("-");
        
        // 終了日
        eYEAR = new Combo (inputComposite,SWT.READ_ONLY);
        eYEAR.setItems(years);
        // The end date defaults to today, as year index 0 is the current year.
        eYEAR.select(0);
        
        eMONTH = new Combo (inputComposite,SWT.READ_ONLY);
        eMONTH.setItems(months);
        eMONTH.select(month-1);
        
        eDAY = new Combo (inputComposite,SWT.READ_ONLY);
        eDAY.setItems(days);
        eDAY.select(day-1);

        Label labelpt = new Label(inputComposite, SWT.NONE);
        labelpt.setText("Publication Type");
        
        publicationType = new Combo (inputComposite,SWT.READ_ONLY);
        GridData ptGridData = new GridData(GridData.FILL_HORIZONTAL);
        ptGridData.horizontalSpan = 3;
        ptGridData.grabExcessHorizontalSpace = false;
        publicationType.setLayoutData(ptGridData);
        // The empty first entry, selected by default, means no type filter; any other entry is
        // added to the query as a [PT] term by search_Basic.
        String []items ={
                "","Review","Clinical Trial","Editorial",
                "Letter","Meta-Analysis",
                "Practice Guideline","Randomized Controlled Trial"
        };
        publicationType.setItems(items);
        publicationType.select(0);
    }
    
    private void createSCMTab(CTabFolder tabFolder){
        CTabItem tabItem_SCM = new CTabItem(tabFolder, SWT.NONE);
        tabItem_SCM.setText("Single Citation Match");
        
        Composite inputComposite_SCM = new Composite(tabFolder, SWT.NONE);
        // Nine columns keep the whole form on one row: Journal label, journal field spanning
        // three, then the Volume and First Page label and field pairs, and the button.
        GridLayout inputLayout_SCM = new GridLayout(9, false);
        inputComposite_SCM.setLayout(inputLayout_SCM);
        tabItem_SCM.setControl(inputComposite_SCM);

        // 文献誌
        Label journal_label_SCM = new Label(inputComposite_SCM, SWT.NONE);
        journal_label_SCM.setText("Journal");
        journal_SCM = new Text(inputComposite_SCM, SWT.BORDER | SWT.SINGLE);
        GridData journal_SCMGridData = new GridData(GridData.FILL_HORIZONTAL);
        journal_SCMGridData.horizontalSpan = 3;
        journal_SCMGridData.grabExcessHorizontalSpace = true;
        journal_SCMGridData.grabExcessVerticalSpace = false;
        journal_SCM.setLayoutData(journal_SCMGridData);
        
        // 巻
        Label volume_label_SCM = new Label(inputComposite_SCM, SWT.NONE);
        volume_label_SCM.setText("Volume");
        volume_SCM = new Text(inputComposite_SCM, SWT.BORDER | SWT.SINGLE);
        
        // 開始ページ
        Label page_label_SCM = new Label(inputComposite_SCM, SWT.NONE);
        page_label_SCM.setText("First Page");
        page_SCM = new Text (inputComposite_SCM, SWT.BORDER | SWT.SINGLE);
        
        Button search_SCM = new Button(inputComposite_SCM, SWT.NONE);
        search_SCM.setText("Search");
        search_SCM.addSelectionListener(new SelectionAdapter(){
            public void widgetSelected(SelectionEvent e){
                search_SCM();
            }
        });
    }
    
    private void createSmartSearchTab(CTabFolder tabFolder) throws Exception {
        CTabItem tabItem = new CTabItem (tabFolder,SWT.NONE);
        
        tabItem.setText("Smart Search");
        
        Composite inputComposite = new Composite(tabFolder, SWT.NONE);

        // レイアウトの設定
        GridLayout inputLayout = new GridLayout(2,false);
        inputComposite.setLayout(inputLayout);
        
        tabItem.setControl(inputComposite);

        // Create Sash from in which the table is placed
        SashForm sash_form = new SashForm(inputComposite, SWT.HORIZONTAL);
        sash_form.setLayoutData(new GridData(GridData.FILL_BOTH));
        
        createSmartTable(sash_form);
        createHistoryTable(sash_form);
    }

    private void createSmartTable(SashForm sash_form )
    {
        smartTable = new Table(sash_form, SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL );
        smartTable.setHeaderVisible(true);
        smartTable.setLinesVisible(true);
        
        String[] smartCols = {"Name","Latest Search Date","Type" };
        ColumnPixelData[] SMART_DEFAULT_COLUMN_LAYOUTS = { 
                new ColumnPixelData(100), 
                new ColumnPixelData(200),
                new ColumnPixelData(100)};
        
        // Default widths 100, 200 and 100 are replaced by any positive width saved under
        // TAG_SMART_COLUMN_WIDTH and the column index.
        ColumnPixelData[] smartColumnLayouts = 
        	getColumnLayouts(SMART_DEFAULT_COLUMN_LAYOUTS, 
                "TAG_SMART_COLUMN_WIDTH");
        for (int i = 0; i < smartCols.length; i++) {
            TableColumn col = new TableColumn(smartTable, SWT.LEFT);
            col.setText(smartCols[i]);
            col.setWidth(smartColumnLayouts[i].width);
        }
        
        smartTable.setHeaderVisible(true);
        smartTable.setLinesVisible(true);

        smartViewer = new TableViewer(smartTable);
        smartViewer.setContentProvider(new SmartSearchContentProvider());
        smartViewer.setLabelProvider(new SmartSearchLabelProvider());
        // The shared smart search object from the plugin is the viewer's input, so the rows are
        // whatever SmartSearchContentProvider draws from it.
        smartViewer.setInput(IPapersPlugin.smartSearch());
        
        ISelectionChangedListener changedListener = new ISelectionChangedListener() {
            public void selectionChanged(SelectionChangedEvent event) {
                IStructuredSelection selection = (IStructuredSelection) event.getSelection();
                Object selectedSmart = selection.getFirstElement();
                if (selectedSmart != null) {
                    // Selecting a smart search passes its name to the shared search history's
                    // setHistory; an empty selection does nothing.
                    IPapersPlugin.searchHistory().setHistory(((SmartSearch)selectedSmart).getName());
                }
                
            }
        };
        // Post selection events are used, which JFace sends after keyboard navigation settles
        // rather than on each step.
        smartViewer.addPostSelectionChangedListener(changedListener);
        
        MenuManager smartMenuMgr = new MenuManager("#PopupMenu");
        // With remove-all off, the four actions added once below stay in the menu every time it is
        // shown.
        smartMenuMgr.setRemoveAllWhenShown(false);
        Menu smartMenu = smartMenuMgr.createContextMenu(smartViewer.getControl());
        smartViewer.getControl().setMenu(smartMenu);
        // Registering with the part site lets contributions from elsewhere appear at the additions
        // separator added last.
        parentViewPartSite.registerContextMenu(smartMenuMgr, smartViewer);
        
        Action addSmartAction = new Action() {
            public void run() {
                addSmartItem();
            }
        };
        addSmartAction.setText("Append smart search");
        smartMenuMgr.add(addSmartAction);

        Action editSmartAction = new Action() {
            public void run() {
                editSmartItem();
            }
        };
        editSmartAction.setText("Edit selected smart search");
        smartMenuMgr.add(editSmartAction);
        
        Action removeSmartAction = new Action() {
            public void run() {
                removeSmartItem();
            }
        };
        removeSmartAction.setText("Remove selected smart search");
        smartMenuMgr.add(removeSmartAction);
        
        Action searchSmartAction = new Action() {
            public void run() {
                search_Smart();
            }
        };
        searchSmartAction.setText("Search now");
        smartMenuMgr.add(searchSmartAction);
        smartMenuMgr.add(new Separator("additions"));

    }

    private void createHistoryTable(SashForm sash_form )
    {       
        //シンプル検索の履歴
        historyTable = new Table(sash_form, SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL );
        historyTable.setHeaderVisible(true);
        historyTable.setLinesVisible(true);
        
        String[] historyCols = {"History"};
        ColumnPixelData[] DEFAULT_COLUMN_LAYOUTS = { new ColumnPixelData(200) };
        ColumnPixelData[] columnLayouts = 
            getColumnLayouts(DEFAULT_COLUMN_LAYOUTS, "TAG_HOSTORY_COLUMN_WIDTH");
        for (int i = 0; i < historyCols.length; i++) {
            TableColumn col = new TableColumn(historyTable, SWT.LEFT);
            col.setText(historyCols[i]);
            col.setWidth(columnLayouts[i].width);
        }

        historyTable.setHeaderVisible(true);
        historyTable.setLinesVisible(true);
        
        historyViewer = new TableViewer(historyTable);
        historyViewer.setContentProvider(new SearchHistoryContentProvider());
        historyViewer.setLabelProvider(new SearchHistoryLabelProvider());
        // Input is the shared search history object, the same one that smart search selection and
        // history removal act on.
        historyViewer.setInput(IPapersPlugin.searchHistory());
        
        ISelectionChangedListener changedListener = new ISelectionChangedListener() {
            public void selectionChanged(SelectionChangedEvent event) {
                    IStructuredSelection selection = (IStructuredSelection) event.getSelection();
                    final Object selectedSearch = selection.getFirstElement();
                    
                    if (selectedSearch != null) {
                        // Selecting a history row fetches every article again, one by one, in a
                        // job, so the display thread is not held up.
                        new Job("PubMed History") {
                            protected IStatus run(IProgressMonitor monitor) {
                                // One job at a time clears and fills the shared article list.
                                synchronized (articles) {
                                    articles.clear();
                                
                                    PubMedCore pubmedSearch = new PubMedCore();
                                    // getArticles turns the chosen history entry into a list of
                                    // results; a null result leaves the list cleared and the job
                                    // still returns OK.
                                    ArrayList results = pubmedSearch.getArticles((SearchHistory)selectedSearch);
                                    if (results != null){
                                        int count = results.size();
                                        articles.clear();
                                        for (int i = 0 ; i < count; i++) {
                                            ArticleInfo info = null;
                                            try {
                                                info = pubmedSearch.storeFechingArticlesTo(results.get(i));
                                            } catch (Exception e) {
                                                // A failed fetch ends the job with an ERROR status
                                                // that carries the exception, leaving the articles
                                                // added before it in the list.
                                                return new Status(IStatus.ERROR, IPapersPlugin.class.getName(), IStatus.ERROR, String.valueOf(e.getMessage()), e);
                                            }
                                            articles.addArticle(info);
                                        }
                                    }
                                }
                                return Status.OK_STATUS;
                            }
                        }.schedule();
                    }
            }
        };
        historyViewer.addPostSelectionChangedListener(changedListener);
        
        MenuManager historyMenuMgr = new MenuManager("#PopupMenu");
        historyMenuMgr.setRemoveAllWhenShown(false);
        Menu historyMenu = historyMenuMgr.createContextMenu(historyViewer.getControl());
        historyViewer.getControl().setMenu(historyMenu);
        parentViewPartSite.registerContextMenu(historyMenuMgr, historyViewer);
        
        Action removeHistoryAction = new Action() {
            public void run() {
                removeSelectedHistory();
            }
        };
        removeHistoryAction.setText("Remove selected history");
        historyMenuMgr.add(removeHistoryAction);
        historyMenuMgr.add(new Separator("additions"));
    }

    /**
     * Builds the query in one of two ways. With the date check off it is the keyword text plus the
     * type term, e.g. the keyword, a space and Review[PT]. With it on, the six combo values must
     * give a start no later than the end, compared by year, then month, then day; otherwise an
     * error box opens and no search starts.
     */
    final void search_Basic() {
        String ptype = "";
        if(publicationType.getText() == null || publicationType.getText().length() == 0)
            ptype = "";
        else
            ptype = new StringBuffer(" ").append(publicationType.getText()).append("[PT]").toString();
            
        if( DPchk.getSelection()){ // 開始日と終了日で設定する場合
            // Integer.valueOf always gets digits here, as the combos are read-only and each had an
            // item selected when it was created.
            int syear = Integer.valueOf(sYEAR.getText());
            int eyear = Integer.valueOf(eYEAR.getText());
            int smonth = Integer.valueOf(sMONTH.getText());
            int emonth = Integer.valueOf(eMONTH.getText());
            int sday = Integer.valueOf(sDAY.getText());
            int eday = Integer.valueOf(eDAY.getText());
            
            // 開始日≦終了日の設定になっているかどうかチェック
            if (syear > eyear || (syear == eyear && smonth > emonth) || (syear == eyear && smonth == emonth && sday > eday)) {
                MessageBox errDlg = new MessageBox(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
                    SWT.ICON_ERROR);
                errDlg.setMessage("Date is incorrect");
                errDlg.open();
            } else {
                searchWithQuery(new StringBuffer(String.valueOf(new PubMedQuery().makeQuery(text.getText(),
                    this.sYEAR.getText(), this.sMONTH.getText(), this.sDAY.getText(), this.eYEAR.getText(),
                    this.eMONTH.getText(), this.eDAY.getText()))).append(ptype).toString());
            }
        } else{
            searchWithQuery(new StringBuffer(String.valueOf(text.getText())).append(ptype).toString());
        }
    }
    
    /**
     * Passes the journal, volume and first page text to the three-argument makeQuery and runs the
     * resulting query; no field is checked for being empty here.
     */
    final void search_SCM() {
        searchWithQuery(new PubMedQuery().makeQuery(
            journal_SCM.getText(), volume_SCM.getText(), page_SCM.getText()
        ));
    }
    
    /**
     * Runs one query in a background Job. Progress has 100 units: 1 after the cancel check, 10
     * once the search returns, then 90 divided by the hit count for each fetched article, using
     * integer division, so 7 hits add 12 each and report 84 of those 90. With zero hits the loop
     * never runs, so that division is never reached.
     */
    private void searchWithQuery(final String query){
        IWorkbench workbench = PlatformUI.getWorkbench();
        IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();
        Shell shell = window.getShell();
        // Built before the job is scheduled, on the thread that calls this method. When a connection
        // fails, the job has the display thread fill in its message and open it.
        final MessageBox errDlg = new MessageBox(shell, SWT.ICON_ERROR);

        Job job = new Job("PubMed Search ") {
            PubMedCore pubmedSearch = new PubMedCore();
            protected IStatus run(IProgressMonitor monitor) {
                monitor.beginTask("Searching...", 100);
                try { 
                    monitor.subTask(query);
                    // Cancellation is checked only here, before the search; once the search starts
                    // the job runs on to the end of the fetch loop.
                    if (monitor.isCanceled()) {
                        pubmedSearch.cancel();
                        return Status.CANCEL_STATUS;
                    }
                    monitor.worked(1);
                    
                    // パブメドに接続して引数のクエリで検索を行い、結果をArrayListで返す
                    ArrayList results = pubmedSearch.search(query);
                    monitor.worked(10); 
                    // One job at a time clears and fills the shared article list, so two searches
                    // started quickly do not mix their results.
                    synchronized (articles) {
                        // A null result leaves the previous articles in place, since clear is only
                        // called inside this branch.
                        if (results != null) {
                            int count = results.size();
                            articles.clear(); // 検索画面での結果をクリア
                            monitor.subTask(
                                new StringBuffer("Feching ").append(count).append(" articles from PubMed").toString()
                            );
                    
                            for (int i = 0 ; i < count; i++) {
                                ArticleInfo info = pubmedSearch.  storeFechingArticlesTo(results.get(i));
                                monitor.subTask(new StringBuffer(String.valueOf(i + 1)).append("/").append(count).
                                    append(":").append(info.getTitle()).toString());
                                monitor.worked(90/count);

                                // 表中の文献情報を追加する
                                articles.addArticle(info);
                            }
                        }
                    }
                    monitor.done();
                    return Status.OK_STATUS;
                } catch (final ConnectException e) {
                    // run() is on the job's thread: the message is shown on the display thread
                    errDlg.getParent().getDisplay().asyncExec(new Runnable() {
                        public void run() {
                            errDlg.setMessage(e.getMessage());
                            errDlg.open();
                        }
                    });
                    // The connection failure ends with CANCEL_STATUS, so the done listener below
                    // logs no success for it.
                    if(IPapersPlugin.log.isInfoEnabled())
                        IPapersPlugin.log.info("search canceled");
                    
                    return Status.CANCEL_STATUS;
                } catch (CoreException e) {
                    // A CoreException's own status becomes the job result; any other exception is
                    // only logged and reported as cancelled.
                    IPapersPlugin.log.error(e.getMessage());
                    return e.getStatus();
                } catch (Exception e) {
                    IPapersPlugin.log.error(e.getMessage());
                    return Status.CANCEL_STATUS;
                } 
            }
        };
        // Logs completion only when the result is OK, so cancelled and failed runs are not logged
        // here.
        job.addJobChangeListener(new JobChangeAdapter() {
            public void done(IJobChangeEvent event) {
                if (event.getResult().isOK() && IPapersPlugin.log.isInfoEnabled() ) {
                    IPapersPlugin.log.info("search done");
                }
            }
        });
        
        IPreferenceStore store = IPapersPlugin.getDefault().getPreferenceStore();
        // With the suppres dialog preference on, the job is not a user job, so the workbench opens
        // no progress dialog for it and it runs in the background.
        if (store.getBoolean("suppres dialog")) {
            job.setUser(false);
        } else {
            job.setUser(true);
        }
        job.schedule();
    }

    /**
     * Opens the compose dialog with 1 for an existing item, where addSmartItem passes 0 for a new
     * one; any change is left to the dialog, as both methods end the same way whatever open
     * returns.
     */
    final void editSmartItem(){
        Shell shell = IPapersPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow().getShell();
        // Acts on the first selected row only. Nothing happens when none is selected.
        TableItem[] selectedItems = smartViewer.getTable().getSelection();
        if (selectedItems.length == 0) {
            return;
        }
        SmartSearch smartSearchItem = (SmartSearch)selectedItems[0].getData();
        QueryComposeDialog cd = new QueryComposeDialog(shell,smartSearchItem,1);
        if (cd.open() == Window.OK) {
            return; 
        }
    }
    
    /**
     * Creates a fresh SmartSearch and hands it to the dialog with 0; this method adds the new item
     * to no list itself.
     */
    final void addSmartItem(){
        Shell shell = IPapersPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow().getShell();
        SmartSearch smartSearchItem = new SmartSearch();
        QueryComposeDialog cd = new QueryComposeDialog(shell,smartSearchItem,0);
        if (cd.open() == Window.OK) {
            return; 
        }
    }

    /**
     * Removes only the first selected row from the shared smart search object; with no selection
     * nothing happens.
     */
    final void removeSmartItem(){
        TableItem[] selectedItems = smartViewer.getTable().getSelection();
        if (selectedItems.length == 0) {
            return;
        }
        
        SmartSearch smartSearchItem = (SmartSearch)selectedItems[0].getData();
        IPapersPlugin.smartSearch().removeSmartSearch(smartSearchItem);
    }
    
    /**
     * Runs the first selected smart search through its own search method rather than through
     * searchWithQuery; with no selection nothing happens.
     */
    final void search_Smart() {
        TableItem[] selectedItems = smartViewer.getTable().getSelection();
        if (selectedItems.length == 0) {
            return;
        }
        SmartSearch smartSearchItem = (SmartSearch)selectedItems[0].getData();
        smartSearchItem.search();
    }
    
    /**
     * Unlike the smart search actions, removes every selected history row, one call per row, from
     * the shared search history.
     */
    final void removeSelectedHistory(){
        TableItem[] selectedItems = historyViewer.getTable().getSelection();
        for (int i = 0; i < selectedItems.length; i++) {
            SearchHistory anHistory = (SearchHistory)selectedItems[i].getData();
            anHistory.getQuery();
            IPapersPlugin.searchHistory().removeHistory(anHistory);
        }
    }

    /**
     * Returns a new array the same length as the defaults. For each index it uses the memento
     * value under name plus index only when present and above zero; e.g. a saved
     * TAG_SMART_COLUMN_WIDTH1 of 250 makes the second column 250, while a missing or 0 value keeps
     * 200. A null memento keeps every default.
     */
    private ColumnPixelData[] getColumnLayouts(ColumnPixelData[] data, String name) {
        ColumnPixelData[] result = new ColumnPixelData[data.length];
        for (int i = 0; i < data.length; i++) {
            int width = data[i].width;
            if (memento != null) {
                Integer widthInt = memento.getInteger(
                        new StringBuffer(name).append(i).toString());
                if (widthInt != null) {
                    if (widthInt.intValue() > 0) {
                        width = widthInt;
                    }
                }
            }
            result[i] = new ColumnPixelData(width);
        }
        return result;
    }
}
