/*
 * Maps a comma-separated list of typed identifiers such as "isbn:=4-10-199025" to and from child
 * elements of a DOM element, with one element per identifier holding its type as an attribute and
 * its value as text. putToElement parses the text and adds each pair through
 * addTypeAndIdToElement. The getters read the same elements back, either joined, one pair per
 * entry, filtered by type, or as types only. The tag, prefix, attribute and delimiter constants
 * must match between writing and reading.
 */
package jp.quadevex.concierge.parser;

import java.util.ArrayList;

import jp.quadevex.concierge.mdocument.DataDomImpl;

import org.w3c.dom.Element;

public class IdentifiersParser implements ITypeParser {
	private static String NAMESPACE	= "http://concierge.quadevex.jp/ns/identifiers";
	private static String PREFIX	= "ids";
	private static String TAGNAME	= "identifier";
	private static String ATTRIBUTE	= "type";
	private static String MESSAGE	=
        "Each ID ([type]:=[value]) must be separate by a COMMA, e.g. \"isbn:=4-10-199025, doi:=10.10.16/342\".";

	public static String DELIM_IDTYPE_ID	= ":=";
	public static String DELIM_ID_ID		= ",";

	/**
	 * Replaces all existing children, but only when text is non-null, so null leaves the element
	 * untouched. For "isbn:=4-10-199025, doi:=10.10.16/342" the comma split gives
	 * "isbn:=4-10-199025" and " doi:=10.10.16/342". Each splits on ":=" into a type and a value,
	 * which addTypeAndIdToElement then trims.
	 */
	public void putToElement(final Element data, final String text) {
		if (text != null) {
			final String[] words = text.split(DELIM_ID_ID);
			DataDomImpl.removeAllChildren(data);
			for (int i=0; i<words.length; i++) {
				if (words[i].trim().length() > 0) {
					final String[] idset = words[i].split(DELIM_IDTYPE_ID);
					// An entry with no ":=", or with more than one, is dropped silently. So is
					// "a:=", because split discards the trailing empty value and leaves a single
					// part.
					if (idset.length == 2)
						addTypeAndIdToElement(data, idset[0], idset[1]);
				}
			}
		}
	}

	public void addTypeAndIdToElement(final Element data, String idtype, String id) {
		// Also rejects an empty part, e.g. ":=b" splits into "" and "b".
		if (   idtype != null && id != null
			&& idtype.length() > 0 && id.length() > 0) {

			final Element e = DataDomImpl.appendElement(data, TAGNAME, PREFIX);
			e.setAttribute(ATTRIBUTE, idtype.trim());
			DataDomImpl.setElementText(e, id.trim());
		}
	}

	public ArrayList<String> getMultiText(final Element data) {
		final ArrayList<Element> in = DataDomImpl.getElements(data, TAGNAME, PREFIX);
		final ArrayList<String> out = new ArrayList<String>();
		for (int i=0; i<in.size(); i++) {
			final Element e = in.get(i);
			final String idtype = e.getAttribute(ATTRIBUTE);
			final String id = DataDomImpl.getElementText(e);
			final String idset = idtype + DELIM_IDTYPE_ID + id;

			out.add(idset);
		}
		return out;
	}

	/**
	 * A null index returns every value. Otherwise it keeps only values whose type equals the index
	 * regardless of case, e.g. "ISBN" matches type "isbn".
	 */
	public ArrayList<String> getIndexValues(final Element data, final String index) {
		final ArrayList<Element> in = DataDomImpl.getElements(data, TAGNAME, PREFIX);
		final ArrayList<String> out = new ArrayList<String>();
		for (int i=0; i<in.size(); i++) {
			final Element e = in.get(i);
			final String idtype = e.getAttribute(ATTRIBUTE);
			final String id = DataDomImpl.getElementText(e);
			if (index != null) {
				if (idtype.equalsIgnoreCase(index))
					out.add(id);
			}
            else {
            	out.add(id);
			}
		}
		return out;
	}

    /**
     * Returns one type per identifier element in document order, keeping duplicates.
     */
    public ArrayList<String> getIndexABC(Element data) {
        final ArrayList<Element> in = DataDomImpl.getElements(data, TAGNAME, PREFIX);
        final ArrayList<String> out = new ArrayList<String>();
        for (int i=0; i<in.size(); i++) {
            final Element e = in.get(i);
            final String idtype = e.getAttribute(ATTRIBUTE);

            out.add(idtype);
        }
        return out;
    }

	public String getParserNS() {
		return NAMESPACE;
	}
	public String getParserNSPrefix() {
		return PREFIX;
	}

	/**
	 * Uses the same ", " join as getSingleText in reverse, so its output can be fed back to
	 * putToElement.
	 */
	public String getSingleText(final Element data) {
		final ArrayList<Element> in = DataDomImpl.getElements(data, TAGNAME, PREFIX);
		String out = "";
		for (int i=0; i<in.size(); i++) {
			final Element e = in.get(i);
			final String idtype = e.getAttribute(ATTRIBUTE);
			final String id		= DataDomImpl.getElementText(e);
			final String idset	= idtype + DELIM_IDTYPE_ID + id;

			if (i == 0) {
				out = idset;
			}
			else {
				out += DELIM_ID_ID + " " + idset;
			}
		}
		return out;
	}

	public String getMessage() {
		return MESSAGE;
	}

}
