package jp.quadevex.concierge.plugin.ipapers.view;

import jp.quadevex.concierge.plugin.ipapers.Paper;

/**
 * Callbacks for changes of the PaperList (005's ArticleListener under its newer name).
 */
public interface PaperListener {
	public void paperAdded(Paper paper);

	public void paperRemoved(Paper paper);

	public void paperCleared();
}
