/*
 * Builds the bibliography perspective's starting page: two views stacked in a top folder, an
 * indexer view below, a tabulator view to its right, the editor area hidden, and shortcuts to
 * these views and the three perspectives.
 */
package jp.quadevex.concierge.framework;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class PerspectiveBibliograph implements IPerspectiveFactory {


	/**
	 * Use this method to define initial perspective.
	 */
	public void createInitialLayout(IPageLayout layout) {
		
		String editorArea = layout.getEditorArea();

		// The top folder takes 0.50 of the editor area's space, so it splits evenly with what
		// stays below.
		IFolderLayout top=layout.createFolder("top",IPageLayout.TOP,0.50f,editorArea);		
		top.addView("jp.quadevex.concierge.plugin.ipapers");
		top.addView("jp.quadevex.concierge.plugin.ibooks");
		
		IFolderLayout bleft=layout.createFolder("bottomleft",IPageLayout.BOTTOM,0.50f,editorArea);		
				
		bleft.addView("jp.quadevex.concierge.plugin.indexer");		
	
		
		// Splits "bottomleft", which must already exist under that id: the left part keeps 0.35
		// and the tabulator folder on the right gets the other 0.65.
		IFolderLayout bottom=layout.createFolder("bottomright",IPageLayout.RIGHT,0.35f,"bottomleft");	
		bottom.addView("jp.quadevex.concierge.plugin.tabulator");
	
		
		layout.setEditorAreaVisible(false);	
		
		//Add all the views
		layout.addShowViewShortcut("jp.quadevex.concierge.plugin.ipapers");
		layout.addShowViewShortcut("jp.quadevex.concierge.plugin.ibooks");		
		layout.addShowViewShortcut("jp.quadevex.concierge.plugin.indexer");
		layout.addShowViewShortcut("jp.quadevex.concierge.plugin.tabulator");	
		
		//Add all the perspectives
		layout.addPerspectiveShortcut("jp.quadevex.concierge.framework."+"PerspectiveLabnote");
		layout.addPerspectiveShortcut("jp.quadevex.concierge.framework."+"PerspectiveBibliograph");
		layout.addPerspectiveShortcut("jp.quadevex.concierge.framework."+"PerspectiveSharing");
	}

}
