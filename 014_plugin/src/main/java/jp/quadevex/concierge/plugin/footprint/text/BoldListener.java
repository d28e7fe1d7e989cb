/*
 * Toggles bold on the selected text by asking the editor whether bold already covers the
 * selection, then applying the resulting style value through setNewStyleAtRange with the STYLE
 * flag.
 */
package jp.quadevex.concierge.plugin.footprint.text;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;

final class BoldListener extends SelectionAdapter{

    final ConciergeEditor editor;
    
    BoldListener(ConciergeEditor editor){
        this.editor=editor;
    }
    
    public void widgetSelected(SelectionEvent e){
        
        //get selection
        Point p=editor.textview.getSelection();
        if(p.x == p.y)return;
        
        StyleRange newstyle=
            new StyleRange(0,0,null,null,SWT.BOLD);
            
        // The initial SWT.BOLD is what isApplyed checks. When the selection is already bold, the
        // value becomes ~SWT.BOLD (every bit except BOLD) instead of SWT.BOLD.
        newstyle.fontStyle=(editor.isApplyed(p,newstyle,StyleConstant.STYLE))
            ? ~SWT.BOLD : SWT.BOLD;
        
        editor.setNewStyleAtRange(p,newstyle,StyleConstant.STYLE);
    }
}
