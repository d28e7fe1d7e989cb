/*
 * Starts an iBooks search on default selection, such as pressing Enter; plain selections are
 * ignored.
 */
package jp.quadevex.concierge.plugin;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

final class SearchAdapter extends SelectionAdapter {
	final iBooks books;

	SearchAdapter(iBooks books) {
		this.books = books;
	}

	public void widgetDefaultSelected(SelectionEvent e) {
		this.books.DoSearch();
	}
}
