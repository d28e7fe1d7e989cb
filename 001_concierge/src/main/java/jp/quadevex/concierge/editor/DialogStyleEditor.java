/*
 * Shows an EditorDelegate's editor area inside a JFace dialog on a private shell rather than in a
 * workbench editor. The constructor wraps the delegate's listener so that modify and save events
 * update the shell title before reaching an optional external listener. Document and update calls
 * pass straight through to the delegate. On closing, the delegate's answer on whether its data was
 * stored becomes OK or CANCEL, and the private shell is disposed.
 */
package jp.quadevex.concierge.editor;

import jp.quadevex.concierge.event.CCGUpdateEvent;
import jp.quadevex.concierge.framework.FrameworkPlugin;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.w3c.dom.Document;

public class DialogStyleEditor extends Dialog {
    /**
     * Default size, applied when the shell bounds are initialized; setInitialSize must run before
     * the dialog opens to take effect.
     */
    private int width = 480;

    private int height = 640;

    private EditorDelegate delegate = null;

    private IEditorEventListener extlistener = null;

    protected Control createDialogArea(Composite parent) {
        final Control c = delegate.createEditorArea(parent);
        getShell().setText(delegate.getTitle());
        return c;
    }

    protected void initializeBounds() {
        getShell().setSize(width, height);
    }

    protected void handleShellCloseEvent() {
        boolean stored = delegate.close();
        // Window close follows the same rule as the close button: true from delegate.close() gives
        // OK, otherwise CANCEL.
        setReturnCode(stored ? OK : CANCEL);
        close();
    }

    /**
     * Closes the dialog and disposes the hidden shell created for it in the constructor.
     */
    public boolean close() {
        // Read before super.close() because it is the shell the constructor created; it is
        // disposed only if the dialog actually closed.
        Shell hidden = getParentShell();
        boolean closed = super.close();
        if (closed && hidden != null && !hidden.isDisposed())
            hidden.dispose();
        return closed;
    }

    protected Control createButtonBar(Composite parent) {
        return null;
    }

    protected void createButtonsForButtonBar(Composite parent) {
    }

    protected void buttonPressed(int buttonId) {
        // OK: save, Close: close
        if (buttonId == IDialogConstants.OK_ID) {
            delegate.doSave();
        } else if (buttonId == IDialogConstants.CLOSE_ID) {
            boolean stored = delegate.close();
            setReturnCode(stored ? OK : CANCEL);
            FrameworkPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow().getShell().setFocus();
            close();
            return;
        }
    }

    public DialogStyleEditor(Shell parent, int style, EditorDelegate ed) {
        super(new Shell(parent, style));
        // The given style replaces the default shell style only when it has a bit within the mask
        // 0xcf8.
        if ((style & 0xcf8) != 0)
            setShellStyle(style);
        delegate = ed;
        delegate.setModifyListener(new IEditorEventListener() {
            public void run(EditorEvent e) {
                if (e.event == EditorEvent.MODIFYEVENT) {
                    // A leading asterisk marks unsaved changes; a save event restores the plain
                    // title.
                    getShell().setText("* " + delegate.getTitle());
                } else if (e.event == EditorEvent.SAVEEVENT) {
                    getShell().setText(delegate.getTitle());
                }
                if (extlistener != null)
                    extlistener.run(e);
            }
        });
    }

    public void setModifyListener(IEditorEventListener listener) {
        extlistener = listener;
    }

    public void setDocument(Document doc, boolean newdoc, Object sender) {
        delegate.setDocument(doc, newdoc, sender);
        // Before the dialog opens there is no shell, so the title is left for createDialogArea to
        // set.
        Shell s = getShell();
        if (s != null && !s.isDisposed())
            s.setText(delegate.getTitle());
    }

    public Document getDocument() {
        return delegate.getDocument();
    }

    public void update(CCGUpdateEvent parameter) {
        delegate.update(parameter);
    }

    public void update(Document doc) {
        delegate.update(doc);
    }

    public void setInitialSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
