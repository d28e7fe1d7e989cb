/*
 * Reacts to the end of a search job. Only on an OK result does it queue a table refresh and an
 * album layout on the display thread, each only if its widget still exists.
 */
package jp.quadevex.concierge.plugin;

import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.swt.widgets.Control;

final class SearchDoneListener extends JobChangeAdapter {
	final iBooks books;

	SearchDoneListener( iBooks books ) {
		super();
		this.books = books;
	}

	public void done(IJobChangeEvent event) {
		if( event.getResult().isOK()) {
			System.out.println( "iBooks searchJob done" );
			if( books.tableViewer != null ) {
				Control control = books.tableViewer.getControl();
				if( control != null && ! control.isDisposed()) {
					// asyncExec hands the refresh to the UI thread, because done may run on the
					// job's thread.
					control.getDisplay().asyncExec(new Runnable() {
						public void run() {
							books.tableViewer.refresh();
						}
					});
				}
			}
			if( books.albumViewer != null && ! books.albumViewer.isDisposed()) {
				books.albumViewer.getDisplay().asyncExec(new Runnable() {
					public void run() {
						books.layoutAlbumView();
					}
				});
			}
		}
	}

}
