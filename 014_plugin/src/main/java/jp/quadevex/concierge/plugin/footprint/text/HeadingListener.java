/*
 * Shows a pop-up menu at the mouse cursor with entries for Heading 1 to 3 and Normal, and applies
 * the chosen font and underline to every whole line the selection touches. Headings 1 to 3 read
 * slots 0 to 2 of the editor's font parameters. Normal passes an empty font name, which yields no
 * font and no underline. The handler runs the display's event loop while the menu is shown, then
 * disposes the menu.
 */
package jp.quadevex.concierge.plugin.footprint.text;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolItem;

final class HeadingListener extends SelectionAdapter{

    final ConciergeEditor editor;
    
    HeadingListener(ConciergeEditor editor){
        this.editor=editor;
    }
    
    /**
     * Builds one StyleRange and applies it to each line from the selection's start line through
     * its end line. The FONT and UNDERLINE flags are passed together, so both attributes are set
     * in one call per line.
     */
    final void setHeading(String fontname, int fontsize, int style, boolean ul){
        Point p=editor.textview.getSelection();        
        int sl=editor.textview.getLineAtOffset(p.x);
        int el=editor.textview.getLineAtOffset(p.y);
        
        StyleRange newstyle=new StyleRange();
        // An empty name, the Normal case, leaves font null. Otherwise a temporary Font is created
        // so that its FontData string can serve as the registry key below.
        newstyle.font=(fontname.length()==0)? null :
            new Font(editor.textview.getDisplay(),fontname,fontsize,style);
            
        newstyle.underline=ul;
        
        // Fonts are shared through the editor's registry under the FontData string. On a hit, the
        // new Font is disposed and the registry's font is used. On a miss, its FontData is
        // registered first, then the new Font is disposed and the registry's font is used.
        if(newstyle.font != null){
            FontData fd=newstyle.font.getFontData()[0];
            if(editor.fregistry.hasValueFor(fd.toString())){
                newstyle.font.dispose();
                newstyle.font=editor.fregistry.get(fd.toString());
            }else{
                editor.fregistry.put(fd.toString(),newstyle.font.getFontData());
                newstyle.font.dispose();
                newstyle.font=editor.fregistry.get(fd.toString());
            }
        }
        
        // Each range covers the whole line: for a line that starts at offset 10 and whose last
        // offset is 14, pt becomes (10,15). The same newstyle object is passed for every line.
        for(int i=sl; i <= el; ++i){
            Point pt=new Point(0,0);
            pt.x=editor.textview.getOffsetAtLine(i);
            pt.y=LineUtils.getLastOffsetAtLine(editor.textview,i)+1;

            editor.setNewStyleAtRange(pt,newstyle,StyleConstant.FONT | StyleConstant.UNDERLINE);
        }
    }
    
    public void widgetSelected(SelectionEvent e){
        Menu menu = new Menu(editor.textview.getShell(), SWT.POP_UP);
        MenuItem item = new MenuItem(menu, SWT.PUSH);
        item.setText("Heading 1");
        item.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event e) {
                setHeading(
                    editor.fontparams[0].name,
                    editor.fontparams[0].size,
                    editor.fontparams[0].style,
                    editor.fontparams[0].underline);
            }
        });
        item = new MenuItem(menu, SWT.PUSH);
        item.setText("Heading 2");
        item.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event e) {
                setHeading(
                    editor.fontparams[1].name,
                    editor.fontparams[1].size,
                    editor.fontparams[1].style,
                    editor.fontparams[1].underline);
            }
        });
        item = new MenuItem(menu, SWT.PUSH);
        item.setText("Heading 3");
        item.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event e) {
                setHeading(
                    editor.fontparams[2].name,
                    editor.fontparams[2].size,
                    editor.fontparams[2].style,
                    editor.fontparams[2].underline);
            }
        });
        item = new MenuItem(menu, SWT.PUSH);
        item.setText("Normal");
        item.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event e) {
                setHeading("",0,SWT.NORMAL,false);
            }
        });
        // The cast requires this listener to be attached to a ToolItem, since any other widget
        // raises ClassCastException here.
        ToolItem ti=(ToolItem)e.widget;
        Point cp=ti.getDisplay().getCursorLocation();
        menu.setLocation(cp.x,cp.y);
        menu.setVisible(true);
        Display display = editor.textview.getDisplay();
        // Reads and dispatches events while the menu is visible, so that item selections reach
        // their listeners. display.sleep idles until the next event arrives.
        while(!menu.isDisposed() && menu.isVisible()){
            if(!display.readAndDispatch()) display.sleep();
        }
        // Disposing the menu also disposes its four items.
        menu.dispose();
    }
}
