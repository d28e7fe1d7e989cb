/*
 * Drains the progress task's fifo from the front, one book at a time. createThumbnail builds an
 * image from the book's image URL, the widget is added, and the album is laid out again after each
 * book.
 */
package jp.quadevex.concierge.plugin;

import jp.quadevex.concierge.plugin.ibooks.BookRegister;

import org.eclipse.swt.graphics.Image;

final class ProgressThumbnailRunnable implements Runnable {
	final iBooks.SearchWithProgress progress;

	ProgressThumbnailRunnable( iBooks.SearchWithProgress progress ) {
		super();
		this.progress = progress;
	}

	public void run() {
		while (progress.fifo.size() != 0) {
			BookRegister br = (BookRegister) progress.fifo.get(0);
			progress.fifo.remove(0);
			Image image = progress.books.createThumbnail(br.getIMAGEURL());
			progress.books.addThumbnailWidget(br, image);
			progress.books.layoutAlbumView();
		}
	}
}
