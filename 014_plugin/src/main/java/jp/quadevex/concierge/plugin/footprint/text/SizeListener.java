/*
 * Opens a modeless size dialog for one embedded object, passing it the editor's shell, the text
 * view and the object.
 */
package jp.quadevex.concierge.plugin.footprint.text;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

final class SizeListener implements Listener{

    final ConciergeEditor editor;
    private final EmbeddedObject object;
    
    SizeListener(ConciergeEditor editor, EmbeddedObject object){
        this.editor=editor;
        this.object=object;
    }
    
    public void handleEvent(Event e){
        Point sz=object.getSize();
        if(sz==null){
            Rectangle rect=object.getObjectImage().getBounds();
            sz=new Point(rect.width,rect.height);
        }
        
        SizeDialog szdlg=new SizeDialog(
            editor.textview.getShell(),
            SWT.MODELESS,
            editor.textview,
            object);
                        
        szdlg.open();
    }
}
