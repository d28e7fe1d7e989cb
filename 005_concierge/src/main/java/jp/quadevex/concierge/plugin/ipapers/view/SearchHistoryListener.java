/*
 * Contract for being told when a search history entry is added, when one is removed, or when all
 * are cleared.
 */
package jp.quadevex.concierge.plugin.ipapers.view;

import jp.quadevex.concierge.plugin.ipapers.SearchHistory;

public interface SearchHistoryListener {
    public void historyAdded(SearchHistory history);
    public void historyRemove(SearchHistory history);
    public void historyCleared();
}
