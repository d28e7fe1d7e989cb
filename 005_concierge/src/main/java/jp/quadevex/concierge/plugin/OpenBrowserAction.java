/*
 * Opens the URL of the first selected BookRegister in the table through FileLauncher. It does
 * nothing when the selection is empty or holds another kind of object.
 */
package jp.quadevex.concierge.plugin;

import jp.quadevex.concierge.plugin.ibooks.BookRegister;
import jp.quadevex.concierge.util.FileLauncher;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;

final class OpenBrowserAction extends Action {
	final iBooks books;

	OpenBrowserAction(iBooks books) {
		this.books = books;
	}

	public void run() {
		ISelection selection = this.books.tableViewer.getSelection();
		// The cast assumes the table viewer yields a structured selection, as JFace structured
		// viewers do.
		Object obj = ((IStructuredSelection) selection)
				.getFirstElement();
		if (obj != null && obj instanceof BookRegister) {
			BookRegister br = (BookRegister) obj;
			FileLauncher.LaunchBrowser(br.getURL());
		}

	}
}
