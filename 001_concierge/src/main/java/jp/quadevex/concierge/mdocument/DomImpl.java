/*
 * Provides static wrappers around DomImpl_internal that hold the monitor of the Document being
 * used while they delegate. For element arguments, the monitor is the element's owner document.
 * Callers that synchronize on the same Document object are therefore serialized with these
 * wrappers. getUniqueID and loadDocument take no lock. Calls to the parent go through the
 * DomImpl_internal qualifier because these static methods hide the parent's methods with the same
 * signatures; an unqualified call would resolve to the method in this class and recurse.
 */
package jp.quadevex.concierge.mdocument;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * スレッドセーフ版DOMクラス.
 */
public class DomImpl extends DomImpl_internal{
	/**
	 * No document is involved, so no lock is taken.
	 */
	public static long getUniqueID() {
		return DomImpl_internal.createID();
	}

	public static Document cloneDocument(Document doc) {
		Document newdoc = null;

		// Only the source is locked while it is cloned; the clone that is returned is not locked.
		synchronized(doc) {
			newdoc = DomImpl_internal.cloneDocument(doc);
		}

		return newdoc;
	}
	
	public static Document copy(Document doc) {
		Document newdoc = null;

		synchronized(doc) {
			newdoc = DomImpl_internal.copy(doc);
		}

		return newdoc;
	}

	/**
	 * The 0 is only a placeholder that the delegated getID call overwrites; the same holds for the
	 * defaults in the other getters here.
	 */
	public static long getID(Document doc) {
		long id = 0;

		synchronized(doc) {
			id = DomImpl_internal.getID(doc);
		}

		return id;
	}

	public static void setID(Document doc, long id) {
		synchronized(doc) {
			DomImpl_internal.setID(doc, id);
		}
	}

	public static String getVersion(Document doc) {
		String ver = null;

		synchronized(doc) {
			ver = DomImpl_internal.getVersion(doc);
		}

		return ver;
	}

	public static void setVersion(Document doc, String ver) {
		synchronized(doc) {
			DomImpl_internal.setVersion(doc, ver);
		}
	}

	public static long getCreatedTime(Document doc) {
		long ctime = 0;

		synchronized(doc) {
			ctime = DomImpl_internal.getCreatedTime(doc);
		}

		return ctime;
	}

	public static void setLastModifiedTime(Document doc, long modtime) {
		synchronized(doc) {
			DomImpl_internal.setLastModifiedTime(doc, modtime);
		}
	}

	public static long getLastModifiedTime(Document doc) {
		long ltime = 0;

		synchronized(doc) {
			ltime = DomImpl_internal.getLastModifiedTime(doc);
		}

		return ltime;
	}

	public static java.util.ArrayList<Element> getElements(Document doc, String name, String pref) {
		ArrayList<Element> list = null;

		synchronized(doc) {
			list = DomImpl_internal.getElements(doc, name, pref);
		}

		return list;
	}

	public static java.util.ArrayList<Element> getElements(Element parent, String name, String pref) {
		Document doc = null;

		// In DOM an element always has an owner document, so elements share one lock with their
		// document and with the Document overloads.
		doc = parent.getOwnerDocument();
		ArrayList<Element> list = null;

		synchronized(doc) {
			list = DomImpl_internal.getElements(parent, name, pref);
		}

		return list;
	}

	public static ArrayList<Element> getElements(Element parent, String name) {
		Document doc = null;

		doc = parent.getOwnerDocument();
		ArrayList<Element> list = null;

		synchronized(doc) {
			list = DomImpl_internal.getElements(parent, name);
		}

		return list;
	}

	public static ArrayList<Element> getElements(Document doc, String name) {
		ArrayList<Element> list = null;

		synchronized(doc) {
			// Starts from the root element and passes null as the prefix, delegating to the
			// Element form of getElements.
			list = DomImpl_internal.getElements(doc.getDocumentElement(), name, null);
		}

		return list;
	}

	public static java.util.ArrayList<Element> getAllElements(Document doc, String name) {
		ArrayList<Element> list = null;

		synchronized(doc) {
			list = DomImpl_internal.getAllElements(doc, name);
		}

		return list;
	}

	public static Element getRootElement(Document doc) {
		Element elem = null;

		synchronized(doc) {
			elem = DomImpl_internal.getRootElement(doc);
		}

		return elem;
	}

	public static String getElementText(Element elem) {
		Document doc = null;

		String str = "";

		doc = elem.getOwnerDocument();

		synchronized(doc) {
			str = DomImpl_internal.getElementText(elem);
		}

		return str;
	}

	public static void setElementText(Element elem, String text) {
		Document doc = null;

		doc = elem.getOwnerDocument();

		synchronized(doc) {
			DomImpl_internal.setElementText(elem, text);
		}
	}

	public static void setAttribute(Element elem, String attr, String val) {
		Document doc = null;

		doc = elem.getOwnerDocument();

		synchronized(doc) {
			DomImpl_internal.setAttribute(elem, attr, val);
		}
	}

