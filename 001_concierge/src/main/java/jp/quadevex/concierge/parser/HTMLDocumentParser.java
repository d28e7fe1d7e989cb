/*
 * Exposes an element holding HTML head and body sections through the parser interface. Its single
 * text is the full text of the first element named body that DomImpl.getElements finds. The
 * multi-text and index queries return null, and putToElement does nothing. The helper methods
 * replace or fetch a head or body section and ignore any other node name.
 */
package jp.quadevex.concierge.parser;

import java.util.ArrayList;

import jp.quadevex.concierge.mdocument.DomImpl;

import org.w3c.dom.Element;

public class HTMLDocumentParser implements ITypeParser {
    private static final String PARSERNS = "http://concierge.quadevex.jp/ns/htmldocument";
    private static final String PARSERNSPREFIX = "htdoc";
    private static final String HEADTAGNAME = "head";
    private static final String BODYTAGNAME = "body";
    private static final String MESSAGE = "Follow HTML format.";

    @Override
    public String getParserNS() {
        return HTMLDocumentParser.PARSERNS;
    }

    @Override
    public String getParserNSPrefix() {
        return HTMLDocumentParser.PARSERNSPREFIX;
    }

    @Override
    public String getSingleText(Element data) {
        // return the 'html:body'
        ArrayList<Element> list = DomImpl.getElements(data, HTMLDocumentParser.BODYTAGNAME);
        // When no body element is found, an empty string is returned rather than null.
        if (list.size() == 0)
            return "";
        Element e = list.get(0);
        return DomImpl.getAllText(e);
    }

    @Override
    public ArrayList<String> getMultiText(Element data) {
        return null;
    }

    @Override
    public ArrayList<String> getIndexValues(Element data, String abc) {
        return null;
    }

    @Override
    public ArrayList<String> getIndexABC(Element data) {
        return null;
    }

    @Override
    public void putToElement(Element data, String str) {
    }

    /* helper functions */

    public void setHTMLNode(Element data, Element child) {
        String nodename = child.getNodeName();
        // Only nodes named exactly head or body are accepted; any other name leaves data
        // unchanged.
        if ((nodename.compareTo(HTMLDocumentParser.HEADTAGNAME) != 0)
                && (nodename.compareTo(HTMLDocumentParser.BODYTAGNAME) != 0))
            return;
        // Existing sections with the same name are removed first, so data ends up holding one copy
        // of that section.
        ArrayList<Element> elems = DomImpl.getElements(data, nodename);
        for (int i = 0; i < elems.size(); i++)
            data.removeChild(elems.get(i));
        // A deep importNode copies child and its subtree into data's owner document, because child
        // may belong to a different document.
        data.appendChild(data.getOwnerDocument().importNode(child, true));
    }

    public Element getHTMLNode(Element data, String nodename) {
        // Any other name returns null, the same result as when no match exists.
        if ((nodename.compareTo(HTMLDocumentParser.HEADTAGNAME) != 0)
                && (nodename.compareTo(HTMLDocumentParser.BODYTAGNAME) != 0))
            return null;
        ArrayList<Element> elems = DomImpl.getElements(data, nodename);
        if (elems.size() > 0)
            return elems.get(0);
        return null;
    }

    @Override
    public String getMessage() {
        return HTMLDocumentParser.MESSAGE;
    }
}
