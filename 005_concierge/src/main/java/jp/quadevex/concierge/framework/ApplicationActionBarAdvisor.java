/*
 * Builds the workbench window's menus and a cool bar that holds a keyword search box. The
 * workbench calls makeActions first, which creates and registers the standard actions, and the
 * fill methods then place those fields into the File, Window and Help menus. The search box turns
 * the typed words into an XPath query over the data document and runs it through the plug-in. It
 * hands the matching documents to the tabulator view if that view is open.
 */
package jp.quadevex.concierge.framework;

import java.util.ArrayList;
import jp.quadevex.concierge.util.XPathString;

import org.eclipse.jface.action.ControlContribution;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.ICoolBarManager;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarContributionItem;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.actions.ActionFactory.IWorkbenchAction;
import org.eclipse.ui.actions.ContributionItemFactory;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;

/**
 * An action bar advisor is responsible for creating, adding, and disposing of the
 * actions added to a workbench window. Each window will be populated with
 * new actions.
 */
public class ApplicationActionBarAdvisor extends ActionBarAdvisor {

    // Actions - allocated only in makeActions, then used in the fill methods.
    private IWorkbenchAction exitAction;
    private IWorkbenchAction preferencesAction;
    private IWorkbenchAction aboutAction;
    private IWorkbenchAction openNewWindowAction;
    
    
    /**
     * Dynamic items that list open windows and shortcut views; they are contribution items, not
     * actions, so they are not registered.
     */
    private IContributionItem openWindowsItem;
    private IContributionItem viewsShortList;
    
    public ApplicationActionBarAdvisor(IActionBarConfigurer configurer) {
        super(configurer);
    }

    /**
     * Registering each action ties its disposal to the advisor and makes its key binding
     * available. The fill methods depend on these fields being set here first.
     */
    protected void makeActions(final IWorkbenchWindow window) {
        // Creates the actions and registers them. 
        
        exitAction = ActionFactory.QUIT.create(window);
        register(exitAction);
        
        aboutAction = ActionFactory.ABOUT.create(window);
        register(aboutAction);
        
        preferencesAction = ActionFactory.PREFERENCES.create(window);
        register(preferencesAction);
 
        openNewWindowAction = ActionFactory.OPEN_NEW_WINDOW.create(window);
        register(openNewWindowAction);
        
        openWindowsItem = ContributionItemFactory.OPEN_WINDOWS.create(window);
        viewsShortList = ContributionItemFactory.VIEWS_SHORTLIST.create(window);
    }

    /**
     * Menus are added to the bar in the order File, Edit, Navigate, Window, Help, which is their
     * left-to-right order. Show View has no id and is reached only as a submenu of Window.
     */
    protected void fillMenuBar(IMenuManager menuBar) {

    	MenuManager fileMenu = new MenuManager("&File",
                IWorkbenchActionConstants.M_FILE);
    	MenuManager editMenu = new MenuManager("&Edit",
                IWorkbenchActionConstants.M_EDIT);
    	MenuManager navigateMenu = new MenuManager("&Navigate",
                "navigate");
    	MenuManager helpMenu = new MenuManager("&Help",
                IWorkbenchActionConstants.M_HELP);
        
        MenuManager windowMenu = new MenuManager("&Window",
                IWorkbenchActionConstants.M_WINDOW);
        MenuManager showViewMenu = new MenuManager("Show View(&V)");
        
        menuBar.add(fileMenu);
        menuBar.add(editMenu);
        menuBar.add(navigateMenu);
        menuBar.add(windowMenu);
        menuBar.add(helpMenu);

        // File
        fileMenu.add(exitAction);
        
        // Help
        helpMenu.add(aboutAction);

        windowMenu.add(preferencesAction);
        windowMenu.add(new Separator());
        windowMenu.add(openNewWindowAction);
        windowMenu.add(openWindowsItem);
        showViewMenu.add(viewsShortList);
        windowMenu.add(showViewMenu);    
    }

    protected void fillCoolBar(ICoolBarManager coolBar) {
    	// Gives a flat toolbar with item text to the right of images; it is contributed to the
    	// cool bar under the id search.
    	IToolBarManager stoolbar = new ToolBarManager(SWT.FLAT | SWT.RIGHT);
    	stoolbar.add(new KeywordSearch(this, ""));
    	coolBar.add(new ToolBarContributionItem(stoolbar, "search"));
    }
    
    /**
     * Toolbar control made of a search icon and a text field; pressing Return queries the data
     * document and pushes the results to the tabulator view.
     */
    static class KeywordSearch extends ControlContribution {
    	final ApplicationActionBarAdvisor advisor;
    	public KeywordSearch(ApplicationActionBarAdvisor advisor,
    			String id) {
    		super(id);
    		this.advisor = advisor;
    	}

