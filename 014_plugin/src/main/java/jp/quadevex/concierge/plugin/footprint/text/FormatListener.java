/*
 * Opens the modeless format dialog on the editor's heading font parameters and indent setting.
 * After open returns, it writes those values into the editor's preference store. The three slots
 * written here are the same three that the heading menu's entries read.
 */
package jp.quadevex.concierge.plugin.footprint.text;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

final class FormatListener extends SelectionAdapter{

    final ConciergeEditor editor;
    
    FormatListener(ConciergeEditor editor){
        this.editor=editor;
    }

    public void widgetSelected(SelectionEvent e){
        FormatDialog fd=new FormatDialog(
            editor.textview.getShell(),
            SWT.MODELESS,
            editor.fontparams,
            editor.indparam);
        fd.open();
        
        String key="";
        
        // Each key is a prefix plus the slot index, so the second heading's size is stored under
        // HEAD_FONTSIZE followed by 1. Size, style and underline are stored as strings.
        for(int i=0; i < 3; ++i){
            key=new StringBuffer().append(ConciergeEditorPreference.HEAD_FONTNAME).append(i).toString();
            editor.preference.setValue(key,editor.fontparams[i].name);
 
            key=new StringBuffer().append(ConciergeEditorPreference.HEAD_FONTSIZE).append(i).toString();
            editor.preference.setValue(key,String.valueOf(editor.fontparams[i].size));
       
            key=new StringBuffer().append(ConciergeEditorPreference.HEAD_FONTSTYLE).append(i).toString();
            editor.preference.setValue(key,String.valueOf(editor.fontparams[i].style));
       
            key=new StringBuffer().append(ConciergeEditorPreference.HEAD_UNDERLINE).append(i).toString();
            editor.preference.setValue(key,String.valueOf(editor.fontparams[i].underline));
        }
        
        editor.preference.setValue(ConciergeEditorPreference.INDENT,String.valueOf(editor.indparam.indent));
    }
}
