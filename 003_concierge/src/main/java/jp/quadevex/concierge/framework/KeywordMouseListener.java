/*
 * Mouse listener for a search text field: pressing a mouse button in the field selects all its
 * text, so typing replaces the previous query.
 */
package jp.quadevex.concierge.framework;

import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.widgets.Text;

final class KeywordMouseListener implements MouseListener {
	final ApplicationActionBarAdvisor.KeywordSearch keywordSearch;

	private final Text text;

	KeywordMouseListener(ApplicationActionBarAdvisor.KeywordSearch keywordSearch, Text text) {
		this.keywordSearch = keywordSearch;
		this.text = text;
	}

	public void mouseDown(MouseEvent e) {
		text.selectAll();
	}

	public void mouseDoubleClick(MouseEvent e) {
	}

	public void mouseUp(MouseEvent e) {
	}
}
