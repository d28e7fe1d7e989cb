/*
 * Callback that receives the year and month after each arrow click.
 */
package jp.quadevex.concierge.plugin.footprint;

public abstract class CalTitleListener {
	abstract public void calendarChanged(int year, int month);
}
