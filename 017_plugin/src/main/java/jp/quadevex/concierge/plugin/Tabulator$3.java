/*
 * Sorts the item table by the clicked column. It uses the BaseComparator stored in that column's
 * "comparator" data, and changeSortOrder flips the order on each click.
 */
package jp.quadevex.concierge.plugin;

import java.util.ArrayList;
import java.util.Collections;

import jp.quadevex.concierge.plugin.tabulator.BaseComparator;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.TableColumn;

final class Tabulator$3 extends SelectionAdapter {
	final Tabulator tabulator;

	Tabulator$3(final Tabulator tabulator) {
		this.tabulator = tabulator;
	}

	// sort
	@Override
	public void widgetSelected(final SelectionEvent e) {
		final ArrayList list = (ArrayList) this.tabulator.tableview.getInput();
		if (list == null)
			return;
		final TableColumn tc = (TableColumn) e.widget;
		final BaseComparator comp = (BaseComparator) tc.getData("comparator");
		if (comp == null)
			return;
		// The input list is sorted in place, so it is detached first and attached again
		// afterwards. The viewer then rebuilds its rows in the new order.
		this.tabulator.tableview.setInput(null);
		comp.setColumn(tc);
		comp.changeSortOrder();
		Collections.sort(list, comp);
		this.tabulator.tableview.setInput(list);

		// showColumn scrolls the clicked column into view, and the column is then passed to
		// setDirection.
		this.tabulator.tableview.getTable().showColumn(tc);
		this.tabulator.setDirection(tc);
	}
}
