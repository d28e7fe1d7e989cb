/*
 * Runnable that refreshes the iBooks table viewer for a search job.
 */
package jp.quadevex.concierge.plugin;

final class TableRefreshTask implements Runnable {
	final iBooks.searchJob job;

	TableRefreshTask(iBooks.searchJob job) {
		this.job = job;
	}

	public void run() {
		this.job.books.tableViewer.refresh();
	}
}
