/*
 * Stand-in for the embedded Apache Xindice XML database, which is not served. An empty DOM
 * Document, built by Xerces, for callers to fill (e.g. an indexer configuration).
 */
package org.apache.xindice.xml.dom;

public class DocumentImpl extends org.apache.xerces.dom.DocumentImpl {
	private static final long serialVersionUID = 1L;
}
