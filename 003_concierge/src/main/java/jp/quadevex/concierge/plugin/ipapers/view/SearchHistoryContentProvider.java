/*
 * Content provider for a SearchHistoryList. getElements lists its entries, and the provider
 * registers as a history listener on whichever list is the current input. Each added, removed or
 * cleared entry then schedules a refresh on the viewer's display thread.
 */
package jp.quadevex.concierge.plugin.ipapers.view;

import jp.quadevex.concierge.plugin.ipapers.search.smart.SearchHistory;
import jp.quadevex.concierge.plugin.ipapers.search.smart.SearchHistoryList;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

/** Shows the search history and refreshes the viewer when it changes. */
public class SearchHistoryContentProvider implements IStructuredContentProvider, SearchHistoryListener {
	private Viewer viewer;
	private SearchHistoryList list;

	public Object[] getElements(Object input) {
		return ((SearchHistoryList) input).getSearchHistoryList().toArray();
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		this.viewer = viewer;
		if (list != null) list.removeHistoryListener(this);
		list = (SearchHistoryList) newInput;
		if (list != null) list.addHistoryListener(this);
	}

	/**
	 * Unhooks from the list when the viewer is disposed, so later history changes no longer reach
	 * this provider.
	 */
	public void dispose() {
		if (list != null) list.removeHistoryListener(this);
	}

	public void historyAdded(SearchHistory searchHistory) {
		ViewerRefresh.later(viewer);
	}

	public void historyRemove(SearchHistory searchHistory) {
		ViewerRefresh.later(viewer);
	}

	public void historyCleared() {
		ViewerRefresh.later(viewer);
	}
}
