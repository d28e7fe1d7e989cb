/*
 * Logs a search job's successful end at info level. The CANCEL_STATUS from a search with no hits,
 * and error results, are not logged here.
 */
package jp.quadevex.concierge.plugin.ipapers.view;

import jp.quadevex.concierge.plugin.IPapersPlugin;

import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;

final class SearchDoneListener extends JobChangeAdapter {
	final SearchViewBase base;

	SearchDoneListener(final SearchViewBase base) {
		this.base = base;
	}

	public void done(final IJobChangeEvent event) {
		if (event.getResult().isOK()) {
			if (IPapersPlugin.log.isInfoEnabled()) {
				IPapersPlugin.log.info("search done");
			}
		}
	}
}
