/*
 * Opens the editing dialog for an embedded document, then resizes that document's placeholder in
 * the text. The object's default type name goes into an XPath query to find its type document,
 * whose plugin ID selects a plugin that must implement IConciergeDialog to supply the dialog.
 * After the dialog returns, the object is refreshed and the single character at its offset is
 * given glyph metrics that match the object's new size.
 */
package jp.quadevex.concierge.plugin.footprint.text;

import java.util.ArrayList;

import jp.quadevex.concierge.framework.ConciergeDialog;
import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.framework.IConciergeDialog;
import jp.quadevex.concierge.framework.PluginKeeper;
import jp.quadevex.concierge.framework.Request;
import jp.quadevex.concierge.plugin.FootprintPlugin;
import jp.quadevex.concierge.mdocument.DataDomImpl;
import jp.quadevex.concierge.util.TypeDomImpl;

import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.GlyphMetrics;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.w3c.dom.Document;

final class OpenDocumentListener implements Listener{
    
    final ConciergeEditor editor;
    private final EmbeddedObject object;
    
    OpenDocumentListener(ConciergeEditor editor, EmbeddedObject object){
        this.editor=editor;
        this.object=object;
    }
    
    public void handleEvent(Event e){
        
        //get dialog
        String typename=DataDomImpl.getDefaultType(object.getDocument());
        
        Request req=
            new Request(Request.CMD_XPATHQUERY,"/type[@name='"+typename+"']","type");
        ArrayList list=FrameworkPlugin.getDefault().getDocumentsOfQuery(req);
        Document tdoc=null;
        
        // If any link in the chain is missing (no type document, no plugin ID, or a plugin without
        // dialog support), the handler ends without doing anything. Only the first query result is
        // used.
        if(list==null || list.size()==0){
            return;
        }else{
            tdoc=(Document)list.get(0);
        }
        
        String pluginid=TypeDomImpl.getPluginID(tdoc);
        if(pluginid==null || pluginid.length() <= 0){
            return;
        }
        
        Object pl = PluginKeeper.getPlugin(pluginid);
        IConciergeDialog plugin = (pl instanceof IConciergeDialog) ? (IConciergeDialog) pl : null;
        if(plugin==null){
            return;
        }
        ConciergeDialog dlg=plugin.getDialog(editor.textview.getShell(),0);
        
        //open dialog
        dlg.setDocument(object.getDocument(),FootprintPlugin.getDefault().getBundle().getSymbolicName());
        dlg.open();
        
        //update embedded document object
        object.refresh();
        Point p=object.getSize();
        
        StyleRange sr=editor.textview.getStyleRangeAtOffset(
            object.getOffset());
        sr.start=object.getOffset();
        sr.length=1;
        // GlyphMetrics takes ascent, descent and width, so the placeholder reserves the object's
        // height above the baseline and its width. For example, a 120x80 object gives ascent 80,
        // descent 0 and width 120.
        sr.metrics=new GlyphMetrics(p.y,0,p.x);
        editor.textview.setStyleRange(sr);
        // Calling redraw and then update repaints the new metrics immediately rather than waiting
        // for the next paint.
        editor.textview.redraw();
        editor.textview.update();
    }
}
