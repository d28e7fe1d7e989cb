/*
 * Lets a click on a label toggle the same checked flag as the check button beside it: the
 * register's flag flips, the button beside it is updated to match, and iBooks is told.
 */
package jp.quadevex.concierge.plugin;

import jp.quadevex.concierge.plugin.ibooks.BookRegister;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

final class CheckLabelListener extends MouseAdapter {
	final iBooks books;

	CheckLabelListener(iBooks books) {
		this.books = books;
	}

	public void mouseUp(MouseEvent e) {
		Label label = (Label) e.getSource();
		BookRegister br = (BookRegister) label.getParent()
				.getData();
		// The new state comes from the model, not from the button, so the register stays the
		// source of truth.
		br.setChecked(!br.getChecked());
		Control[] children = label.getParent().getChildren();
		// Only the first Button among the siblings is updated; if there is none, the flag still
		// changes.
		for (int i = 0; i < children.length; i++) {
			if (children[i] instanceof Button) {
				((Button) children[i]).setSelection(br.getChecked());
				break;
			}
		}
		this.books.setCheckTableViewer(br);
	}
}
