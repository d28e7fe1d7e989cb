/*
 * Orders documents by their linked file path, lexicographically by String.compareTo, so "/a/b"
 * comes before "/a/c".
 */
package jp.quadevex.concierge.plugin.backupmanager;

import jp.quadevex.concierge.mdocument.DataDomImpl;

import org.w3c.dom.Document;

public class PathComparator extends BaseComparator {

	public int compare(Object obj1, Object obj2) {
		
		String p1 = DataDomImpl.getFilePath((Document)obj1);
		String p2 = DataDomImpl.getFilePath((Document)obj2);
		
		return p1.compareTo(p2) * sortorder;
		
	}

}
