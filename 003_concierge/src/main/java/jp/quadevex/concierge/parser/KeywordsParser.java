/*
 * Stores comma-separated keywords as kwd:word elements. addToElement replaces the existing
 * children with one element per non-blank trimmed keyword. getViewForm joins them with a comma and
 * a space and getIndexes returns every word's text, so view text fed back in gives the same words.
 */
package jp.quadevex.concierge.parser;

import java.util.ArrayList;

import jp.quadevex.concierge.util.DataDomImpl;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class KeywordsParser implements ITypeParser {
	private static String NAMESPACE = "http://concierge.quadevex.jp/ns/keywords";

	private static String PREFIX = "kwd";

	private static String TAGNAME = "word";

	private static String DELIMITER = ",";

	public String getParserNS() {
		return NAMESPACE;
	}

	public String getParserNSPrefix() {
		return PREFIX;
	}

	public String getViewForm(Element data) {
		ArrayList in = DataDomImpl.getElements(data, TAGNAME, PREFIX);
		String out = "";
		for (int i = 0; i < in.size(); i++) {
			Element e = (Element) in.get(i);
			if (i == 0) {
				out = DataDomImpl.getElementText(e);
			} else {
				out += ", " + DataDomImpl.getElementText(e);
			}
		}
		return out;
	}

	public ArrayList getIndexes(Element data) {
		ArrayList in = DataDomImpl.getElements(data, TAGNAME, PREFIX);
		ArrayList out = new ArrayList();
		for (int i = 0; i < in.size(); i++) {
			Element e = (Element) in.get(i);
			out.add(DataDomImpl.getElementText(e));
		}
		return out;
	}

	public void addToElement(Element data, String str) {
		// Null leaves the element unchanged, but an empty or all-blank string removes every child
		// and adds none.
		if ( str == null ){
			return;
		}
		String[] words = str.split(DELIMITER);

		DataDomImpl.removeChildElements(data);

		for (int i = 0; i < words.length; i++) {
			// Blank entries, such as the middle one in "a,,b", are skipped, and the kept words are
			// trimmed.
			if (words[i].trim().length() > 0) {
				Element e = DataDomImpl.appendElement(data, TAGNAME, PREFIX);
				DataDomImpl.setElementText(e, words[i].trim());
			}
		}
	}

	public Document getScheme() {
		Document doc = DataDomImpl.createDocument("scheme", false);
		DataDomImpl.appendElement(doc, TAGNAME, PREFIX);
		return doc;
	}
}
