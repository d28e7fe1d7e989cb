/*
 * Callback CalendarTitle runs with the new year and month after arrow navigation.
 */
package jp.quadevex.concierge.plugin.labnote;

public abstract class CalendarTitleListener {
	public abstract void calendarChanged(int year, int month);
}
