/*
 * Stand-in for the embedded Apache Xindice XML database, which is not served. Parses XML text to
 * a DOM Document.
 */
package org.apache.xindice.xml.dom;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class DOMParser {
	public static Document toDocument(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}
}
