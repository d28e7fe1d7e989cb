/*
 * Handles any event it receives by calling paste on the editor's text view.
 */
package jp.quadevex.concierge.plugin.footprint.text;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

final class PasteListener implements Listener{

    final ConciergeEditor editor;

    PasteListener(ConciergeEditor editor){
        this.editor=editor;
    }
    
    public void handleEvent(Event e){
        editor.textview.paste();
    }
}
