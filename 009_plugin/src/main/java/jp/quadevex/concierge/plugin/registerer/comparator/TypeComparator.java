/*
 * Orders DOM documents by the string DataDomImpl.getAllTypes returns, with the sign flipped by the
 * inherited sortorder.
 */
package jp.quadevex.concierge.plugin.registerer.comparator;

import jp.quadevex.concierge.mdocument.DataDomImpl;

import org.w3c.dom.Document;

public class TypeComparator extends BaseComparator
{
	public int compare(Object obj1, Object obj2)
	{
		String t1, t2;
		t1 = DataDomImpl.getAllTypes((Document) obj1);
		t2 = DataDomImpl.getAllTypes((Document) obj2);
		// Only the sign of the product matters, so multiplying by -1 turns ascending order into
		// descending.
		return t1.compareTo(t2) * sortorder;
	}
}
