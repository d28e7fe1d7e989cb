/*
 * Sets a control's foreground or background colour to one of its display's system colours, chosen
 * by the SWT colour id passed in.
 */
package jp.quadevex.concierge.util;

import org.eclipse.swt.widgets.Control;

public class GraphicUtil {
	public static void setForeground(Control ctrl, int id) {
		ctrl.setForeground(ctrl.getDisplay().getSystemColor(id));
	}
	
	public static void setBackground(Control ctrl, int id) {
		ctrl.setBackground(ctrl.getDisplay().getSystemColor(id));
	}
}
