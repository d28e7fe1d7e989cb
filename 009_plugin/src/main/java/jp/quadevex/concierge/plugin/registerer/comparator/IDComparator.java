/*
 * Orders DOM documents by the long ID that DomImpl.getID reads, reversed when the inherited
 * sortorder is -1.
 */
package jp.quadevex.concierge.plugin.registerer.comparator;

import jp.quadevex.concierge.mdocument.DomImpl;

import org.w3c.dom.Document;

public class IDComparator extends BaseComparator
{
	public int compare(Object obj1, Object obj2)
	{
		long id1, id2;
		id1 = DomImpl.getID((Document) obj1);
		id2 = DomImpl.getID((Document) obj2);
		// A three-way test rather than subtracting the longs, so the result is exactly -1, 0 or 1
		// and cannot overflow an int.
		int ret = (id1 > id2 ? 1 : id1 < id2 ? -1 : 0);
		return ret * sortorder;
	}
}
