/*
 * Maps a comma-separated list of author names to auth:author elements and back. addToElement
 * splits the list, uses parse to turn each name into preposition, lastname, middlename and
 * firstname children, and replaces the existing authors. getViewForm joins them again as readable
 * text, and getIndexes yields lastname-firstname strings. getScheme returns an empty template with
 * the same child order.
 */
package jp.quadevex.concierge.parser;

import java.util.ArrayList;
import java.util.Hashtable;

import jp.quadevex.concierge.util.DataDomImpl;
import jp.quadevex.concierge.util.DomImpl;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class AuthorsParser implements ITypeParser {
	private static final String NAMESPACE = "http://concierge.quadevex.jp/ns/authors";

	private static final String PREFIX = "auth";

	private static final String TAGNAME = "author";

	/**
	 * Splits on spaces and drops empty tokens; the last token becomes firstname and all earlier
	 * ones the lastname, so "van der Berg Jan" gives lastname "van der Berg" and firstname "Jan".
	 * A single token fills only lastname, no tokens leave both empty, and preposition and
	 * middlename are always empty.
	 */
	private Hashtable parse(String name) {
		ArrayList vl = new ArrayList();
		String[] vals = name.split(" ");
		for (int i = 0; i < vals.length; i++) {
			String val = vals[i].trim();
			if (val.length() > 0) {
				vl.add(val);
			}
		}
		String lastname = "";
		if (vl.size() >= 2) {
			for (int i = 0; i < vl.size() - 1; i++) {
				if (i != 0) {
					lastname += " ";
				}
				lastname += (String) vl.get(i);
			}
		} else if (vl.size() == 1) {
			lastname = (String) vl.get(0);
		}
		Hashtable ht = new Hashtable();
		ht.put("lastname", lastname);
		ht.put("firstname", vl.size() > 1 ? vl.get(vl.size() - 1) : "");
		ht.put("preposition", "");
		ht.put("middlename", "");
		return ht;
	}

	public String getParserNS() {
		return NAMESPACE;
	}

	public String getParserNSPrefix() {
		return PREFIX;
	}

	public String getViewForm(Element elem) {
		String str = "";

		ArrayList elems = DomImpl.getElements(elem, "auth:author");
		for (int i = 0; i < elems.size(); i++) {
			Element e = (Element) elems.get(i);
			ArrayList fnl = DomImpl.getElements(e, "firstname",
					PREFIX);
			String firstname = (fnl.size() > 0) ? DomImpl
					.getElementText((Element) fnl.get(0))
					: "";
			ArrayList mnl = DomImpl.getElements(e, "middlename",
					PREFIX);
			String middlename = (mnl.size() > 0) ? DomImpl
					.getElementText((Element) mnl.get(0)) : "";

			ArrayList lnl = DomImpl.getElements(e, "lastname", PREFIX);
			String lastname = (lnl.size() > 0) ? DomImpl
					.getElementText((Element) lnl.get(0)) : "";
			ArrayList pnl = DomImpl.getElements(e, "preposition",
					PREFIX);
			String preposition = (pnl.size() > 0) ? DomImpl
					.getElementText((Element) pnl.get(0)) : "";

			// Parts are joined in the order preposition, lastname, middlename, firstname, skipping
			// empty ones, so lastname "Berg" and firstname "Jan" show as "Berg Jan".
			String name = "";
			if (preposition.length() > 0) {
				name += preposition;
			}
			if (lastname.length() > 0) {
				if (name.length() > 0) {
					name += " ";
				}
				name += lastname;
			}
			if (middlename.length() > 0) {
				if (name.length() > 0) {
					name += " ";
				}
				name += middlename;
			}
			if (firstname.length() > 0) {
				if (name.length() > 0) {
					name += " ";
				}
				name += firstname;
			}

			// An author with no name parts adds nothing, and no separator is added before the
			// first non-empty name.
			if (str.length() > 0 && name.length() > 0) {
				str += ", ";
			}
			str += name;
		}
		return str;
	}

	public void addToElement(Element elem, String str) {
		// Each comma-separated value becomes one author; an empty string still splits into one
		// empty value, producing an author whose four parts are all empty.
		String[] vals = str.split(",");

		ArrayList elems = DataDomImpl.getElements(elem, TAGNAME,
		        PREFIX);
		// Existing authors are removed first, so the call replaces the list rather than appending
		// to it.
		for (int i = 0; i < elems.size(); i++) {
			 elem.removeChild((Element) elems.get(i));
			}
		
		for (int i = 0; i < vals.length; i++) {
			String val = vals[i].trim();
			Element e = DomImpl.appendElement(elem, TAGNAME, PREFIX);
			Hashtable ht = parse(val);
			Element fe = DomImpl
					.createElement(elem, "firstname", PREFIX);
			DomImpl.setElementText(fe, (String) ht.get("firstname"));
			Element me = DomImpl.createElement(elem, "middlename",
					PREFIX);
			DomImpl.setElementText(me, (String) ht.get("middlename"));
			Element pe = DomImpl.createElement(elem, "preposition",
					PREFIX);
			DomImpl
					.setElementText(pe, (String) ht.get("preposition"));
			Element le = DomImpl
					.createElement(elem, "lastname", PREFIX);
			DomImpl.setElementText(le, (String) ht.get("lastname"));
			// Children are appended in the order getScheme uses, not the order in which they were
			// created.
			e.appendChild(pe);
			e.appendChild(le);
			e.appendChild(me);
			e.appendChild(fe);
		}
	}

	public ArrayList getIndexes(Element elem) {
		ArrayList al = new ArrayList();
		
		ArrayList elems = DataDomImpl.getElements(elem, TAGNAME, PREFIX);
		for (int i = 0; i < elems.size(); i++) {
			Element e = (Element) elems.get(i);
		        
			ArrayList fnl = DomImpl.getElements(e, "firstname",
					PREFIX);
			String firstname = (fnl.size() > 0) ? DomImpl
					.getElementText((Element) fnl.get(0)) : "";
			ArrayList lnl = DomImpl.getElements(e, "lastname", PREFIX);
			String lastname = (lnl.size() > 0) ? DomImpl
					.getElementText((Element) lnl.get(0)) : "";
			// The index entry is lastname, a space, then firstname, for example "Berg Jan".
			String item = lastname + " " + firstname;
			if (item.length() > 0) {
				al.add(item);
			}
		}
		return al;
	}

	public Document getScheme() {
		Document doc = DomImpl.createDocument("scheme", false);
		Element elem = DomImpl.appendElement(doc, TAGNAME, PREFIX);
		DomImpl.appendElement(elem, "preposition", PREFIX);
		DomImpl.appendElement(elem, "lastname", PREFIX);
		DomImpl.appendElement(elem, "middlename", PREFIX);
		DomImpl.appendElement(elem, "firstname", PREFIX);
		return doc;
	}
}
