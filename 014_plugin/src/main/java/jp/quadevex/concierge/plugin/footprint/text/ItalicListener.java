/*
 * Toggles italic on the selected text by asking the editor whether italic already covers the
 * selection, then applying the resulting style value through setNewStyleAtRange with the STYLE
 * flag.
 */
package jp.quadevex.concierge.plugin.footprint.text;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;

final class ItalicListener extends SelectionAdapter{

    final ConciergeEditor editor;
    
    ItalicListener(ConciergeEditor editor){
        this.editor=editor;
    }
    
    public void widgetSelected(SelectionEvent e){
        
        //get selection
        Point p=editor.textview.getSelection();
        if(p.x == p.y)return;
        
        StyleRange newstyle=
            new StyleRange(0,0,null,null,SWT.ITALIC);
            
        // The initial SWT.ITALIC is what isApplyed checks. When the selection is already italic,
        // the value becomes ~SWT.ITALIC (every bit except ITALIC) instead of SWT.ITALIC.
        newstyle.fontStyle=(editor.isApplyed(p,newstyle,StyleConstant.STYLE))
            ? ~SWT.ITALIC : SWT.ITALIC;
        
        editor.setNewStyleAtRange(p,newstyle,StyleConstant.STYLE);
    }
}
