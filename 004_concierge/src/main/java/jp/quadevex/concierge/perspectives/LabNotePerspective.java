/*
 * Builds the LabNote perspective's starting layout: the editor area is hidden, the tabulator view
 * takes the bottom 30 percent and the lab-note view the left half. Both views and this perspective
 * are also registered as menu shortcuts.
 */
package jp.quadevex.concierge.perspectives;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class LabNotePerspective implements IPerspectiveFactory {

	public void createInitialLayout(IPageLayout layout) {
		String editorArea = layout.getEditorArea();
		
		layout.setEditorAreaVisible(false);
		
		IFolderLayout bottom = layout.createFolder("labnote-bottom", IPageLayout.BOTTOM, (float)0.7, editorArea);
		bottom.addView("jp.quadevex.concierge.plugin.tabulator");

		// LabNote    
		IFolderLayout left = layout.createFolder("labnote-left", IPageLayout.LEFT, (float)0.5, editorArea);
		left.addView("jp.quadevex.concierge.plugin.labnote");
                
		layout.addShowViewShortcut("jp.quadevex.concierge.plugin.labnote");
		layout.addShowViewShortcut("jp.quadevex.concierge.plugin.tabulator");
		layout.addPerspectiveShortcut("jp.quadevex.concierge.perspectives.LabNotePerspective");
	}
}
