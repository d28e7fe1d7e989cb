package jp.quadevex.concierge.plugin.footprint;

import org.eclipse.swt.events.MouseEvent;

/**
 * Calendar Event
 */
public abstract class CalendarListener {
	/**
	 * カレンダーコントロールがクリックされている
	 * @param e クリックイベント
	 * @param year
	 * @param month
	 * @param date
	 */
	public void calendarClicked(MouseEvent e, int year, int month, int date) {};
}
