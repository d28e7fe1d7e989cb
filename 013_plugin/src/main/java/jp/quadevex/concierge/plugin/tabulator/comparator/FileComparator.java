/*
 * Orders Document rows by file name, or by full path when fullpath is set, compared as strings and
 * multiplied by sortorder.
 */
package jp.quadevex.concierge.plugin.tabulator.comparator;

import jp.quadevex.concierge.mdocument.DataDomImpl;

import org.w3c.dom.Document;

public class FileComparator extends BaseComparator {
	/**
	 * When this is false, only the file name is compared; when it is true, the full path from
	 * DataDomImpl is compared.
	 */
	public boolean fullpath = false;

	public int compare(Object obj1, Object obj2) {
		Document doc1 = (Document) obj1;
		Document doc2 = (Document) obj2;

		String p1 = fullpath ? DataDomImpl.getFilePath(doc1) : DataDomImpl.getFileName(doc1);
		String p2 = fullpath ? DataDomImpl.getFilePath(doc2) : DataDomImpl.getFileName(doc2);
		
		// A missing name or path becomes the empty string, so those rows come first in ascending
		// order.
		if (p1 == null) {
			p1 = "";
		}
		if (p2 == null) {
			p2 = "";
		}
		
		return p1.compareTo(p2) * sortorder;
	}
}
