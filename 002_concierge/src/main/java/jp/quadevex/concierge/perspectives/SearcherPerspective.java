/*
 * Lays out a perspective with the editor area hidden, the searcher view in a folder above it and
 * the tabulator view in a folder below it, and registers show-view shortcuts for both views and a
 * shortcut to this perspective.
 */
package jp.quadevex.concierge.perspectives;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class SearcherPerspective implements IPerspectiveFactory {
    
    public void createInitialLayout(IPageLayout layout) {
	String editorArea = layout.getEditorArea();
	layout.setEditorAreaVisible(false);
	// Both folders are placed relative to the hidden editor area, one above it and one below it.
	IFolderLayout top = layout.createFolder("search-top", 
				     IPageLayout.TOP, 
				     0.30f, 
				     editorArea);
	top.addView("jp.quadevex.concierge.plugin.searcher");      
	IFolderLayout bottom = layout.createFolder("search-bottom",
					 IPageLayout.BOTTOM,
					 0.70f,
					 editorArea);
	bottom.addView("jp.quadevex.concierge.plugin.tabulator");

	layout.addShowViewShortcut("jp.quadevex.concierge.plugin.searcher");
	layout.addShowViewShortcut("jp.quadevex.concierge.plugin.tabulator");

	layout.addPerspectiveShortcut("jp.quadevex.concierge.perspectives.SearcherPerspective");
    }
}
