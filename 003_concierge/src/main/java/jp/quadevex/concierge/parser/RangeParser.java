/*
 * Stores a range value as range:body elements under a data element and reads it back. getViewForm
 * joins every body's text with commas, getIndexes lists the body texts that are not empty, and
 * addToElement replaces all children with one trimmed body. getScheme returns a template holding
 * one empty body.
 */
package jp.quadevex.concierge.parser;

import java.util.ArrayList;

import jp.quadevex.concierge.util.DataDomImpl;
import jp.quadevex.concierge.util.DomImpl;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class RangeParser implements ITypeParser {

	private static final String PARSERNS = "http://concierge.quadevex.jp/ns/range";
	private static final String PARSERNSPREFIX = "range";
	private static final String ELEMENTTAGNAME = "body";
	
	public String getParserNS()
	{
		return PARSERNS;
	}

	public String getParserNSPrefix()
	{
		return PARSERNSPREFIX;
	}

	public String getViewForm(Element data)
	{
		// For bodies "1", "", "9" the view form is "1,,9"; with no bodies the result is an empty
		// string.
		ArrayList elems = DataDomImpl.getElements( data, ELEMENTTAGNAME, PARSERNSPREFIX);
		String result = "";
		for( int i=0; i<elems.size(); i++ ) {
			if( i>0 ){
				result += ",";
			}
			Element e = (Element) elems.get(i);
			result += DomImpl.getElementText( e );
		}
		return result;
	}

	public ArrayList getIndexes(Element data)
	{
		ArrayList indexes = new ArrayList();
		ArrayList elems = DomImpl.getElements( data, ELEMENTTAGNAME, PARSERNSPREFIX);
		for( int i=0; i<elems.size(); i++ ) {
			Element e = (Element)elems.get(i);
			String text = DomImpl.getElementText(e);
			if( text.length()>0 )
				indexes.add(text);
		}
		return indexes;
	}

	public void addToElement(Element data, String text)
	{
		// The check runs after trimming, so blank input leaves data and its old children
		// unchanged.
		if( text==null || text.trim().length()<=0 )
			return;
		DomImpl.removeChildElements(data);
		Element elem = DomImpl.appendElement(data, ELEMENTTAGNAME, PARSERNSPREFIX);
		DomImpl.setElementText( elem, text.trim() );
	}

	public Document getScheme()
	{
        Document doc = DomImpl.createDocument( "scheme", false );
        DomImpl.appendElement( doc, ELEMENTTAGNAME, PARSERNSPREFIX );
		return doc;
	}

}
