package jp.quadevex.concierge.framework;

import org.eclipse.swt.widgets.Shell;

/** A plug-in that hands out its own ConciergeDialog for its documents. */
public interface IConciergeDialog {
	public ConciergeDialog getDialog(Shell shell, int type);
}
