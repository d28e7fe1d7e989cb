package jp.quadevex.concierge.plugin.ipapers.view;

import jp.quadevex.concierge.plugin.IPapersPlugin;
import jp.quadevex.concierge.plugin.ipapers.search.NoSearchResultsFoundException;
import jp.quadevex.concierge.plugin.ipapers.search.PaperSearchMethod;
import jp.quadevex.concierge.plugin.ipapers.search.PaperSearchQuery;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

final class SearchJob extends Job {
	final SearchViewBase base;
	private final PaperSearchQuery query;

	SearchJob(final SearchViewBase base, final String string, final PaperSearchQuery paperSearchQuery) {
		super(string);
		this.base = base;
		this.query = paperSearchQuery;
	}

	/**
	 * Picks the search method by query type and fills the shared paper list, reporting progress to
	 * the monitor. A search with no hits gives CANCEL_STATUS; any other exception is logged and
	 * gives an error status.
	 */
	protected IStatus run(IProgressMonitor monitor) {
		try {
			PaperSearchMethod search = SearchViewBase.paperSearchFactory.paperSearch(this.query.getType());
			// One job at a time clears and fills the shared paper list, so two searches started
			// quickly do not mix their results.
			synchronized (base.papers) {
				search.search(base.papers, this.query.getQuery(), monitor);
			}
		} catch (NoSearchResultsFoundException e) {
			return Status.CANCEL_STATUS;
		} catch (Exception e) {
			IPapersPlugin.log.error(e.getMessage(), e);
			return new Status(IStatus.ERROR, IPapersPlugin.class.getName(), IStatus.ERROR, String.valueOf(e.getMessage()), e);
		}
		return Status.OK_STATUS;
	}
}
