package jp.quadevex.concierge.plugin.searcher;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Date helpers for search ranges. Every setLast* method first resets the date to today, so the
 * date it held before is discarded.
 */
public class SearchCalendar extends GregorianCalendar {
	private static final long serialVersionUID = 1359395776008306016L;

	/**
	 * 日付の存在をチェック
	 * @return 存在する日付ならtrue
	 */
	public boolean checkDate() {
		// internalGet reads the fields as they were set; get would first roll the 30th of February
		// over into March. The month's length is taken from the 1st of the set year and month.
		GregorianCalendar first = new GregorianCalendar(internalGet(Calendar.YEAR), internalGet(Calendar.MONTH), 1);
		if (internalGet(Calendar.DAY_OF_MONTH) > first.getActualMaximum(Calendar.DAY_OF_MONTH)) {
			return false;
		}
		if (internalGet(Calendar.DAY_OF_MONTH) < getActualMinimum(Calendar.DAY_OF_MONTH)) {
			return false;
		}
		if (internalGet(Calendar.MONTH) > getActualMaximum(Calendar.MONTH)) {
			return false;
		}
		if (internalGet(Calendar.MONTH) < getActualMinimum(Calendar.MONTH)) {
			return false;
		}
		return true;
	}
	
	/**
	 * 今日の日付にする
	 */
	public void setToday() {
		// A new instance holds the current moment. Only year, month and day are copied, so this
		// calendar keeps its own time of day.
		SearchCalendar cal = new SearchCalendar();
		set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
	}

	/**
	 * 時刻を一日の始まりに設定する
	 */
	public void setBeginTime() {
		set(HOUR_OF_DAY, 0);
		set(MINUTE, 0);
		set(SECOND, 0);
		set(MILLISECOND, 0);
	}

	/**
	 * 時刻を一日の終わりに設定する
	 */
	public void setEndTime() {
		set(HOUR_OF_DAY, 23);
		set(MINUTE, 59);
		set(SECOND, 59);
		set(MILLISECOND, 999);
	}

	/**
	 * 日付を先月の１日にする
	 */
	public void setLastOneMonth() {
		setLastMonthStart(1);
	}

	/**
	 * 日付を先週の始まりの日にする
	 */
	public void setLastOneWeek() {
		setLastWeekStart(1);
	}

	/**
	 * 日付を今日からyear年前にする
	 * @param year
	 */
	public void setLastYear(int year) {
		setToday();
		add(Calendar.YEAR, 0 - year);
	}

	/**
	 * 日付を今月の１日からmonthヶ月さかのぼった日にする
	 * @param month
	 */
	public void setLastMonthStart(int month) {
		setToday();
		int dofm = get(Calendar.DAY_OF_MONTH);
		// Move to the 1st before stepping back months so that add(MONTH) never clamps the day.
		// Starting from Mar 31, one month back would otherwise land on Feb 28 or 29.
		add(DATE, 0 - (dofm - 1));
		add(MONTH, 0 - month);
	}
	/**
	 * 月の終わりに設定する
	 * @param month
	 */
	public void setLastMonthEnd(int month) {
		setToday();
		setLastMonthStart(month);
		
		int max = getActualMaximum(DATE);
		// Day 1 plus (max - 1) days is the month's last day, e.g. 1 + 29 = 30 for April.
		add(DATE, max - 1);
	}

	/**
	 * 日付を今週の始まりの日からweek週間さかのぼった日にする
	 * @param week
	 */
	public void setLastWeekStart(int week) {
		setToday();
		int dofw = get(DAY_OF_WEEK);
		int fdow = getFirstDayOfWeek();
		// This is the number of days since the week's first day, wrapping around it. Example: the
		// week starts Monday (2) and today is Sunday (1), so 7 - (2 - 1) = 6.
		int diff = dofw < fdow ? (7 - (fdow - dofw)) : dofw - fdow;

		// With week = 1 and diff = 6, this goes back 13 days, to the first day of the previous
		// week.
		add(DAY_OF_MONTH, 0 - 7 * week - 1 * diff);
	}
	/**
	 * 週の終わりに設定する
	 * @param week
	 */
	public void setLastWeekEnd(int week) {
		setToday();
		setLastWeekStart(week);
		
		add(DAY_OF_MONTH, 6);
	}

	/**
	 * 日付をｎ日前に戻す
	 * @param day
	 */
	public void setLastDay(int day) {
		setToday();
		add(DATE, 0 - day);
	}
}
