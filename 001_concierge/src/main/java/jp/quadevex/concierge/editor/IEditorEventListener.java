/*
 * Concrete class whose run does nothing; callers subclass it and override run.
 */
package jp.quadevex.concierge.editor;

public class IEditorEventListener {

    public void run(EditorEvent e) {
    }
}
