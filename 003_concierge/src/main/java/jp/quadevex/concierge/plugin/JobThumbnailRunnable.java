/*
 * Drains the job's fifo from the front. For each book it builds a thumbnail with createThumbnail3
 * from the image URL, adds its widget and lays out the album again.
 */
package jp.quadevex.concierge.plugin;

import jp.quadevex.concierge.plugin.ibooks.BookRegister;

import org.eclipse.swt.graphics.Image;

final class JobThumbnailRunnable implements Runnable {
	final iBooks.searchJob job;

	JobThumbnailRunnable(iBooks.searchJob job) {
		super();
		this.job = job;
	}

	public void run() {
		while (job.fifo.size() != 0) {
			BookRegister br = (BookRegister) job.fifo.get(0);
			job.fifo.remove(0);
			Image image = job.books.createThumbnail3(br.getIMAGEURL());
			job.books.addThumbnailWidget(br, image);
			job.books.layoutAlbumView();
		}
	}
}
