/*
 * Orders Document rows by their title text using String.compareTo, and multiplies the result by
 * sortorder so that -1 reverses the order.
 */
package jp.quadevex.concierge.plugin.tabulator.comparator;

import jp.quadevex.concierge.mdocument.DataDomImpl;

import org.w3c.dom.Document;

public class CommonTitleComparator extends BaseComparator {

	public int compare(Object obj1, Object obj2) {
		Document doc1 = (Document) obj1;
		Document doc2 = (Document) obj2;

		String s1 = DataDomImpl.getTitle(doc1);
		String s2 = DataDomImpl.getTitle(doc2);
		
		return s1.compareTo(s2) * sortorder;				
	}	
}
