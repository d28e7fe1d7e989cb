/*
 * Supplies drag data from the tabulator's table. dragStart takes a snapshot of the selected
 * documents into an array: slot 0 holds the current type document and the later slots hold the
 * rows. dragSetData then offers that array for the DataDomTransfer type, or plain or RTF text
 * built by each registered dragitem extension. dragFinished drops the snapshot.
 */
package jp.quadevex.concierge.plugin.tabulator.dnd;

import jp.quadevex.concierge.plugin.TabulatorPlugin;
import jp.quadevex.concierge.plugin.tabulator.InternalTabulator;
import jp.quadevex.concierge.util.DataDomTransfer;
import jp.quadevex.concierge.util.IItemToString;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.RTFTransfer;
import org.eclipse.swt.dnd.TextTransfer;
import org.w3c.dom.Document;

/**
 * Drag support for SWT table control by implementing DragSourceAdapter.
 */
public class DragTableAdapter extends DragSourceAdapter {
	
	/**
	 * Filled by dragStart and cleared by dragFinished. It is null when no rows were selected.
	 */
	private Document docs[] = null;
	private InternalTabulator tabulator;

	public DragTableAdapter(InternalTabulator tv) {		
		tabulator = tv;
	}

	public void dragSetData(DragSourceEvent e) {
		if (DataDomTransfer.getInstance().isSupportedType(e.dataType)) {
			// When the selection was empty, docs is null, so e.data is left unset for all three
			// types.
			if (docs != null) {
				e.data = docs;
			}
		}
		else if (docs != null && TextTransfer.getInstance().isSupportedType(e.dataType)) {
			// Text is set only when some extension produced output; an empty buffer leaves e.data
			// unset.
			StringBuffer strBuf = toString(docs);
			if (strBuf.length() > 0) {
				e.data = strBuf.toString();
			}
		}
		else if (docs != null && RTFTransfer.getInstance().isSupportedType(e.dataType)) {
			StringBuffer strBuf = toRTFString(docs);
			if (strBuf.length() > 0) {
				e.data = strBuf.toString();
			}
		}
	}

	public void dragStart(DragSourceEvent e) {
		docs = null;
		
		IStructuredSelection selection = (IStructuredSelection) tabulator.getView().getSelection();
		if (selection != null && selection.size() > 0) {
			Object[] obj = selection.toArray();
			// There is one extra slot for the type document, so three selected rows give an array
			// of length 4.
			docs = new Document[obj.length + 1];
			
			Document type = tabulator.getCurrentTypeDocument();
			
			docs[0] = type;
			for (int i = 0, len = obj.length; i < len; i++) {
				docs[i + 1] = (Document) obj[i];
			}
		}
		// The drag is allowed even with no selection; in that case dragSetData offers no data.
		e.doit = true;
	}

	public void dragFinished(DragSourceEvent e) {
		docs = null;
	}
	
	/**
	 * Builds one line for each row and each dragitem element, passing the row and the type
	 * document docs[0]. For example, two extensions and three rows give up to six lines; null or
	 * empty strings are skipped.
	 */
	public StringBuffer toString(Document docs[]) {
		StringBuffer sb = new StringBuffer();
    	IExtensionRegistry registry = Platform.getExtensionRegistry();
    	// The extension point id is this plugin's bundle symbolic name followed by ".dragitem".
    	IExtensionPoint point = registry.getExtensionPoint(
    			TabulatorPlugin.getDefault().getBundle().getSymbolicName() + ".dragitem");

    	IExtension[] extensions = point.getExtensions();
    	for (int i = 0; i < extensions.length; i++) {
    		IConfigurationElement[] elements = extensions[i].getConfigurationElements();
    		for (int j = 0; j < elements.length; j++) {
        		if (elements[j].getName().equals("dragitem")) {
        			try {
						// A new extension instance is made on every call. A CoreException from one
						// element is printed, and the remaining elements are still tried.
						IItemToString extc = (IItemToString) elements[j].createExecutableExtension("class");
						for (int k = 1; k < docs.length; k++) {
							String str = extc.toString(docs[k], docs[0]);
							if (str != null && str.length() > 0) {
								sb.append(str).append("\n");
							}
						}
					} catch (CoreException e) {
						e.printStackTrace();
					}
        		}        		
    		}    		
    	}

    	return sb;
	}

	/**
	 * Walks the extensions the same way as toString, but asks each one for RTF text for each row.
	 */
	public StringBuffer toRTFString(Document docs[]) {
		StringBuffer sb = new StringBuffer();
    	IExtensionRegistry registry = Platform.getExtensionRegistry();
    	IExtensionPoint point = registry.getExtensionPoint(
    			TabulatorPlugin.getDefault().getBundle().getSymbolicName() + ".dragitem");

    	IExtension[] extensions = point.getExtensions();
    	for (int i = 0; i < extensions.length; i++) {
    		IConfigurationElement[] elements = extensions[i].getConfigurationElements();
    		for (int j = 0; j < elements.length; j++) {
        		if (elements[j].getName().equals("dragitem")) {
        			try {
						IItemToString extc = (IItemToString) elements[j].createExecutableExtension("class");
						// Writes each matching element's id attribute to standard output.
						System.out.println(elements[j].getAttribute("id"));
						for (int k = 1; k < docs.length; k++) {
							String str = extc.toRTFString(docs[k], docs[0]);
							if (str != null && str.length() > 0) {
								sb.append(str).append("\n");
							}
						}
					} catch (CoreException e) {
						e.printStackTrace();
					}
        		}        		
    		}    		
    	}

    	return sb;
	}		
}
