package jp.quadevex.concierge.util;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** 
 * Implementation class of operation Dom about data.xml (externalized).
 * 
 */
public class DataDomImpl extends DataDomImpl_internal{
/**
 * Get parser's name for specified element or top element.
 * 
 * @param element 					Element for target node
 * @return String of parser name.
 */
public static String getParserName(Element element) {
	// Not locked, unlike the Document-based methods. A missing attribute gives an empty string,
	// per DOM.
	return element.getAttribute("parser");
}
/**
 * Get tag name for specified element or top element.
 * 
 * @param element					Element for target node
 * @return String of tag name.
 */
public static String getTagName(Element element) {
	return element.getTagName();
}
/**
 * Set type string for specified data Dom document.
 * 
 * @param doc 					Data Dom
 * @param type					String for type
 * @return none
 */
public static void setType(Document doc, String type) {
	// Each wrapper locks the Document itself, so calls on the same document from different threads
	// run one at a time. A null doc throws here.
	synchronized (doc) {
		DataDomImpl_internal.setType(doc,type);
	}
}
/**
 * Set type string for specified data Dom document by type Dom document.
 * 
 * @param doc 					Data Dom
 * @param typedoc				Type Dom
 * @return none
 */
public static void setType(Document doc, Document typedoc) {
	synchronized (doc) {
		DataDomImpl_internal.setType(doc,typedoc);
	}
}
/**
 * Get type string for specified data Dom document.
 * 
 * @param doc 					Data Dom
 * @return If available return type name.
 */
public static String getType(Document doc) {
	String str = "";
	// The initial "" is always overwritten by the internal call.
	synchronized (doc) {
		str = DataDomImpl_internal.getType(doc);
	}
	return str;
}
/**
 * Set file path string on file system for specified data Dom document.
 * 
 * @param doc 					Data Dom
 * @param path					String for file path
 * @return none
 */
public static void setFilePath(Document doc, String path) {
	synchronized (doc) {
		DataDomImpl_internal.setFilePath(doc,path);
	}
}
/**
 * Get file path string on file system for specified data Dom document.
 * 
 * @param doc 					Data Dom
 * @return If available return path string.
 */
public static String getFilePath(Document doc) {
	String str = "";
	synchronized (doc) {
		str = DataDomImpl_internal.getFilePath(doc);
	}
	return str;
}
/**
 * Remove file path string (attribute) for specified data Dom document.
 * 
 * @param doc 					Data Dom
 * @return none
 */
public static void removeFilePath(Document doc) {
	synchronized (doc) {
		DataDomImpl_internal.removeFilePath(doc);
	}
}
/**
 * Get all parsers-topelements for specified data Dom document.
 * 
 * @param doc 					Data Dom
 * @return ArrayList if available of parsed element node.
 */
public static ArrayList getAllParsersTopElements(Document doc) {
	ArrayList list = null;
	synchronized (doc) {
		// The list holds live nodes, and the lock does not cover their use after it is released.
		list = DataDomImpl_internal.getAllParsersElements(doc);
	}
	return list;
}
/**
 * Get top element for specified data Dom document.
 * 
 * @param doc 					Data Dom
 * @return Element which is top-level under xml document node.
 */
public static Element getElement(Document doc, String name) {
	Element elem = null;
	synchronized (doc) {
		elem = DataDomImpl_internal.getElement(doc,name);
	}
	return elem;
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
public static Element replaceElement(Element elem, String name, String pref, String type) {
	// Locks the owner document, the same monitor the Document-based methods use, so element edits
	// are serialized with them.
	Document doc = elem.getOwnerDocument();
	Element newelem = null;
	synchronized(doc){
		newelem = DataDomImpl_internal.replaceElement(elem,name,pref,type);
	}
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
public static Element appendElement(Document doc, String name, String pref, String type) {
	Element newelem = null;
	synchronized(doc){
		newelem = DataDomImpl_internal.appendElement(doc,name,pref,type);
	}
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
public static ArrayList getElements(Element elem, String name, String pref) {
	// A detached element with no owner document makes the synchronized block throw.
	Document doc = elem.getOwnerDocument();
	ArrayList list = null;
	synchronized (doc) {
		list = DataDomImpl_internal.getElements(elem,name,pref);
	}
	return list;
}
/**
 * Get all text data for specified document.
 * 
 * @param doc 					Data Dom
 * @return String if available.
 */
public static String getAllText(Document doc) {
	String str = "";
	synchronized (doc) {
		str = DataDomImpl_internal.getAllText(doc);
	}
	return str;
}
/**
 * Get instance  for specified document.
 * 
 * @param doc 					Data Dom
 * @return true / false.
 */
public static boolean isInstance(Document doc) {
	boolean b;
	synchronized (doc) {
		b = DataDomImpl_internal.isInstance(doc);
	}
	return b;
}
}
