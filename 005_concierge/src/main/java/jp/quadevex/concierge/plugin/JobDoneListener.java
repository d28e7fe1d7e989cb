/*
 * Reacts to a finished background job by queuing a table refresh and an album relayout on the UI
 * thread; nothing happens unless the job's result is OK.
 */
package jp.quadevex.concierge.plugin;

import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.swt.widgets.Control;

final class JobDoneListener extends JobChangeAdapter {
	final iBooks books;

	JobDoneListener(iBooks books) {
		this.books = books;
	}

	/**
	 * done may run off the UI thread, so widget work is handed to Display.asyncExec rather than
	 * done here.
	 */
	public void done(IJobChangeEvent event) {

		if (event.getResult().isOK()) {
			System.out.println("done");

			/* ========= Table Viewer ========= */
			if (this.books.tableViewer != null) {
				Control control = this.books.tableViewer.getControl();
				// The refresh is skipped when the table control is missing or already disposed.
				if (control != null && !control.isDisposed())
					control.getDisplay().asyncExec(
							new RefreshTableTask(this));
			}

			/* ========= Album Viewer ========= */
			if (this.books.albumViewer != null)
				this.books.albumViewer.getDisplay().asyncExec(
						new LayoutAlbumTask(this));
		}
	}
}
