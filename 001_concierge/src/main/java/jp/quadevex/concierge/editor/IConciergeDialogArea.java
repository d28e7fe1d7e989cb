/*
 * Declares a document editing area that builds its controls in a parent composite, takes a
 * document, reports changes to an editor event listener, hands back a document from saveDocument,
 * and can be enabled, refreshed and disposed.
 */
package jp.quadevex.concierge.editor;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.w3c.dom.Document;

public interface IConciergeDialogArea {

    public Control createDialogArea(Composite parent);

    public void setDocument(Document doc);

    public void setDocumentChangeListener(IEditorEventListener l);

    public Document saveDocument();

    public void refresh();

    public String getType();

    public void setEnabled(boolean b);

    public boolean isEnabled();

    public void fillout();

    public void dispose();

    public boolean isDisposed();
}
