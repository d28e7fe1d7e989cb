/*
 * Sets the thumbnail image of the selected item. selectionChanged stores the first selected
 * Document and enables the action only for files that are neither images nor HTML. run takes
 * candidate images from the data-extractor filter matching the file path and lets the user pick
 * one in ImageListDialog, or falls back to a file chooser when the filter offers none. The chosen
 * image is scaled to fit 200 by 200 and stored through FrameworkPlugin under the document's ID.
 */
package jp.quadevex.concierge.actions;

import java.util.ArrayList;

import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.mdocument.DataDomImpl;
import jp.quadevex.concierge.mdocument.DomImpl;
import jp.quadevex.concierge.plugin.DataExtractorPlugin;
import jp.quadevex.concierge.plugin.IFileFilter;
import jp.quadevex.concierge.util.CCGFileUtils;
import jp.quadevex.concierge.util.GraphicUtil;
import jp.quadevex.concierge.widget.ImageListDialog;

import org.apache.commons.io.FilenameUtils;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PlatformUI;
import org.w3c.dom.Document;

public class SelectImageAction implements IViewActionDelegate {

    /**
     * These bounds are passed to GraphicUtil.getResizedImage for the stored thumbnail.
     */
    private final int MAXWIDTH = 200;
    private final int MAXHEIGHT = 200;

    private Document document = null;

    public SelectImageAction() {
    }

    /**
     * Maps a file extension, ignoring case, to the SWT format used when saving the thumbnail;
     * "JPEG" gives SWT.IMAGE_JPEG, and an unknown or empty extension falls back to SWT.IMAGE_BMP.
     */
    private int getImageType(String ext) {
        if (ext.compareToIgnoreCase("bmp") == 0) {
            return SWT.IMAGE_BMP;
        }
        if (ext.compareToIgnoreCase("jpg") == 0) {
            return SWT.IMAGE_JPEG;
        }
        if (ext.compareToIgnoreCase("jpeg") == 0) {
            return SWT.IMAGE_JPEG;
        }
        if (ext.compareToIgnoreCase("png") == 0)  {
            return SWT.IMAGE_PNG;
        }
        if (ext.compareToIgnoreCase("gif") == 0) {
            return SWT.IMAGE_GIF;
        }
        if (ext.compareToIgnoreCase("tif") == 0) {
            return SWT.IMAGE_TIFF;
        }
        if (ext.compareToIgnoreCase("tiff") == 0) {
            return SWT.IMAGE_TIFF;
        }
        return SWT.IMAGE_BMP;
    }

    @Override
    public void init(IViewPart view) {
    }

    @Override
    public void run(IAction action) {
        if (document == null) return;
        String path = DataDomImpl.getFilePath(document);
        // An item without a file path cannot be matched to a filter, so run stops here.
        if (path == null) return;
        if (path.length() == 0) return;
        ArrayList<Image> imgs = null;
        IFileFilter ff = DataExtractorPlugin.getFilter(path);
        if (ff != null) {
            imgs = ff.getImages();
        }
        Image img = null;
        int imgtype = SWT.IMAGE_BMP;
        ImageListDialog ildlg;
        if (imgs != null && imgs.size() > 0) {
            ildlg = new ImageListDialog(PlatformUI.getWorkbench().
                    getActiveWorkbenchWindow().getShell());
            ildlg.setImages(imgs);
            // The current thumbnail, if any, only preselects a list entry and is disposed right
            // after.
            Image cimg = FrameworkPlugin.getThumbnailImage(
                    DomImpl.getID(document));
            if (cimg != null) {
                ildlg.setSelectedImage(cimg);
                cimg.dispose();
            }
            ildlg.open();
            img = ildlg.getImage();
            // Each image from the filter is released once the dialog closes, skipping any already
            // disposed.
            for (int i = 0; i < imgs.size(); i++) {
                Image im = imgs.get(i);
                if (!im.isDisposed()) {
                    im.dispose();
                }
            }
            // No pick in the dialog leaves the thumbnail unchanged.
            if (img == null) {
                return;
            }
        } else {
            FileDialog fd = new FileDialog(PlatformUI.getWorkbench().
                    getActiveWorkbenchWindow().getShell(), SWT.OPEN);
            fd.setText("Specify image used as thumbnail");
            fd.setFilterExtensions(new String[] {"*.bmp", "*.png", "*.gif",
                    "*.jpg;*.jpeg", "*.tif;*.tiff"});
            fd.setFilterNames(new String[] {"Windows Bitmap(*.bmp)",
                    "PNG(*.png)", "GIF(*.gif)", "JPEG(*.jpg, *.jpeg)",
                    "TIFF(*.tif, *.tiff)"});
            String imgp = fd.open();
            if (imgp == null || imgp.length() == 0) return;
            try {
                img = new Image(PlatformUI.getWorkbench().getDisplay(), imgp);
            } catch (Throwable e) {
                return;
            }
            // Only images loaded from disk get a type from their extension; list picks keep the
            // BMP default set above.
            imgtype = getImageType(FilenameUtils.getExtension(imgp));
        }

        /* set thumbnail image of existing item */
        Image nimg = GraphicUtil.getResizedImage(img, MAXWIDTH, MAXHEIGHT);
        FrameworkPlugin.setThumbnailImage(nimg,
                DomImpl.getID(document), imgtype);
        // Both the resized copy and the source are SWT resources and are released after storing.
        nimg.dispose();
        img.dispose();
    }

    @Override
    public void selectionChanged(IAction action, ISelection selection) {
        IStructuredSelection sel = (IStructuredSelection) selection;
        if (sel == null || sel.size() == 0) {
            document = null;
            return;
        }
        document = (Document) sel.getFirstElement();

        String path = DataDomImpl.getFilePath(document);
        // An empty selection returns earlier and leaves the enabled state as it was.
        if (CCGFileUtils.isImage(path) || CCGFileUtils.isHtml(path) == true) {
            action.setEnabled(false);
        } else {
            action.setEnabled(true);
        }
    }

}
