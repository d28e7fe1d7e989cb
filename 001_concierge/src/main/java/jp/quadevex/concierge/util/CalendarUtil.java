package jp.quadevex.concierge.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Calendar helpers of the month views. Months run from 1 to 12; days of the week from Sunday.
 */
public class CalendarUtil {
	private static final String[] WEEK = {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};
	private static final String[] MONTHS = {"January", "February", "March", "April", "May", "June",
		"July", "August", "September", "October", "November", "December"};

	/**
	 * Calendar.SUNDAY (1) to Calendar.SATURDAY (7).
	 */
	public static int getDayOfWeek(int year, int month, int day) {
		Calendar cd = Calendar.getInstance();
		cd.clear();
		cd.set(year, month - 1, day);
		return cd.get(Calendar.DAY_OF_WEEK);
	}

	public static int getNumberOfDays(int year, int month) {
		Calendar cd = Calendar.getInstance();
		cd.clear();
		cd.set(year, month - 1, 1);
		return cd.getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	/**
	 * The month and year of a calendar title: "December 2026".
	 */
	public static String getDateString(int year, int month) {
		return getNameOfMonth(month) + " " + year;
	}

	/**
	 * One day: "Thu, Dec 17, 2026".
	 */
	public static String getDateString(Date date) {
		return new SimpleDateFormat("EEE, MMM d, yyyy", Locale.ENGLISH).format(date);
	}

	/**
	 * 0 is Sunday, 6 Saturday.
	 */
	public static String getWeekString(int dayofweek) {
		return WEEK[dayofweek];
	}

	public static String getNameOfMonth(int month) {
		return MONTHS[month - 1];
	}
}
