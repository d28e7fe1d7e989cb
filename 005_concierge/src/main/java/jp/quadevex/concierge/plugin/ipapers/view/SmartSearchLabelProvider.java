/*
 * Supplies the text for a three-column table of SmartSearch rows: column 0 shows the name, 1 the
 * search time as a string, 2 the period, and no column has an image.
 */
package jp.quadevex.concierge.plugin.ipapers.view;

import jp.quadevex.concierge.plugin.ipapers.search.smart.SmartSearch;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

public class SmartSearchLabelProvider extends LabelProvider implements
		ITableLabelProvider {

	public String getColumnText(Object element, int columnIndex) {
		// Every row element must be a SmartSearch, or this cast throws ClassCastException.
		SmartSearch search = (SmartSearch)element;
		
		switch(columnIndex){
		case 0: return search.getName();//name
		case 1: return search.getSearchTime().toString();//SmartTime
		case 2: return search.getPeriod();//period
		default: return null;	
		
		}

	}

	public Image getColumnImage(Object element, int columnIndex) {
		return null;
	}

}
