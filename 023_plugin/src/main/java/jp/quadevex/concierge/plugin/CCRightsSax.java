package jp.quadevex.concierge.plugin;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * CC rights interpreter class.
 */
public class CCRightsSax extends DefaultHandler {

    /**
     * rights value string host.
     */
    private StringBuffer rights = null;

    /**
     * This method is called when the XML document is started.
     */
    public void startDocument() {
        // Each parse starts a fresh buffer, so text from an earlier document is dropped. getRight
        // needs this to have run first, because the buffer does not exist before it.
        rights = new StringBuffer();
    }

    /**
     * This method start XML element.
     */
    public void startElement(final String namespaceURI,
                             final String localName,
                             final String qName,
                             final Attributes atts) {
    }

    /**
     * This method read XML element contents.
     * 
     * @param ch read contents
     * @param start start position of buffer.
     * @param length length of value of startPosition.
     */
    public void characters(final char ch[], 
                           final int start,
                           final int length) {
        // SAX may split one text node over several calls. Text from every element goes into the
        // same buffer with no separator, so <a>CC</a><b>BY</b> gives "CCBY".
        String buf = new String(ch, start, length);
        rights.append(buf);
        buf = null;
    }

    /**
     * This method finalize XML element operation.
     */
    public void endElement(final String namespaceURI,
                           final String localName,
                           final String qName) {
    }

    /**
     * This method finalize XML operation.
     */
    public void endDocument() {
    }

    /** 
     * This method return rights value string.
     * 
     * @return rights value string
     */
    public String getRight() {
        // Returns all character data seen since startDocument, concatenated.
        return rights.toString();
    }
}
