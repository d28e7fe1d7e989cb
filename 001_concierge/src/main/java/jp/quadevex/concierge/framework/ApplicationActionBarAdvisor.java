/*
 * Builds the workbench window's menus from standard workbench actions and contribution items plus
 * the project's backup and software-update actions. makeActions creates the quit, about,
 * preferences and new-window actions with labels from the plugin string table, along with the
 * open-windows, view and perspective shortlists. fillMenuBar lays these out in File, Edit,
 * Navigate, Window and Help menus, and fillCoolBar contributes nothing.
 */
package jp.quadevex.concierge.framework;

import jp.quadevex.concierge.util.BackUpAction;
import jp.quadevex.concierge.util.UpdateAction;

import org.eclipse.jface.action.ControlContribution;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.ICoolBarManager;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.actions.ActionFactory.IWorkbenchAction;
import org.eclipse.ui.actions.ContributionItemFactory;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;

public class ApplicationActionBarAdvisor extends
		ActionBarAdvisor {
		// Actions are allocated in makeActions and used in the fill methods.
		private IWorkbenchAction exitAction;
		private IWorkbenchAction preferencesAction;
		private IWorkbenchAction aboutAction;
		private IWorkbenchAction openNewWindowAction;
		private IContributionItem openWindowsItem;
		private IContributionItem viewsShortList;
		private IContributionItem perspectivesShowList=null;
		private IAction updateAction;
		private IAction backupAction;
		/**
		 * Cool-bar contribution whose control is a composite laid out as a three-column grid, with
		 * no vertical margin and 2-pixel side margins and column spacing.
		 */
		class KeywordSearch extends ControlContribution{
			public KeywordSearch(String id) {
				super(id);
			}
			protected Control createControl(Composite parent) {
				Composite compo=new Composite(parent,SWT.NONE);
				GridLayout gl=new GridLayout(3,false);
				gl.marginHeight=0;
				gl.marginWidth=2;
				gl.horizontalSpacing=2;
				compo.setLayout(gl);
				return compo;
			}
		}
		public ApplicationActionBarAdvisor(IActionBarConfigurer configurer) {
		super(configurer);
	}
	/**
	 * Every workbench action takes its label from string-table keys ApplicationActionBarAdvisor.0,
	 * .8, .9 and .10 and is registered with the advisor, which then handles its key bindings and
	 * disposes it with the window.
	 */
	protected void makeActions(final IWorkbenchWindow window) {
		String cls1=FrameworkPlugin.getString("ApplicationActionBarAdvisor.8");
		exitAction=ActionFactory.QUIT.create(window);
		exitAction.setText(cls1);
		this.register(exitAction);
		cls1=FrameworkPlugin.getString("ApplicationActionBarAdvisor.0");
		aboutAction=ActionFactory.ABOUT.create(window);
		// The about label gets the version appended; for a table label L and CCG.VERSION "2.0" it
		// reads "L (2.0)".
		aboutAction.setText(cls1+" ("+CCG.VERSION+")");
		this.register(aboutAction);
		cls1=FrameworkPlugin.getString("ApplicationActionBarAdvisor.9");
		preferencesAction=ActionFactory.PREFERENCES.create(window);
		preferencesAction.setText(cls1);
		this.register(preferencesAction);
		cls1=FrameworkPlugin.getString("ApplicationActionBarAdvisor.10");
		openNewWindowAction=ActionFactory.OPEN_NEW_WINDOW.create(window);
		openNewWindowAction.setText(cls1);
		this.register(openNewWindowAction);
		openWindowsItem=ContributionItemFactory.OPEN_WINDOWS.create(window);
		viewsShortList=ContributionItemFactory.VIEWS_SHORTLIST.create(window);
		perspectivesShowList=ContributionItemFactory.PERSPECTIVES_SHORTLIST.create(window);
		updateAction=new UpdateAction(window);
		// Unlike the workbench actions, the update action gets fixed English text instead of a
		// string-table entry.
		updateAction.setText("Software Updates");
		backupAction=new BackUpAction(window);
	}
	/**
	 * Menus reach the bar in the order File, Edit, Navigate, Window, Help. The ids file, edit,
	 * navigate, help and window let contributions find these menus by path; the show-view and
	 * perspective submenus get no id.
	 */
	protected void fillMenuBar(IMenuManager menuBar) {
		MenuManager fileMenu=new MenuManager(FrameworkPlugin.getString("ApplicationActionBarAdvisor.1"),"file");
		MenuManager editMenu=new MenuManager(FrameworkPlugin.getString("ApplicationActionBarAdvisor.2"),"edit");
		MenuManager navigateMenu=new MenuManager(FrameworkPlugin.getString("ApplicationActionBarAdvisor.3"),"navigate");
		MenuManager helpMenu=new MenuManager(FrameworkPlugin.getString("ApplicationActionBarAdvisor.4"),"help");
		MenuManager windowMenu=new MenuManager(FrameworkPlugin.getString("ApplicationActionBarAdvisor.5"),"window");
		MenuManager showViewMenu=new MenuManager(FrameworkPlugin.getString("ApplicationActionBarAdvisor.6"));
		MenuManager openPerspectiveMenu=new MenuManager(FrameworkPlugin.getString("ApplicationActionBarAdvisor.7"));
		menuBar.add(fileMenu);
		menuBar.add(editMenu);
		menuBar.add(navigateMenu);
		menuBar.add(windowMenu);
		menuBar.add(helpMenu);
		fileMenu.add(backupAction);
		fileMenu.add(new Separator());
		fileMenu.add(exitAction);
		helpMenu.add(aboutAction);
		// The software-update entry appears only when the eclipse.product property names the
		// Concierge product, as checked in CCG.
		if(CCG.isConciergeRCP())
		{
			helpMenu.add(updateAction);
		}
		windowMenu.add(preferencesAction);
		windowMenu.add(new Separator());
		windowMenu.add(openNewWindowAction);
		windowMenu.add(openWindowsItem);
		// Shortlist items are dynamic contributions, so each submenu is filled with the current
		// views or perspectives when it opens.
		showViewMenu.add(viewsShortList);
		windowMenu.add(showViewMenu);
		openPerspectiveMenu.add(perspectivesShowList);
		windowMenu.add(openPerspectiveMenu);
	}
	protected void fillCoolBar(ICoolBarManager coolBar) {

	}

}
