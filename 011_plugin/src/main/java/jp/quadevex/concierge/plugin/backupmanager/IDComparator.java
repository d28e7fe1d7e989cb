/*
 * Orders documents by their numeric ID, ascending when sortorder is 1 and descending when it is
 * -1.
 */
package jp.quadevex.concierge.plugin.backupmanager;

import jp.quadevex.concierge.mdocument.DomImpl;

import org.w3c.dom.Document;

public class IDComparator extends BaseComparator {

	public int compare(Object obj1, Object obj2) {
		
		long id1 = DomImpl.getID((Document)obj1);
		long id2 = DomImpl.getID((Document)obj2);
				
		int ret = (id1 > id2 ? 1 : (id1 < id2 ? -1 : 0));
		return ret * sortorder;
		
	}

}
