/*
 * Hosts two search forms in one view and switches between them with a StackLayout: an expert form
 * (SearchComposite inside sccomp1) and a simple form (SimpleSearchComposite inside sccomp2).
 * Toolbar and context-menu actions run a search on the visible form, export the expert form's
 * condition as an Info entry through SearcherPlugin, or switch forms. Results go to the tabulator
 * view, either as the XPath string or as a merged document list when the simple form also searches
 * file contents. createPartControl must run first, because the actions and update() read parent's
 * StackLayout and the scrolled composites it creates.
 */
package jp.quadevex.concierge.plugin;

import java.util.ArrayList;

import jp.quadevex.concierge.framework.ConciergeViewPart;
import jp.quadevex.concierge.mdocument.DomImpl;
import jp.quadevex.concierge.plugin.searcher.data.Configure;
import jp.quadevex.concierge.widget.SearchComposite;
import jp.quadevex.concierge.widget.SimpleSearchComposite;
import jp.quadevex.concierge.widget.TextInputDialog;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;


public class Searcher extends ConciergeViewPart {
    IMemento memento = null;
    private Composite parent = null;
    private SearchComposite searchcomp = null;
    private SimpleSearchComposite ssearchcomp = null;
    /**
     * sccomp1 wraps the expert form and sccomp2 wraps the simple form. Whichever one is the
     * StackLayout's topControl decides the mode that every action works in.
     */
    private ScrolledComposite sccomp1 = null, sccomp2 = null;
    Action runAction, exportAction, viewAction;
    ImageDescriptor runimg = SearcherPlugin.getImageDescriptor("icons/run.png");
    ImageDescriptor changeimg = SearcherPlugin.getImageDescriptor("icons/change.png");

    /**
     * Matches by document ID through DomImpl.equalsByID, not by object identity, so a stored
     * document found by both searches counts once. Each call is a linear scan.
     */
    private boolean contains(ArrayList<Document> docs, Document doc){
	for(int i = 0; i < docs.size(); i++)
	    if(DomImpl.equalsByID(docs.get(i), doc)) return true;
	return false;
    }

    private void setActions(){
	runAction = new Action(){
		public void run(){
		    String xpath = null;
		    ArrayList<Document> docs = null;
		    StackLayout sl = (StackLayout)parent.getLayout();
		    // In expert mode the tabulator receives the XPath itself; the returned list is only
		    // checked for null.
		    if(sl.topControl.equals(sccomp1)){
			xpath = searchcomp.getXPath();
			docs = SearcherPlugin.search(xpath);
			if(docs != null) setDocumentsToTabulator(xpath);
		    }else{
			xpath = ssearchcomp.getXPath();
			docs = SearcherPlugin.search(xpath);
			// Merges the XPath hits and the word-search hits by ID, appending to the list returned
			// by search. For example, XPath hits A,B and word hits B,C give A,B,C, and that list
			// goes to the tabulator instead of the XPath.
			if(docs != null && ssearchcomp.isFileContentSearch()){
			    String words = ssearchcomp.getWords();
			    ArrayList<Document> fdocs = SearcherPlugin.searchFileContents(words);
			    for(int i = 0; i < fdocs.size(); i++)
				if(!contains(docs, fdocs.get(i)))
				    docs.add(fdocs.get(i));
			    if(docs != null) setDocumentsToTabulator(docs);
			}else if(docs != null) setDocumentsToTabulator(xpath);
		    }
		}
	    };
	runAction.setText("Search");
	runAction.setToolTipText("Search on the condition.");
	runAction.setImageDescriptor(runimg);

	exportAction = new Action(){
		public void run(){
		    StackLayout sl = (StackLayout)parent.getLayout();
		    // Export applies only to the expert form; in simple mode it returns at once.
		    if(!sl.topControl.equals(sccomp1)) return;
		    TextInputDialog nid = new TextInputDialog(searchcomp.getShell(),
							      "Input export name", "Input export name");
		    // Cancel, a null name or an empty name stops here before the config document is
		    // touched.
		    if(nid.open() == InputDialog.CANCEL) return;
		    String name = nid.getValue();
		    if(name == null || name.length() == 0) return;

		    // createInfo makes an Info element on the plugin's config document, save fills it with
		    // the current condition, and addInfo appends it and sends the updated document, so the
		    // condition is in place before sending.
		    Element info = SearcherPlugin.createInfo(name, Configure.InfoType.SEARCH);
		    searchcomp.save(info);
		    SearcherPlugin.addInfo(info, null);
		}
	    };
	exportAction.setText("Export to SmartIndexer");
	exportAction.setToolTipText("Export to SmartIndexer.");
	exportAction.setImageDescriptor(PlatformUI.getWorkbench().getSharedImages()
					.getImageDescriptor("IMG_ETOOL_EXPORT_WIZ"));
	// The view starts in expert mode, where export works; viewAction switches it with the mode.
	exportAction.setEnabled(true);
	
	viewAction = new Action(){
		public void run(){
		    // Flips topControl and keeps exportAction enabled only in expert mode. parent.layout()
		    // makes the StackLayout show the new top control, and update() resizes the scroll area
		    // to fit the new form.
		    StackLayout sl = (StackLayout)parent.getLayout();
		    if(sl.topControl.equals(sccomp1)){
			exportAction.setEnabled(false);
			sl.topControl = sccomp2;
		    }else{
			exportAction.setEnabled(true);
			sl.topControl = sccomp1;
		    }
		    parent.layout();
		    update();
		}
	    };
	viewAction.setText("Change mode");
	viewAction.setToolTipText("Change Simple/Expert search");
	viewAction.setImageDescriptor(changeimg);
    }

