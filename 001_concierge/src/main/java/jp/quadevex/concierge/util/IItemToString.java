/*
 * Declares how a document, given a base document, is rendered as plain text or as RTF.
 */
package jp.quadevex.concierge.util;

import org.w3c.dom.Document;

public interface IItemToString{
	String toString(Document base, Document doc);
	String toRTFString(Document base, Document doc);
}
