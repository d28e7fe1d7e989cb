/*
 * Orders DOM documents by DataDomImpl.getFilePath as plain string order, with the sign flipped by
 * the inherited sortorder.
 */
package jp.quadevex.concierge.plugin.registerer.comparator;

import jp.quadevex.concierge.mdocument.DataDomImpl;

import org.w3c.dom.Document;

public class PathComparator extends BaseComparator
{
	public int compare(Object obj1, Object obj2)
	{
		String p1, p2;
		p1 = DataDomImpl.getFilePath((Document) obj1);
		p2 = DataDomImpl.getFilePath((Document) obj2);
		// compareTo may return any magnitude; only its sign matters, and multiplying by -1
		// reverses it.
		return p1.compareTo(p2) * sortorder;
	}
}
