/*
 * Orders Document rows by their last modified time in order of the long value, reversed when
 * sortorder is -1.
 */
package jp.quadevex.concierge.plugin.tabulator.comparator;

import jp.quadevex.concierge.mdocument.DomImpl;

import org.w3c.dom.Document;

public class LastModComparator extends BaseComparator {
	public int compare(Object obj1, Object obj2) {
		Document doc1 = (Document) obj1;
		Document doc2 = (Document) obj2;

		long time1 = DomImpl.getLastModifiedTime(doc1);
		long time2 = DomImpl.getLastModifiedTime(doc2);		
		
		// Gives a plain -1, 0 or 1. For example, 9 against 5 gives 1, and subtracting two longs
		// could overflow an int.
		int ret = time1 > time2 ? 1 : (time1 < time2) ? -1 : 0;		
		
		return ret * sortorder;
	}	
}
