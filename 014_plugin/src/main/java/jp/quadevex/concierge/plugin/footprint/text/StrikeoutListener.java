/*
 * Toggles strikeout on the selected text, using the editor's isApplyed check to choose between
 * setting and clearing it.
 */
package jp.quadevex.concierge.plugin.footprint.text;

import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;

final class StrikeoutListener extends SelectionAdapter{

    final ConciergeEditor editor;
    
    StrikeoutListener(ConciergeEditor editor){
        this.editor=editor;
    }
    
    public void widgetSelected(SelectionEvent e){
        //get selection
        Point p=editor.textview.getSelection();
        if(p.x == p.y)return;
        
        StyleRange newstyle=
            new StyleRange(0,0,null,null,-1);
            
        // strikeout is set to true first so that isApplyed tests whether strikeout is on. The
        // result is then inverted, so a selection that is already struck through gets false.
        newstyle.strikeout=true;
        newstyle.strikeout=!editor.isApplyed(p,newstyle,StyleConstant.STRIKEOUT);
        
        editor.setNewStyleAtRange(p,newstyle,StyleConstant.STRIKEOUT);
    }

}
