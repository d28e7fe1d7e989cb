/*
 * Runnable that refreshes the table viewer of the search job's books when run.
 */
package jp.quadevex.concierge.plugin;

final class JobRefreshRunnable implements Runnable {
	final iBooks.searchJob job;

	JobRefreshRunnable(iBooks.searchJob job) {
		super();
		this.job = job;
	}

	public void run() {
		job.books.tableViewer.refresh();
	}
}
