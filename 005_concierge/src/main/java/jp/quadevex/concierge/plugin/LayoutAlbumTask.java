/*
 * Runnable queued by JobDoneListener to lay out the album thumbnails again on the UI thread.
 */
package jp.quadevex.concierge.plugin;

final class LayoutAlbumTask implements Runnable {
	final JobDoneListener listener;

	LayoutAlbumTask(JobDoneListener listener) {
		this.listener = listener;
	}

	public void run() {
		// thumbnail layout
		this.listener.books.layoutAlbumView();
	}
}
