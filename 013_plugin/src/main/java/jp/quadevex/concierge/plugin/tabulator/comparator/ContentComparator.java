/*
 * Orders Document rows by the full text that DomImpl.getAllText gathers, compared as strings and
 * multiplied by sortorder.
 */
package jp.quadevex.concierge.plugin.tabulator.comparator;

import jp.quadevex.concierge.mdocument.DomImpl;

import org.w3c.dom.Document;

public class ContentComparator extends BaseComparator {

	public int compare(Object obj1, Object obj2) {
		Document doc1 = (Document) obj1;
		Document doc2 = (Document) obj2;

		String c1 = DomImpl.getAllText(doc1);
		String c2 = DomImpl.getAllText(doc2);
		
		return c1.compareTo(c2) * sortorder;		
	}
}
