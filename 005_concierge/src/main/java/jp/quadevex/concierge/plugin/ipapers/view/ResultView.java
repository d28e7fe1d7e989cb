/*
 * Builds the search-result area of a view: a sash holding a table of articles beside an abstract
 * pane, plus context-menu and toolbar actions that act on the selected rows. Callers set the
 * article list, then call createSearchResultForm, then contributeToActionBars, because the table
 * takes the list as its input when it is built and the toolbar uses actions made at the end of
 * that build. Each article's flag picks its icon; it is updated here as rows are read, imported or
 * downloaded, and the table is refreshed after each change. PDF downloads run as background jobs
 * that switch to the display thread to report errors or refresh. Column widths are written to and
 * read from mementos under indexed keys.
 */
package jp.quadevex.concierge.plugin.ipapers.view;

import java.io.IOException;

import jp.quadevex.concierge.framework.ConciergeDialog;
import jp.quadevex.concierge.plugin.IPapersPlugin;
import jp.quadevex.concierge.plugin.ipapers.ArticleInfo;
import jp.quadevex.concierge.plugin.ipapers.ArticleList;
import jp.quadevex.concierge.plugin.ipapers.ConciergeAdapter;
import jp.quadevex.concierge.plugin.ipapers.download.PDFDownloadException;
import jp.quadevex.concierge.plugin.ipapers.download.downloadPDF;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.ColumnPixelData;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public class ResultView {
    /**
     * Sash that splits the table from the detail tabs; the layout actions change its orientation.
     */
    SashForm result_sf = null;
    private Action horizontalAction = null;
    private Action verticalAction = null;
    private StyledText abstractText = null;
    private StyledText commentText = null;
    private Table table = null;
    TableViewer tableviewer = null;
    private Action dialogAction = null;
    /**
     * State read while the columns are built; when it is null, the default widths are used.
     */
    private IMemento memento = null;
    /**
     * Site with which the table's context menu is registered.
     */
    private IWorkbenchPartSite parentViewPartSite;

    /**
     * Handed to the viewer as input when the table is built; setting it afterwards does not change
     * what the viewer shows.
     */
    private ArticleList articles = null;

    /**
     * Only stores the site and the memento; no widgets exist until createSearchResultForm runs.
     */
    public ResultView(IWorkbenchPartSite site, IMemento mem) {
    	parentViewPartSite = site;
    	memento = mem;
    }
    
    public void setArticleList(ArticleList list) {
        this.articles = list;
    }
    
    /**
     * Writes each column's current width under TAG_COLUMN_WIDTH plus the column index, the same
     * keys that getColumnLayouts reads back; the table must already be built.
     */
    public void saveColumnWidth(IMemento memento) {
        TableColumn[] columns = tableviewer.getTable().getColumns();
        for (int i = 0; i < columns.length; i++)
        	memento.putInteger("TAG_COLUMN_WIDTH" + i, columns[i].getWidth());
    }

    public void createSearchResultForm(SashForm mainForm) {
		// The stored preference picks the starting orientation; the layout actions update it, so
		// the user's choice carries over.
		boolean orientation = IPapersPlugin.getDefault().getPreferenceStore().getBoolean("orientation horizontal");
		if (orientation)
			result_sf = new SashForm(mainForm,SWT.HORIZONTAL);
		else
			result_sf = new SashForm(mainForm,SWT.VERTICAL);
		result_sf.setLayoutData(new GridData(GridData.FILL_BOTH));
        // The table is created first, so it takes the first pane and the first weight.
        createResultTable(result_sf);
        createDetailTab(result_sf);
        // The table gets 55 parts of the space and the detail tabs get 45; the array has one
        // weight for each of the two children.
        result_sf.setWeights(new int[]{55,45});

        // The actions are made last, and contributeToActionBars needs them to exist.
        makeActions();
    }

    private void createDetailTab(SashForm sf) {
		CTabFolder detailTabFolder = new CTabFolder(sf,SWT.NONE);
		Display display = Display.getCurrent();
		Color titleForeColor = display.getSystemColor(SWT.COLOR_TITLE_FOREGROUND);
		Color titleBackColor1 = display.getSystemColor(SWT.COLOR_TITLE_BACKGROUND);
		Color titleBackColor2 = display.getSystemColor(SWT.COLOR_TITLE_BACKGROUND_GRADIENT);
		detailTabFolder.setSelectionForeground(titleForeColor);
        // The selected tab is painted with a vertical gradient from the title background colour to
        // the title gradient colour, ending at 100 percent.
        detailTabFolder.setSelectionBackground(new Color[] {titleBackColor1, titleBackColor2}, new int[] {100}, true);

		// Only the abstract tab is built here.
		createAbstractTab(detailTabFolder);
	}

	private void createAbstractTab(CTabFolder tabFolder) {
        CTabItem tabAbstract = new CTabItem(tabFolder,SWT.NONE);
        tabAbstract.setText("Abstract");
        // Selected at once, so the abstract pane shows without a click.
        tabFolder.setSelection(tabAbstract);
        abstractText = new StyledText(tabFolder,SWT.BORDER|SWT.V_SCROLL|SWT.WRAP|SWT.MULTI);
        tabAbstract.setControl(abstractText);
    }

	/**
	 * Builds a Comment tab in the given folder, with its own wrapped, scrolling multi-line text
	 * area.
	 */
	private void createCommentTab(CTabFolder tabFolder) {
		CTabItem tabComment = new CTabItem(tabFolder,SWT.NONE);
		tabComment.setText("Comment");
		commentText = new StyledText(tabFolder,SWT.BORDER|SWT.V_SCROLL|SWT.WRAP|SWT.MULTI);
		tabComment.setControl(commentText);
	}

	private void createResultTable(SashForm sf) {
        table = new Table(sf,SWT.FULL_SELECTION|SWT.BORDER|SWT.V_SCROLL|SWT.H_SCROLL);
        table.setLinesVisible(true);
        table.setHeaderVisible(true);
        // The header order must match the column indices in ArticleSeekerInfoLabelProvider, where
        // index 0 is the flag icon; cols and the default layouts both have 11 entries, and the
        // loop indexes the layouts by header position.
        String[] cols = {"","Author","Title","Journal","Volume","Year","Issue","Pages", "Count", "PMID", "Score"};
        final ColumnPixelData[] DEFAULT_COLUMN_LAYOUTS = {
        		new ColumnPixelData(30),
        		new ColumnPixelData(100),
        		new ColumnPixelData(200),
        		new ColumnPixelData(100),
        		new ColumnPixelData(80),
        		new ColumnPixelData(50),
        		new ColumnPixelData(50),
        		new ColumnPixelData(60),
        		new ColumnPixelData(50),
        		new ColumnPixelData(50),
        		new ColumnPixelData(50)
        };
        // Each width is either the default or a positive width saved in the memento.
        final ColumnPixelData[] columnLayouts = getColumnLayouts(DEFAULT_COLUMN_LAYOUTS, "TAG_COLUMN_WIDTH");
        for(int i=0;i<cols.length;i++){
            TableColumn col = new TableColumn(table,SWT.LEFT);
            col.setText(cols[i]);
            col.setWidth(columnLayouts[i].width);
        }
        tableviewer = new TableViewer(table);
        tableviewer.setContentProvider(new ArticleSeekerInfoContentProvider());
        tableviewer.setLabelProvider(new ArticleSeekerInfoLabelProvider());
        // The input is whatever list was set before this call, or null if none was set.
        tableviewer.setInput(articles);
        tableviewer.addPostSelectionChangedListener(new ISelectionChangedListener(){
            public void selectionChanged(SelectionChangedEvent event) {
                IStructuredSelection selection = (IStructuredSelection)event.getSelection();
                ArticleInfo selected_article = (ArticleInfo)selection.getFirstElement();
                // An empty selection has a null first element and is ignored.
                if(selected_article==null) return;
                abstractText.setText(selected_article.getAbstract());
                // Marks the article as read; this replaces any earlier flag, so an imported (2) or
                // downloaded (4) row shows no icon once it has been selected.
                selected_article.setFlag(1);
                // The refresh makes the label provider draw the new icon.
                tableviewer.refresh();
            }
        });
        tableviewer.addDoubleClickListener(new IDoubleClickListener(){
            public void doubleClick(DoubleClickEvent event) {
                IStructuredSelection selection = (IStructuredSelection)event.getSelection();
                Object selected_article = selection.getFirstElement();
                // Opens the first selected article's URL; executeBrowser ignores a null URL.
                executeBrowser(((ArticleInfo)selected_article).getURL());
            }
        });
        // Clicking the header of the icon column sorts rows by flag; the other headers have no
        // listener.
        table.getColumn(0).addSelectionListener(new SelectionAdapter(){
            public void widgetSelected(SelectionEvent e) {
                tableviewer.setSorter(new TableSorter());
            }
        });

        MenuManager menuMgr= new MenuManager("#PopupMenu");
        // The menu keeps its items between showings, so the three actions are added only once,
        // here.
        menuMgr.setRemoveAllWhenShown(false);
        Menu menu= menuMgr.createContextMenu(tableviewer.getControl());
        tableviewer.getControl().setMenu(menu);
        
        // Registration lets other contributions join this menu; they go into the additions group
        // that is added last.
        parentViewPartSite.registerContextMenu(menuMgr, tableviewer);

        Action act1 = new Action(){
        	public void run() { importToConcierge(); }
        };
        act1.setText("Import");
        menuMgr.add(act1);
        Action act2 = new Action(){
        	public void run() { tryToDownloadPDF(); }
        };
        act2.setText("Download PDF");
        menuMgr.add(act2);
        Action act3 = new Action(){
        	public void run() { executeBrowser(); }
        };
        act3.setText("Open Journal Site");
        menuMgr.add(act3);
        menuMgr.add(new Separator("additions"));
    }

    /**
     * Builds the width of each column from the defaults, replacing a default with the memento
     * value stored under name plus index when that value is present and positive; for example, a
     * stored TAG_COLUMN_WIDTH2 of 250 makes column 2 250 pixels wide, while a missing or 0 value
     * keeps the default of 200.
     */
    private ColumnPixelData[] getColumnLayouts(ColumnPixelData[] data, String name) {
    	ColumnPixelData[] result = new ColumnPixelData[data.length];
    	for (int i = 0; i < data.length; i++) {
    		int width = data[i].width;
    		// With no memento, every column keeps its default width.
    		if (memento != null) {
    			Integer widthInt = memento.getInteger(name + i);
    			if (widthInt != null && widthInt.intValue() > 0)
    				width = widthInt.intValue();
    		}
			result[i] = new ColumnPixelData(width);
    	}
		return result;
	}

	/**
	 * Creates the three toolbar actions; the two layout actions change the sash at once and store
	 * the choice under the orientation horizontal key that is read at startup.
	 */
	private void makeActions() {
		horizontalAction = new Action(){
			public void run() {
				result_sf.setOrientation(SWT.HORIZONTAL);
				IPapersPlugin.getDefault().getPreferenceStore().setValue("orientation horizontal", true);
			}
		};
		horizontalAction.setText("Horizontal Layout");
		horizontalAction.setToolTipText("Horizontal Layout");
		horizontalAction.setImageDescriptor( AbstractUIPlugin.imageDescriptorFromPlugin("jp.quadevex.concierge.plugin.ipapers","icons/th_horizontal.gif") );
	
		verticalAction = new Action(){
			public void run() {
				result_sf.setOrientation(SWT.VERTICAL);
				IPapersPlugin.getDefault().getPreferenceStore().setValue("orientation horizontal", false);
			}
		};
		verticalAction.setText("Vertical Layout");
		verticalAction.setToolTipText("Vertical Layout");
		verticalAction.setImageDescriptor( AbstractUIPlugin.imageDescriptorFromPlugin("jp.quadevex.concierge.plugin.ipapers","icons/th_vertical.gif") );
		
		dialogAction = new Action(){
			public void run() {
				Shell shell = IPapersPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow().getShell();
				ConciergeDialog cd = IPapersPlugin.getDefault().getDialog(shell,SWT.SHELL_TRIM);
				// The dialog is given a null document together with this bundle's symbolic name.
				cd.setDocument(null, IPapersPlugin.getDefault().getBundle().getSymbolicName());
				cd.open();
			}
		};
		dialogAction.setText("Open Edit Dialog");
		dialogAction.setToolTipText("Open Edit Dialog");
		dialogAction.setImageDescriptor( AbstractUIPlugin.imageDescriptorFromPlugin("jp.quadevex.concierge.plugin.ipapers","icons/dialog.png") );
	}

    /**
     * Orders rows by rising flag, so unread (0) comes before read (1), then imported (2), then
     * downloaded (4); the difference of the two flags is the comparison result.
     */
    static class TableSorter extends ViewerSorter{
        public int compare(Viewer viewer,Object e1,Object e2){
            return ((ArticleInfo)e1).getFlag()-((ArticleInfo)e2).getFlag();
        }
    }

    /**
     * Finds where the PDF is from the article URL, asks for a save path with the article ID plus
     * .pdf as the default name, and hands both to fetchPDF; cancelling the dialog gives null and
     * nothing is fetched. When no location is found, only an error box is shown.
     */
    private void downloadPDF(ArticleInfo anArticle){
        Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
        //PDF ファイルの DL ページの場所を取得
        String PDFlocation = new downloadPDF(anArticle.getURL()).PDFLocation();
        if(PDFlocation!=null){
            FileDialog dlg = new FileDialog(shell,SWT.SAVE);
            dlg.setFileName(anArticle.getID()+".pdf");
            String filelocation = dlg.open();

            if(filelocation!=null){
                fetchPDF(filelocation,PDFlocation,anArticle);
            }
        }
        else{
            MessageBox errDlg  = new MessageBox(shell,SWT.ICON_ERROR);
            errDlg.setMessage("Cound not find PDF link (not implement)");
            errDlg.open();
        }
    }

    /**
     * Runs downloadPDF on each selected row in turn, so each selected row opens its own save
     * dialog.
     */
    final void tryToDownloadPDF(){
        TableItem[] selectedItems = tableviewer.getTable().getSelection();
        for(int i=0;i<selectedItems.length;i++){
            ArticleInfo anArticle = (ArticleInfo)selectedItems[i].getData();
            downloadPDF(anArticle);
        }
    }

    /**
     * Downloads on a background Job whose progress adds up to 100 units: 10 before the fetch, 80
     * after it and 10 at the end.
     */
    private void fetchPDF(final String filelocation,final String PDFlocation,final ArticleInfo anArticle){
        final Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
        // A new downloadPDF for the same URL does the transfer to the location that downloadPDF
        // found earlier.
        final downloadPDF dl = new downloadPDF(anArticle.getURL());
        Job job = new Job("Try to Download PDF"){
            protected IStatus run(IProgressMonitor monitor){
                monitor.beginTask("Download the PDF file to "+filelocation,100);
                monitor.subTask(filelocation);
                // Cancellation is honoured only before the fetch begins.
                if(monitor.isCanceled()) return Status.CANCEL_STATUS;
                monitor.worked(10);
                try{
                    dl.fetchPDF(PDFlocation,filelocation);
                }
                catch(PDFDownloadException e){
                    IPapersPlugin.log.error(e.getMessage());
                    // run() is on the job's thread: the message is shown on the display thread
                    shell.getDisplay().asyncExec(new Runnable(){
                        public void run(){
                            MessageBox errDlg  = new MessageBox(shell,SWT.ICON_ERROR);
                            errDlg.setMessage("Cound not fetch PDF (You may not have permission)");
                            errDlg.open();
                        }
                    });
                    // Returning CANCEL_STATUS makes the done listener's isOK check false, so the
                    // article's path and flag stay as they were.
                    return Status.CANCEL_STATUS;
                }
                monitor.worked(80);
                if(IPapersPlugin.log.isDebugEnabled())
                    IPapersPlugin.log.debug("fetch done");
                monitor.worked(10);
                return Status.OK_STATUS;
            }
        };
        job.addJobChangeListener(new JobChangeAdapter(){
            public void done(IJobChangeEvent event){
                if(event.getResult().isOK()){
                    if(IPapersPlugin.log.isDebugEnabled())
                        IPapersPlugin.log.debug("PDF download done");
                    // Only a successful result records the saved path and flags the row as a local
                    // PDF (4).
                    anArticle.setFilepath(filelocation);
                    anArticle.setFlag(4);
                    // done runs on the job's thread: the table is refreshed on the display thread
                    tableviewer.getControl().getDisplay().asyncExec(new Runnable(){
                        public void run(){
                            tableviewer.refresh();
                        }
                    });
                }
            }
        });
        IPreferenceStore store = IPapersPlugin.getDefault().getPreferenceStore();
        // When the suppres dialog preference is set, the job runs as a non-user job, so no
        // progress dialog is shown; otherwise it runs as a user job.
        if(store.getBoolean("suppres dialog"))
            job.setUser(false);
        else
            job.setUser(true);
        job.schedule();
    }

    /**
     * Imports each selected row in turn.
     */
    final void importToConcierge(){
        TableItem[] selectedItems = tableviewer.getTable().getSelection();
        for(int i=0;i<selectedItems.length;i++){
            importToConcierge((ArticleInfo)selectedItems[i].getData());
        }
    }

    /**
     * Flags the row as imported (2) and refreshes the table only when saveArticle reports success;
     * when it returns false, the row is left unchanged.
     */
    private void importToConcierge(ArticleInfo anArticle){
        if(ConciergeAdapter.saveArticle(anArticle,IPapersPlugin.getDefault().getBundle().getSymbolicName())){
            anArticle.setFlag(2);
            tableviewer.refresh();
        }
    }

    /**
     * Opens the URL of every selected row, one launch per row.
     */
    final void executeBrowser(){
        TableItem[] selectedItems = tableviewer.getTable().getSelection();
        for(int i=0;i<selectedItems.length;i++){
            ArticleInfo anArticle = (ArticleInfo)selectedItems[i].getData();
            executeBrowser(anArticle.getURL());
        }
    }

    /**
     * A null URL is ignored; otherwise the program registered for html files opens it.
     */
    private void executeBrowser(String url){
        if(url!=null){
            Program program = Program.findProgram("html");
            if(IPapersPlugin.log.isDebugEnabled())
                IPapersPlugin.log.debug("Open URL:"+url);
            if(program!=null)
                program.execute(url);
            else{
                // no program registered for html: fall back to the Windows URL handler
                try {
                    Runtime.getRuntime().exec(new String[] {"rundll32.exe","url.dll,FileProtocolHandler",url});
                } catch (IOException e) {
                    // A failed launch is only logged, and the user sees no message.
                    IPapersPlugin.log.error("could not find system browser");
                }
            }

        }        
    }

    /**
     * Adds the two layout actions and the dialog action in that order; they are built by
     * createSearchResultForm, which must run first.
     */
    private void fillLocalToolBar(IToolBarManager manager) {
    	manager.add(horizontalAction);
		manager.add(verticalAction);
		manager.add(dialogAction);
	}

    /**
     * Lets the owning view put this area's actions on its local toolbar.
     */
    public void contributeToActionBars(IViewSite viewSite) {
		IActionBars bars = viewSite.getActionBars();
		fillLocalToolBar(bars.getToolBarManager());
	}

}
