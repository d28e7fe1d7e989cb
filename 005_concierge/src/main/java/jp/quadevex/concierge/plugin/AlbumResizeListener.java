/*
 * Keeps the album panel as wide as the scrolled area's client region whenever that area is
 * resized.
 */
package jp.quadevex.concierge.plugin;

import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.graphics.Rectangle;

final class AlbumResizeListener extends ControlAdapter {
	final iBooks books;

	AlbumResizeListener(iBooks books) {
		this.books = books;
	}

	public void controlResized(ControlEvent e) {
		Rectangle r = this.books.sc.getClientArea();
		// A height hint of -1 (SWT.DEFAULT) fixes only the width, so the height comes from the
		// panel's content.
		this.books.albumViewer.setSize(this.books.albumViewer.computeSize(
				r.width, -1));
	}
}
