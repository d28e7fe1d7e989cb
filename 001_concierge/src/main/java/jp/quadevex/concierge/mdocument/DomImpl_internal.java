/*
 * Static helpers for W3C DOM documents, built on one DocumentBuilder that the static block creates
 * once with external entities turned off. Documents made by createDocument or cloneDocument get
 * id, create and lastmod root attributes, all set to the same millisecond value from createID.
 * Later code reads those attributes back: getCreatedTime returns the ID, getLastModifiedTime falls
 * back to it, and equalsByID and findDocumentIndex match on it. The other helpers find, add or
 * remove child elements by name with an optional prefix, compare trees, gather text, and save or
 * load files through the Xerces LS API.
 */
package jp.quadevex.concierge.mdocument;

import org.apache.xerces.dom.DOMImplementationImpl;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSParser;
import org.w3c.dom.ls.LSSerializer;

public class DomImpl_internal {
	/**
	 * Shared by the creation, cloning and copying methods; both fields stay null if the static
	 * block fails.
	 */
	private static DocumentBuilderFactory dbf;
	private static DocumentBuilder db;
	static {
		try {
			dbf = DocumentBuilderFactory.newInstance();
			// 外部エンティティを読み込まない
			try {
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception e) {
			}
			db = dbf.newDocumentBuilder();
		    
		} catch (Exception e) {
			// createDocument(String) checks for this null builder and returns null.
			dbf = null;
			db = null;
		}
	}
	/**
	 * Sleeps in 1 ms steps until the clock moves past the millisecond it read. A call at 1000 ms
	 * returns 1000 only once the clock reads 1001 or more, so two back-to-back calls on one thread
	 * get different values.
	 */
	public static long createID() {
		long id = System.currentTimeMillis();
		while (id == System.currentTimeMillis()) {
			try {
				Thread.sleep(1);
			} catch (Exception e) {
			}
		}

		return id;
	}
	/**
	 * 接頭辞付きの要素名 (pref:name) を作る関数
	 * 
	 * @param name 要素名
	 * @param pref 接頭辞 (null または空なら付けない)
	 * @return 要素名
	 */
	protected static String makeElementName(String name, String pref){
		// Example: ("item", "x") gives "x:item", while ("item", null) or ("item", "") gives
		// "item".
		String elemname = (pref != null && pref.length() > 0 ? pref + ":" : "") + name;					
		return elemname;
	}
	/**
	 * Returns null for a null or empty root name, when the builder failed to initialise, or when
	 * DOM creation throws.
	 */
	public static Document createDocument(String topname) {
		if (topname == null || topname.length() == 0) return null;
		if (db==null) return null;
		try {
			Document doc = db.newDocument();
			// 必要な要素を加える
			doc.appendChild(doc.createElement(topname));
			// ユニークな ID 値を生成しておく
			String id = String.valueOf(createID());
			// One value goes into all three attributes, so a new document's creation and
			// last-modified times equal its ID.
			doc.getDocumentElement().setAttribute(PCCG.ID, id);
			doc.getDocumentElement().setAttribute(PCCG.ATTR_CREATEDATE, id);
			doc.getDocumentElement().setAttribute(PCCG.ATTR_LASTMOD, id);
			return doc;
		} catch (Exception e) {
			return null;
		}
	}
	/**
	 * @param is XMLデータが流れるinputStream
	 * @return 生成したドキュメント
	 */
	public static Document createDocument(InputStream is) {

		// Parsing replaces any id, create and lastmod values the input already had. Any parse or
		// I/O failure returns null.
		try {
			Document doc = db.parse(is);
			// ユニークな ID 値を生成しておく
			String id = String.valueOf(createID());
			doc.getDocumentElement().setAttribute(PCCG.ID, id);
			doc.getDocumentElement().setAttribute(PCCG.ATTR_CREATEDATE, id);
			doc.getDocumentElement().setAttribute(PCCG.ATTR_LASTMOD, id);
			return doc;
		} catch (Exception e) {
			return null;
		}
	}
	/**
	 * Deep-copies the root into a new document and gives it a fresh ID, so equalsByID and
	 * findDocumentIndex treat the clone as a separate document.
	 */
	protected static Document cloneDocument(Document doc) {
		try {
			Document newdoc = db.newDocument();
			Node newnode = newdoc.importNode(doc.getDocumentElement(), true);
			newdoc.appendChild(newnode);
			String id = String.valueOf(createID());
			newdoc.getDocumentElement().setAttribute(PCCG.ID, id);
			newdoc.getDocumentElement().setAttribute(PCCG.ATTR_CREATEDATE, id);
			newdoc.getDocumentElement().setAttribute(PCCG.ATTR_LASTMOD, id);
			return newdoc;

		} catch (Exception e) {
			return null;
		}
	}
	/**
	 * Unlike cloneDocument, this keeps the source's id attribute, so the copy matches the original
	 * by ID.
	 */
	protected static Document copy(Document doc) {
		try {
			Document newdoc = db.newDocument();
			Node newnode = newdoc.importNode(doc.getDocumentElement(), true);
			newdoc.appendChild(newnode);

			return newdoc;

		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * If the root has no id attribute, DOM returns an empty string and Long.parseLong throws
	 * NumberFormatException.
	 */
	protected static long getID(Document doc) {
		String id = doc.getDocumentElement().getAttribute(PCCG.ID);
		return Long.parseLong(id);
	}
	protected static void setID(Document doc, long nid) {
		doc.getDocumentElement().setAttribute(PCCG.ID, String.valueOf(nid));
	}

	protected static String getVersion(Document doc) {
		return doc.getDocumentElement().getAttribute(PCCG.ATTR_VERSION);
	}

	protected static void setVersion(Document doc, String version) {
		doc.getDocumentElement().setAttribute(PCCG.ATTR_VERSION, version);
	}

	/**
	 * This is valid because the ID and the create attribute are set from the same createID value.
	 */
	protected static long getCreatedTime(Document doc) {
		return getID(doc);
	}

	protected static void setLastModifiedTime(Document doc, long modtime) {
		doc.getDocumentElement().setAttribute(PCCG.ATTR_LASTMOD, String.valueOf(modtime));
	}

	protected static long getLastModifiedTime(Document doc) {
		String modtime = doc.getDocumentElement().getAttribute(PCCG.ATTR_LASTMOD);
		// If lastmod is absent or empty, the ID serves as the modification time.
		if ("".equals(modtime)) return getID(doc);
		else return Long.parseLong(modtime);
	}

	protected static ArrayList<Element> getElements(Document doc, String name, String pref) {
		return getElements(doc.getDocumentElement(), name, pref);
	}
	/**
	 * Looks only at direct children and compares names ignoring case. With pref "x", "X:Item"
	 * matches the name "item". Grandchildren are never returned.
	 */
	protected static ArrayList<Element> getElements(Element parent, String name, String pref) {
		String elemname = makeElementName(name, pref);
		NodeList nl = parent.getChildNodes();
		ArrayList<Element> list = new ArrayList<Element>();
		for (int i = 0; i < nl.getLength(); i++) {
			Node n = nl.item(i);
			if (n.getNodeType() != Node.ELEMENT_NODE)
				continue;
			if (n.getNodeName().compareToIgnoreCase(elemname) != 0)
				continue;
			list.add((Element) n);
		}
		return list;
	}
	protected static ArrayList<Element> getElements(Element parent, String name) {
		return getElements(parent, name, null);
	}
	protected static ArrayList<Element> getElements(Document doc, String name) {
		return getElements(doc.getDocumentElement(), name, null);
	}

	protected static ArrayList<Element> getAllElements(Document doc,
			String name) {
		Element top = doc.getDocumentElement();
		// Unlike getElements, this searches every descendant, matches the name exactly, returns
		// elements in document order and never includes the root itself.
		NodeList nl = top.getElementsByTagName(name);

		ArrayList<Element> elems = new ArrayList<Element>();
		for (int i = 0; i < nl.getLength(); i++) {
			elems.add((Element) nl.item(i));
		}
		return elems;
	}

	protected static Element getRootElement(Document doc) {
		return doc.getDocumentElement();
	}

	/**
	 * Joins only the direct text children, so <a>x<b>y</b>z</a> gives "xz". A null element gives
	 * an empty string.
	 */
	public static String getElementText(Element elem) {
		String str = "";
		if (elem == null)
			return str;
		NodeList nl = elem.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			Node n = nl.item(i);
			if (n.getNodeType() == Node.TEXT_NODE) {
				str += n.getNodeValue();
			}
		}
		return str;
	}

	public static void setElementText(Element elem, String text) {
		// Normalising first merges adjacent text nodes. The new text node is appended last, so it
		// ends up after any child elements.
		elem.normalize();
		NodeList nl = elem.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			Node n = nl.item(i);
			if (n.getNodeType() == Node.TEXT_NODE) {
				elem.removeChild(n);
			}
		}
		Document doc = elem.getOwnerDocument();
		elem.appendChild(doc.createTextNode(text));

	}

