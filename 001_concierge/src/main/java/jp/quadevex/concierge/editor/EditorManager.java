/*
 * Opens workbench editors for documents and keeps a static list of those it opened. openEditor
 * resolves the document's type to a plugin id and creates the matching EditorDelegate from the
 * extension registry. It then either activates an open editor whose document has the same ID or
 * opens a new one. A shared part listener drops closed editors from the list, which deleteEditor
 * and updateEditor walk to close or update editors.
 */
package jp.quadevex.concierge.editor;

import java.util.ArrayList;

import jp.quadevex.concierge.event.CCGUpdateEvent;
import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.mdocument.DataDomImpl;
import jp.quadevex.concierge.mdocument.DomImpl;
import jp.quadevex.concierge.mdocument.TypeDomImpl;
import jp.quadevex.concierge.mdocument.TypeManager;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.w3c.dom.Document;

public class EditorManager {

    /**
     * Each entry's input is cast to DataEditorInput without a check by openEditor, deleteEditor
     * and updateEditor.
     */
    public static ArrayList<IEditorPart> editors = new ArrayList<IEditorPart>();

    /**
     * Created on the first successful open and reused afterwards.
     */
    private static IPartListener partListener;

    public static IEditorPart openEditor(Document doc, boolean isnewdoc, Object sender) {

        //エディタ処理
        String type = DataDomImpl.getDefaultType(doc);

        Document tdoc = TypeManager.getTypeDocument(type);

        String pid = TypeDomImpl.getPluginID(tdoc);

        EditorDelegate ed = null;
        IExtensionRegistry registry = Platform.getExtensionRegistry();
        IExtensionPoint point = registry.getExtensionPoint("jp.quadevex.concierge.framework.ConciergeEditorArea");
        if (point != null) {
            IExtension[] extensions = point.getExtensions();
            for (int i = 0; i < extensions.length; i++) {
                IConfigurationElement[] elements = extensions[i].getConfigurationElements();
                for (int j = 0; j < elements.length; j++) {
                    if (elements[j].getName().equals("ConciergeEditorArea")) {
                        // Only elements named ConciergeEditorArea whose pluginid attribute equals
                        // the type's plugin id are instantiated from their class attribute.
                        if (pid.equals(elements[j].getAttribute("pluginid"))) {
                            try {
                                ed = ((EditorDelegate) elements[j].createExecutableExtension("class"));
                            } catch (CoreException e) {
                                e.printStackTrace();
                            }
                            // break leaves only this extension's element loop; later extensions
                            // are still scanned, so a later match replaces ed.
                            break;
                        }
                    }
                }
            }
        }
        // If no contribution could be created, no editor is opened.
        if (ed == null) return null;

        // This runs before the duplicate check below; when an open editor is reused, this delegate
        // is not used further.
        ed.setDocument(doc, isnewdoc, sender);
        IWorkbenchWindow window = FrameworkPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow();
        IWorkbenchPage page = window.getActivePage();
        try {
            for (int i = 0; i < editors.size(); i++) {
                DataEditorInput dei = (DataEditorInput) editors.get(i).getEditorInput();
                // Documents match by ID, not identity, so reopening a document activates its
                // existing editor on that editor's own page.
                if (DomImpl.equalsByID(dei.getDocument(), doc)) {
                    IWorkbenchPage ep = editors.get(i).getSite().getPage();
                    ep.activate(editors.get(i));
                    return editors.get(i);
                }
            }
            IEditorPart ie = page.openEditor(new DataEditorInput(doc, ed, isnewdoc, sender), "jp.quadevex.concierge.ccgeditor");
            if (partListener == null) partListener = new IPartListener() {

                public void partActivated(IWorkbenchPart part) {
                }

                public void partBroughtToTop(IWorkbenchPart part) {
                }

                public void partClosed(IWorkbenchPart part) {
                    IWorkbenchPage page = part.getSite().getPage();
                    IEditorReference[] ref = page.getEditorReferences();
                    // When the last editor on the page closes, the editor area is hidden.
                    if (ref.length == 0)
                        page.setEditorAreaVisible(false);
                    if (part instanceof IEditorPart)
                        editors.remove(part);
                }

                public void partDeactivated(IWorkbenchPart part) {
                }

                public void partOpened(IWorkbenchPart part) {
                }

            };
            // The same listener object is added to the active page on every new open.
            page.addPartListener(partListener);
            editors.add(ie);
            return ie;
        } catch (PartInitException e) {
            // Opening failures are printed and reported as a null return.
            System.out.println(e);
            return null;
        }
    }

    public static void deleteEditor(Document doc) {
        for (int i = 0; i < editors.size(); i++) {
            DataEditorInput dei = (DataEditorInput) editors.get(i).getEditorInput();
            if (DomImpl.equalsByID(dei.getDocument(), doc)) {
                IWorkbenchPage page = editors.get(i).getSite().getPage();
                // Closed without saving; the part listener then removes it from editors. Only the
                // first editor with a matching ID is closed.
                page.closeEditor(editors.get(i), false);
                break;
            }
        }
    }

    public static void updateEditor(CCGUpdateEvent parameter) {
        for (int i = 0; i < editors.size(); i++) {
            DataEditorInput dei = (DataEditorInput) editors.get(i).getEditorInput();
            // Every open editor's delegate receives the event, with no filtering here.
            dei.getDelegate().update(parameter);
        }
    }

    public static void initialize() {
    }
}
