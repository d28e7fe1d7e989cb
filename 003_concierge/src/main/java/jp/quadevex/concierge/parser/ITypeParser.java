/*
 * Contract for a field type with its own XML namespace and prefix that converts between entry text
 * and a data element.
 */
package jp.quadevex.concierge.parser;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public interface ITypeParser {
	public String getParserNS();

	public String getParserNSPrefix();

	public String getViewForm(Element data);

	public ArrayList getIndexes(Element data);

	public void addToElement(Element data, String str);

	public Document getScheme();
}
