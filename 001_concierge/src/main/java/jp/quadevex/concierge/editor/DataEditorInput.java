/*
 * Editor input that carries a DOM document, its EditorDelegate, a new-document flag and an opaque
 * sender to ConciergeFormEditor, which reads them to build its page. Name and tooltip both come
 * from the delegate's title. exists() returning false and a null persistable keep the input out of
 * the recently-used list and out of saved workbench state.
 */
package jp.quadevex.concierge.editor;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;
import org.w3c.dom.Document;

/**
 * original data editor input
 *
 */
public class DataEditorInput implements IEditorInput {

	private Document document;
	private EditorDelegate delegate;
	private boolean newdoc;
	/**
	 * Passed through untouched to the page's setDocument, which decides what it means.
	 */
	private Object sender;
	
	public DataEditorInput(Document doc, EditorDelegate ed, boolean nd, Object sd) {
		this.document = doc;
		this.delegate = ed;
		this.newdoc = nd;
		this.sender = sd;
	}

	public Document getDocument() {
		return document;
	}
	
	public EditorDelegate getDelegate() {
		return delegate;
	}
	
	public boolean getNewDoc() {
		return newdoc;
	}
	
	public Object getSender() {
		return sender;
	}
	
	/**
	 * @see org.eclipse.ui.IEditorInput#exists()
	 */
	public boolean exists() {
		return false;
	}

	/**
	 * @see org.eclipse.ui.IEditorInput#getImageDescriptor()
	 */
	public ImageDescriptor getImageDescriptor() {
		return null;
	}

	/**
	 * @see org.eclipse.ui.IEditorInput#getName()
	 */
	public String getName() {
		// Needs a non-null delegate, or this throws NullPointerException.
		return delegate.getTitle();
	}

	/**
	 * @see org.eclipse.ui.IEditorInput#getPersistable()
	 */
	public IPersistableElement getPersistable() {
		return null;
	}

	/**
	 * @see org.eclipse.ui.IEditorInput#getToolTipText()
	 */
	public String getToolTipText() {
		return delegate.getTitle();
	}

	/**
	 * @see org.eclipse.core.runtime.IAdaptable#getAdapter(java.lang.Class)
	 */
	public Object getAdapter(Class adapter) {
		return null;
	}

}
