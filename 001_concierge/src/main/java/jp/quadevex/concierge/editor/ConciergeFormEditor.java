/*
 * A form editor with a single page, a ViewStyleEditor built from the DataEditorInput's name,
 * delegate, document, new-document flag and sender. Saving commits the form pages first and then
 * hands off to that page.
 */
package jp.quadevex.concierge.editor;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.forms.editor.FormEditor;

/**
 * original form editor
 *
 */
public class ConciergeFormEditor extends FormEditor
{
	private ViewStyleEditor inputpage= null;
	
	/**
	 * add pages
	 */
	protected void addPages() {
		// add input page
		DataEditorInput dei = (DataEditorInput)getEditorInput();
		inputpage= new ViewStyleEditor(this,
				dei.getName(),
				dei.getDelegate());
		inputpage.setDocument(dei.getDocument(),
				dei.getNewDoc(),
				dei.getSender());
		try {
			addPage(inputpage);
		} catch (PartInitException e) {
			e.printStackTrace();
		}
	}

	/**
	 * @see org.eclipse.ui.forms.editor.FormEditor#doSave(org.eclipse.core.runtime.IProgressMonitor)
	 */
	public void doSave(IProgressMonitor monitor) {
		// Commit before the page saves so that edits still held in form parts reach the model,
		// then refresh the dirty indicator.
		commitPages(true); // triggers the model update
		editorDirtyStateChanged();
		inputpage.doSave(monitor);
	}

	/**
	 * @see org.eclipse.ui.forms.editor.FormEditor#doSaveAs()
	 */
	public void doSaveAs() {
		inputpage.doSaveAs();
	}

	/**
	 * @see org.eclipse.ui.forms.editor.FormEditor#isSaveAsAllowed()
	 */
	public boolean isSaveAsAllowed() {
		// Returning false keeps the workbench's Save As disabled, even though doSaveAs forwards to
		// the page.
		return false; // save as not allowed
	}

	/**
	 * @see org.eclipse.ui.forms.editor.FormEditor#isDirty()
	 */
	public boolean isDirty() {
		return super.isDirty();
	}
}
