/*
 * Represents a document placed in the editor, drawn as the workbench's shared file icon at the
 * icon's own size. It has no file and no saved state of its own. createElement writes it out as an
 * img element whose alt attribute holds the document ID.
 */
package jp.quadevex.concierge.plugin.footprint.text;

import jp.quadevex.concierge.mdocument.DataDomImpl;
import jp.quadevex.concierge.mdocument.DomImpl;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * テキストエディタに貼り付けられるドキュメント
 *
 */
public class EmbeddedDocument extends EmbeddedObject
{
    /**
     * Loaded once for all instances when the class initialises, so the workbench must be running
     * by then; this class never disposes it.
     */
    static private Image objimage = PlatformUI.getWorkbench().getSharedImages().
            getImage(ISharedImages.IMG_OBJ_FILE);

    public EmbeddedDocument(Document doc) {
        document = doc;
    }

    public Image getObjectImage()
    {
        return objimage;
    }

    /**
     * The size is fixed to the icon, so size requests are ignored.
     */
    public void setSize(Point sz)
    {
    }

    public Point getSize()
    {
        Rectangle r = objimage.getBounds(); 
        return new Point( r.width, r.height);
    }

    public void setFile(String fname)
    {
    }

    public String getFile()
    {
        return null;
    }

    public Element createElement(Document doc)
    {
        Element e = doc.createElement("img");
        e.setAttribute("src", "__document.gif");
        e.setAttribute("alt", String.valueOf(DomImpl.getID(document)));
        return e;
    }

    public void refresh()
    {
    }

    
    public boolean resizable() { return false; }
    /**
     * Only documents whose default type is exactly Note are read-only.
     */
    public boolean editable() { 
        String type = DataDomImpl.getDefaultType(document);
        return ! type.equals("Note");
    }
    public boolean save() { return false; }
}
