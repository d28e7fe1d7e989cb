/*
 * Answers whether a date is a holiday by caching event names from the public Google Calendar
 * holiday feed for a locale. getHolidayName loads an eleven-year window around the requested year
 * on first use, or when that year lies outside the loaded range. The cache is keyed by
 * year/zero-based month/day strings. Once a load fails, lookups return null.
 */
package jp.quadevex.concierge.util;

import com.google.gdata.client.calendar.CalendarQuery;
import com.google.gdata.client.calendar.CalendarService;
import com.google.gdata.data.DateTime;
import com.google.gdata.data.calendar.CalendarEventFeed;
import com.google.gdata.data.extensions.EventEntry;
import com.google.gdata.data.extensions.When;

import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

public class Holiday {
	private Hashtable<String, String> holidayList = new Hashtable<String, String>();
	private int startyear = 0;
	private int endyear = 0;
	private boolean error = false;
	private String locale = "japanese";
	private static final String defaultlocale = "japanese";

	/*
	 * get Date for y : year m : month (0 - 11) d : date (1 - 31)
	 */
	private Date getDate(int y, int m, int d) {
		Calendar cd = Calendar.getInstance();

		// Only the date fields are set; the time of day stays at the current time taken from
		// getInstance.
		cd.set(y, m, d);

		return cd.getTime();
	}

	/*
	 * for String format of yyyy/M/d (month 0 - 11)
	 */
	private String getYMD(long ms) {
		Calendar cd = Calendar.getInstance();

		cd.setTimeInMillis(ms);

		int y = cd.get(Calendar.YEAR);
		int m = cd.get(Calendar.MONTH);
		int d = cd.get(Calendar.DATE);
		return (y + "/" + m + "/" + d);
	}
	/**
	 * Passes the values through Calendar so that overflow rolls over: (2024, 0, 32) gives
	 * "2024/1/1", the same key that getYMD(long) produces for 1 February.
	 */
	private String getYMD(int yv, int mv, int dv) {
		Calendar cd = Calendar.getInstance();

		cd.set(yv, mv, dv);

		int y = cd.get(Calendar.YEAR);
		int m = cd.get(Calendar.MONTH);
		int d = cd.get(Calendar.DATE);
		return (y + "/" + m + "/" + d);
	}

	public void initHolidaysByYear(int syear, int eyear, String locale) {
		try {
			error = false;
			if (locale == null) locale = defaultlocale;
			this.locale = locale;
			// まず指定された期間のデータを取得
			URL feed = new URL(
					"http://www.google.com/calendar/feeds/"+locale+"@holiday.calendar.google.com/public/full");
			CalendarService calServ = new CalendarService("google-calendar");
			DateTime st = new DateTime(getDate(syear, 0, 1));
			DateTime et = new DateTime(getDate(eyear, 11, 31));
			CalendarQuery query = new CalendarQuery(feed);
			// At most 1000 events are requested for the whole range of years.
			query.setMaxResults(1000);
			query.setMinimumStartTime(st);
			query.setMaximumStartTime(et);
			CalendarEventFeed result = calServ.query(query,
					CalendarEventFeed.class);

			// 結果をHashtableに入れる
			holidayList.clear();
			for (int i = 0; i < result.getEntries().size(); i++) {
				EventEntry ee = result.getEntries().get(i);
				List ti = ee.getTimes();
				for (int j = 0; j < ti.size(); j++) {
					When wh = (When) ti.get(j);
					// The key uses the start date in the default time zone, and a later event on
					// the same date replaces the earlier name.
					holidayList.put(getYMD(wh.getStartTime().getValue()), ee.getTitle().getPlainText());
				}
			}
			// The range is recorded only after a successful load, so a failed load keeps the
			// previous bounds.
			this.startyear = syear;
			this.endyear = eyear;
		} catch (Exception e) {
			// Lookups return null until initHolidaysByYear is called again and succeeds.
			error = true;
		}
		return;
	}
	public boolean isHoliday(int year, int month, int day) {
		if (getHolidayName(year, month, day) != null)
			return true;
		return false;
	}

	public String getHolidayName(int year, int month, int day) {
		// Years outside 1900–2100 are not looked up. After a failure, every call returns null
		// without retrying, until an explicit initHolidaysByYear call succeeds.
		if (year < 1900 || year > 2100 || error) return null;
		if (startyear == 0 || endyear == 0 || year < startyear || year > endyear) {
			// A request for 2030 loads 2025 through 2035.
			initHolidaysByYear(year - 5, year + 5, locale);
		}
		if (error) return null;
		// The month argument is one-based, so (2024, 1, 1) looks up the key "2024/0/1".
		return holidayList.get(getYMD(year,month-1,day));
	}
}
