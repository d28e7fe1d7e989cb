/*
 * Labels search history rows, showing the time of each search in the first column and nothing in
 * the others.
 */
package jp.quadevex.concierge.plugin.ipapers.view;

import java.text.DateFormat;
import java.util.Date;

import jp.quadevex.concierge.plugin.ipapers.SearchHistory;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

public class SearchHistoryLabelProvider extends LabelProvider
		implements ITableLabelProvider {

	public String getColumnText(Object element, int columnIndex) {
		SearchHistory history = (SearchHistory)element;
		switch (columnIndex){
		case 0:
			// Medium date and time style in the default locale; a new format is built on each
			// call.
			DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
			// The value from getTime() on the search time is passed to a new Date for formatting.
			Date date = new Date(history.getSearchTime().getTime());
			return df.format(date);
		default:
			return null;
		}
	}

	public Image getColumnImage(Object element, int columnIndex) {
		return null;
	}

}
