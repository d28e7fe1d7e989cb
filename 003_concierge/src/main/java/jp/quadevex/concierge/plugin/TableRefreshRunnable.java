/*
 * Runnable that refreshes the table viewer of the sort listener's books when run.
 */
package jp.quadevex.concierge.plugin;

final class TableRefreshRunnable implements Runnable {
	final ColumnSortListener listener;

	TableRefreshRunnable(ColumnSortListener listener) {
		super();
		this.listener = listener;
	}

	public void run() {
		listener.books.tableViewer.refresh();
	}
}
