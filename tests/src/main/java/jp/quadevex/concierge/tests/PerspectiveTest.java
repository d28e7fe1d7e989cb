/*
 * Switches the workbench window to each of the two listed perspectives and checks that the page
 * reports that id and holds the tabulator view. It then switches back to the Concierge
 * perspective, so later tests start from it.
 */
package jp.quadevex.concierge.tests;

import static org.junit.Assert.assertEquals;

import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

/** Window > Open Perspective > Bibliograph and Sharing open with the item table placed, and the Concierge perspective comes back. */
public class PerspectiveTest {

	@Test
	public void bibliographAndSharingOpen() {
		for (String id : new String[] { "jp.quadevex.concierge.framework.PerspectiveBibliograph",
				"jp.quadevex.concierge.framework.PerspectiveSharing" }) {
			String shown = UI.call(() -> {
				IWorkbenchPage page = PlatformUI.getWorkbench().showPerspective(id, UI.window());
				// The suffix is added only when findView returns a view, so one equality check
				// covers both the id and the view's presence.
				return page.getPerspective().getId() + (page.findView("jp.quadevex.concierge.plugin.tabulator") != null ? " with item table" : "");
			});
			assertEquals(id + " with item table", shown);
		}
		UI.call(() -> PlatformUI.getWorkbench().showPerspective("jp.quadevex.concierge.perspectives.ConciergePerspective", UI.window()));
	}
}
