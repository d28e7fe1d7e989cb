/*
 * Runnable that drains the search job's shared fifo of BookRegister entries front to back, builds
 * a thumbnail from each entry's image URL and attaches it to that book.
 */
package jp.quadevex.concierge.plugin;

import jp.quadevex.concierge.plugin.ibooks.BookRegister;

import org.eclipse.swt.graphics.Image;

final class ThumbnailRunnable implements Runnable {
	
	private final iBooks.searchJob job;
	
	ThumbnailRunnable(iBooks.searchJob job){
		this.job=job;
	}
	
	public void run(){
		while(job.fifo.size()!=0){
			// bookregisterの取り出し
			BookRegister br=(BookRegister)job.fifo.get(0);
			// fifoキューから削除
			job.fifo.remove(0);
	
			// サムネイルを生成して貼りつけ
			Image image=job.iBooks.createThumbnail3(br.getIMAGEURL());
			job.iBooks.addThumbnail(br, image);
		
			// Layout runs after every entry, so the album view updates one thumbnail at a time.
			job.iBooks.layoutAlbumView();
		}
	}
	
}
