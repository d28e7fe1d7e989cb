/*
 * Supplies the text and icon for each column of the article table, reading the fields of each
 * ArticleInfo row.
 */
package jp.quadevex.concierge.plugin.ipapers.view;

import jp.quadevex.concierge.plugin.IPapersPlugin;
import jp.quadevex.concierge.plugin.ipapers.ArticleInfo;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

public class ArticleSeekerInfoLabelProvider extends LabelProvider implements ITableLabelProvider{

  /**
   * Column 0 has no text, and columns 1 to 10 follow the header order set by ResultView; the count
   * and the score are numbers, turned into strings by joining them with an empty string.
   */
  public String getColumnText(Object element, int columnIndex) {
    ArticleInfo info = (ArticleInfo)element;
    switch(columnIndex){
    case 1:
        return info.getAuthor();    		
    case 2:
        return info.getTitle();
    case 3:
        return info.getJournal();    		
    case 4:
        return info.getVolume();    		
    case 5:
        return info.getYear();    		
    case 6:
        return info.getIssue();
    case 7:
        return info.getPages();    		
    case 8:
        return info.getCount()+"";
    case 9:
        return info.getID();
    case 10:
        return info.getScore()+"";    		
    default:
        return null;
    }
  }

  /**
   * Only column 0 gets an icon, looked up in the plugin image registry by the article's flag.
   */
  public Image getColumnImage(Object element, int columnIndex) {
      ArticleInfo info = (ArticleInfo)element;
      switch (columnIndex){
      case 0:
         // flag: 0 = not read, 1 = read, 2 = imported to Concierge, 4 = local PDF file
         switch(info.getFlag()){
         case 0:
            return IPapersPlugin.getDefault().getImageRegistry().get("unread");
         case 1:
            // Read articles show no icon.
            return null;
         case 2:
            return IPapersPlugin.getDefault().getImageRegistry().get("concierge");
         case 4:
            return IPapersPlugin.getDefault().getImageRegistry().get("icon_pdf16");
         }
      // Any flag not listed above, such as 3, ends up here and gets no icon.
      default:
         return null;
      }
  }
}
