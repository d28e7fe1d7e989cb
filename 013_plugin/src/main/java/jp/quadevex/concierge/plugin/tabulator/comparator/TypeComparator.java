/*
 * Orders Document rows by each document's whole types string from DataDomImpl. It ignores the
 * column data that DefaultComparator reads.
 */
package jp.quadevex.concierge.plugin.tabulator.comparator;

import jp.quadevex.concierge.mdocument.DataDomImpl;

import org.w3c.dom.Document;

public class TypeComparator extends DefaultComparator {

	public int compare(Object obj1, Object obj2) {
		Document d1 = (Document) obj1;
		Document d2 = (Document) obj2;
		
		//AllTypeに対応
		//つまり，types="strtype;;number"などでもいいようにする
		
		//アイテムごとにtypesタグを見てソートしてあげる
		String td1 = DataDomImpl.getAllTypes(d1);		
		String td2 = DataDomImpl.getAllTypes(d2);		
		
		// A types string such as "strtype;;number" is compared as one string.
		return td1.compareTo(td2) * sortorder;
	}

}
