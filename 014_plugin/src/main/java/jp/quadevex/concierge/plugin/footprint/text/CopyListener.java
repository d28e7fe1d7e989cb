/*
 * Handles any event it receives by calling copy on the editor's text view.
 */
package jp.quadevex.concierge.plugin.footprint.text;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

final class CopyListener implements Listener{

    final ConciergeEditor editor;

    CopyListener(ConciergeEditor editor){
        this.editor=editor;
    }
    
    public void handleEvent(Event e){
        editor.textview.copy();
    }
}
