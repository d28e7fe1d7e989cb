/*
 * Maps a data element's single "body" text child, under the text prefix, to a string for display,
 * indexing and storage. Reads use only the first body. A write replaces all children with one body
 * holding the trimmed value.
 */
package jp.quadevex.concierge.parser;

import java.util.ArrayList;

import jp.quadevex.concierge.util.DataDomImpl;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TextParser implements ITypeParser {
	private static String NAMESPACE = "http://concierge.quadevex.jp/ns/text";
	private static String PREFIX = "txt";
	private static String TAGNAME = "body";

	public TextParser() {
	}

	public String getParserNS() {
		return NAMESPACE;
	}

	public String getParserNSPrefix() {
		return PREFIX;
	}

	/**
	 * Only the first body is read, and later ones are ignored; with none the result is "".
	 */
	public String getViewForm(Element e_data, Element e_type) {
		ArrayList in = DataDomImpl.getElements(e_data, TAGNAME, PREFIX);
		String out = "";
		if (in.size() > 0) {
			Element e = (Element) in.get(0);
			out = DataDomImpl.getElementText(e);
		}
		return out;
	}

	/**
	 * The result has at most one entry, and it may be "" if the first body is empty.
	 */
	public ArrayList getIndexes(Element e_data) {
		ArrayList in = DataDomImpl.getElements(e_data, TAGNAME,
				PREFIX);
		ArrayList out = new ArrayList();
		if (in.size() > 0) {
			Element e = (Element) in.get(0);
			out.add(DataDomImpl.getElementText(e));
		}
		return out;
	}

	public void addToElement(Element e_data, Element e_type, String value) {
		// Only null or "" is rejected here. A value of "  " passes, clears the children and stores
		// an empty body after trimming.
		if (value == null || value.length() == 0)
			return;
		DataDomImpl.removeChildElements(e_data);
		Element e = DataDomImpl.appendElement(e_data, TAGNAME, PREFIX);
		DataDomImpl.setElementText(e, value.trim());
	}

	public Document getScheme() {
		Document doc = DataDomImpl.createDocument("scheme", false);
		DataDomImpl.appendElement(doc, TAGNAME, PREFIX);
		return doc;
	}
}
