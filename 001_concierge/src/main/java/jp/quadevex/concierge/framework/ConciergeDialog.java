package jp.quadevex.concierge.framework;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.widgets.Shell;
import org.w3c.dom.Document;

/**
 * A plug-in's own dialog for editing a data document (the dialog-plugin API; see
 * IConciergeDialog). setDocument hands it the document and the sender of the later update.
 */
public abstract class ConciergeDialog extends Dialog {

	public ConciergeDialog(Shell shell, int style) {
		super(shell);
		setShellStyle(style);
	}

	public abstract void setDocument(Document doc, Object sender);
}