	protected static void setAttribute(Element elem, String attr, String val) {
		elem.setAttribute(attr, val);
	}
	protected static String getAttribute(Element elem, String attr) {
		return elem.getAttribute(attr);
	}

	protected static Element createElement(Document doc, String name, String pref) {
		String elemname = makeElementName(name,pref);
		return doc.createElement(elemname);
	}
	protected static Element createElement(Element elem, String name, String pref) {
		return createElement(elem.getOwnerDocument(), name, pref);
	}
	public static Element appendElement(Document doc, String name, String pref) {
		return appendElement(doc.getDocumentElement(), name, pref);
	}
	protected static Element appendElement(Element elem, String name) {
		return appendElement(elem, name, null);
	}
	public static Element appendElement(Element elem, String name, String pref) {
		String elemname = makeElementName(name,pref);
		Element e = elem.getOwnerDocument().createElement(elemname);
		elem.appendChild(e);
		return e;
	}
	/**
	 * Removes only a direct child of the root; any DOM exception, for example when elem is not
	 * such a child, is swallowed.
	 */
	protected static void removeElement(Document doc, Element elem) {
		try {
			doc.getDocumentElement().removeChild(elem);
		} catch (Exception e) {
		}
	}
	protected static void removeElements(Document doc, String name, String pref) {
		removeElements(doc.getDocumentElement(), name, pref);
	}
	protected static void removeElements(Element elem, String name, String pref) {
		// The matches are collected into an ArrayList first, so removing them does not disturb the
		// iteration.
		ArrayList<Element> elems = getElements(elem, name, pref);
		for (int i = 0; i < elems.size(); i++) {
			Element e = elems.get(i);
			e.getParentNode().removeChild(e);
		}
	}
	public static void removeAllChildren(Element parent) {
		NodeList nl = parent.getChildNodes();
		// The child list is live and shrinks with each removal, so the length is fixed beforehand
		// and item(0) is taken each time.
		int len = nl.getLength();
		for (int i = 0; i < len; i++) {
			Node n = nl.item(0);
			if (n.getNodeType() == Node.ATTRIBUTE_NODE) continue;
			parent.removeChild(n);
		}
	}

