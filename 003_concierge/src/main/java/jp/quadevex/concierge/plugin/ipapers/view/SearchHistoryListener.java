package jp.quadevex.concierge.plugin.ipapers.view;

import jp.quadevex.concierge.plugin.ipapers.search.smart.SearchHistory;

/**
 * Listener for search histories.
 * This listener lets you know that histories are changed or not.
 */
public interface SearchHistoryListener {
	
	/**
	 * When new histories are added, called back this method.
	 * @param searchHistory new search history object which has been added.
	 */
	public void historyAdded(SearchHistory searchHistory);

	/**
	 * When histories are removed, called back this method.
	 * @param searchHistory removed search history object.
	 */
	public void historyRemove(SearchHistory searchHistory);
	
	/**
	 * When all histories are cleard, called back this method.
	 */
	public void historyCleared();
}
