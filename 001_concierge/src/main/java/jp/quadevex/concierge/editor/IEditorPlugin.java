/*
 * Gives access to a dialog area and an editor delegate.
 */
package jp.quadevex.concierge.editor;

public interface IEditorPlugin {

    public IConciergeDialogArea getDialogArea();

    public EditorDelegate getDelegate();
}
