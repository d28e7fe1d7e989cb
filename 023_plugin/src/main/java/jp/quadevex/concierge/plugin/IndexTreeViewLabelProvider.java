package jp.quadevex.concierge.plugin;

import jp.quadevex.xoonips.XooNIpsIndex;

import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

/** 
 * It is class which provides Index Tree label.
 */
public class IndexTreeViewLabelProvider extends LabelProvider {
	
    public IndexTreeViewLabelProvider() {
        super();
    }
	
    /**
     * This method returns text of the indicated element.
     * 
     * @param element Text to get element 
     * @return Text value
     */
    public String getText(final Object element) {
        if (element instanceof XooNIpsIndex) {
            XooNIpsIndex xnpIndex = (XooNIpsIndex) element;
            // Indexes show their index string. Any other element falls back to toString, so it
            // must not be null.
            return xnpIndex.getIndexString();
        }
        return element.toString();
    }

    /**
     * This method returns image of the indicated element.
     * 
     * @param element Image to get element 
     * @return folder image
     */
    public Image getImage(final Object element) {
        // Every element gets the same folder image. Shared workbench images belong to the
        // workbench and must not be disposed here.
        return PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_FOLDER);
    }
}
