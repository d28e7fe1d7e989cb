/*
 * Stores a log as a sequence of log:comment elements, each with a date and a body. addToElement
 * cuts the input at DELIMITER and uses parse to pull a leading bracketed date from each entry.
 * getViewForm renders the entries back as [date](body) joined by slashes, and getIndexes returns
 * null.
 */
package jp.quadevex.concierge.parser;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Hashtable;

import jp.quadevex.concierge.util.DataDomImpl;
import jp.quadevex.concierge.util.DomImpl;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class LogParser implements ITypeParser {
	private static final String PARSERNS = "http://concierge.quadevex.jp/ns/log";

	private static final String PARSERNSPREFIX = "log";

	private static final String ELEMENTTAGNAME = "comment";

	private static final String DATETAGNAME = "date";

	private static final String BODYTAGNAME = "body";
	
	public static final String DELIMITER = "\n\t\t\t\t\n";
	
	public static final String LS = "\r";
	
	/**
	 * A date is taken only when the trimmed entry starts with "[", the first "]" lies at least
	 * seven characters later, and the bracketed text parses with the default short date-time
	 * DateFormat. The parse only checks the text; the original text is what gets stored. The body
	 * is everything after "]", untrimmed, so "[d] note" gives the body " note". A missing "]"
	 * yields -1 and falls to the fallback, where the date is empty and the whole trimmed entry is
	 * the body.
	 */
	private Hashtable parse(String str) {
		Hashtable vals = new Hashtable();

		str = str.trim();
		int fbpos = str.indexOf("[");
		int lbpos = str.indexOf("]");

		if (fbpos != 0 || lbpos - fbpos < 7) {
			vals.put("date", "");
			vals.put("body", str);
			return vals;
		}
		try {
			String datestr = str.substring(fbpos + 1, lbpos);
			DateFormat df = DateFormat.getInstance();
			df.parse(datestr);
			vals.put("date", datestr);
			vals
					.put(
							"body",
							(lbpos + 1 == str.length()) ? "" : str
									.substring(lbpos + 1));
		} catch (Exception e) {
			vals.put("date", "");
			vals.put("body", str);
		}
		return vals;
	}

	public String getParserNS() {
		return PARSERNS;
	}

	public String getParserNSPrefix() {
		return PARSERNSPREFIX;
	}

	public String getViewForm(Element data) {
		String str = "";
		ArrayList elems = DomImpl.getElements(data, ELEMENTTAGNAME,
				PARSERNSPREFIX);
		
		for (int i = 0; i < elems.size(); i++) {
			Element e = (Element) elems.get(i);
			if (str.length() > 0) {
				str += " / ";
			}
			ArrayList dates = DataDomImpl.getElements(e, DATETAGNAME,
					PARSERNSPREFIX);
			if (dates.size() > 0) {
				str += "["
						+ DataDomImpl.getElementText((Element) dates.get(0))
						+ "]";
			} else {
				// An entry with no date element shows as "[unknown date]", while an empty stored
				// date shows as "[]".
				str += "[unknown date]";
			}
			ArrayList comments = DataDomImpl.getElements(e, BODYTAGNAME,
					PARSERNSPREFIX);
			if (comments.size() > 0) {
				str += "("
						+ DataDomImpl.getElementText((Element) comments.get(0));
				str += ")";
			}
		}
		return str;
	}

	public ArrayList getIndexes(Element data) {
		return null;
	}

	public void addToElement(Element elem, String str) {
		// Null or empty input keeps the existing entries; any other input replaces them all, with
		// one comment for each delimited piece.
		if ( str == null || str.length() == 0){
			return;
		}
		DomImpl.removeChildElements(elem);
		
		String[] comments = str.split(DELIMITER);

		for (int i = 0; i < comments.length; i++) {
			Hashtable v = parse(comments[i]);

			Element e = DomImpl.appendElement(elem, ELEMENTTAGNAME,
					PARSERNSPREFIX);
			Element de = DomImpl.appendElement(e, DATETAGNAME, PARSERNSPREFIX);
			DomImpl.setElementText(de, (String) v.get("date"));
			Element ce = DomImpl.appendElement(e, BODYTAGNAME, PARSERNSPREFIX);
			DomImpl.setElementText(ce, (String) v.get("body"));
		}
	}

	public Document getScheme() {
		Document doc = DomImpl.createDocument("scheme", false);
		Element e = DomImpl.appendElement(doc, ELEMENTTAGNAME, PARSERNSPREFIX);
		DomImpl.appendElement(e, DATETAGNAME, PARSERNSPREFIX);
		DomImpl.appendElement(e, BODYTAGNAME, PARSERNSPREFIX);
		return doc;
	}
}
