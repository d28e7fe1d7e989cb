/*
 * Runnable that, when run, lays out the album view of the books held by the given sort listener.
 */
package jp.quadevex.concierge.plugin;

final class AlbumLayoutRunnable implements Runnable {
	final ColumnSortListener listener;

	AlbumLayoutRunnable(ColumnSortListener listener) {
		super();
		this.listener = listener;
	}

	public void run() {
		listener.books.layoutAlbumView();
	}
}
