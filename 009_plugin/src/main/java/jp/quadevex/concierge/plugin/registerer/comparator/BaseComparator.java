/*
 * Base for table sort comparators: each subclass multiplies its raw comparison by sortorder, which
 * starts at 1 and changeSortOrder flips to -1 and back.
 */
package jp.quadevex.concierge.plugin.registerer.comparator;

import java.util.Comparator;

import org.eclipse.swt.widgets.TableColumn;

public abstract class BaseComparator implements Comparator
{
	protected TableColumn		tablecolumn;
	protected int				sortorder	= 1;

	public void changeSortOrder()
	{
		sortorder = sortorder * -1;
	}

	public void setColumn(TableColumn tc)
	{
		tablecolumn = tc;
	}

	public int getOrder()
	{
		return sortorder;
	}

	public abstract int compare(Object obj1, Object obj2);
}