    private void hookContextMenu(){
	// Because the menu is emptied before each display, fillContextMenu can rebuild it every time
	// without duplicate entries.
	MenuManager menuMgr = new MenuManager("#PopupMenu");
	menuMgr.setRemoveAllWhenShown(true);
	menuMgr.addMenuListener(new IMenuListener() {
		public void menuAboutToShow(IMenuManager manager){
		    Searcher.this.fillContextMenu(manager);
		}
	    });
	// The menu is attached to parent only, which is the container holding both forms.
	Menu menu = menuMgr.createContextMenu(parent);
	parent.setMenu(menu);
    }

    private void fillLocalToolBar(IToolBarManager manager) {
	manager.add(runAction);
	manager.add(exportAction);
	manager.add(new Separator());
	manager.add(viewAction);
    }

    private void fillContextMenu(IMenuManager manager) {
	manager.add(runAction);
	manager.add(exportAction);
	manager.add(new Separator());
	manager.add(viewAction);
    }

    private void contributeToActionBars(){
	// Actions are added to the view's toolbar only; the pull-down menu stays empty.
	IActionBars bars = getViewSite().getActionBars();
	fillLocalToolBar(bars.getToolBarManager());
    }
    
    /**
     * Sets the visible scrolled composite's minimum size to its content's preferred size, so
     * scroll bars appear once the view is smaller than the form. It is called after mode switches
     * and from the expert form's update action.
     */
    public void update() {
	StackLayout sl = (StackLayout)parent.getLayout();
	
	ScrolledComposite sc = (ScrolledComposite)sl.topControl;
	Point p = sc.getContent().computeSize(SWT.DEFAULT, SWT.DEFAULT);
	
	sc.setMinSize(p);
    }

    public void init(IViewSite site, IMemento memento) throws PartInitException{
	this.memento = memento;
	super.init(site, memento);
    }

    public void saveState(IMemento memento){
	super.saveState(memento);
    }

