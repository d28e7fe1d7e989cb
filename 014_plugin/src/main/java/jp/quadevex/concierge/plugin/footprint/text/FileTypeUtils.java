/*
 * Decides whether a file name has an image extension.
 */
package jp.quadevex.concierge.plugin.footprint.text;

import org.apache.commons.io.FilenameUtils;

public class FileTypeUtils
{
    static public boolean isImage(String filename)
    {
        // The check ignores case: photo.PNG counts. a.jpeg does not, since only gif, jpg, png and
        // bmp are listed, and a name with no extension gives false.
        String ext = FilenameUtils.getExtension(filename);
        if(ext.compareToIgnoreCase("gif")!=0 &&
                ext.compareToIgnoreCase("jpg")!=0 &&
                ext.compareToIgnoreCase("png")!=0 &&
                ext.compareToIgnoreCase("bmp")!=0) return false;
        return true;
    }
}
