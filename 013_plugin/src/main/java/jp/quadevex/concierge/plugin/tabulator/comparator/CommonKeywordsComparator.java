/*
 * Orders Document rows by their keywords text using String.compareTo, and multiplies the result by
 * sortorder so that -1 reverses the order.
 */
package jp.quadevex.concierge.plugin.tabulator.comparator;

import jp.quadevex.concierge.mdocument.DataDomImpl;

import org.w3c.dom.Document;

public class CommonKeywordsComparator extends BaseComparator {

	public int compare(Object obj1, Object obj2) {
		Document doc1 = (Document) obj1;
		Document doc2 = (Document) obj2;

		String s1 = DataDomImpl.getKeywords(doc1);
		String s2 = DataDomImpl.getKeywords(doc2);
		
		return s1.compareTo(s2) * sortorder;					
	}	
}
