/*
 * Drains the search job's fifo of BookRegisters. For each one it builds a thumbnail from its image
 * URL, adds it to the album, and lays out the album again.
 */
package jp.quadevex.concierge.plugin;

import jp.quadevex.concierge.plugin.ibooks.BookRegister;

import org.eclipse.swt.graphics.Image;

final class ThumbnailTask implements Runnable {
	final iBooks.searchJob job;

	ThumbnailTask(iBooks.searchJob job) {
		this.job = job;
	}

	public void run() {
		while (this.job.fifo.size() != 0) {
			BookRegister br = (BookRegister) this.job.fifo
					.get(0);
			// The head is removed before it is processed, so a register is never picked up twice.
			this.job.fifo.remove(0);
			Image image = this.job.books
					.createThumbnail3(br.getIMAGEURL());
			this.job.books.addThumbnailWidget(br,
					image);
			this.job.books.layoutAlbumView();
		}
	}
}