    	// Quotes a word as an XPath string literal, using concat() when it holds both quote kinds.
    	private static String xpathLiteral(String s) {
    		// Example: it's has a single quote but no double quote, so it becomes "it's". a'b"c
    		// has both, and the replace turns it into concat('a', "'", 'b"c').
    		if (s.indexOf('\'') < 0) return "'" + s + "'";
    		if (s.indexOf('"') < 0) return "\"" + s + "\"";
    		return "concat('" + s.replace("'", "', \"'\", '") + "')";
    	}

    	protected Control createControl(Composite parent) {
    		// A three-column grid is declared, but only the icon and the text are placed, so they
    		// sit side by side with 2-pixel spacing.
    		Composite compo = new Composite(parent, SWT.NONE);
    		GridLayout gl = new GridLayout(3, false);
    		gl.marginHeight = 0;
    		gl.marginWidth = 2;
    		gl.horizontalSpacing = 2;
    		compo.setLayout(gl);
    		Label icon = new Label(compo, SWT.NONE);
    		// SWT images and fonts are operating-system resources the garbage collector does not
    		// free, so each is disposed when the widget that uses it is disposed.
    		final Image image = FrameworkPlugin.getImageDescriptor("icons/search.gif").createImage();
    		icon.setImage(image);
    		icon.addDisposeListener(new DisposeListener() {
    			public void widgetDisposed(DisposeEvent e) {
    				image.dispose();
    			}
    		});
    		GridData gdi = new GridData();
    		icon.setLayoutData(gdi);
    		final Text text = new Text(compo, SWT.BORDER);
    		final Font font = new Font(null, "Arial", 12, SWT.NORMAL);
    		text.setFont(font);
    		text.addDisposeListener(new DisposeListener() {
    			public void widgetDisposed(DisposeEvent e) {
    				font.dispose();
    			}
    		});
    		// The prompt is real text in the field; the mouse listener below selects all of it on
    		// click, so typing replaces it.
    		text.setText(" Enter search keywords, then hit the RETURN key.                         ");
    		text.addTraverseListener(new TraverseListener() {
	              public void keyTraversed(TraverseEvent e)
	              {
	                  // Only Return starts a search; other traversal keys keep their normal
	                  // behaviour.
	                  if (e.detail == SWT.TRAVERSE_RETURN)
	                  {
	                	  // perform partial matching
	                	  String[] words = text.getText().split(" ");
	                	  // Words come from splitting on single spaces, so doubled or leading
	                	  // spaces give empty words, and contains(..., '') is true for every node.
	                	  String xpath = new String("/data[");
	                	  for (int i = 0; i < words.length; i++) {
	                		  // translate() folds only ASCII A-Z in the data, and so does foldAscii
	                		  // on the word. For example, "Foo bar" gives
	                		  // /data[contains(translate(.,...), 'foo') and
	                		  // contains(translate(.,...), 'bar')].
	                		  xpath += "contains(translate(., 'ABCDEFGHIJKLMNOPQRSTUVWXYZ', 'abcdefghijklmnopqrstuvwxyz'), " + xpathLiteral(XPathString.foldAscii(words[i])) + ")";
	                		  if (i < words.length - 1)
	                			  xpath += " and ";
	                	  }
	                	  xpath += "]";
	                	  System.out.println(xpath);
	                	  // The query targets the document named data (CCG.DATADOCUMENTNAME), and
	                	  // the results are copied into a new list before they go to the view.
	                	  Request rq = new Request(Request.CMD_XPATHQUERY, xpath, CCG.DATADOCUMENTNAME);

	                	  ArrayList results = new ArrayList();
	                	  results.addAll(FrameworkPlugin.getDefault().getDocumentsOfQuery(rq));
	                	  if (results != null) {
	                		  // find view part
	      			          IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	      			          // findView returns null when the tabulator view is not open in the
	      			          // active page; in that case the results are dropped.
	      			          ConciergeViewPart tabulator = (ConciergeViewPart)page.findView("jp.quadevex.concierge.plugin.tabulator");
	      			          if (tabulator == null) return;
	         			      tabulator.setDocuments(results);
	                	  }
	                  }
	              }
    		});
    		text.addMouseListener(new MouseListener() {
				// Selecting everything on mouse down means that a click followed by typing
				// replaces the prompt or the previous query.
				public void mouseDown(MouseEvent e) {
					text.selectAll();
				}
				public void mouseDoubleClick(MouseEvent e) {}
				public void mouseUp(MouseEvent e) {}
    		});
    		GridData gdt = new GridData(GridData.FILL_HORIZONTAL);
    		text.setLayoutData(gdt);
    		return compo;
    	}
    }
}
