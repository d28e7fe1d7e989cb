/*
 * Builds and edits a DOM document that describes a type. The root "type" element holds the name,
 * image, id, lastmod and flags. Each child "element" node describes one field: its parser and
 * namespace, its visible, editable and index flags, and its column order and width. All values are
 * stored as attribute strings. Callers create the document with createDocument, add fields with
 * appendElement, and can call orderNormalize to renumber column orders as 0..n-1.
 */
package jp.quadevex.concierge.mdocument;

import java.util.ArrayList;
import java.util.Arrays;

import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.parser.ITypeParser;
import jp.quadevex.concierge.util.Base64;
import jp.quadevex.concierge.util.XPathString;

import org.apache.commons.io.FilenameUtils;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TypeDomImpl_internal extends DomImpl_internal {

	/**
	 * One createID value fills both id and lastmod, so a new document's lastmod equals its id. Any
	 * exception returns null, so callers must check the result.
	 */
	public static Document createDocument(String name) {
		try {
			Document doc = DomImpl_internal.createDocument("type");
			Element topelem = doc.getDocumentElement();
			topelem.setAttribute("name", name);
			topelem.setAttribute("image", "");
			String id = String.valueOf(createID());
			doc.getDocumentElement().setAttribute("id", id);
			doc.getDocumentElement().setAttribute("lastmod", id);
			return doc;
		}
		catch(Exception e) {
			return null;
		}
	}
	
	/**
	 * The type argument is the parser key: its registered parser supplies the namespace and
	 * prefix, and the key itself is stored as the "parser" attribute.
	 */
	protected static Element appendElement(Document doc,
			String name,
			String type,
			boolean visible,
			boolean editable,
			boolean indexable) {
		ITypeParser parser = FrameworkPlugin.getParser(type);
		String namespace = parser.getParserNS();
		String ns_prefix  = parser.getParserNSPrefix();
		// Adds a new "element" node through the inherited helper, then fills its attributes.
		Element elem = appendElement(doc, "element", null);
		setElement(elem, name, type, namespace, ns_prefix, visible, editable, indexable);
		return elem;
	}
	protected static Element appendElement(Document doc,
			String name,
			String parser,
			String parserns,
			String parsernsprefix,
			boolean visible,
			boolean editable,
			boolean indexable) {
		Element elem = appendElement(doc, "element", null);
		setElement(elem, name, parser, parserns, parsernsprefix, visible, editable, indexable);
		return elem;
	}
	/**
	 * Name, parser and flags are overwritten on every call, but colOrder and colWidth are created
	 * only when absent. Re-setting an existing element therefore keeps its column layout. An empty
	 * value means unset and reads back as -1.
	 */
	protected static void setElement(Element elem,
			String name,
			String parser,
			String parserns,
			String parsernsprefix,
			boolean visible,
			boolean editable,
			boolean indexable) {
		elem.setAttribute("name", name);
		elem.setAttribute("parser", parser);
		elem.setAttribute("parserns", parserns);
		elem.setAttribute("parsernsprefix", parsernsprefix);
		elem.setAttribute("visible", visible ? "true" : "false");
		elem.setAttribute("editable", editable ? "true" : "false");
		elem.setAttribute("index", indexable ? "true" : "false");
		if (!elem.hasAttribute("colOrder")) elem.setAttribute("colOrder", "");
		if (!elem.hasAttribute("colWidth")) elem.setAttribute("colWidth", "");
	}
	/**
	 * Writes the root's "name" attribute, the same one that setTypeName writes.
	 */
	protected static void setName(Document doc, String name) {
		setElementName(doc.getDocumentElement(), name);
	}
	protected static ArrayList<Element> getAllElements(Document doc) {
		return getElements(doc, "element", null);
	}
	protected static void setElementName(Element elem, String value) {
		elem.setAttribute("name", value);
	}
	protected static void setPluginID(Document doc, String id) {
		doc.getDocumentElement().setAttribute("pluginid", id);
	}
	protected static void setVersion(Document doc, String version) {
		doc.getDocumentElement().setAttribute("version", version);
	}
	protected static void setCopy(Document doc, boolean copy) {
		doc.getDocumentElement().setAttribute("copy", String.valueOf(copy));
	}
	protected static void setRename(Document doc, boolean rename) {
		doc.getDocumentElement().setAttribute("rename", String.valueOf(rename));
	}
	protected static void setParser(Element elem, String value) {
		elem.setAttribute("parser", value);
	}
	protected static void setParserNS(Element elem, String value) {
		elem.setAttribute("parserns", value);
	}
	protected static void setParserNSPrefix(Element elem, String value) {
		elem.setAttribute("parsernsprefix", value);
	}
	protected static void setVisible(Element elem, boolean value) {
		elem.setAttribute("visible", value ? "true" : "false");
	}
	protected static void setIndex(Element elem, boolean value) {
		elem.setAttribute("index", value ? "true" : "false");
	}
	protected static void setEditable(Element elem, boolean value) {
		elem.setAttribute("editable", value ? "true" : "false");
	}
	protected static void setColOrder(Element elem, int order) {
		elem.setAttribute("colOrder", String.valueOf(order));
	}
	protected static void setColWidth(Element elem, int width) {
		elem.setAttribute("colWidth", String.valueOf(width));
	}
	protected static String getTypeName(Document doc) {
		return doc.getDocumentElement().getAttribute("name");
	}
	protected static void setTypeName(Document doc, String name) {
		doc.getDocumentElement().setAttribute("name", name);
	}
	protected static String getElementName(Element elem) {
		return elem.getAttribute("name");
	}
	protected static String getPluginID(Document doc) {
		return doc.getDocumentElement().getAttribute("pluginid");
	}
	protected static String getVersion(Document doc) {
		return doc.getDocumentElement().getAttribute("version");
	}
	/**
	 * A missing attribute reads as "", which returns false. Boolean.parseBoolean is true only for
	 * "true" in any letter case, so any other text gives false. getRename, getDialogMode and
	 * getFolderType follow the same rule.
	 */
	protected static boolean getCopy(Document doc) {
		String v = doc.getDocumentElement().getAttribute("copy");
		if (v == null || v.length() == 0) return false;
		try {
			return Boolean.parseBoolean(v);
		} catch (Exception e) {
			return false;
		}
	}
	protected static boolean getRename(Document doc) {
		String v = doc.getDocumentElement().getAttribute("rename");
		if (v == null || v.length() == 0) return false;
		try {
			return Boolean.parseBoolean(v);
		} catch (Exception e) {
			return false;
		}
	}
	protected static boolean getDialogMode(Document doc) {
		String v = doc.getDocumentElement().getAttribute("dialogmode");
		if (v == null || v.length() == 0) return false;
		try {
			return Boolean.parseBoolean(v);
		} catch (Exception e) {
			return false;
		}
	}
	protected static boolean getFolderType(Document doc) {
		String v = doc.getDocumentElement().getAttribute("folder");
		if (v == null || v.length() == 0) return false;
		try {
			return Boolean.parseBoolean(v);
		} catch (Exception e) {
			return false;
		}
	}
	protected static String getParser(Element elem) {
		return elem.getAttribute("parser");
	}
	protected static String getParserNS(Element elem) {
		return elem.getAttribute("parserns");
	}
	protected static String getParserNSPrefix(Element elem) {
		return elem.getAttribute("parsernsprefix");
	}
	/**
	 * The comparison is exact and case-sensitive, so "TRUE" reads as false here, unlike getCopy.
	 */
	protected static boolean getVisible(Element elem) {
		if (elem.getAttribute("visible").compareTo("true") == 0) {
			return true;
		}
		else {
			return false;
		}
	}
	protected static boolean getIndex(Element elem) {
		if (elem.getAttribute("index").compareTo("true") == 0) {
			return true;
		}
		else {
			return false;
		}
	}
	protected static boolean getEditable(Element elem) {
		if (elem.getAttribute("editable").compareTo("true") == 0) {
			return true;
		}
		else {
			return false;
		}
	}
	/**
	 * An empty value gives -1. Any other non-numeric text makes Integer.parseInt throw
	 * NumberFormatException.
	 */
	protected static int getColOrder(Element elem) {
		String order = elem.getAttribute("colOrder");
		return Integer.parseInt(order.length() == 0 ? "-1" : order);
	}
	protected static int getColWidth(Element elem) {
		String width = elem.getAttribute("colWidth");
		return Integer.parseInt(width.length() == 0 ? "-1" : width);
	}
	/**
	 * Produces an XPath that selects the root type whose name matches, for example "/type[" +
	 * predicate + "]".
	 */
	public static String getStringOfTypeQuery(String typename) {
		ArrayList<String> values = new ArrayList<String>();
		values.add(typename);
		return "/type[" + XPathString.getAttributeEqualsPredicate("name", values, false) + "]";
	}
	/**
	 * The same query shape as above, but matching the numeric id attribute as a string.
	 */
	public static String getStringOfIDQuery(long id) {
		ArrayList<String> values = new ArrayList<String>();
		values.add(String.valueOf(id));
		return "/type[" + XPathString.getAttributeEqualsPredicate("id", values, false) + "]";
	}
	/**
	 * A document counts as a type document only when its root node name is exactly "type".
	 */
	protected static boolean isInstance(Document doc) {
		if (doc.getDocumentElement().getNodeName().compareTo("type") == 0) {
			return true;
		}
		else {
			return false;
		}
	}
	/**
	 * Stores the pixel data inline as a Base64 string in the image attribute.
	 */
	protected static void setImage(Document doc, final Image img) {
		final String imgstr = Base64.encode(img.getImageData());
		doc.getDocumentElement().setAttribute("image", imgstr);
	}
	/**
	 * Copies the file into system storage under a name built from the document id and the file's
	 * extension. For example, id 42 and "logo.png" give "__type__42.png". That stored name becomes
	 * the attribute value.
	 */
	protected static void setImage(Document doc, String filename) {
		String ext = FilenameUtils.getExtension(filename);
		String newfilename = "__type__" + String.valueOf(DomImpl_internal.getID(doc)) + "." + ext;
		FrameworkPlugin.importSystemFile(filename, newfilename);
		doc.getDocumentElement().setAttribute("image", newfilename);
	}
	/**
	 * An empty attribute falls back to the framework plugin's bundled icon, or to null if loading
	 * it fails. Otherwise the value is first decoded as Base64 image data. If decoding gives null,
	 * the value is treated as a file name written by setImage(String). The returned SWT Image must
	 * be disposed by the caller.
	 */
	protected static Image getImage(Document doc, Device display) {
		String imgstr = doc.getDocumentElement().getAttribute("image");
		if (imgstr.length() == 0) {
			try {
				return AbstractUIPlugin.imageDescriptorFromPlugin(
						"jp.quadevex.concierge.framework",
						"icons/concierge.png").createImage();
			} catch (Exception e) {
				return null;
			}
		}
		ImageData imgd = Base64.decodeToImageData(imgstr);
		if (imgd == null) {
			return new Image(display, FrameworkPlugin.findSystemFile(imgstr));
		}
		else {
			return new Image(display, imgd);
		}
	}
	/**
	 * Replaces each colOrder with its rank among all elements. For example, orders [2, -1, 5]
	 * become [2, 10001, 5], which sort to [2, 5, 10001], so the final orders are 0, 2 and 1.
	 * Elements that share an order all receive the index of the first matching slot.
	 */
	protected static void orderNormalize(Document doc) {
		ArrayList<Element> elems = getAllElements(doc);
		int[] orders = new int[elems.size()];
		final int NOORDER = 10000;
		for (int i = 0; i < elems.size(); i++) {
			orders[i] = getColOrder(elems.get(i));
			if (orders[i] < 0) {
				// Unordered elements get 10000 plus their position, so they sort after ordered
				// ones and keep document order among themselves. The value is written back so the
				// second pass can find it.
				orders[i] = NOORDER + i;
				setColOrder(elems.get(i), orders[i]);
			}
		}
		Arrays.sort(orders);
		for (int i = 0; i < elems.size(); i++) {
			int order = getColOrder(elems.get(i));
			// The position of the element's order in the sorted array becomes its new order.
			for (int j = 0; j < orders.length; j++) {
				if (orders[j] == order) {
					setColOrder(elems.get(i), j);
					break;
				}
			}
		}
	}
	/**
	 * A linear scan that returns the first element whose name matches exactly, or null when none
	 * does.
	 */
	protected static Element getElement(Document typedoc, String name) {
		ArrayList<Element> telems = getElements(typedoc, "element", null);
		for (int i = 0; i < telems.size(); i++) {
			Element elem = telems.get(i);
			if (elem.getAttribute("name").compareTo(name) == 0) {
				return elem;
			}
		}
		return null;
	}
}