	public static String getAttribute(Element elem, String attr) {
		Document doc = null;
		String str = "";

		doc = elem.getOwnerDocument();

		synchronized(doc) {
			str = DomImpl_internal.getAttribute(elem, attr);
		}

		return str;
	}

	public static Element createElement(Document doc, String name, String ns) {
		Element newelem = null;

		synchronized(doc) {
			newelem = DomImpl_internal.createElement(doc, name, ns);
		}

		return newelem;
	}

	/**
	 * elem is used only to find its document. It is not passed on, so the new element does not
	 * depend on elem in any other way.
	 */
	public static Element createElement(Element elem, String name, String ns) {
		Document doc = null;
		Element newelem = null;

		doc = elem.getOwnerDocument();

		synchronized(doc) {
			newelem = DomImpl_internal.createElement(doc, name, ns);
		}

		return newelem;
	}

	public static Element appendElement(Document doc, String name, String ns) {
		Element newelem = null;

		synchronized(doc) {
			newelem = DomImpl_internal.appendElement(doc, name, ns);
		}

		return newelem;
	}

	public static Element appendElement(Element data, String name) {
		Document doc = null;
		Element newelem = null;

		doc = data.getOwnerDocument();

		synchronized(doc) {
			// The unqualified call goes to this class's three-argument overload, which locks the
			// same document again. Java monitors are reentrant, so the nested lock succeeds.
			newelem = appendElement(data, name, null);
		}

		return newelem;
	}

	public static Element appendElement(Element data, String name, String ns) {
		Document doc = null;
		Element newelem = null;

		doc = data.getOwnerDocument();

		synchronized(doc) {
			newelem = DomImpl_internal.appendElement(data, name, ns);
		}

		return newelem;
	}

	public static void removeElement(Document doc, Element elem) {
		synchronized(doc) {
			DomImpl_internal.removeElement(doc, elem);
		}
	}

	/**
	 * The removal starts at the root element, not at the document node.
	 */
	public static void removeElements(Document doc, String name, String ns) {
		synchronized(doc) {
			DomImpl_internal.removeElements(doc.getDocumentElement(), name, ns);
		}
	}

	public static void removeElements(Element elem, String name, String ns) {
		Document doc = null;

		doc = elem.getOwnerDocument();

		synchronized(doc) {
			DomImpl_internal.removeElements(elem, name, ns);
		}
	}

	public static void removeAllChildren(Element parent) {
		Document doc = null;

		doc = parent.getOwnerDocument();

		synchronized(doc) {
			DomImpl_internal.removeAllChildren(parent);
		}
	}

	public static boolean equals(Document doc1, Document doc2) {
		boolean b;

		// The locks are taken in argument order, doc1 then doc2. Threads that compare the same two
		// documents keep from waiting on each other by passing them in the same order.
		synchronized(doc1) {
			synchronized(doc2) {
				b = DomImpl_internal.equals(doc1, doc2);
			}
		}

		return b;
	}

	public static boolean equalsByID(Document doc1, Document doc2) {
		boolean b;

		synchronized(doc1) {
			synchronized(doc2) {
				b = DomImpl_internal.equalsByID(doc1, doc2);
			}
		}

		return b;
	}

	public static int getTextLength(Document doc) {
		int len = 0;

		synchronized(doc) {
			len = DomImpl_internal.getTextLength(doc);
		}

		return len;
	}

	public static String getAllText(Element elem) {
		Document doc = null;
		String str = "";

		doc = elem.getOwnerDocument();

		synchronized(doc) {
			str = DomImpl_internal.getAllText(elem);
		}

		return str;
	}

	public static String getAllText(Document doc) {
		String str = "";

		synchronized(doc) {
			str = DomImpl_internal.getAllText(doc.getDocumentElement());
		}

		return str;
	}

	public static void copyDocumentContents(Document srcdoc, Document dstdoc) {
		synchronized(srcdoc) {
			// The source is locked before the destination, so neither can be changed through these
			// wrappers during the copy.
			synchronized(dstdoc) {
				DomImpl_internal.copyDocumentContents(srcdoc, dstdoc);
			}
		}
	}

	public static Document findDocument(ArrayList<Document> docs, Document doc){
		Document fdoc = null;

		// Only the probe document is locked; the list and the documents in it are not locked here.
		synchronized(doc) {
			fdoc = DomImpl_internal.findDocument(docs, doc);
		}

		return fdoc;
	}

	public static int findDocumentIndex(ArrayList<Document> docs, Document doc){
		int idx = 0;

		synchronized(doc) {
			idx = DomImpl_internal.findDocumentIndex(docs, doc);
		}

		return idx;
	}

	public static boolean saveDocument(Document doc, String file) {
		boolean ret = false;

		// Holding the lock during the save keeps other wrapper calls from changing the document
		// while it is written to file.
		synchronized(doc) {
			ret = DomImpl_internal.saveDocument(doc, file);
		}

		return ret;
	}

	public static Document loadDocument(String file) {
		Document doc = null;

		// There is no existing document object to lock on, so this delegates without
		// synchronization.
		doc = DomImpl_internal.loadDocument(file);

		return doc;
	}
}
