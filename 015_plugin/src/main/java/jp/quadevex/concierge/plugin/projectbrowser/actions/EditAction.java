/*
 * Opens one data-editing dialog over the documents selected in whichever of the two viewers has
 * focus. Each selected DOM document is wrapped with its default type into a dialog input, and the
 * whole list goes to a single DataDialog shown on the project viewer's shell.
 */
package jp.quadevex.concierge.plugin.projectbrowser.actions;

import java.util.ArrayList;

import jp.quadevex.concierge.editor.DataDialog;
import jp.quadevex.concierge.editor.DataDialogInput;
import jp.quadevex.concierge.mdocument.DataDomImpl;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.w3c.dom.Document;

public class EditAction extends ProjectBrowserAction {
    public EditAction(final TableViewer pv, final TableViewer cv) {
        super(pv, cv);
    }

    public void run() {
        final ArrayList<Document> docs = getSelection();
        final ArrayList<DataDialogInput> ddi = new ArrayList<DataDialogInput>();
        // One input is built per selected document, in selection order, so the dialog receives
        // them in the same order.
        for (int i = 0; i < docs.size(); i++) {
            ddi.add(new DataDialogInput(docs.get(i),
                                        DataDomImpl.getDefaultType(docs.get(i)),
                                        false));
        }

        final DataDialog dd = new DataDialog(projectview.getControl().getShell(),
                                       SWT.NONE);
        // The plugin id is the same string the other actions pass with their update requests to
        // FrameworkPlugin.
        dd.setDocuments(ddi, "jp.quadevex.concierge.plugin.projectbrowser");
        dd.open();
    }
}
