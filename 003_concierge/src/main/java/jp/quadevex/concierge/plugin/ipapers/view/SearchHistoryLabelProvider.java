/*
 * Supplies table cell text for search history rows: column 0 shows the search time as a medium
 * date and time in the default locale, other columns get null text, and no column has an image.
 */
package jp.quadevex.concierge.plugin.ipapers.view;

import java.text.DateFormat;
import java.util.Date;

import jp.quadevex.concierge.plugin.ipapers.search.smart.SearchHistory;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * @see jp.quadevex.concierge.plugin.ipapers.search.smart.SearchHistory
 */
public class SearchHistoryLabelProvider extends LabelProvider implements ITableLabelProvider{

	public String getColumnText(Object element, int columnIndex) {
		// Any element other than a SearchHistory makes this cast throw ClassCastException.
		SearchHistory searchHistory = (SearchHistory)element;
		switch(columnIndex){
			case 0 :
				DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
				// Copies the search time's millisecond value into a java.util.Date for DateFormat.
				Date date = new Date(searchHistory.getSearchTime().getTime());
				return df.format(date);
			default:
				return null;
		}
	}

	public Image getColumnImage(Object element, int columnIndex) {
		// we don't have image here.
		return null;
	}
	
}
