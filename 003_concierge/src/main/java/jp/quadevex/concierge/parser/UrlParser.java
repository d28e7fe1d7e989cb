/*
 * Stores a URL as one url:address element under a data element. addToElement replaces all children
 * with an address holding the trimmed text, while getViewForm and getIndexes read back only the
 * first address. getScheme returns a template holding one empty address.
 */
package jp.quadevex.concierge.parser;

import java.util.ArrayList;

import jp.quadevex.concierge.util.DataDomImpl;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class UrlParser implements ITypeParser {

	private static String NAMESPACE = "http://concierge.quadevex.jp/ns/url";
	private static String PREFIX = "url";
	private static String TAGNAME = "address";

	public String getParserNS()
	{
		return NAMESPACE;
	}
	
	public String getParserNSPrefix()
	{
		return PREFIX;
	}

	public String getViewForm(Element data)
	{
		ArrayList elements = DataDomImpl.getElements(data, TAGNAME, PREFIX);
		String result = "";
		if (elements.size() > 0) {
			Element e = (Element) elements.get(0);
			result = DataDomImpl.getElementText(e);
		}
		return result;
	}

	public ArrayList getIndexes(Element data)
	{
		ArrayList elements = DataDomImpl.getElements(data, TAGNAME, PREFIX);
		ArrayList result = new ArrayList();
		// There is at most one index, the first address text, even when it is empty.
		if (elements.size() > 0) {
			Element e = (Element) elements.get(0);
			result.add(DataDomImpl.getElementText(e));
		}
		return result;
	}

	public void addToElement(Element data, String text)
	{
		// Only null is rejected, so an empty or blank string still clears data and writes an empty
		// address.
		if( text == null )
			return;
		DataDomImpl.removeChildElements(data);
		Element e = DataDomImpl.appendElement( data, TAGNAME, PREFIX );
		DataDomImpl.setElementText( e, text.trim() );
	}

	public Document getScheme()
	{
        Document doc = DataDomImpl.createDocument( "scheme", false );
        DataDomImpl.appendElement( doc, TAGNAME, PREFIX );
		return doc;
	}

}
