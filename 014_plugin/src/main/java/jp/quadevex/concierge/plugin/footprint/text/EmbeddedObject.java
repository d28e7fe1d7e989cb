/*
 * Base for an object embedded in the editor's text, tying a backing DOM document to a position, a
 * display size and a pending-save flag. Subclasses supply the image, the file link, the element
 * written into the editor's document, and the save and refresh behaviour. The getters and setters
 * here only hold state that the subclasses and the editor share.
 */
package jp.quadevex.concierge.plugin.footprint.text;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * テキストエディタに貼り付けられる範囲のベースオブジェクト
 *
 */
abstract public class EmbeddedObject
{
    protected int offset;
    protected Document document;
    /**
     * Set when the object has changes not yet written; save in each subclass checks it.
     */
    protected boolean needupdate = false;
    protected Point size = null;
    
    abstract public Image getObjectImage();
    public void setSize(Point sz) { size = sz; }
    public Point getSize() { return size; }
    public void setOffset(int os) { offset = os; }
    public int getOffset() { return offset; }
    abstract public void setFile(String file);
    abstract public String getFile();
    public void setDocument(Document doc) { document = doc; }
    public Document getDocument() { return document; }
    public void setMeedUpdate(boolean up) { needupdate = up; }
    public boolean getNeedUpdate() { return needupdate; }
    abstract public Element createElement(Document doc);
    abstract public void refresh();
    abstract public boolean resizable();
    abstract public boolean editable();
    abstract public boolean save();
}
