/*
 * Converts between an application data object and a DOM Document.
 */
package jp.quadevex.concierge.mdocument;

import org.w3c.dom.Document;

public interface IDocumentService {
	public Document convertFromData(Object data);
	public Object convertToData(Document doc);
}
