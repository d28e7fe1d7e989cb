/*
 * Holds an HTML page as head and body elements inside a data element. Content is written through
 * setHTMLNode rather than addToElement, which does nothing. getHTMLNode reads a part back,
 * getViewForm shows the text of the body, and getIndexes returns null instead of a list.
 */
package jp.quadevex.concierge.parser;

import java.util.ArrayList;

import jp.quadevex.concierge.util.DomImpl;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class HTMLDocumentParser implements ITypeParser {
	private static final String PARSERNS = "http://concierge.quadevex.jp/ns/htmldocument";

	private static final String PARSERNSPREFIX = "htdoc";

	private static final String HEADTAGNAME = "head";

	private static final String BODYTAGNAME = "body";

	public String getParserNS() {
		return PARSERNS;
	}

	public String getParserNSPrefix() {
		return PARSERNSPREFIX;
	}

	public String getViewForm(Element data) {
		// Only the first body element counts; with none the view is empty.
		ArrayList list = DomImpl.getElements(data, BODYTAGNAME);
		if (list.size() == 0)
			return "";
		Element e = (Element) list.get(0);
		return DomImpl.getAllText(e);
	}

	public ArrayList getIndexes(Element data) {
		return null;
	}

	public void addToElement(Element data, String str) {

	}

	public Document getScheme() {
		Document doc = DomImpl.createDocument("scheme", false);
		DomImpl.appendElement(doc.getDocumentElement(), HEADTAGNAME);
		DomImpl.appendElement(doc.getDocumentElement(), BODYTAGNAME);
		return doc;
	}

	public void setHTMLNode(Element data, Element child) {
		String nodename = child.getNodeName();
		if (nodename.compareTo(HEADTAGNAME) == 0
				|| nodename.compareTo(BODYTAGNAME) == 0) {
			// Any existing element of the same name is removed, then a deep copy imported into
			// data's document is appended, because DOM refuses a node owned by another document.
			// Names other than head and body are ignored.
			ArrayList elems = DomImpl.getElements(data, nodename);
			for (int i = 0; i < elems.size(); i++) {
				data.removeChild((Element) elems.get(i));
			}
			data.appendChild(data.getOwnerDocument().importNode(child, true));
		}
	}

	public Element getHTMLNode(Element data, String nodename) {
		// Names other than head and body, or a part that is not present, give null.
		if (nodename.compareTo(HEADTAGNAME) == 0
				|| nodename.compareTo(BODYTAGNAME) == 0) {
			ArrayList elems = DomImpl.getElements(data, nodename);
			if (elems.size() > 0)
				return (Element) elems.get(0);
			return null;
		}
		return null;
	}
}
