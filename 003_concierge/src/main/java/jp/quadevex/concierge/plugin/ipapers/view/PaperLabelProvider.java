/*
 * Supplies table cell text and icons for Paper rows. Column 0 shows only an icon chosen by the
 * paper's flag, columns 1 to 9 show paper details and the id, and column 10 is blank.
 */
package jp.quadevex.concierge.plugin.ipapers.view;

import jp.quadevex.concierge.plugin.IPapersPlugin;
import jp.quadevex.concierge.plugin.ipapers.CannotGetPaperInfoException;
import jp.quadevex.concierge.plugin.ipapers.Paper;
import jp.quadevex.concierge.plugin.ipapers.PaperInfo;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

public class PaperLabelProvider extends LabelProvider implements ITableLabelProvider {

	public String getColumnText(Object element, int columnIndex) {
		Paper info = null;
		try{
			info = (Paper)element;
			// A CannotGetPaperInfoException from getPaperInfo is logged and the cell gets no text;
			// an element that is not a Paper throws ClassCastException, which is not caught here.
			switch(columnIndex){
			case 0:
				return null;
			case 1:
				return info.getPaperInfo().getAuthor();  
			case 2:
				return info.getPaperInfo().getTitle();
			case 3:
				return info.getPaperInfo().getJournal();
			case 4:
				return info.getPaperInfo().getVolume();
			case 5:
				return info.getPaperInfo().getYear();
			case 6:	
				return info.getPaperInfo().getIssue();
			case 7:
				return info.getPaperInfo().getPages();
			case 8:
				return (new StringBuffer()).append(info.getPaperInfo().getCount()).toString();
			case 9:
				// Only this column reads the Paper directly rather than its paper info.
				return info.getId();
			case 10:
				return "";
			default:
				return null;
			}
		} catch (CannotGetPaperInfoException e){
			IPapersPlugin.log.error(e.getMessage());
			return null;
		}
	}
	
	public Image getColumnImage(Object element, int columnIndex) {
		PaperInfo info = null;
		try{
			// Info is fetched for every column, even though only column 0 gets an icon.
			info = ((Paper)element).getPaperInfo();
			Image image;
			switch(columnIndex){
			case 0:
				// icon by paper flag
				switch(info.getFlag()){
				case Paper.ARTICLE_UNREAD:
					image = IPapersPlugin.getDefault().getImageRegistry().get("unread");
					break;
				case Paper.ARTICLE_CONCIERGE:
					image = IPapersPlugin.getDefault().getImageRegistry().get("concierge");
					break;
				case Paper.ARTICLE_PDF:
					image = IPapersPlugin.getDefault().getImageRegistry().get("icon_pdf16");
					break;
				default:
					image = null;
				}
				return image;
			default:
				return null;
			}
		} catch (CannotGetPaperInfoException e){
			IPapersPlugin.log.error(e.getMessage());
			return null;
		}		
	}

}
