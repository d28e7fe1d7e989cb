/*
 * Builds the sharing perspective's starting page: the xoonipsclient view in a top folder, an
 * indexer and a tabulator view side by side beneath it, the editor area hidden, and shortcuts to
 * these views and the three perspectives.
 */
package jp.quadevex.concierge.framework;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class PerspectiveSharing implements IPerspectiveFactory {


	/**
	 * Use this method to define initial perspective.
	 */
	public void createInitialLayout(IPageLayout layout) {
		
		String editorArea = layout.getEditorArea();

		IFolderLayout top=layout.createFolder("top",IPageLayout.TOP,0.65f,editorArea);		
		top.addView("jp.quadevex.concierge.plugin.xoonipsclient");
		
		IFolderLayout bottom=layout.createFolder("bottom",IPageLayout.BOTTOM,0.35f,editorArea);			
		bottom.addView("jp.quadevex.concierge.plugin.indexer");		
	
		
		
		// With 0.50 the "bottom" folder and the tabulator folder split the width evenly; "bottom"
		// must be created first, since it is looked up by that id.
		IFolderLayout right=layout.createFolder("right",IPageLayout.RIGHT,0.50f,"bottom");	
		
		right.addView("jp.quadevex.concierge.plugin.tabulator");
				
		layout.setEditorAreaVisible(false);	
		
		//Add all the views
		layout.addShowViewShortcut("jp.quadevex.concierge.plugin.xoonipsclient");	
		layout.addShowViewShortcut("jp.quadevex.concierge.plugin.indexer");
		layout.addShowViewShortcut("jp.quadevex.concierge.plugin.tabulator");	
		
		//Add all the perspectives
		layout.addPerspectiveShortcut("jp.quadevex.concierge.framework."+"PerspectiveLabnote");
		layout.addPerspectiveShortcut("jp.quadevex.concierge.framework."+"PerspectiveBibliograph");
		layout.addPerspectiveShortcut("jp.quadevex.concierge.framework."+"PerspectiveSharing");
	}

}
