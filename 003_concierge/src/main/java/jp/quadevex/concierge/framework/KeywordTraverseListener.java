/*
 * Runs a keyword search when Return is pressed in the text field. The typed words become one XPath
 * predicate over /data, the query goes to the framework plugin, and the matching documents are
 * handed to the tabulator view of the active page.
 */
package jp.quadevex.concierge.framework;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;

final class KeywordTraverseListener implements TraverseListener {
	final ApplicationActionBarAdvisor.KeywordSearch keywordSearch;

	private final Text text;

	KeywordTraverseListener(ApplicationActionBarAdvisor.KeywordSearch keywordSearch, Text text) {
		this.keywordSearch = keywordSearch;
		this.text = text;
	}

	/** Wraps a word in an XPath string literal, splitting it around single quotes if needed. */
	private static String toXPathLiteral(String word) {
		if (word.indexOf('\'') < 0) {
			return "'" + word + "'";
		}
		if (word.indexOf('"') < 0) {
			return "\"" + word + "\"";
		}
		// Both quote kinds are present, so each single quote becomes its own double-quoted piece:
		// a'b"c gives concat('a', "'", 'b"c').
		return "concat('" + word.replace("'", "', \"'\", '") + "')";
	}

	public void keyTraversed(TraverseEvent e) {
		if (e.detail == SWT.TRAVERSE_RETURN) {
			// Splitting on a single space keeps empty tokens from doubled spaces; each becomes
			// contains(..., ''), which is true and does not narrow the match.
			String[] words = text.getText().split(" ");
			String xpath = "/data[";
			for (int i = 0; i < words.length; i++) {
				// Only A to Z are folded in the node text, matching the lower-cased word, so "Foo
				// bar" gives two case-insensitive contains() terms joined by and.
				xpath += "contains(translate(., 'ABCDEFGHIJKLMNOPQRSTUVWXYZ', 'abcdefghijklmnopqrstuvwxyz'), "
						+ toXPathLiteral(words[i].toLowerCase()) + ")";
				if (i < words.length - 1) {
					xpath += " and ";
				}
			}
			xpath += "]";

			System.out.println(xpath);

			Request rq = new Request(Request.CMD_XPATHQUERY, xpath, "data");
			ArrayList results = new ArrayList();
			results.addAll(FrameworkPlugin.getDefault().getDocumentsOfQuery(rq));

			if (results != null) {
				IWorkbenchPage page = PlatformUI.getWorkbench()
						.getActiveWorkbenchWindow().getActivePage();
				ConciergeViewPart tabulator = (ConciergeViewPart) page
						.findView("jp.quadevex.concierge.plugin.tabulator");
				if (tabulator == null) {
					return;
				}
				tabulator.setDocuments(results);
			}

		}
	}
}
