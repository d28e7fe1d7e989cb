/*
 * Table content provider over a PaperList that also listens to that list. inputChanged moves its
 * listener from the old list to the new one. Each add, remove or clear posts a full refresh to the
 * viewer's display thread through ViewerRefresh.
 */
package jp.quadevex.concierge.plugin.ipapers.view;

import jp.quadevex.concierge.plugin.ipapers.Paper;
import jp.quadevex.concierge.plugin.ipapers.PaperList;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.Viewer;

/**
 * Shows the papers of a PaperList and refreshes the viewer when the list changes (searches fill
 * it from a background job).
 */
public class PaperContentProvider implements IStructuredContentProvider, PaperListener {
	private StructuredViewer viewer;
	private PaperList list;

	public Object[] getElements(Object input) {
		return ((PaperList) input).getArticleList().toArray();
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		this.viewer = (StructuredViewer) viewer;
		// Unhooks the previous list first, so a replaced input no longer refreshes this viewer.
		if (list != null) list.removePaperListener(this);
		list = (PaperList) newInput;
		if (list != null) list.addPaperListener(this);
	}

	public void dispose() {
		if (list != null) list.removePaperListener(this);
	}

	public void paperAdded(Paper paper) {
		refresh();
	}

	public void paperRemoved(Paper paper) {
		refresh();
	}

	public void paperCleared() {
		refresh();
	}

	private void refresh() {
		ViewerRefresh.later(viewer);
	}
}
