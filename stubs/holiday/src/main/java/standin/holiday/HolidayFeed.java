// Stand-in for the public holiday calendar feed of the calendar host (www.google.com,
// /calendar/feeds/<locale>@holiday.calendar.google.com/public/full), which can't be reached here.
// It answers the Atom event feed util.Holiday reads: one entry per holiday whose day lies between
// start-min and start-max, computed from the holiday rules of the locale ("japanese", "usa").
package standin.holiday;

import java.io.IOException;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;

import standin.StandInServer;

/**
 * Holidays are computed each year from fixed rules rather than read from a maintained list, so
 * one-off or changed holidays outside these rules never appear; any calendar other than japanese
 * or usa gets a 404.
 */
public class HolidayFeed implements StandInServer.Site {
	private static final Pattern FEED = Pattern.compile("/calendar/feeds/([a-z_]+)(?:@|%40)holiday\\.calendar\\.google\\.com/public/full");

	public boolean serves(String host) {
		return host.equals("www.google.com");
	}

	public void handle(HttpExchange ex) throws IOException {
		Matcher m = FEED.matcher(ex.getRequestURI().getRawPath());
		String locale = m.matches() ? m.group(1) : null;
		if (locale == null || !(locale.equals("japanese") || locale.equals("usa"))) {
			StandInServer.reply(ex, 404, "text/plain", "no such calendar");
			return;
		}
		Map<String, String> q = StandInServer.query(ex.getRequestURI().getRawQuery());
		LocalDate from = day(q.get("start-min"), LocalDate.now().withDayOfYear(1));
		LocalDate to = day(q.get("start-max"), from.plusYears(1));
		int max = q.containsKey("max-results") ? Integer.parseInt(q.get("max-results")) : 25;
		StringBuilder feed = new StringBuilder("<?xml version='1.0' encoding='UTF-8'?>\n"
				+ "<feed xmlns='http://www.w3.org/2005/Atom' xmlns:gd='http://schemas.google.com/g/2005'>"
				+ "<id>http://www.google.com/calendar/feeds/" + locale + "%40holiday.calendar.google.com/public/full</id>"
				+ "<updated>" + LocalDate.now() + "T00:00:00.000Z</updated><title type='text'>Holidays (" + locale + ")</title>");
		int n = 0;
		for (int y = from.getYear(); y <= to.getYear(); y++) {
			for (Map.Entry<LocalDate, String> h : (locale.equals("usa") ? usa(y) : japanese(y)).entrySet()) {
				LocalDate d = h.getKey();
				// A holiday falling on the start-max day is kept here, whereas the calendar feed
				// treats start-max as exclusive; both bounds also lose their time and zone,
				// keeping only the date.
				if (d.isBefore(from) || d.isAfter(to) || n++ >= max) continue;
				feed.append("<entry><id>http://www.google.com/calendar/feeds/").append(locale).append("/").append(d)
						.append("</id><updated>").append(d).append("T00:00:00.000Z</updated>")
						.append("<category scheme='http://schemas.google.com/g/2005#kind' term='http://schemas.google.com/g/2005#event'/>")
						.append("<title type='text'>").append(h.getValue()).append("</title>")
						.append("<gd:when startTime='").append(d).append("' endTime='").append(d.plusDays(1)).append("'/></entry>");
			}
		}
		StandInServer.reply(ex, 200, "application/atom+xml; charset=UTF-8", feed.append("</feed>").toString());
	}

	/** The date part of an RFC 3339 time such as 2021-01-01T00:00:00.000+09:00. */
	private static LocalDate day(String time, LocalDate dflt) {
		return time == null || time.length() < 10 ? dflt : LocalDate.parse(time.substring(0, 10));
	}

	private static LocalDate nth(int y, int month, int n, DayOfWeek dow) {
		return LocalDate.of(y, month, 1).with(TemporalAdjusters.dayOfWeekInMonth(n, dow));
	}

