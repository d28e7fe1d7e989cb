/*
 * Maps a data element's single "address" child, under the url prefix, to a string for display,
 * indexing and storage. Reads take the first address only. A write replaces every child with one
 * address holding the trimmed value.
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

	public UrlParser() {
	}

	public String getParserNS() {
		return NAMESPACE;
	}

	public String getParserNSPrefix() {
		return PREFIX;
	}

	/**
	 * Returns "" when no address child exists.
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
		// Only null is rejected. An empty or blank value still removes the existing children and
		// writes an empty address.
		if (value == null)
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
