/*
 * Lets the user pick a text color for the selection. An empty selection or a cancelled color
 * dialog ends the handler; otherwise a style range that carries only the chosen foreground is
 * passed to the editor with the FOREGROUND flag.
 */
package jp.quadevex.concierge.plugin.footprint.text;

import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.ColorDialog;

final class ForegroundListener extends SelectionAdapter{

    final ConciergeEditor editor;
    
    ForegroundListener(ConciergeEditor editor){
        this.editor=editor;
    }
    
    public void widgetSelected(SelectionEvent e){
        //get selection
        Point p=editor.textview.getSelection();
        if(p.x == p.y)return;
        
        //get color
        ColorDialog cd=new ColorDialog(editor.textview.getShell());
        RGB rgb=cd.open();
        if(rgb==null)return;
        
        //set new style
        StyleRange newstyle=
            new StyleRange(0,0,null,null,-1);
        // The Color is built from the dialog's RGB. Start and length stay zero because
        // setNewStyleAtRange receives the selection separately.
        newstyle.foreground=new Color(null,rgb.red,rgb.green,rgb.blue);
        
        editor.setNewStyleAtRange(p,newstyle,StyleConstant.FOREGROUND);
    }
}
