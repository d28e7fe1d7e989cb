/*
 * Converts between a comma-separated author string and namespaced author elements in a DOM, and
 * reads those elements back as display text, index entries and initial letters. putToElement
 * splits the input on commas, removes the existing author children, and uses parse to split each
 * name into parts for a new author element whose children are preposition, lastname, middlename
 * and firstname in that order. getSingleText joins all four parts for each author, while
 * getMultiText, getIndexValues and getIndexABC read only lastname and firstname. Both
 * addAuthorToElement overloads append one author and leave existing ones in place.
 */
package jp.quadevex.concierge.parser;

import java.util.ArrayList;
import java.util.Hashtable;

import jp.quadevex.concierge.mdocument.DataDomImpl;
import jp.quadevex.concierge.mdocument.DomImpl;

import org.w3c.dom.Element;

public class AuthorsParser implements ITypeParser {
	private final static String NAMESPACE = "http://concierge.quadevex.jp/ns/authors";
	private final static String PREFIX = "auth";
	private final static String TAGNAME = "author";
	/**
	 * Returned by getMessage as the hint describing the expected input format.
	 */
	private final static String MESSAGE = "Each author name (family name followed by the middle and given names or thier initial letters) must be separate by a COMMA, e.g. \"Hubel DH, Weisel TN\".";

	// All tokens but the last form the last name; the last token is the first name.
	private Hashtable<String, String> parse(String name) {
		ArrayList<String> vl = new ArrayList<String>();
		// Splitting on a single space yields empty tokens wherever spaces repeat, and the length
		// check drops them: "Hubel  DH" becomes ["Hubel", "", "DH"] and then ["Hubel", "DH"].
		String vals[] = name.split(" ");
		for (int i = 0; i < vals.length; i++) {
			String val = vals[i].trim();
			if (val.length() > 0) {
				vl.add(val);
			}
		}
		String lastname = "";
		// Traces: "van Gogh V" gives lastname "van Gogh" and firstname "V". A single token such as
		// "Hubel" becomes the lastname with an empty firstname. Empty input leaves both empty.
		if (vl.size() >= 2) {
			for (int i = 0; i < vl.size() - 1; i++) {
				if (i != 0) {
					lastname += " ";
				}
				lastname += vl.get(i);
			}
		} else if (vl.size() == 1) {
			lastname = vl.get(0);
		}
		Hashtable<String, String> ht = new Hashtable<String, String>();
		ht.put("lastname", lastname);
		ht.put("firstname", vl.size() > 1 ? vl.get(vl.size() - 1) : "");
		// Preposition and middlename are always empty here, so a prefix like "van" stays inside
		// lastname.
		ht.put("preposition", "");
		ht.put("middlename", "");
		return ht;
	}

	@Override
	public String getParserNS() {
		return NAMESPACE;
	}

	@Override
	public String getParserNSPrefix() {
		return PREFIX;
	}

	@Override
	public String getSingleText(Element elem) {
		String str = "";
		// Authors are looked up here by the qualified name "auth:author", while the other readers
		// pass tag and prefix separately to DataDomImpl.
		ArrayList<Element> elems = DomImpl.getElements(elem, PREFIX + ":"
				+ TAGNAME);
		for (int i = 0; i < elems.size(); i++) {
			Element e = elems.get(i);
			ArrayList<Element> fnl = DomImpl.getElements(e, "firstname", PREFIX);
			String firstname = fnl.size() > 0 ? DomImpl
					.getElementText(fnl.get(0)) : "";
			ArrayList<Element> mnl = DomImpl.getElements(e, "middlename",
					PREFIX);
			String middlename = mnl.size() > 0 ? DomImpl.getElementText(mnl
					.get(0)) : "";
			ArrayList<Element> lnl = DomImpl.getElements(e, "lastname", PREFIX);
			String lastname = lnl.size() > 0 ? DomImpl
					.getElementText(lnl.get(0)) : "";
			ArrayList<Element> pnl = DomImpl.getElements(e, "preposition",
					PREFIX);
			String preposition = pnl.size() > 0 ? DomImpl.getElementText(pnl
					.get(0)) : "";
			// Non-empty parts are joined with single spaces in the order preposition, lastname,
			// middlename, firstname. An author whose parts are all empty adds no ", " separator,
			// so two authors give "Hubel DH, Weisel TN".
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
			if (str.length() > 0 && name.length() > 0) {
				str += ", ";
			}
			str += name;
		}
		return str;
	}

	@Override
	public void putToElement(Element elem, String str) {
		// String.split drops trailing empty strings, so "Hubel DH," yields one author. A leading
		// or inner empty piece, as in ",Hubel", still creates an author whose parts are all empty.
		String vals[] = str.split(",");
		ArrayList<Element> elems = DataDomImpl.getElements(elem, TAGNAME,
				PREFIX);
		// Existing authors are removed before the new ones are appended, so this call replaces the
		// list instead of extending it.
		for (int i = 0; i < elems.size(); i++) {
			elem.removeChild(elems.get(i));
		}
		for (int i = 0; i < vals.length; i++) {
			String val = vals[i].trim();
			Element e = DomImpl.appendElement(elem, TAGNAME, PREFIX);

			Hashtable<String, String> ht = this.parse(val);

			Element fe = DomImpl.createElement(elem, "firstname", PREFIX);
			DomImpl.setElementText(fe, ht.get("firstname"));
			Element me = DomImpl.createElement(elem, "middlename", PREFIX);
			DomImpl.setElementText(me, ht.get("middlename"));
			Element pe = DomImpl.createElement(elem, "preposition", PREFIX);
			DomImpl.setElementText(pe, ht.get("preposition"));
			Element le = DomImpl.createElement(elem, "lastname", PREFIX);
			DomImpl.setElementText(le, ht.get("lastname"));
			// The children go in this fixed order, which the other overload also uses.
			e.appendChild(pe);
			e.appendChild(le);
			e.appendChild(me);
			e.appendChild(fe);
		}
	}

