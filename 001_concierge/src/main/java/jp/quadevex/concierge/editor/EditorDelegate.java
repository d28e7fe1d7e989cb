/*
 * Base for the pluggable editor logic hosted by DialogStyleEditor and ViewStyleEditor: it builds
 * the controls, owns the document, saves and closes, and reports modify and save events to one
 * listener.
 */
package jp.quadevex.concierge.editor;

import jp.quadevex.concierge.event.CCGUpdateEvent;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.w3c.dom.Document;

public abstract class EditorDelegate {

    /**
     * Holds a single listener; setModifyListener replaces any earlier one.
     */
    protected IEditorEventListener listener;

    public abstract Control createEditorArea(Composite parent);

    abstract public String getTitle();

    abstract public void doSave();

    abstract public boolean close();

    abstract public void setDocument(Document doc, boolean newdoc, Object sender);

    abstract public Document getDocument();

    abstract public boolean isModified();

    abstract public void update(CCGUpdateEvent parameter);

    abstract public void update(Document doc);

    public void setModifyListener(IEditorEventListener listener) {
        this.listener = listener;
    }
}