	/** The national holidays of Japan (rules of 2000 on), with substitute and in-between days. */
	static TreeMap<LocalDate, String> japanese(int y) {
		TreeMap<LocalDate, String> h = new TreeMap<>();
		h.put(LocalDate.of(y, 1, 1), "New Year's Day");
		h.put(nth(y, 1, 2, DayOfWeek.MONDAY), "Coming of Age Day");
		h.put(LocalDate.of(y, 2, 11), "National Foundation Day");
		if (y >= 2020) h.put(LocalDate.of(y, 2, 23), "Emperor's Birthday");
		int k = y - 1980;
		h.put(LocalDate.of(y, 3, (int) Math.floor(20.8431 + 0.242194 * k - Math.floor(k / 4.0))), "Vernal Equinox Day");
		h.put(LocalDate.of(y, 4, 29), y >= 2007 ? "Showa Day" : "Greenery Day");
		h.put(LocalDate.of(y, 5, 3), "Constitution Memorial Day");
		if (y >= 2007) h.put(LocalDate.of(y, 5, 4), "Greenery Day");
		h.put(LocalDate.of(y, 5, 5), "Children's Day");
		if (y >= 2003) h.put(nth(y, 7, 3, DayOfWeek.MONDAY), "Marine Day");
		if (y >= 2016) h.put(LocalDate.of(y, 8, 11), "Mountain Day");
		if (y >= 2003) h.put(nth(y, 9, 3, DayOfWeek.MONDAY), "Respect for the Aged Day");
		h.put(LocalDate.of(y, 9, (int) Math.floor(23.2488 + 0.242194 * k - Math.floor(k / 4.0))), "Autumnal Equinox Day");
		h.put(nth(y, 10, 2, DayOfWeek.MONDAY), y >= 2020 ? "Sports Day" : "Health and Sports Day");
		h.put(LocalDate.of(y, 11, 3), "Culture Day");
		h.put(LocalDate.of(y, 11, 23), "Labour Thanksgiving Day");
		if (y < 2019) h.put(LocalDate.of(y, 12, 23), "Emperor's Birthday");
		TreeMap<LocalDate, String> all = new TreeMap<>(h);
		for (LocalDate d : h.keySet()) {
			// A day between two holidays is a holiday too.
			if (!h.containsKey(d.plusDays(1)) && h.containsKey(d.plusDays(2)) && d.plusDays(1).getDayOfWeek() != DayOfWeek.SUNDAY)
				all.put(d.plusDays(1), "Citizens' Holiday");
			// A holiday on a Sunday moves the day off to the next day that is no holiday.
			if (d.getDayOfWeek() == DayOfWeek.SUNDAY) {
				LocalDate s = d.plusDays(1);
				while (h.containsKey(s)) s = s.plusDays(1);
				all.put(s, "Substitute Holiday");
			}
		}
		return all;
	}

	/** The federal holidays of the United States. */
	static TreeMap<LocalDate, String> usa(int y) {
		TreeMap<LocalDate, String> h = new TreeMap<>();
		h.put(LocalDate.of(y, 1, 1), "New Year's Day");
		h.put(nth(y, 1, 3, DayOfWeek.MONDAY), "Martin Luther King Jr. Day");
		h.put(nth(y, 2, 3, DayOfWeek.MONDAY), "Presidents' Day");
		h.put(LocalDate.of(y, 5, 31).with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)), "Memorial Day");
		if (y >= 2021) h.put(LocalDate.of(y, 6, 19), "Juneteenth");
		h.put(LocalDate.of(y, 7, 4), "Independence Day");
		h.put(nth(y, 9, 1, DayOfWeek.MONDAY), "Labor Day");
		h.put(nth(y, 10, 2, DayOfWeek.MONDAY), "Columbus Day");
		h.put(LocalDate.of(y, 11, 11), "Veterans Day");
		h.put(nth(y, 11, 4, DayOfWeek.THURSDAY), "Thanksgiving Day");
		h.put(LocalDate.of(y, 12, 25), "Christmas Day");
		return h;
	}
}
