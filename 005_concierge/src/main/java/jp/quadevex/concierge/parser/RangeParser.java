/*
 * Converts between the "body" child elements (under this parser's range prefix) of a data element
 * and a plain string, so the framework can display, index and store this type of value.
 * getViewForm joins every body text with commas, and getIndexes returns each non-empty body text.
 * addToElement replaces all child elements with a single trimmed body. getScheme builds a template
 * document holding one empty body.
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

    public RangeParser() {
    }

    public String getParserNS() {
        return PARSERNS;
    }

    public String getParserNSPrefix() {
        return PARSERNSPREFIX;
    }

    /**
     * Joins the texts of all body elements in document order with commas: bodies "1" and "5" give
     * "1,5", and no body gives "".
     */
    public String getViewForm(Element e_data, Element e_type) {
        ArrayList elems = DataDomImpl.getElements(e_data, ELEMENTTAGNAME,
                PARSERNSPREFIX);
        String s = "";
        for (int i = 0; i < elems.size(); i++) {
            if (i > 0)
                s += ",";
            Element e = (Element) elems.get(i);
            s += DomImpl.getElementText(e);
        }
        return s;
    }

    /**
     * Empty body texts are left out, so a data element with only empty bodies yields an empty list
     * rather than [""].
     */
    public ArrayList getIndexes(Element e_data) {

        ArrayList indexes = new ArrayList();
        ArrayList elems = DomImpl.getElements(e_data, ELEMENTTAGNAME,
                PARSERNSPREFIX);
        for (int i = 0; i < elems.size(); i++) {
            Element e = (Element) elems.get(i);
            String str = DomImpl.getElementText(e);
            if (str.length() > 0)
                indexes.add(str);
        }
        return indexes;
    }

    public void addToElement(Element e_data, Element e_type, String value) {
        // A null, empty or whitespace-only value returns before anything is removed, so the
        // existing children are kept.
        if (value == null || value.trim().length() <= 0)
            return;
        // Removing all children first means the element ends up with exactly one body.
        DomImpl.removeChildElements(e_data);
        Element elem = DomImpl.appendElement(e_data, ELEMENTTAGNAME,
                PARSERNSPREFIX);
        DomImpl.setElementText(elem, value.trim());
    }

    public Document getScheme() {
        Document doc = DomImpl.createDocument("scheme", false);
        DomImpl.appendElement(doc, ELEMENTTAGNAME, PARSERNSPREFIX);
        return doc;
    }
}
