/*
 * Abstract JFace ToolTip base whose constructors forward to ToolTip and whose public dispose does
 * nothing, so subclasses inherit that empty dispose.
 */
package jp.quadevex.concierge.widget;

import org.eclipse.jface.window.ToolTip;
import org.eclipse.swt.widgets.Control;

/**
 * ToolTipのラッパクラス。
 * disposeは何もしない。
 */
public abstract class CCGToolTip extends ToolTip {
	public CCGToolTip(Control control) {
		super(control);
	}
	
	public CCGToolTip(Control control, int style, boolean manualActivation) {
		super(control, style, manualActivation);
	}
	
	public void dispose(){}
}
