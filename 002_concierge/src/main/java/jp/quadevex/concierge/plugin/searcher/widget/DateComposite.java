package jp.quadevex.concierge.plugin.searcher.widget;

import java.util.Calendar;

import jp.quadevex.concierge.plugin.searcher.SearchCalendar;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DateTime;

/**
 * One date (year, month, day) for the period inputs of PeriodComposite.
 */
public class DateComposite extends Composite {
	private DateTime date = null;

	public DateComposite(Composite parent) {
		super(parent, SWT.NONE);
		date = new DateTime(this, SWT.DATE | SWT.MEDIUM | SWT.BORDER);
		date.setSize(date.computeSize(SWT.DEFAULT, SWT.DEFAULT));
	}

	public void setDate(SearchCalendar cal) {
		date.setDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
	}

	/**
	 * Sets the shown date into the caller's calendar; its time of day stays.
	 */
	public void getDate(SearchCalendar out) {
		out.set(date.getYear(), date.getMonth(), date.getDay());
	}

	public void setSelectable(boolean b) {
		date.setEnabled(b);
	}
}
