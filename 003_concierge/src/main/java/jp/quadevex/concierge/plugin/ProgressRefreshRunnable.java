/*
 * Runnable that refreshes the table viewer of the progress task's books when run.
 */
package jp.quadevex.concierge.plugin;

final class ProgressRefreshRunnable implements Runnable {
	final iBooks.SearchWithProgress progress;

	ProgressRefreshRunnable(iBooks.SearchWithProgress progress) {
		super();
		this.progress = progress;
	}

	public void run() {
		progress.books.tableViewer.refresh();
	}
}
