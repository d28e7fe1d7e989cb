/*
 * Answers holiday questions from a public holiday feed of Google Calendar, read through the GData
 * client. Holiday names are cached in a table keyed by "year/month/day" strings, where the month
 * is zero-based. getHolidayName reloads an eleven-year window centred on the requested year
 * whenever that year lies outside the loaded range. A failed load sets the error flag, which
 * blocks every later lookup.
 */
package jp.quadevex.concierge.util;

import com.google.gdata.client.calendar.CalendarQuery;
import com.google.gdata.client.calendar.CalendarService;
import com.google.gdata.data.DateTime;
import com.google.gdata.data.calendar.CalendarEventEntry;
import com.google.gdata.data.calendar.CalendarEventFeed;
import com.google.gdata.data.extensions.When;

import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

public class Holiday{
	/**
	 * Keys use the zero-based month that Calendar returns, without padding, for example "2010/0/1"
	 * for January 1.
	 */
	private Hashtable<String, String>holidayList = new Hashtable<String, String>();
	/**
	 * A zero here or in endyear means nothing has been loaded yet.
	 */
	private int startyear = 0;
	private int endyear = 0;
	private boolean error = false;

	static private final String defaultlocale = "japanese";
	private String locale = defaultlocale;
	/**
	 * m is zero-based. Calendar.set leaves the time of day at the current clock time.
	 */
	private Date getDate(int y, int m, int d){
		Calendar cd = Calendar.getInstance();
		cd.set(y, m, d);
	    return cd.getTime();
	}
	/**
	 * Converts in the default time zone, so the key depends on that zone.
	 */
	private String getYMD(long ms){
		Calendar cd = Calendar.getInstance();
		cd.setTimeInMillis(ms);
		int y = cd.get(Calendar.YEAR);
		int m = cd.get(Calendar.MONTH);
		int d = cd.get(Calendar.DAY_OF_MONTH);
		return "" + y + "/" + m + "/" +d;
	}
	/**
	 * Passing the date through Calendar normalises overflow: (2010, 0, 32) gives "2010/1/1".
	 */
	private String getYMD(int yv, int mv, int dv){
		Calendar cd = Calendar.getInstance();
		cd.set(yv, mv, dv);
		int y = cd.get(Calendar.YEAR);
		int m = cd.get(Calendar.MONTH);
		int d = cd.get(Calendar.DAY_OF_MONTH);
		return "" + y + "/" + m + "/" +d;
	}
	public void initHolidaysByYear(final int syear, final int eyear, String locale) {
		try{
			error = false;
			// A null argument gives the default; the locale used is stored for later reloads.
			if(locale == null) locale = defaultlocale;
			this.locale = locale;
			URL feed = new URL("http://www.google.com/calendar/feeds/" + locale + "@holiday.calendar.google.com/public/full");
			CalendarService calServ = new CalendarService("google-calendar");
	
			DateTime st = new DateTime(getDate(syear, 0, 1));
			DateTime et = new DateTime(getDate(eyear, 11, 31));
			CalendarQuery query = new CalendarQuery(feed);
			// A single query returns at most 1000 entries for the whole span.
			query.setMaxResults(1000);
			query.setMinimumStartTime(st);
			query.setMaximumStartTime(et);
			CalendarEventFeed result = calServ.query(query,  CalendarEventFeed.class);
			// The table is cleared only after the query succeeds, so a failed reload keeps the old
			// entries, but the error flag hides them.
			holidayList.clear();
			for(int i = 0;i < result.getEntries().size();i++){
				CalendarEventEntry ee = result.getEntries().get(i);
				List ti = ee.getTimes();
				for(int j = 0;j < ti.size();j++){
					When wh = (When)ti.get(j);
					// Each entry is keyed by the start date of each of its times only, so a
					// multi-day event marks only its first day.
					holidayList.put(getYMD(wh.getStartTime().getValue()), ee.getTitle().getPlainText());
				}
			}
			this.startyear = syear;
			this.endyear = eyear;
		}catch(Exception e){
			// Lookups return null until initHolidaysByYear is called again and succeeds.
			error = true;
		}
	}
	public boolean isHoliday(int year, int month, int day){
		if(getHolidayName(year, month, day) != null){
			return true;
		}else{
			return false;
		}
	}
	public String getHolidayName(int year, int month, int day){
		// Years outside 1900–2100, and any earlier failure, return null without touching the
		// network.
		if(year < 1900 || year > 2100 || error) return null;
		// Example: asking for 2030 while 2005–2015 is loaded reloads 2025–2035.
		if(startyear == 0 || endyear == 0 || year < startyear || year > endyear){
			initHolidaysByYear(year - 5, year + 5, locale);
		}
		if(error) return null;
		// Callers pass a 1-based month; it is shifted here to match the zero-based keys.
		return holidayList.get(getYMD(year, month - 1, day));
	}
}
