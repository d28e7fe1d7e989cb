/*
 * Builds the results half of the search window: a sash holding a paper table and an Abstract tab,
 * plus toolbar and context-menu actions. The table viewer shows the shared PaperList singleton,
 * the same list that search jobs fill, and every menu action works on the table's current
 * selection. Selecting a row shows its abstract and marks it read; import, PDF download and the
 * browser open further flags or launch programs, then refresh the table. createSearchResultForm
 * must run before contributeToActionBars and saveColumnWidth, since it creates the actions and the
 * viewer they use.
 */
package jp.quadevex.concierge.plugin.ipapers.view;

import java.io.IOException;

import jp.quadevex.concierge.plugin.IPapersPlugin;
import jp.quadevex.concierge.plugin.ipapers.CannotGetPaperInfoException;
import jp.quadevex.concierge.plugin.ipapers.ConciergeAdapter;
import jp.quadevex.concierge.plugin.ipapers.Paper;
import jp.quadevex.concierge.plugin.ipapers.PaperInfo;
import jp.quadevex.concierge.plugin.ipapers.PaperList;
import jp.quadevex.concierge.plugin.ipapers.download.downloadPDF;
import jp.quadevex.concierge.plugin.ipapers.search.ArticleInfo;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.IDialogConstants;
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
	 * Sash holding the table and the detail tab. The layout actions change its orientation in
	 * place, without rebuilding it.
	 */
	SashForm result_sf = null;
	
	private Action horizontalAction = null;
	private Action verticalAction = null;
	private StyledText abstractText = null;
	private Table table = null;
	TableViewer tableviewer = null; // accessed by the download job listener
	private Action dialogAction = null;
	/**
	 * Saved view state, used only to restore column widths. It may be null, in which case every
	 * column keeps its default width.
	 */
	private IMemento memento = null;
	private IWorkbenchPartSite parentViewPartSite = null;
	/**
	 * The same singleton instance that SearchViewBase fills, so results added by search jobs land
	 * in the list this viewer shows.
	 */
	private PaperList papers = PaperList.getInstance();
	
	public ResultView(IWorkbenchPartSite site, IMemento mem) {
		this.parentViewPartSite = site;
		this.memento = mem;
	}
	
	/**
	 * Stores each column width under TAG_COLUMN_WIDTH followed by the column index, for example
	 * TAG_COLUMN_WIDTH2 for Title; getColumnLayouts reads the same keys back. Needs
	 * createResultTable to have run, because tableviewer is null until then.
	 */
	public void saveColumnWidth(IMemento memento) {
		TableColumn[] columns = tableviewer.getTable().getColumns();
		for (int i = 0; i < columns.length ; i++) {
			memento.putInteger(new StringBuffer("TAG_COLUMN_WIDTH").append(i).toString(), columns[i].getWidth());
		}
	}
	
	public void createSearchResultForm(SashForm mainForm) {
		IPapersPlugin plugin = IPapersPlugin.getDefault();
		// The same preference the layout actions write, so the last chosen layout comes back on
		// the next build.
		boolean orientation = plugin.getPreferenceStore().getBoolean("orientation horizontal");
		if (orientation) {
			result_sf = new SashForm(mainForm, SWT.HORIZONTAL);
		} else {
			result_sf = new SashForm(mainForm, SWT.VERTICAL);
		}
		result_sf.setLayoutData(new GridData(GridData.FILL_BOTH));

		createResultTable(result_sf);
		createDetailTab(result_sf);
		// Weights are relative, so 55 and 45 give the table about 55% of the sash. There are two
		// values, matching the two children created just above.
		result_sf.setWeights(new int[] { 55, 45 });
		
		// Actions are made after the widgets because they act on result_sf. contributeToActionBars
		// needs them to be non-null.
		makeActions();
	}
	private void createDetailTab(SashForm sf) {
		CTabFolder detailTabFolder = new CTabFolder(sf,SWT.NONE);
		// Display.getCurrent is non-null only on the UI thread, so this form must be built there.
		Display display = Display.getCurrent();
		Color titleForeColor = display.getSystemColor(SWT.COLOR_TITLE_FOREGROUND);
		Color titleBackColor1 = display.getSystemColor(SWT.COLOR_TITLE_BACKGROUND);
		Color titleBackColor2 = display.getSystemColor(SWT.COLOR_TITLE_BACKGROUND_GRADIENT);
		detailTabFolder.setSelectionForeground(titleForeColor);
		detailTabFolder.setSelectionBackground(
				new Color[] { titleBackColor1, titleBackColor2 },
				new int[] { 100 }, true);
		createAbstractTab(detailTabFolder);
	}
	private void createAbstractTab(CTabFolder tabFolder) {
		CTabItem tabAbstract = new CTabItem(tabFolder, SWT.NONE);
		tabAbstract.setText("Abstract");
		tabFolder.setSelection(tabAbstract);
		abstractText = new StyledText(tabFolder,SWT.BORDER | SWT.V_SCROLL | SWT.WRAP | SWT.MULTI);
		tabAbstract.setControl(abstractText);
	}
	private void createResultTable(SashForm sf){
		
		table = new Table(sf, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL |
                SWT.FULL_SELECTION);
		table.setLinesVisible (true);
	    table.setHeaderVisible (true);
	    
	    // column name 
		String [] cols = new String[]{"","Author","Title","Journal","Volume","Year","Issue","Pages","Count","PMID","Score"};
		// One pixel width per entry of cols, in the same order. Both arrays must keep the same
		// length, because the loop below indexes them together.
		ColumnPixelData[] DEFAULT_COLUMN_LAYOUTS = new ColumnPixelData[] {new ColumnPixelData(30),new ColumnPixelData(100),new ColumnPixelData(200),new ColumnPixelData(100),new ColumnPixelData(80),new ColumnPixelData(50),new ColumnPixelData(50),new ColumnPixelData(60),new ColumnPixelData(50),new ColumnPixelData(50),new ColumnPixelData(50)};
		ColumnPixelData[] columnLayouts = getColumnLayouts(DEFAULT_COLUMN_LAYOUTS, "TAG_COLUMN_WIDTH");
		for (int i=0; i < cols.length; i++){
			TableColumn col = new TableColumn(table, SWT.NONE | SWT.LEFT);
			col.setText(cols[i]);
			col.setWidth(columnLayouts[i].width);
		}
		
		tableviewer = new TableViewer(table);
		tableviewer.setContentProvider(new PaperContentProvider());
		tableviewer.setLabelProvider((new PaperLabelProvider()));
		// Input is the shared PaperList; the content and label providers turn each Paper into a
		// row.
		tableviewer.setInput(papers);
		
		// Post-selection events fire once the selection has settled, so fast keyboard moves do not
		// reload the abstract on every step.
		tableviewer.addPostSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				IStructuredSelection selection = (IStructuredSelection) event.getSelection();
				Paper selected_article = (Paper)selection.getFirstElement();
				// An empty selection gives a null first element, and nothing is shown then.
				if (selected_article == null) {
					return;
				}
				try {
					abstractText.setText(selected_article.getPaperInfo().getAbstract());
					// Reading an abstract marks the paper read. The refresh redraws the rows so
					// the flag column shows it.
					selected_article.getPaperInfo().setFlag(Paper.ARTICLE_READ);
					tableviewer.refresh();
				} catch (CannotGetPaperInfoException e) {
					IPapersPlugin.log.error(e.getMessage());
				}
			}
		});
		// A double-click opens the first selected paper's URL; executeBrowser(String) ignores a
		// null URL.
		tableviewer.addDoubleClickListener(new IDoubleClickListener(){
			public void doubleClick(DoubleClickEvent event) {
				IStructuredSelection selection = (IStructuredSelection) event.getSelection();
				Object selected_article = selection.getFirstElement();
				try {
					executeBrowser(((Paper)selected_article).getPaperInfo().getURL());
				} catch (CannotGetPaperInfoException e) {
					IPapersPlugin.log.error(e.getMessage());
				}
			}
		});
		
		// sort by flag when the first column header is clicked
		table.getColumn(0).addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				TableColumn col = ((TableColumn)event.widget);
				// Each click installs a new flag sorter. The order is always ascending by flag
				// value, so repeated clicks do not reverse it.
				table.setSortColumn(col) ;
				tableviewer.setSorter(new TableSorter());
			}
		});
		
		// PopupMenu
		MenuManager menuMgr = new MenuManager("#PopupMenu");
		// The items are added once below and kept, because the menu is not cleared each time it is
		// shown.
		menuMgr.setRemoveAllWhenShown(false);
		Menu menu = menuMgr.createContextMenu(tableviewer.getControl());
		tableviewer.getControl().setMenu(menu);
		// Registering the menu lets other contributions be added at the "additions" separator
		// placed last.
		parentViewPartSite.registerContextMenu(menuMgr, tableviewer);
		
		Action importAction = new Action() {
			public void run() {
				importToConcierge();
			}
		};
		importAction.setText("Import");
		menuMgr.add(importAction);
		
		Action downloadPdfAction = new Action() {
			public void run() {
				tryToDownloadPDF();
			}
		};
		downloadPdfAction.setText("Download PDF");
		menuMgr.add(downloadPdfAction);
		
		Action openSiteAction = new Action() {
			public void run() {
				executeBrowser();
			}
		};
		openSiteAction.setText("Open Journal Site");
		menuMgr.add(openSiteAction);
		
		menuMgr.add(new Separator("additions"));
	}
	
	/**
	 * Returns one layout per default entry. For each, it uses the memento value under name plus
	 * index when that value is positive, and otherwise the default. Example: with
	 * TAG_COLUMN_WIDTH1 saved as 140, Author is 140 pixels wide; a saved 0 or a missing key keeps
	 * 100.
	 */
	private ColumnPixelData[] getColumnLayouts(ColumnPixelData[] data, String name) {
		ColumnPixelData[] result = new ColumnPixelData[data.length];
		for (int i=0; i< data.length; i++) {
			int width = data[i].width;
			if (memento != null) {
				Integer widthInt = memento.getInteger(new StringBuffer(name).append(i).toString());
				if (widthInt != null && widthInt.intValue() > 0) {
					width = widthInt;
				}
			}
			result[i] = new ColumnPixelData(width);
		}
		return result;
	}
	
	private void makeActions() {
		horizontalAction = new Action() {
			public void run() {
				// The orientation changes first, then the weights are reset, and the choice is
				// saved to the preference that createSearchResultForm reads.
				result_sf.setOrientation(SWT.HORIZONTAL);
				result_sf.setWeights(new int[] {55,45});
				IPapersPlugin.getDefault().getPreferenceStore().setValue("orientation horizontal", true);
			}
		};
		horizontalAction.setText("Horizontal Layout");
		horizontalAction.setToolTipText("Horizontal Layout");
		horizontalAction.setImageDescriptor(AbstractUIPlugin.imageDescriptorFromPlugin("jp.quadevex.concierge.plugin.ipapers", "icons/th_horizontal.gif"));
		
		verticalAction = new Action() {
			public void run() {
				result_sf.setOrientation(SWT.VERTICAL);
				// The vertical layout gives the table a larger share, 65 to 35.
				result_sf.setWeights(new int[] {65,35});
				IPapersPlugin.getDefault().getPreferenceStore().setValue("orientation horizontal",false);
			}
		};
		verticalAction.setText("Vertical Layout");
		verticalAction.setToolTipText("Vertical Layout");
		verticalAction.setImageDescriptor(AbstractUIPlugin.imageDescriptorFromPlugin("jp.quadevex.concierge.plugin.ipapers", "icons/th_vertical.gif"));
		
		dialogAction = new Action() {
			public void run() {
				Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
				IPapersDialog idlg = new IPapersDialog(shell);
				// Only an OK close adds the edited article to the shared list, keyed by its ID and
				// ID type.
				if (idlg.open() == IDialogConstants.OK_ID) {
					ArticleInfo article = idlg.getModel();
					if (IPapersPlugin.log.isInfoEnabled())
						IPapersPlugin.log.info(article.toString());
					papers.addPaper(new Paper(article.getID(), article.getIDType(), article));
				}
			}
		};
		dialogAction.setText("Open Edit Dialog");
		dialogAction.setToolTipText("Open Edit Dialog");
		dialogAction.setImageDescriptor(AbstractUIPlugin.imageDescriptorFromPlugin("jp.quadevex.concierge.plugin.ipapers", "icons/dialog.png"));
		
	}
	
	/**
	 * Orders papers by flag number, ascending. If either paper info cannot be read, the pair
	 * counts as equal after logging.
	 */
	static class TableSorter extends ViewerSorter  {
		public int compare(Viewer viewer, Object e1, Object e2) {
			try {
				return ((Paper)e1).getPaperInfo().getFlag() - ((Paper)e2).getPaperInfo().getFlag();
			} catch (CannotGetPaperInfoException e) {
				IPapersPlugin.log.error(e.getMessage());
				// fall through
			}
			return 0;
		}
	}
	
	/**
	 * Asks downloadPDF for the PDF link behind the paper URL. With a link, the user picks a save
	 * path, defaulting to the id followed by .pdf, and fetchPDF gets it. Cancelling the file
	 * dialog returns null, and then nothing is downloaded. With no link, an error box is shown.
	 */
	private void downloadPDF(Paper anArticle) {
		Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		try {
			downloadPDF dl = new downloadPDF(anArticle.getPaperInfo().getURL());
			String PDFlocation = dl.PDFLocation();
			if (PDFlocation != null) {
				FileDialog dlg = new FileDialog(shell, SWT.SAVE);
				dlg.setFileName(new StringBuffer(String.valueOf(anArticle.getId())).append(".pdf").toString());
				String filelocation = dlg.open();
				if (filelocation != null)
					fetchPDF(filelocation, PDFlocation, anArticle.getPaperInfo());
			} else {
				MessageBox errDlg = new MessageBox(shell, SWT.ICON_ERROR);
				errDlg.setMessage("Cound not find PDF link (not implement)");
				errDlg.open();
			}
		} catch (CannotGetPaperInfoException e) {
			IPapersPlugin.log.error(e.getMessage());
		}
	}
	
	/**
	 * Runs the download flow once per selected row, so several selected rows open several save
	 * dialogs in turn.
	 */
	final void tryToDownloadPDF() {
		TableItem[] selectedItems = tableviewer.getTable().getSelection();
		for (int i = 0; i < selectedItems.length; i++) {
			Paper anArticle = (Paper) selectedItems[i].getData();
			downloadPDF(anArticle);
		}
	}
	
	/**
	 * Downloads in a background Job so the UI thread stays free. PdfDownloadListener gets the
	 * result and, on OK, records the path and flag. Any exception from the progress dialog returns
	 * CANCEL_STATUS, which the listener treats as no download.
	 */
	private void fetchPDF(final String filelocation, final String PDFlocation, PaperInfo anArticle) {
		final Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		final downloadPDF dl = new downloadPDF(anArticle.getURL());
		// distribute download task to another thread
		Job job = new Job("Try to Download PDF") {
			protected IStatus run(IProgressMonitor monitor) {
			    try {
					PDFProgressDialog dialog = new PDFProgressDialog(shell, filelocation);
					dialog.run(PDFlocation, monitor);
				} catch (Exception e) {
					if (IPapersPlugin.log.isInfoEnabled()){
						IPapersPlugin.log.error(e.getMessage());
					}
					return Status.CANCEL_STATUS;
				}
				return Status.OK_STATUS;
			}
		};
		job.addJobChangeListener(new PdfDownloadListener(this, anArticle, filelocation));
		IPreferenceStore store = IPapersPlugin.getDefault().getPreferenceStore();
		// The "suppres dialog" preference decides between a background job and a user job, which
		// the workbench shows with progress feedback.
		if (store.getBoolean("suppres dialog")) {
			job.setUser(false);
		} else {
			job.setUser(true);
		}
		job.schedule(); // start as soon as possible
	}
	
	/**
	 * Imports each selected row. A row whose paper info cannot be read is logged and skipped, and
	 * the loop goes on.
	 */
	final void importToConcierge() {
		TableItem[] selectedItems = tableviewer.getTable().getSelection();
		for (int i = 0; i < selectedItems.length; i++) {
			importToConcierge((Paper) selectedItems[i].getData());
		}
	}
	
	private void importToConcierge(Paper aPaper) {
		try {
			// The flag is set and the table refreshed only when the save reports success. The
			// plug-in's bundle symbolic name is passed along with the paper info.
			if (ConciergeAdapter.saveArticle(aPaper.getPaperInfo(), IPapersPlugin.getDefault().getBundle().getSymbolicName())) {
				aPaper.getPaperInfo().setFlag(Paper.ARTICLE_CONCIERGE);
				tableviewer.refresh();
			}
		} catch (CannotGetPaperInfoException e) {
			IPapersPlugin.log.error(e.getMessage());
		}
	}
	
	/**
	 * Opens each selected paper's URL. The catch sits outside the loop, so the first unreadable
	 * paper info stops the remaining rows.
	 */
	final void executeBrowser() {
		TableItem[] selectedItems = tableviewer.getTable().getSelection();
		try {
			for (int i = 0; i < selectedItems.length; i++) {
				Paper aPaper = (Paper) selectedItems[i].getData();
				executeBrowser(aPaper.getPaperInfo().getURL());
			}
		} catch (CannotGetPaperInfoException e) {
			IPapersPlugin.log.error(e.getMessage());
		}
	}
	
	/**
	 * Looks up the program registered for the html extension and launches it with the URL. If none
	 * is found, it runs rundll32 with url.dll's FileProtocolHandler to pass the URL to the system
	 * instead. A null URL does nothing.
	 */
	private void executeBrowser(String url) {
		if (url != null) {
			String lowCaseURL = "html";
			Program program = Program.findProgram(lowCaseURL);
			if (IPapersPlugin.log.isDebugEnabled()) {
				IPapersPlugin.log.debug(new StringBuffer("Open URL:").append(url).toString());
			}
			if (program != null) {
				program.execute(url);	
			} else {
				try {
					String [] cmd = new String [] {"rundll32.exe", "url.dll,FileProtocolHandler", url};
					Runtime.getRuntime().exec(cmd);
				} catch (IOException e) {
					IPapersPlugin.log.error("could not find system browser");
				}
			}
		}
	}
	
	/**
	 * Reached through contributeToActionBars; makeActions must already have created all three
	 * actions.
	 */
	private void fillLocalToolBar(IToolBarManager manager) {
		manager.add(horizontalAction);
		manager.add(verticalAction);
		manager.add(dialogAction);
	}
	
	public void contributeToActionBars(IViewSite viewSite) {
		IActionBars bars = viewSite.getActionBars();
		fillLocalToolBar(bars.getToolBarManager());
	}
}
