/*
 * Starts a single citation match search on the given view each time the Search button is selected.
 */
package jp.quadevex.concierge.plugin.ipapers.view;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

final class SearchButtonListener extends SelectionAdapter {
	final SCMSearchView searchView;

	SearchButtonListener(final SCMSearchView scmSearchView) {
		this.searchView = scmSearchView;
	}

	public void widgetSelected(final SelectionEvent e) {
		searchView.search_SCM();
	}
}