    public void createPartControl(Composite parent){
	// The StackLayout is set first because every later step casts parent.getLayout() to
	// StackLayout.
	parent.setLayout(new StackLayout());
	
	this.parent = parent;

	sccomp1 = new ScrolledComposite(parent, SWT.H_SCROLL | SWT.V_SCROLL | SWT.SINGLE);
	sccomp1.setAlwaysShowScrollBars(false);
	searchcomp = new SearchComposite(sccomp1, SWT.NONE, true); 	
	sccomp1.setContent(searchcomp);
	// 320x180 is only a starting minimum; update() replaces it with the content's computed size.
	sccomp1.setMinSize(320, 180);
	sccomp1.setExpandHorizontal(true);
	sccomp1.setExpandVertical(true);
	// Gives the expert form a way to resize its scroll area through update().
	searchcomp.setUpdateAction(new Action(){public void run(){update();}}); 
	// Enter (CR or LF) in the keyword field runs the search. runAction is still null at this
	// point, but it is read only when a key is pressed, after setActions has run.
	searchcomp.getKeywordComposite().addKeyListener(new KeyListener(){
		public void keyPressed(KeyEvent e){
		    if(e.keyCode == SWT.CR || e.keyCode == SWT.LF) runAction.run();
		}
		public void keyReleased(KeyEvent e){}
	    });

	sccomp2 = new ScrolledComposite(parent, SWT.H_SCROLL | SWT.V_SCROLL | SWT.SINGLE);
	sccomp2.setAlwaysShowScrollBars(false);
	ssearchcomp = new SimpleSearchComposite(sccomp2, SWT.NONE);
	ssearchcomp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	sccomp2.setContent(ssearchcomp);
	sccomp2.setMinSize(320, 180);
	sccomp2.setExpandHorizontal(true);
	sccomp2.setExpandVertical(true);
	// The simple form gets the same Enter handling, and its button also runs the search.
	ssearchcomp.setKeyListener(new KeyListener(){
		public void keyPressed(KeyEvent e){
		    if(e.keyCode == SWT.CR || e.keyCode == SWT.LF) runAction.run();
		}
		public void keyReleased(KeyEvent e){}
	    });
	ssearchcomp.setButtonListener(new SelectionListener(){
		public void widgetDefaultSelected(SelectionEvent e){}
		public void widgetSelected(SelectionEvent e){runAction.run();}
	    });

	StackLayout sl = (StackLayout)parent.getLayout();
	// The view starts on the expert form, which matches exportAction starting out enabled.
	sl.topControl = sccomp1;

	// searchcomp is updated before update() measures its preferred size.
	searchcomp.update();
	update();

	// setActions must come before contributeToActionBars and before any menu is shown, because
	// both add the action fields.
	setActions();
	hookContextMenu();
	contributeToActionBars();
    }

    /**
     * An existing tabulator view is reused only if its part name is "Tabulator" or "Searcher's
     * result". Otherwise a secondary instance "jp.quadevex.concierge.searcher" is created
     * without activation, then retitled, filled and activated. PartInitException is printed and
     * swallowed.
     */
    public void setDocumentsToTabulator(String xpath){
	IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	try{
	    ConciergeViewPart tabulator = (ConciergeViewPart)page.findView("jp.quadevex.concierge.plugin.tabulator");
	    if(tabulator == null || 
	       (!tabulator.getPartName().equals("Tabulator") &&
		!tabulator.getPartName().equals("Searcher's result"))){
		tabulator = (ConciergeViewPart)page.showView("jp.quadevex.concierge.plugin.tabulator", 
							     "jp.quadevex.concierge.searcher",
							     IWorkbenchPage.VIEW_CREATE);
		if(tabulator == null) return;
	    }
	    // Sets TITLE to the same text that the reuse check above accepts.
	    tabulator.setPartProperty("TITLE", "Searcher's result");
	    tabulator.setDocuments(xpath);
	    page.activate(tabulator);
	}catch(PartInitException e){e.printStackTrace();}
    }

    /**
     * Uses the same lookup as the String overload, but passes a list with repeats removed by
     * List.contains (Document.equals), keeping first-seen order.
     */
    public void setDocumentsToTabulator(ArrayList<Document> docs){
	IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	try{
	    ConciergeViewPart tabulator = (ConciergeViewPart)page.findView("jp.quadevex.concierge.plugin.tabulator");
	    if(tabulator == null || 
	       (!tabulator.getPartName().equals("Tabulator") &&
		!tabulator.getPartName().equals("Searcher's result"))){
		tabulator = (ConciergeViewPart)page.showView("jp.quadevex.concierge.plugin.tabulator", 
							     "jp.quadevex.concierge.searcher",
							     IWorkbenchPage.VIEW_CREATE);
		if(tabulator == null) return;
	    }
	    tabulator.setPartProperty("TITLE", "Searcher's result");
	    ArrayList<Document> d = new ArrayList<Document>();
	    for(int i = 0; i < docs.size(); i++){
		Document doc = docs.get(i);
		if(!d.contains(doc)) d.add(doc);
	    }
	    tabulator.setDocuments(d);
	    page.activate(tabulator);
	}catch(PartInitException e){e.printStackTrace();}
    }

    /**
     * Focus goes to the stacked container rather than to a particular form.
     */
    public void setFocus(){parent.setFocus();}
}