	/**
	 * Compares node type, name, text value for text nodes, and children in order, recursively.
	 * Attributes are not compared, so documents that differ only in id or timestamps count as
	 * equal. Both trees are normalised in place first.
	 */
	private static boolean equals(Node node1, Node node2) {
		node1.normalize();
		node2.normalize();
		if (node1.getNodeType() != node2.getNodeType()) {
			return false;
		}
		if (node1.getNodeName().compareTo(node2.getNodeName()) != 0) {
			return false;
		}

		if (node1.getNodeType() == Node.TEXT_NODE) {

			if (node1.getNodeValue().compareTo(node2.getNodeValue()) == 0)
				return true;
			else
				return false;
		} else {
			NodeList nl1 = node1.getChildNodes();
			NodeList nl2 = node2.getChildNodes();

			int sz1 = nl1.getLength();
			int sz2 = nl2.getLength();
			if (sz1 != sz2)
				return false;

			for (int i = 0; i < sz1; i++) {
				if (equals(nl1.item(i), nl2.item(i)) == false) {
					return false;
				}
			}

			return true;
		}
	}
	protected static boolean equals(Document doc1, Document doc2) {
		return equals(doc1.getDocumentElement(), doc2.getDocumentElement());
	}

	/**
	 * Compares only the id attributes, so a copy() of a document matches it even after its content
	 * changes.
	 */
	protected static boolean equalsByID(Document doc1, Document doc2) {

		if (getID(doc1) == getID(doc2)) {
			return true;
		}
		return false;
	}

