/*
 * Base for the search tabs. searchWithQuery wraps a query in a SearchJob named after the query
 * type, which fills the shared PaperList singleton held in papers while holding its lock.
 */
package jp.quadevex.concierge.plugin.ipapers.view;

import jp.quadevex.concierge.plugin.IPapersPlugin;
import jp.quadevex.concierge.plugin.ipapers.PaperList;
import jp.quadevex.concierge.plugin.ipapers.search.PaperSearchFactory;
import jp.quadevex.concierge.plugin.ipapers.search.PaperSearchQuery;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.preference.IPreferenceStore;

public abstract class SearchViewBase {
	static PaperSearchFactory paperSearchFactory = PaperSearchFactory
			.getInstance();
	PaperList papers = PaperList.getInstance();

	protected void searchWithQuery(PaperSearchQuery paperSearchQuery) {
		Job job = new SearchJob(this, new StringBuffer(String.valueOf(paperSearchQuery.getType())).append(" Search ").toString(), paperSearchQuery);
		job.addJobChangeListener(new SearchDoneListener(this));
		IPreferenceStore store = IPapersPlugin.getDefault().getPreferenceStore();
		// The "suppres dialog" preference chooses between a background job and a user job with
		// progress shown.
		if (store.getBoolean("suppres dialog")) {
			job.setUser(false);
		} else {
			job.setUser(true);
		}
		job.schedule(); // start as soon as possible
	}

}
