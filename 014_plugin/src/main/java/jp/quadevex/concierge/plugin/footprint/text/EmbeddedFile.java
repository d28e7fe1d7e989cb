/*
 * Represents a user file placed in the editor and stored under its document's ID. A file whose
 * extension FileTypeUtils treats as an image is loaded and shown as that image, at a size that can
 * be changed; any other file is shown as the shared file icon. A new file gets a fresh document
 * and a pending save, which createElement or save then imports. refresh reloads the file when the
 * stored file for the ID differs from what is shown.
 */
package jp.quadevex.concierge.plugin.footprint.text;

import java.io.File;

import jp.quadevex.concierge.framework.CCG;
import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.plugin.FootprintPlugin;
import jp.quadevex.concierge.mdocument.DomImpl;
import jp.quadevex.concierge.util.CCGFileUtils;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * テキストエディタに貼り付けられるファイル
 * 拡張子が画像ファイルであれば画像として表示される
 */
public class EmbeddedFile extends EmbeddedObject
{
    /**
     * Holds either an image this object loaded itself or the shared icon; disposeImage tells them
     * apart by the extension of filename, so the shared icon is never disposed here.
     */
    private Image objimage = null;
    private String filename = null;
    /**
     * Modification time recorded when the file was loaded and compared by refresh;
     * File.lastModified gives 0 for a missing file.
     */
    private long lastmodified = 0;
    
    private void disposeImage()
    {
        if(objimage !=null && !objimage.isDisposed() && filename !=null) {
            if(FileTypeUtils.isImage(filename)) objimage.dispose();
        }
    }
    private void initByFile(String file)
    {
        Image img;
        // The new image is built before the old one is released, and disposeImage must run while
        // filename still names the old file, because it decides by that file's extension.
        if(file!=null && FileTypeUtils.isImage(file)) 
            img = new Image(PlatformUI.getWorkbench().getDisplay(), file);
        else
            img = PlatformUI.getWorkbench().getSharedImages().
                    getImage(ISharedImages.IMG_OBJ_FILE);
        disposeImage();
        filename = file;
        objimage = img;
        Rectangle r = objimage.getBounds(); 
        // Size always resets to the loaded image's natural bounds, discarding any size set
        // earlier.
        size = new Point( r.width, r.height);
        lastmodified = (filename!=null)?new File(filename).lastModified():0;
    }
    /**
     * A non-image file becomes a link whose href holds only the file's name, wrapping an icon img;
     * for example, a stored path ending in files/42.txt gives href 42.txt.
     */
    private Element createA(Document doc, String file, long id)
    {
        Element e = doc.createElement("a");
        e.setAttribute("href", FilenameUtils.getName(file));
        e.setAttribute("alt", String.valueOf(id));
        Element ie = createIMG(doc, "__object.gif", id);
        e.appendChild(ie);
        return e;
    }

    private Element createIMG(Document doc, String file, long id)
    {
        Element e = doc.createElement("img");
        e.setAttribute("src", FilenameUtils.getName(file));
        e.setAttribute("alt", String.valueOf(id));
        // Width and height come from size, so a size set through setSize is what the written
        // element keeps.
        e.setAttribute("width", String.valueOf(size.x));
        e.setAttribute("height", String.valueOf(size.y));
        return e;
    }

    public EmbeddedFile(Document doc) {
        document = doc;
        // The displayed file is whatever path the framework keeps for this document's ID.
        initByFile(FrameworkPlugin.getPathFromID(DomImpl.getID(doc)));
    }
    
    public EmbeddedFile(String newfile) {
        document = FootprintPlugin.createMiscFileDocument(newfile);
        initByFile(newfile);
        // Marked as pending so that the first save imports the file under the new document's ID.
        needupdate = true;
    }
    
    public Image getObjectImage()
    {
        return objimage;
    }

    /**
     * The old image is disposed once the new one has loaded. Passing null still reinitialises but leaves
     * needupdate unchanged.
     */
    public void setFile(String newfile)
    {
        initByFile(newfile);
        if(newfile != null) needupdate = true;
    }

    public String getFile()
    {
        return filename;
    }
    
    public void setSize(Point sz)
    {
        // Only image files accept a new size; for any other file the icon size stays.
        if(sz!=null && filename !=null) {
            if(FileTypeUtils.isImage(filename)) size = sz;
        }
    }

    public Point getSize()
    {
        return size;
    }

    public Element createElement(Document doc)
    {
        // Pending changes are saved first so that the path looked up by ID below points at the
        // imported file.
        if(needupdate) save();
        Element e = null;
        long id = DomImpl.getID(document);
        String newfile = FrameworkPlugin.getPathFromID(id);
        // The kind of element follows the currently loaded file, while the names written come from
        // the stored path for the ID.
        if(filename!=null && FileTypeUtils.isImage(filename))
            e = createIMG(doc, newfile, id);
        else
            e = createA(doc, newfile, id);
        return e;
    }

    public boolean resizable() { 
        if(filename != null && FileTypeUtils.isImage(filename)) return true;
        return false; 
    }
    public boolean editable() { return true; }
    public boolean save()
    {
        if(!needupdate) return false;
        // With no file, the stored user file for the ID is deleted; needupdate stays set, so each
        // later save repeats the delete and returns true.
        if(filename == null) {
            CCGFileUtils.deleteFile(FrameworkPlugin.getLocalDatabaseDirectory() + File.separator + CCG.UserFileDirectory, DomImpl.getID(document));
            return true;
        }
        FrameworkPlugin.importUserFile(filename, DomImpl.getID(document));
        needupdate = false;
        return true;
    }
    public void refresh()
    {
        String path = FrameworkPlugin.getPathFromID(DomImpl.getID(document));
        // With no stored path or no current file, the object reloads from path, which shows the
        // icon when the path is null.
        if(path == null || filename ==null) {
            disposeImage();
            initByFile(path);
            return;
        }
        // Errors from the comparison or from loading leave the current image and state as they
        // were.
        try {
            // A different path is compared by content and the same path by modification time; a
            // match either way keeps the current image.
            if(!filename.equals(path)) {
                File f1 = new File(filename);
                File f2 = new File(path);
                if(FileUtils.contentEquals(f1, f2)) return;
            }
            else {
                File f = new File(path);
                if(f.lastModified() == lastmodified) return;
            }
            initByFile(path);
        } catch (Exception e) {
        }
        
    }
    protected void finalize() throws Throwable {
        // Releases an image this object loaded if it is still alive; the shared icon fails the
        // isImage test and is kept.
        if(objimage!=null && !objimage.isDisposed() && FileTypeUtils.isImage(filename))
            objimage.dispose();
        super.finalize();
    }
}