	public void addAuthorToElement(Element elem, String author) {
		// Uses the same parsing that putToElement applies to each comma-separated piece, but only
		// appends and never removes existing authors.
		Hashtable<String, String> ht = parse(author.trim());
		this.addAuthorToElement(elem, ht.get("lastname"), ht
				.get("middlename"), ht.get("firstname"), ht.get("preposition"));
	}

	public void addAuthorToElement(Element elem, String lastname,
			String middlename, String firstname, String preposition) {
		// Nulls become empty strings, so every author gets all four children, each with text set.
		if (lastname == null) {
			lastname = "";
		}
		if (middlename == null) {
			middlename = "";
		}
		if (firstname == null) {
			firstname = "";
		}
		if (preposition == null) {
			preposition = "";
		}

		Element e = DomImpl.appendElement(elem, TAGNAME, PREFIX);

		Element fe = DomImpl.createElement(elem, "firstname", PREFIX);
		DomImpl.setElementText(fe, firstname);
		Element me = DomImpl.createElement(elem, "middlename", PREFIX);
		DomImpl.setElementText(me, middlename);
		Element pe = DomImpl.createElement(elem, "preposition", PREFIX);
		DomImpl.setElementText(pe, preposition);
		Element le = DomImpl.createElement(elem, "lastname", PREFIX);
		DomImpl.setElementText(le, lastname);
		e.appendChild(pe);
		e.appendChild(le);
		e.appendChild(me);
		e.appendChild(fe);
	}

	@Override
	public ArrayList<String> getMultiText(Element elem) {
		ArrayList<String> al = new ArrayList<String>();
		ArrayList<Element> elems = DataDomImpl.getElements(elem, TAGNAME,
				PREFIX);
		for (int i = 0; i < elems.size(); i++) {
			Element e = elems.get(i);
			ArrayList<Element> fnl = DomImpl.getElements(e, "firstname", PREFIX);
			String firstname = fnl.size() > 0 ? DomImpl
					.getElementText(fnl.get(0)) : "";
			ArrayList<Element> lnl = DomImpl.getElements(e, "lastname", PREFIX);
			String lastname = lnl.size() > 0 ? DomImpl
					.getElementText(lnl.get(0)) : "";
			// The entry is "lastname firstname", or just whichever of the two is non-empty.
			// Authors with both parts empty are skipped, and middlename and preposition are
			// ignored.
			String item = "";
			if (firstname.length() > 0) {
				if (lastname.length() > 0) {
					item = lastname + " " + firstname;
				} else {
					item = firstname;
				}
			} else {
				item = lastname;
			}
			if (item.trim().length() > 0) {
				al.add(item);
			}
		}
		return al;
	}

	@Override
	public ArrayList<String> getIndexValues(Element elem, String abc) {
		ArrayList<String> al = new ArrayList<String>();
		ArrayList<Element> elems = DataDomImpl.getElements(elem, TAGNAME,
				PREFIX);
		for (int i = 0; i < elems.size(); i++) {
			Element e = elems.get(i);
			ArrayList<Element> fnl = DomImpl.getElements(e, "firstname", PREFIX);
			String firstname = fnl.size() > 0 ? DomImpl
					.getElementText(fnl.get(0)) : "";
			ArrayList<Element> lnl = DomImpl.getElements(e, "lastname", PREFIX);
			String lastname = lnl.size() > 0 ? DomImpl
					.getElementText(lnl.get(0)) : "";
			String item = "";
			if (firstname.length() > 0) {
				if (lastname.length() > 0) {
					item = lastname + " " + firstname;
				} else {
					item = firstname;
				}
			} else {
				item = lastname;
			}
			if (item.trim().length() > 0) {
				if (abc != null) {
					// This is a case-insensitive prefix match: abc "hu" matches "Hubel DH". If abc
					// is longer than item, regionMatches returns false. A null abc returns every
					// non-empty entry.
					if (item.regionMatches(true, 0, abc, 0, abc.length())) {
						al.add(item);
					}
				} else {
					al.add(item);
				}
			}
		}
		return al;
	}

	@Override
	public ArrayList<String> getIndexABC(Element elem) {
		ArrayList<String> al = new ArrayList<String>();
		ArrayList<Element> elems = DataDomImpl.getElements(elem, TAGNAME,
				PREFIX);
		for (int i = 0; i < elems.size(); i++) {
			Element e = elems.get(i);
			ArrayList<Element> fnl = DomImpl.getElements(e, "firstname", PREFIX);
			String firstname = fnl.size() > 0 ? DomImpl
					.getElementText(fnl.get(0)) : "";
			ArrayList<Element> lnl = DomImpl.getElements(e, "lastname", PREFIX);
			String lastname = lnl.size() > 0 ? DomImpl
					.getElementText(lnl.get(0)) : "";
			String item = "";
			if (firstname.length() > 0) {
				if (lastname.length() > 0) {
					item = lastname + " " + firstname;
				} else {
					item = firstname;
				}
			} else {
				item = lastname;
			}
			if (item.trim().length() > 0) {
				// Keeps the uppercased first character of each entry without removing duplicates,
				// so two authors starting with H yield ["H", "H"].
				String abc = item.substring(0, 1).toUpperCase();
				al.add(abc);
			}
		}
		return al;
	}

	@Override
	public String getMessage() {
		return MESSAGE;
	}
}
