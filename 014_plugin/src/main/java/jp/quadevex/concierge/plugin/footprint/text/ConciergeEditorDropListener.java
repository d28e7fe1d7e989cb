/*
 * Turns a drop onto the text editor into embedded objects. dragEnter always requests a copy, and
 * drop checks the runtime type of the dropped data. Each entry of a Document array or of a String
 * array is passed, in order, to the editor's addEmbeddedObject. Data of any other type is ignored.
 */
package jp.quadevex.concierge.plugin.footprint.text;

import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.w3c.dom.Document;

/**
 * テキストエディタへのドロップをEmbeddedObjectに変換するためのドロップリスナー
 *
 */
public class ConciergeEditorDropListener extends DropTargetAdapter
{
    private ConciergeEditor editor;
    
    private void dropDocument(DropTargetEvent e) {
        Document[] docs = (Document[])e.data;
        for(int i=0 ; i<docs.length; ++i)
                editor.addEmbeddedObject(docs[i]);
    }
    private void dropFile(DropTargetEvent e) {
        String[] files = (String[])e.data;
        for(int i=0 ; i<files.length; ++i) 
            editor.addEmbeddedObject(files[i]);
    }

    
    public ConciergeEditorDropListener(ConciergeEditor editor_)
    {
        super();
        editor = editor_;
    }
    public void dragEnter(DropTargetEvent e) {
        e.detail = DND.DROP_COPY;
    }

    public void drop(DropTargetEvent e) {
        if (e.data instanceof Document[]) {
            dropDocument(e);
        }
        else if (e.data instanceof String[]) {
            dropFile(e);
        }
    }
}
