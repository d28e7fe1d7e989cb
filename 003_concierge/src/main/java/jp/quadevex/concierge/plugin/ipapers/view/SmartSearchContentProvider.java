/*
 * Content provider for a SmartSearchList. getElements lists the saved smart searches, and
 * inputChanged moves its listener registration to the new input list. Each add, update or removal
 * of a smart search schedules a refresh of the whole viewer on its display thread, because the
 * list can change off that thread.
 */
package jp.quadevex.concierge.plugin.ipapers.view;

import jp.quadevex.concierge.plugin.ipapers.search.smart.SmartSearch;
import jp.quadevex.concierge.plugin.ipapers.search.smart.SmartSearchList;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

/** Shows the saved smart searches and refreshes the viewer when they change. */
public class SmartSearchContentProvider implements IStructuredContentProvider, SmartSearchListener {
	private Viewer viewer;
	private SmartSearchList list;

	public Object[] getElements(Object input) {
		return ((SmartSearchList) input).getSmartSearchList().toArray();
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		this.viewer = viewer;
		// Removing before reassigning keeps at most one list feeding this viewer.
		if (list != null) list.removeSmartSearchListener(this);
		list = (SmartSearchList) newInput;
		if (list != null) list.addSmartSearchListener(this);
	}

	public void dispose() {
		if (list != null) list.removeSmartSearchListener(this);
	}

	public void smartUpdate(SmartSearch item) {
		ViewerRefresh.later(viewer);
	}

	public void smartRemove(SmartSearch item) {
		ViewerRefresh.later(viewer);
	}

	public void smartAdded(SmartSearch item) {
		ViewerRefresh.later(viewer);
	}
}
