/*
 * Hosts an EditorDelegate as one page of a FormEditor, acting as both an EditorPart and an
 * IFormPage. createPartControl builds a PageForm and, under a busy cursor, has the delegate fill
 * the form body and report modifications to the owning editor as dirty-state changes. Saving,
 * dirtiness, closing and document access are forwarded to the delegate. The type string serves as
 * both page id and title. Input, site, image, tooltip and adapter queries return null.
 */
package jp.quadevex.concierge.editor;

import jp.quadevex.concierge.event.CCGUpdateEvent;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolTip;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IPropertyListener;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.ManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.editor.IFormPage;
import org.eclipse.ui.part.EditorPart;
import org.w3c.dom.Document;

public class ViewStyleEditor extends EditorPart implements IFormPage {

    private EditorDelegate delegate = null;

    private FormEditor editor = null;

    private PageForm eform = null;

    /**
     * Returned by both getId and getTitle.
     */
    private String type = null;

    /**
     * Position in the form editor, set through setIndex; starts at 0.
     */
    private int index = 0;

    /**
     * Managed form whose container is the page itself, so dirty-state changes reach the page's
     * FormEditor.
     */
    private static class PageForm extends ManagedForm {

        public PageForm(ViewStyleEditor page, Composite comp) {
            super(comp);
            setContainer(page);
            return;
        }

        public FormPage getPage() {
            return (FormPage) getContainer();
        }

        public void dirtyStateChanged() {
            ((IFormPage) getContainer()).getEditor().editorDirtyStateChanged();
        }

        public void staleStateChanged() {
            // Refreshes only while the container reports active; isActive here always returns
            // false, so stale changes do not refresh this form.
            if (((IFormPage) getContainer()).isActive()) refresh();
        }
    }

    public ViewStyleEditor(FormEditor ed, String type, EditorDelegate dg) {
        this.delegate = dg;
        this.type = type;
        this.initialize(ed);
        return;
    }

    public void createFormContent(IManagedForm managedForm) {
        Composite root = managedForm.getForm().getBody();
        delegate.createEditorArea(root);
        // This replaces any listener set earlier through setModifyListener; whichever of the two
        // runs last is the one the delegate notifies.
        delegate.setModifyListener(new IEditorEventListener() {
            public void run(EditorEvent e) {
                editor.editorDirtyStateChanged();
            }
        });
    }

    class MetadataListener implements ModifyListener {

        public void modifyText(ModifyEvent e) {
        }
    }

    class TooltipListener implements MouseTrackListener {

        ToolTip tp;

        /**
         * The tooltip starts hidden, hides itself automatically, and is attached to the text's
         * shell.
         */
        public TooltipListener(Text txt, String msg) {
            tp = new ToolTip(txt.getShell(), SWT.ICON_INFORMATION);
            tp.setVisible(false);
            tp.setAutoHide(true);
            tp.setMessage(msg);
        }

        public void mouseEnter(MouseEvent e) {
        }

        public void mouseExit(MouseEvent e) {
            tp.setVisible(false);
        }

        public void mouseHover(MouseEvent e) {
            Text txt = (Text) e.getSource();
            // The text's size is used as a local point, its bottom-right corner: a 100x20 field at
            // display (50,30) puts the tip near (150,50).
            tp.setLocation(txt.toDisplay(txt.getSize()));
            tp.setVisible(true);
        }
    }

    public void setDocument(Document doc, boolean newdoc, Object sender) {
        delegate.setDocument(doc, newdoc, sender);
    }

    public void setModifyListener(IEditorEventListener listener) {
        delegate.setModifyListener(listener);
    }

    public Document getDocument() {
        return delegate.getDocument();
    }

    public void update(CCGUpdateEvent e) {
        delegate.update(e);
    }

    public void update(Document doc) {
        delegate.update(doc);
    }

    public boolean canLeaveThePage() {
        return true;
    }

    public FormEditor getEditor() {
        return editor;
    }

    public String getId() {
        return type;
    }

    public int getIndex() {
        return index;
    }

    public Control getPartControl() {
        // Null until createPartControl has built the form.
        return eform != null ? eform.getForm() : null;
    }

    public boolean isActive() {
        return false;
    }

    public boolean isEditor() {
        return false;
    }

    public boolean selectReveal(Object input) {
        if (eform != null) {
            // Returns the form's setInput result; before the form exists nothing is revealed.
            return eform.setInput(input);
        }
        return false;
    }

    public void setActive(boolean active) {
        // Requires createPartControl to have run first, since eform is dereferenced when active is
        // true.
        if (active) eform.refresh();
        return;
    }

    public void setIndex(int pageIndex) {
        index = pageIndex;
        return;
    }

    public IEditorInput getEditorInput() {
        return null;
    }

    public IEditorSite getEditorSite() {
        return null;
    }

    public void addPropertyListener(IPropertyListener listener) {}

    public void createPartControl(Composite parent) {
        eform = new PageForm(this, parent);
        // Content is built only after eform exists, because createFormContent receives it as the
        // managed form.
        BusyIndicator.showWhile(parent.getDisplay(), new Runnable() {

            public void run() {
                createFormContent(eform);
            }

        });
        return;
    }

    public void dispose() {
        // The delegate is closed, and its result ignored, before the form is disposed.
        delegate.close();
        if (eform != null) eform.dispose();
        return;
    }

    public IWorkbenchPartSite getSite() {
        return null;
    }

    public String getTitle() {
        return type;
    }

    public Image getTitleImage() {
        return null;
    }

    public String getTitleToolTip() {
        return null;
    }

    public void removePropertyListener(IPropertyListener listener) {}

    public void setFocus() {
        if (eform != null) eform.setFocus();
        return;
    }

    public Object getAdapter(Class adapter) {
        return null;
    }

    public void doSaveAs() {}

    public boolean isSaveAsAllowed() {
        return false;
    }

    public boolean isSaveOnCloseNeeded() {
        return false;
    }

    public IManagedForm getManagedForm() {
        return eform;
    }

    public void initialize(FormEditor ed) {
        editor = ed;
    }

    public void init(IEditorSite site, IEditorInput input) throws PartInitException {
        // setSite and setInput store these in EditorPart; the overridden getSite and
        // getEditorInput still return null.
        setSite(site);
        setInput(input);
    }

    public void doSave(IProgressMonitor monitor) {
        delegate.doSave();
    }

    public boolean isDirty() {
        // Dirtiness comes wholly from the delegate; PageForm.dirtyStateChanged and the modify
        // listener make the editor ask again.
        return delegate.isModified();
    }
}
