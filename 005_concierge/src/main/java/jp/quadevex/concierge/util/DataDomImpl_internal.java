package jp.quadevex.concierge.util;

import java.util.ArrayList;

import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.parser.ITypeParser;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** 
 * Implementation class of operation Dom about data.xml (internalized).
 * 
 */
public class DataDomImpl_internal extends DomImpl_internal {
/**
 * Convert to Legal expression of XPath specification.
 * 
 *@param name 					Expression string
 *@return 						Legal expression string
 */
private static String convertLegalExpression(String name) {
	// Turns a display name into a tag name. Letters, digits and '_' stay, whitespace becomes '_',
	// ':' is dropped so no prefix forms, and anything else becomes '-'. Example: " my name:x/y "
	// gives "my_namex-y". A null name throws.
	String str = "";
	name = name.trim();
	for (int i = 0 ; i < name.length() ; i ++ ) {
		char c = name.charAt(i);
		if (Character.isLetterOrDigit(c)==true ||
				c=='_') {
			str += String.valueOf(c);
		} else if (Character.isWhitespace(c)==true){
			str += "_";
		} else if (c==':') {
			// colons are dropped
		} else {
			str += "-";
		}
	}	
	return str;
}
/**
 * Add namespace attributes from type information (for element) to root node.
 * 
 * @param root 					Element for root node
 * @param typedoc 				Custom type information from external xml
 * @return none
 */
private static void addNamespace(Element root, Document typedoc) {
	NamedNodeMap nnm = root.getAttributes();
	int len = nnm.getLength();
	// The attribute map is live, so removing one shifts later items down. i and len step back so
	// the same index is read again.
	for (int i = 0 ; i < len ; i ++) {
		Node n = nnm.item(i);
		if (n.getNodeName().startsWith("xmlns:")==true) {
			root.removeAttribute(n.getNodeName());
			i--;
			len--;
		}
	}
	// Then one xmlns declaration is added per "element" in the type document. A repeated prefix
	// keeps the last namespace.
	ArrayList elems = DomImpl_internal.getElements(typedoc, "element", null);
	for (int i = 0; i < elems.size(); i++) {
		Element te = (Element) elems.get(i);
		String pprefix = TypeDomImpl.getParserNSPrefix(te);
		String pns = TypeDomImpl.getParserNS(te);
		root.setAttribute("xmlns:"+pprefix,pns);
	}
}
/**
 * Create new document for custom type information (externalized xml).
 * 
 * @param typedoc 				Custom type information from external xml
 * @return Document that will be add element for original xml.
 */
public static Document createDocument(Document typedoc) {
	try {
		Document doc = DomImpl.createDocument();
		Element topelem = doc.createElement("data");
		// id and lastmod start with the same unique ID value.
		String id = String.valueOf(DomImpl.getUniqueID());
		topelem.setAttribute("id", id);
		topelem.setAttribute("lastmod", id);
		doc.appendChild(topelem);
		// Without a type document the result is a bare data root carrying only id and lastmod.
		if (typedoc==null)
			return doc;
		topelem.setAttribute("tid", String.valueOf(DomImpl.getID(typedoc)));
		topelem.setAttribute("name", TypeDomImpl.getTypeName(typedoc));
		addNamespace(topelem,typedoc);
		ArrayList telems = TypeDomImpl.getAllElements(typedoc);
		for (int i = 0 ; i < telems.size() ; i ++) {
			Element te = (Element)telems.get(i);
			String name = TypeDomImpl.getElementName(te);
			// Each type element becomes one child of the root, in type order, named by its
			// converted name and tagged with its parser.
			Element de = DataDomImpl_internal.appendElement(doc,convertLegalExpression(name),null);
			de.setAttribute("parser", TypeDomImpl.getParser(te));
		}
		return doc;
	} catch(Exception ex) {
		ex.printStackTrace();
		return null;
	}
	
}
/**
 * Set type string for specified data Dom document.
 * 
 * @param doc 					Data Dom
 * @param type					String for type
 * @return none
 */
protected static void setType(Document doc, String type) {
	doc.getDocumentElement().setAttribute("name",type);
}
/**
 * Set type string for specified data Dom document by type Dom document.
 * 
 * @param doc 					Data Dom
 * @param typedoc				Type Dom
 * @return none
 */
protected static void setType(Document doc, Document typedoc) {
	// Sets the name first, then replaces all existing xmlns declarations with those of the type
	// document.
	setType(doc,TypeDomImpl.getTypeName(typedoc));
	addNamespace(doc.getDocumentElement(),typedoc);
}
/**
 * Get type string for specified data Dom document.
 * 
 * @param doc 					Data Dom
 * @return If available return type name.
 */
protected static String getType(Document doc) {
	return doc.getDocumentElement().getAttribute("name");
}
/**
 * Set file path string on file system for specified data Dom document.
 * 
 * @param doc 					Data Dom
 * @param path					String for file path
 * @return none
 */
protected static void setFilePath(Document doc, String path) {
	doc.getDocumentElement().setAttribute("filepath",path);
}
/**
 * Get file path string on file system for specified data Dom document.
 * 
 * @param doc 					Data Dom
 * @return If available return path string.
 */
protected static String getFilePath(Document doc) {
	return doc.getDocumentElement().getAttribute("filepath");
}
/**
 * Remove file path string (attribute) for specified data Dom document.
 * 
 * @param doc 					Data Dom
 * @return none
 */
protected static void removeFilePath(Document doc) {
	doc.getDocumentElement().removeAttribute("filepath");
}
/**
 * Get all parsers-topelements for specified data Dom document.
 * 
 * @param doc 					Data Dom
 * @return ArrayList if available of parsed element node.
 */
protected static ArrayList getAllParsersElements(Document doc) {
	ArrayList list = new ArrayList();
	// Only direct element children of the root are returned. Text and comment nodes are skipped.
	NodeList nl = doc.getDocumentElement().getChildNodes();
	for (int i = 0 ; i < nl.getLength() ; i ++) {
		Node n = nl.item(i);
		if (n.getNodeType()==Node.ELEMENT_NODE)
			list.add(n);
	}
	return list;
}
/**
 * Get top element for specified data Dom document.
 * 
 * @param doc 					Data Dom
 * @return Element which is top-level under xml document node.
 */
protected static Element getElement(Document doc, String name) {
	// Searches the whole document in document order, so a nested element with the same converted
	// name can be returned. Returns null when nothing matches.
	NodeList nl = doc.getElementsByTagName(convertLegalExpression(name));
	Element elem = null;
	if (nl.getLength()>0) {
		elem = (Element)nl.item(0);
	}
	return elem;
}
/**
 * Set content string to specified element.
 * 
 * @param data 					External data Dom (for caller protected)
 * @param type 					Type data Dom (for caller protected)
 * @param content 				Target content string for specified element
 * @return none
 */
public static void setElementContent(Element data, Element type, String content) {
	Document doc = data.getOwnerDocument();
	String parsername;
	// Only the attribute read is locked, and the parser runs outside the lock. A fresh parser
	// instance is created on every call.
	synchronized(doc) {
		parsername = data.getAttribute("parser");
	}
	ITypeParser parser = FrameworkPlugin.getParserPlugin(parsername).createInstance();
	// Null content writes nothing, though a parser is still created.
	if (content!=null)
		parser.addToElement(data,type, content);
}
/**
 * Get content string for specified element.
 * 
 * @param data 					External data Dom (for caller protected)
 * @param type 					Type data Dom (for caller protected)
 * @return Content string.
 */
public static String getElementContent(Element data, Element type) {
	Document doc = data.getOwnerDocument();
	String parsername;
	synchronized(doc) {
		parsername = data.getAttribute("parser");
	}
	ITypeParser parser = FrameworkPlugin.getParserPlugin(parsername).createInstance();
	return parser.getViewForm(data, type);
}
/**
 * Replace specified element to new element.
 * 
 *@param elem 					Element for target node
 *@param name					String for tag name
 *@param pref 					String for namespace prefix (can be null)
 *@param type       			String for parser's name
 *@return 						New Element (can be null, when replace has failed)
 */
protected static Element replaceElement(Element elem, String name, String pref, String type) {
	Element newelem = DomImpl_internal.createElement(elem,convertLegalExpression(name),pref);
	newelem.setAttribute("parser", type);
	// The new element takes the old one's place in the parent. Its parser attribute is set before
	// it is inserted.
	elem.getParentNode().replaceChild(newelem, elem);
	return newelem;
}
/**
 * Append new element to specified document.
 * 
 * @param doc 					Document for target
 * @param name					String for tag name
 * @param pref 					String for namespace prefix (can be null)
 * @param type       			String for parser's name
 * @return 						New Element (can be null, when append has failed)
 */
protected static Element appendElement(Document doc, String name, String pref, String type) {
	Element newelem = DomImpl_internal.appendElement(doc,convertLegalExpression(name),pref);
	newelem.setAttribute("parser", type);
	return newelem;
}
/**
 * Get elements under specified element.
 * 
 * @param elem 					Element for target
 * @param name					String for tag name
 * @param pref 					String for namespace prefix (can be null)
 * @return 						ArrayList of Elements (can be empty, but not be null)
 */
protected static ArrayList getElements(Element elem, String name, String pref) {
	return DomImpl_internal.getElements(elem,convertLegalExpression(name),pref);
}
/**
 * Get a xpath expression for file path. Query key is "@filepath".
 * 
 * @param path 					String for file path on file system
 * @return xpath string for filepath.
 */
public static String getStringOfDocumentQueryByPath(String path) {
	return XMLString.getElementQueryStringByFullPath("@filepath",path,"data");
}
/**
 * Get a xpath expression for type string. Query key is "@name".
 * 
 * @param type 					String for type
 * @return xpath string for type.
 */
public static String getStringOfDocumentQueryByType(String type) {
	return XMLString.getElementQueryStringByFullPath("@name",type,"data");
}
/**
 * Get a xpath expression for type's id. Query key is "@tid".
 * 
 * @param typeid 					String for type id string
 * @return xpath string for type id.
 */
public static String getStringOfDocumentQueryByTypeID(String typeid) {
	return XMLString.getElementQueryStringByFullPath("@tid",typeid,"data");
}
/**
 * Get a xpath expression for id string. Query key is "@id"
 * 
 * @param id 					ID string
 * @return xpath string for id.
 */
public static String getStringOfDocumentQueryByID(long id) {
	return XMLString.getElementQueryStringByFullPath("@id",String.valueOf(id),"data");
}
/**
 * Get a xpath expression for name/value pair. Query key is the name converted
 * to a legal element name; the prefix is not used.
 * 
 * @param prefix				String for prefix of name (unused)
 * @param name 					String for name
 * @param value 				String for value
 * @return xpath string for name/value pair.
 */
public static String getStringOfDocumentQueryByNameValue(String prefix, String name, String value) {
	// The name is converted the same way as when elements are created, so the query matches the
	// stored tag names.
	String elemname = convertLegalExpression(name);
	return XMLString.getElementQueryStringByFullPath(elemname,value,"data");
}
/**
 * Get all text data for specified document.
 * 
 * @param doc 					Data Dom
 * @return String if available.
 */
protected static String getAllText(Document doc) {
	String str = "";
	ArrayList list = getAllParsersElements(doc);
	for (int i = 0 ; i < list.size(); i ++) {
		// The separator is added only after non-empty text. Example: texts "a", "", "b" give "a, ,
		// b", while "", "b" give "b".
		if (str.length()>0)
			str += ", ";
		str += DomImpl_internal.getAllText((Element)list.get(i));
	}
	return str;
}
/**
 * Get instance boolean for specified document.
 * 
 * @param doc 					Data Dom
 * @return true / false.
 */
protected static boolean isInstance(Document doc) {
	// Case-sensitive. True only for a root element named exactly "data", as createDocument builds.
	if (doc.getDocumentElement().getNodeName().compareTo("data")==0) 
		return true;
	return false;
}
}
