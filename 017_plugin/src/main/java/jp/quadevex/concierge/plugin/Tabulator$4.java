/*
 * Calls the tabulator's resizeColumn every time the watched control is resized, so the column
 * layout is worked out again.
 */
package jp.quadevex.concierge.plugin;

import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;

final class Tabulator$4 extends ControlAdapter {
	final Tabulator tabulator;

	Tabulator$4(final Tabulator tabulator) {
		this.tabulator = tabulator;
	}

	@Override
	public void controlResized(final ControlEvent e) {
		this.tabulator.resizeColumn();
	}
}
