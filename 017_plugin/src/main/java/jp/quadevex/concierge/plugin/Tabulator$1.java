/*
 * Listens for column resize and move events and saves the new column width or order on the
 * tabulator, then sets iscolumnupdate. Nothing is saved while istableupdate is set.
 */
package jp.quadevex.concierge.plugin;

import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;

final class Tabulator$1 extends ControlAdapter {
	final Tabulator tabulator;

	Tabulator$1(final Tabulator tabulator) {
		this.tabulator = tabulator;
	}

	@Override
	public void controlResized(final ControlEvent e) {
		// Layout changes made while the tabulator is rebuilding its table are ignored here, so
		// they are not stored as column settings.
		if (this.tabulator.istableupdate) {
			return;
		}
		this.tabulator.saveColumnWidth();
		this.tabulator.iscolumnupdate = true;
	}

	@Override
	public void controlMoved(final ControlEvent e) {
		if (this.tabulator.istableupdate) {
			return;
		}
		this.tabulator.saveColumnOrder();
		this.tabulator.iscolumnupdate = true;
	}
}