	/**
	 * Sums the direct text length of this element and of every descendant element. For
	 * <a>ab<b>cde</b></a> the result is 2 + 3 = 5.
	 */
	private static int getTextLength(Element elem) {
		elem.normalize();
		int len = getElementText(elem).length();

		NodeList nl = elem.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			if (nl.item(i).getNodeType() == Node.ELEMENT_NODE) {
				len += getTextLength((Element) nl.item(i));
			}
		}
		return len;
	}
	protected static int getTextLength(Document doc) {
		return getTextLength(doc.getDocumentElement());
	}

	/**
	 * Walks depth-first and puts a space before a child element's text only if text has already
	 * been collected. <a>x<b>y</b></a> gives "x y", but <a><b>y</b>z</a> gives "yz".
	 */
	protected static String getAllText(Element elem) {
		String str = "";
		NodeList nl = elem.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {

			short type = nl.item(i).getNodeType();

			if (type == Node.ELEMENT_NODE) {
				if (str.length() > 0) {
					str += " ";
				}
				str += getAllText((Element) nl.item(i));
			} else if (type == Node.TEXT_NODE) {
				str += ((Text) nl.item(i)).getNodeValue();
			}
		}
		return str;
	}
	protected static String getAllText(Document doc) {
		return getAllText(doc.getDocumentElement());
	}

	protected static void copyDocumentContents(Document srcdoc, Document dstdoc) {
		if (srcdoc.equals(dstdoc)) return;
		// The source root is deep-imported into the destination and replaces its root (or becomes
		// it), so the destination also takes the source's id and timestamps.
		Node ielem = dstdoc.importNode(srcdoc.getDocumentElement(), true);

		if (dstdoc.getDocumentElement() != null) dstdoc.replaceChild(ielem, dstdoc.getDocumentElement());
		else dstdoc.appendChild(ielem);
	}
	protected static Document findDocument(ArrayList <Document>docs, Document doc) {
		int idx = findDocumentIndex(docs, doc);
		if (idx == -1) return null;
		else return docs.get(idx);
	}

	/**
	 * Linear search that returns the index of the first document whose ID equals doc's ID, or -1
	 * if none does.
	 */
	protected static int findDocumentIndex(ArrayList <Document>docs, Document doc) {
		long fid = getID(doc);
		for (int i = 0; i < docs.size(); i++) {
			long id = getID(docs.get(i));
			if (fid == id) return i;
		}
		return -1;
	}

	/**
	 * Serialises the document through a new Xerces LS implementation as UTF-8 to the named file.
	 * It returns false if write reports failure or anything throws, and the finally block closes
	 * the stream in every case.
	 */
	protected static boolean saveDocument(Document doc, String file) {
		DOMImplementationLS dimpl = new DOMImplementationImpl();
		LSOutput lsout = dimpl.createLSOutput();
		LSSerializer lsser = dimpl.createLSSerializer();
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			lsout.setEncoding("UTF-8");
			lsout.setByteStream(out);
			if (!lsser.write(doc, lsout)) return false;

			out.flush();
			out.close();

		} catch (Exception e) {
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
				}
			}
		}

		return true;
	}
	/**
	 * Unlike createDocument(InputStream), this does not set new id or timestamp attributes. The
	 * entity features are turned off only where the parser's configuration supports them, and any
	 * failure returns null.
	 */
	protected static Document loadDocument(String file) {
		Document doc;
		DOMImplementationLS dimpl = new DOMImplementationImpl();

		try {
			FileInputStream fin = new FileInputStream(file);
			LSInput lsin = dimpl.createLSInput();

			lsin.setByteStream(fin);
			LSParser parser = dimpl.createLSParser(
					DOMImplementationLS.MODE_SYNCHRONOUS, null);
			// 外部エンティティを読み込まない
			DOMConfiguration config = parser.getDomConfig();
			if (config.canSetParameter("http://xml.org/sax/features/external-general-entities", Boolean.FALSE))
				config.setParameter("http://xml.org/sax/features/external-general-entities", Boolean.FALSE);
			if (config.canSetParameter("http://xml.org/sax/features/external-parameter-entities", Boolean.FALSE))
				config.setParameter("http://xml.org/sax/features/external-parameter-entities", Boolean.FALSE);
			doc = parser.parse(lsin);
		} catch (Exception e) {
			return null;
		}

		return (doc);
	}






}
