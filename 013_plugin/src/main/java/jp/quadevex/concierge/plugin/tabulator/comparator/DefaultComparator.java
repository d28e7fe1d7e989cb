/*
 * Orders Document rows by the field that the column shows. The column's data supplies the parser,
 * an element whose owner document names the type, and an optional sort type. The header text names
 * the field that is looked up in each document.
 */
package jp.quadevex.concierge.plugin.tabulator.comparator;

import jp.quadevex.concierge.mdocument.DataDomImpl;
import jp.quadevex.concierge.mdocument.TypeDomImpl;
import jp.quadevex.concierge.parser.ITypeParser;
import jp.quadevex.concierge.plugin.tabulator.TabulatorConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DefaultComparator extends BaseComparator {
	public int compare(Object obj1, Object obj2) {
		// setColumn must be called first, because every comparison reads the parser and the type
		// from tablecolumn.
		ITypeParser parser = (ITypeParser) tablecolumn.getData("parser");
		
		Document typedoc = ((Element) tablecolumn.getData("element")).getOwnerDocument();
		String type = TypeDomImpl.getTypeName(typedoc);
		String title = tablecolumn.getText();

		Document document1 = (Document) obj1;
		Document document2 = (Document) obj2;

		Element delem1 = DataDomImpl.getElement(document1, title, type);
		Element delem2 = DataDomImpl.getElement(document2, title, type);
		
		String str1 = parser.getSingleText(delem1);
		String str2 = parser.getSingleText(delem2);
		
		Integer sorttype = (Integer) tablecolumn.getData("sorttype");
		// A missing sorttype or STRTYPE compares text. Any other value parses both texts as Long,
		// so "10" sorts after "9" rather than before it.
		if (sorttype == null || sorttype == TabulatorConstants.STRTYPE) {
			//string type
			return str1.compareTo(str2) * sortorder;
		}
		else {
			return Long.valueOf(str1).compareTo(Long.valueOf(str2)) * sortorder;
		}
	}
}
