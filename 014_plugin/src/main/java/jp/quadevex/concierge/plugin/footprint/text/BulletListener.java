/*
 * Toggles a "・ " bullet prefix on each line the selection touches, or on the caret line when
 * nothing is selected. Unindented lines gain the prefix and the editor's configured indent.
 * Indented lines lose the prefix if they start with it, and their indent is set to zero.
 */
package jp.quadevex.concierge.plugin.footprint.text;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;

final class BulletListener extends SelectionAdapter{

    final ConciergeEditor editor;
    
    BulletListener(ConciergeEditor editor){
        this.editor=editor;
    }
    
    public void widgetSelected(SelectionEvent e){
        Point p=editor.textview.getSelection();
        
        int sl=editor.textview.getLineAtOffset(p.x);
        int el=editor.textview.getLineAtOffset(p.y);
        
        // el stays valid across these edits because the prefix holds no line break, so the line
        // count never changes. Each line's start offset is re-read after earlier insertions have
        // shifted it.
        for(int i=sl; i <= el; ++i){
            int indent=editor.textview.getLineIndent(i);
            if(indent==0){
                int top=editor.textview.getOffsetAtLine(i);
                editor.verifyindent=false;
                editor.textview.replaceTextRange(top,0,"・ ");
                editor.textview.setLineIndent(i,1,editor.indparam.indent);
                // Moves the caret forward by the prefix length, two characters, for each line that
                // gets a bullet.
                editor.textview.setCaretOffset(
                    editor.textview.getCaretOffset()+"・ ".length());
            }else{
                int top=editor.textview.getOffsetAtLine(i);
                // The length check keeps getTextRange inside the document when an indented line
                // sits at the very end of the text.
                if(top+"・ ".length()<=editor.textview.getCharCount()
                    && editor.textview.getTextRange(top,"・ ".length()).compareTo("・ ")==0){
                    editor.verifyindent=false;
                    editor.textview.replaceTextRange(top,"・ ".length(),"");
                }
                editor.textview.setLineIndent(i,1,0);
            }
        }
    }
}
