/*
 * Copies a check button's state onto the BookRegister stored as its parent composite's data, then
 * passes that register to iBooks so the checked list follows.
 */
package jp.quadevex.concierge.plugin;

import jp.quadevex.concierge.plugin.ibooks.BookRegister;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

final class CheckButtonListener extends SelectionAdapter {
	final iBooks books;

	CheckButtonListener(iBooks books) {
		this.books = books;
	}

	public void widgetSelected(SelectionEvent e) {
		Button button = (Button) e.getSource();
		// The cast assumes the button's parent carries a BookRegister as its data.
		BookRegister br = (BookRegister) button.getParent()
				.getData();
		br.setChecked(button.getSelection());
		this.books.setCheckTableViewer(br);
	}
}
