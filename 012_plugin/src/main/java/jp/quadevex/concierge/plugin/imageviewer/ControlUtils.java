/*
 * Reads how far a control is scrolled and sets its cursor, with StyledText handled through its own
 * methods.
 */
package jp.quadevex.concierge.plugin.imageviewer;

import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Scrollable;

public class ControlUtils {
	private static int getPositionFromScrollBar(int size, ScrollBar sb) {
		// A missing scroll bar means no offset on that axis.
		if ( sb == null ) {
			return 0;
		} else {
			return sb.getSelection();
		}
	}

	public static Point getLeftTopPosition(Control ctrl) {
		// StyledText reports only its vertical pixel offset, so x is always 0 for it.
		if (ctrl instanceof StyledText) {
			int pos = ((StyledText) ctrl).getTopPixel();
			return new Point(0, pos);
		} else if (ctrl instanceof Scrollable) {
			Scrollable sctrl = (Scrollable) ctrl;
			ScrollBar hsb = sctrl.getHorizontalBar();
			ScrollBar vsb = sctrl.getVerticalBar();
			Point sz = sctrl.getSize();

			int xpos = getPositionFromScrollBar(sz.x, hsb);
			int ypos = getPositionFromScrollBar(sz.y, vsb);

			return new Point(xpos, ypos);
		} else {
			// Controls that cannot scroll are treated as sitting at the origin.
			return new Point(0, 0);
		}
	}

	public static void setCursor(Control ctrl, Cursor cursor) {
		if (ctrl instanceof StyledText) {
			((StyledText) ctrl).setCursor(cursor);
		} else {
			ctrl.setCursor(cursor);
		}
	}
}
