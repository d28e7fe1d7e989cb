package jp.quadevex.concierge.plugin.footprint.text;

import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;

/**
 * Toggles underline on the selected text, using the editor's isApplyed check to choose between
 * setting and clearing it.
 */
final class UnderlineListener extends SelectionAdapter{

    final ConciergeEditor editor;
    
    UnderlineListener(ConciergeEditor editor){
        this.editor=editor;
    }
    
    public void widgetSelected(SelectionEvent e){

        //get selection
        Point p=editor.textview.getSelection();
        if(p.x == p.y)return;
        
        StyleRange newstyle=
            new StyleRange(0,0,null,null,-1);
            
        // underline is set to true first so that isApplyed tests whether underline is on. The
        // result is then inverted, so a selection that is already underlined gets false.
        newstyle.underline=true;
        newstyle.underline=!editor.isApplyed(p,newstyle,StyleConstant.UNDERLINE);
        
        editor.setNewStyleAtRange(p,newstyle,StyleConstant.UNDERLINE);
    }
}
