/*
 * Runnable queued by JobDoneListener to refresh the iBooks table viewer on the UI thread.
 */
package jp.quadevex.concierge.plugin;

final class RefreshTableTask implements Runnable {
	final JobDoneListener listener;

	RefreshTableTask(JobDoneListener listener) {
		this.listener = listener;
	}

	public void run() {
		// Table data refresh
		this.listener.books.tableViewer.refresh();
	}
}
