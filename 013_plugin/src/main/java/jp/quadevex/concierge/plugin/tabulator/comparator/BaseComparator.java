/*
 * Shared state for column sort comparators: the table column, and a sign that each subclass
 * multiplies into its result.
 */
package jp.quadevex.concierge.plugin.tabulator.comparator;

import java.util.Comparator;

import org.eclipse.swt.widgets.TableColumn;

public abstract class BaseComparator implements Comparator {
	protected TableColumn tablecolumn;
	/**
	 * 1 gives ascending order; each changeSortOrder call flips it between 1 and -1.
	 */
	protected int sortorder = 1;
	public void changeSortOrder() {
		sortorder *= -1;
	}
	public void setColumn(TableColumn tc) {
		tablecolumn = tc;
	}
	
	public abstract int compare(Object obj1, Object obj2);
}
