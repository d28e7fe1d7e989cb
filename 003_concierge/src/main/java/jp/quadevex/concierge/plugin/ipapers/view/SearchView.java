/*
 * Assembles the search control pane: a tab folder with the simple, single citation match and smart
 * search tabs, added in that order. The tab objects are made in the constructor and their widgets
 * in createSearchControlForm. Only the smart search view takes the site and memento, so column
 * widths are saved through it.
 */
package jp.quadevex.concierge.plugin.ipapers.view;

import jp.quadevex.concierge.plugin.IPapersPlugin;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IWorkbenchPartSite;

public class SearchView {	
	private SimpleSearchView simpleSearchView = null;
	private SCMSearchView scmSearchView = null;
	private SmartSearchView smartSearchView = null;
	
	public SearchView(IWorkbenchPartSite site, IMemento mem) {
		this.simpleSearchView = new SimpleSearchView();
		this.scmSearchView = new SCMSearchView();
		this.smartSearchView = new SmartSearchView(site, mem);
	}
	
	public void saveColumnWidth(IMemento mem) {
		smartSearchView.saveColumnWidth(mem);
	}
	
	public void createSearchControlForm(SashForm mainForm) {
		CTabFolder tabFolder = new CTabFolder(mainForm,SWT.NONE);
		Display display = Display.getCurrent();
		Color titleForeColor = display.getSystemColor(SWT.COLOR_TITLE_FOREGROUND);
		Color titleBackColor1 = display.getSystemColor(SWT.COLOR_TITLE_BACKGROUND);
		Color titleBackColor2 = display.getSystemColor(SWT.COLOR_TITLE_BACKGROUND_GRADIENT);
		tabFolder.setSelectionForeground(titleForeColor);
		tabFolder.setSelectionBackground(
				new Color[] { titleBackColor1, titleBackColor2 },
				new int[] { 100 }, true);
		simpleSearchView.createSimpleSearchTab(tabFolder);
		scmSearchView.createSCMTab(tabFolder);
		// If the smart search tab fails to build, the error is logged as fatal and swallowed, so
		// the other two tabs still appear.
		try {
			smartSearchView.createSmartSearchTab(tabFolder);
		} catch (Exception e) {
			IPapersPlugin.log.fatal(new StringBuffer("Cound not lunch ").append(e.getMessage()).toString());
		}
	}
}
