/*
 * Builds and edits "mdata" metadata documents: a root that carries the default type, the file path
 * and name, and namespace declarations; a fileinfo block of fixed fields; and one data block per
 * type, built from a type document. Every value read or written goes through a parser named by the
 * element's "parser" attribute, so that attribute decides how content is stored and split. Element
 * names taken from types are rewritten by convertLegalExpression before they are created or looked
 * up, so callers pass raw names. "Unclassified" is handled as a built-in type that maps to the
 * fileinfo block rather than to a data block.
 */
package jp.quadevex.concierge.mdocument;

import java.util.ArrayList;
import java.util.Collections;

import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.parser.ITypeParser;
import jp.quadevex.concierge.parser.ParserManager;
import jp.quadevex.concierge.plugin.DataExtractorPlugin;
import jp.quadevex.concierge.util.XPathString;

import org.apache.commons.io.FilenameUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DataDomImpl_internal extends DomImpl_internal {

	/**
	 * Both null and "" count as empty; a string of only spaces does not.
	 */
	private static boolean isEmpty(String str) {
		if (str == null || str.length() == 0)
			return true;
		else
			return false;
	}

	/**
	 * Trims the name, then maps each character: letters, digits and underscore are kept,
	 * whitespace becomes "_", colons are removed, and anything else becomes "-". For example, "My
	 * Field: a.b" becomes "My_Field_a-b". Distinct names can collide: "a b" and "a_b" both become
	 * "a_b". The name must be non-null because trim is called on it.
	 */
	private static String convertLegalExpression(String name) {
		String str = "";
		name = name.trim();

		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (Character.isLetterOrDigit(c) || c == '_') {
				str += c;
			} else if (Character.isWhitespace(c)) {
				str += "_";
			} else if (c == ':') {
				// colons are dropped
			} else {
				str += "-";
			}
		}
		return str;
	}

	/**
	 * Expects exactly one fileinfo element, but the assert runs only when assertions are enabled.
	 * Otherwise the first element is used, and get(0) throws if there is none.
	 */
	private static Element getFileInfoElement(Document doc) {
		ArrayList<Element> elems = DomImpl_internal.getElements(doc, "fileinfo");
		assert (elems.size() == 1);
		return elems.get(0);
	}

	/**
	 * Reads the single text of one fileinfo field through that field's parser, while
	 * getFileInfoValues below asks the same parser for a list.
	 */
	private static String getFileInfoValue(Document doc, String infotype) {
		Element felem = getFileInfoElement(doc);
		ArrayList<Element> elems = DomImpl_internal.getElements(felem, infotype);
		assert (elems.size() == 1);
		return getElementContent(elems.get(0));
	}

	private static ArrayList<String> getFileInfoValues(Document doc, String infotype) {
		Element felem = getFileInfoElement(doc);
		ArrayList<Element> elems = DomImpl_internal.getElements(felem, infotype);
		assert (elems.size() == 1);
		return getElementContents(elems.get(0));
	}

	private static void setFileInfoValue(Document doc, String infotype, String val) {
		Element felem = getFileInfoElement(doc);
		ArrayList<Element> elems = DomImpl_internal.getElements(felem, infotype);
		assert (elems.size() == 1);
		setElementContent(elems.get(0), val);
	}

	/**
	 * Returns the fileinfo block for "Unclassified" and an existing block if the type is already
	 * present, so a type never gets two blocks. Otherwise it appends a data block named after the
	 * type, declares the parser namespaces, and adds one child per type element, each carrying its
	 * parser name. Any exception makes it return null, so callers must check for null.
	 */
	public static Element addDataOfType(Document doc, Document typedoc) {
		try {
			String type = TypeDomImpl.getTypeName(typedoc);
			if (type.compareTo("Unclassified") == 0) {
				return getFileInfoElement(doc); // "Unclassified" is built-in
												// type
			}

			Element telem = getDataOfType(doc, type);
			if (telem != null) {
				return telem;
			}

			Element topelem = appendElement(doc, "data", null);
			DomImpl.setAttribute(topelem, "name", TypeDomImpl.getTypeName(typedoc));

			// The namespaces are declared on the root, so the prefixes of the parsers used by the
			// children below are in scope.
			addNamespace(doc, typedoc);

			ArrayList<Element> telems = TypeDomImpl.getAllElements(typedoc);
			for (int i = 0; i < telems.size(); i++) {
				Element te = telems.get(i);
				String name = TypeDomImpl.getElementName(te);

				// The child tag is the converted name, so later lookups through getElement must
				// use the same conversion, which they do.
				Element de = appendElement(topelem, convertLegalExpression(name), null);
				de.setAttribute("parser", TypeDomImpl.getParser(te));
			}
			return topelem;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Removes only the first data block whose name matches, and does nothing if none matches.
	 */
	protected static void removeDataOfType(Document doc, String type) {
		ArrayList<Element> delems = DomImpl_internal.getElements(doc, "data");
		for (int i = 0; i < delems.size(); i++) {
			if (type.equals(DomImpl_internal.getAttribute(delems.get(i), "name"))) {
				delems.get(i).getParentNode().removeChild(delems.get(i));
				return;
			}
		}
	}

	/**
	 * Sets one xmlns attribute on the root for each type element. When elements share a prefix,
	 * the last one's namespace wins.
	 */
	protected static void addNamespace(Document doc, Document typedoc) {
		Element mroot = DomImpl_internal.getRootElement(doc);
		ArrayList<Element> elems = DomImpl_internal.getElements(typedoc, "element");

		for (int i = 0; i < elems.size(); i++) {
			Element te = elems.get(i);
			String pprefix = TypeDomImpl.getParserNSPrefix(te);
			String pns = TypeDomImpl.getParserNS(te);
			mroot.setAttribute("xmlns:" + pprefix, pns);
		}
	}

	/**
	 * The new document has its default type set to "Unclassified" and a fileinfo block of eight
	 * fields, each tagged with the parser that reads and writes it.
	 */
	public static Document createDocument() {
		Document doc = DomImpl_internal.createDocument("mdata");
		DomImpl_internal.setAttribute(DomImpl_internal.getRootElement(doc), "deftype", "Unclassified");

		Element finfoelem = DomImpl_internal.appendElement(doc, "fileinfo", null);

		Element fe;
		fe = DomImpl_internal.appendElement(finfoelem, "title", null);
		DomImpl_internal.setAttribute(fe, "parser", "text");

		fe = DomImpl_internal.appendElement(finfoelem, "keywords", null);
		DomImpl_internal.setAttribute(fe, "parser", "keywords");

		fe = DomImpl_internal.appendElement(finfoelem, "comment", null);
		DomImpl_internal.setAttribute(fe, "parser", "text");

		fe = DomImpl_internal.appendElement(finfoelem, "author", null);
		DomImpl_internal.setAttribute(fe, "parser", "authors");

		fe = DomImpl_internal.appendElement(finfoelem, "creator", null);
		DomImpl_internal.setAttribute(fe, "parser", "text");

		fe = DomImpl_internal.appendElement(finfoelem, "creationdate", null);
		DomImpl_internal.setAttribute(fe, "parser", "text");

		fe = DomImpl_internal.appendElement(finfoelem, "lastmoddate", null);
		DomImpl_internal.setAttribute(fe, "parser", "text");

		fe = DomImpl_internal.appendElement(finfoelem, "relatedID", null);
		DomImpl_internal.setAttribute(fe, "parser", "keywords");

		// These three names cover every parser attribute set above, so each fileinfo field's
		// namespace gets declared on the root.
		String[] pname = { "text", "keywords", "authors" };

		Element mroot = DomImpl_internal.getRootElement(doc);
		for (int i = 0; i < pname.length; i++) {
			ITypeParser parser = ParserManager.getInstance(pname[i]);
			String prefix = parser.getParserNSPrefix();
			String pns = parser.getParserNS();
			DomImpl_internal.setAttribute(mroot, "xmlns:" + prefix, pns);
		}

		return doc;
	}
	
	/**
	 * A null type document or the "Unclassified" type yields the bare document, because fileinfo
	 * already serves that type.
	 */
	public static Document createDocument(Document typedoc) {
		Document doc = createDocument();
		if (typedoc == null || TypeDomImpl_internal.getTypeName(typedoc).compareTo("Unclassified") == 0) {
			return doc;
		}

		addDataOfType(doc, typedoc);
		return doc;
	}

	/**
	 * Each accessor from here to getLastModDate passes its fixed field tag to the shared fileinfo
	 * helpers, so keywords and authors are split or joined by their own parsers.
	 */
	protected static void setTitle(Document doc, String title) {
		setFileInfoValue(doc, "title", title);
	}

	protected static String getTitle(Document doc) {
		return getFileInfoValue(doc, "title");
	}

	protected static void setKeywords(Document doc, String keywords) {
		setFileInfoValue(doc, "keywords", keywords);
	}

	protected static String getKeywords(Document doc) {
		return getFileInfoValue(doc, "keywords");
	}

	protected static ArrayList<String> getKeywordsAsArray(Document doc) {
		return getFileInfoValues(doc, "keywords");
	}

	protected static void setComment(Document doc, String comment) {
		setFileInfoValue(doc, "comment", comment);
	}

	protected static String getComment(Document doc) {
		return getFileInfoValue(doc, "comment");
	}

	protected static void setAuthor(Document doc, String author) {
		setFileInfoValue(doc, "author", author);
	}

	protected static String getAuthor(Document doc) {
		return getFileInfoValue(doc, "author");
	}

	protected static void setCreator(Document doc, String creator) {
		setFileInfoValue(doc, "creator", creator);
	}

	protected static String getCreator(Document doc) {
		return getFileInfoValue(doc, "creator");
	}

	protected static void setCreateDate(Document doc, String cdate) {
		setFileInfoValue(doc, "creationdate", cdate);
	}

	protected static String getCreateDate(Document doc) {
		return getFileInfoValue(doc, "creationdate");
	}

	protected static void setLastModDate(Document doc, String mdate) {
		setFileInfoValue(doc, "lastmoddate", mdate);
	}

	protected static String getLastModDate(Document doc) {
		return getFileInfoValue(doc, "lastmoddate");
	}

	/**
	 * An empty list returns early and leaves the stored value unchanged. Otherwise the ids are
	 * comma-joined, e.g. [7, 12] becomes "7,12", and written through the field's "keywords"
	 * parser.
	 */
	protected static void setRelatedIDs(Document doc, ArrayList<String> ids) {
		if (ids.size() == 0)
			return;

		String idstr = ids.get(0);
		for (int i = 1; i < ids.size(); i++) {
			idstr += "," + ids.get(i);
		}
		setFileInfoValue(doc, "relatedID", idstr);
	}

	protected static ArrayList<String> getRelatedIDs(Document doc) {
		return getFileInfoValues(doc, "relatedID");
	}

	protected static void setDefaultType(Document doc, String type) {
		DomImpl_internal.setAttribute(DomImpl_internal.getRootElement(doc), "deftype", type);
	}

	protected static String getDefaultType(Document doc) {
		return DomImpl_internal.getAttribute(DomImpl_internal.getRootElement(doc), "deftype");
	}

	/**
	 * "Unclassified" returns the first fileinfo block. For any other type it returns the first
	 * data block with that name, or null if there is none.
	 */
	protected static Element getDataOfType(Document doc, String type) {
		if (type.equals("Unclassified")) {
			ArrayList<Element> info = DomImpl_internal.getElements(doc, "fileinfo");
			assert (info.size() != 0);
			return info.get(0);
		}

		ArrayList<Element> data = DomImpl_internal.getElements(doc, "data");
		for (int i = 0; i < data.size(); i++) {
			Element elem = data.get(i);
			if (DomImpl_internal.getAttribute(elem, "name").equals(type)) {
				return elem;
			}
		}
		return null;
	}

	/**
	 * Stores the full path and, separately, its last component, e.g. "/docs/a/report.pdf" gives
	 * filename "report.pdf".
	 */
	protected static void setFilePath(Document doc, String path) {
		doc.getDocumentElement().setAttribute("filepath", path);
		doc.getDocumentElement().setAttribute("filename", FilenameUtils.getName(path));
	}

	protected static String getFilePath(Document doc) {
		return doc.getDocumentElement().getAttribute("filepath");
	}

	/**
	 * Applying getName again to the stored name has no further effect on a value that setFilePath
	 * already reduced.
	 */
	protected static String getFileName(Document doc) {
		return FilenameUtils.getName(doc.getDocumentElement().getAttribute("filename"));
	}

	/**
	 * An unknown type gives an empty list rather than null.
	 */
	protected static ArrayList<Element> getAllParsersElements(Document doc, String type) {
		Element data = getDataOfType(doc, type);
		if (data == null) {
			return new ArrayList<Element>();
		}
		return getAllParsersElements(data);
	}

	/**
	 * Collects only direct element children, skipping text and comment nodes and not descending
	 * further.
	 */
	protected static ArrayList<Element> getAllParsersElements(Element data) {
		ArrayList<Element> list = new ArrayList<Element>();
		NodeList nl = data.getChildNodes();

		for (int i = 0; i < nl.getLength(); i++) {
			Node n = nl.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				list.add((Element) n);
			}
		}
		return list;
	}

	protected static Element getElement(Document doc, String name, String type) {
		Element data = getDataOfType(doc, type);
		return getElement(data, name);
	}

	/**
	 * Searches all descendants for the converted tag and returns the first in document order, or
	 * null if none matches.
	 */
	protected static Element getElement(Element data, String name) {
		NodeList nl = data.getElementsByTagName(convertLegalExpression(name));
		Element elem = null;
		if (nl.getLength() > 0) {
			elem = (Element) nl.item(0);
		}
		return elem;
	}

	/**
	 * The parser is chosen by the element's own "parser" attribute. Null content leaves the
	 * element as it was.
	 */
	protected static void setElementContent(Element delem, String content) {
		String parsername = delem.getAttribute("parser");
		ITypeParser parser = FrameworkPlugin.getParser(parsername);
		if (content != null)
			parser.putToElement(delem, content);
	}

	/**
	 * getSingleText returns one string, while getElementContents below uses getMultiText for
	 * fields that hold lists.
	 */
	protected static String getElementContent(Element delem) {
		String parsername = delem.getAttribute("parser");
		ITypeParser parser = FrameworkPlugin.getParser(parsername);
		return parser.getSingleText(delem);
	}

	protected static ArrayList<String> getElementContents(Element delem) {
		String parsername = delem.getAttribute("parser");
		ITypeParser parser = FrameworkPlugin.getParser(parsername);
		return parser.getMultiText(delem);
	}

	/**
	 * The new element takes delem's position in its parent, so delem must be attached to a parent.
	 */
	protected static Element replaceElement(Element delem, String name, String pref, String parser) {
		Element newelem = DomImpl_internal.createElement(delem, convertLegalExpression(name), pref);
		newelem.setAttribute("parser", parser);
		delem.getParentNode().replaceChild(newelem, delem);
		return newelem;
	}

	protected static Element appendElement(Element data, String name, String pref, String parser) {
		Element newelem = DomImpl_internal.appendElement(data, convertLegalExpression(name), pref);
		newelem.setAttribute("parser", parser);
		return newelem;
	}

	protected static ArrayList<Element> getElements(Element elem, String name, String pref) {
		return DomImpl_internal.getElements(elem, convertLegalExpression(name), pref);
	}

	/**
	 * Selects the mdata root whose filepath attribute matches, using the predicate that
	 * XPathString builds.
	 */
	public static String getStringOfFilePathQuery(String path) {
		ArrayList<String> values = new ArrayList<String>();
		values.add(path);
		return "/mdata[" + XPathString.getAttributeEqualsPredicate("filepath", values, false) + "]";
	}

	/**
	 * Unlike the other two queries, this one selects the data block beneath the root, not the root
	 * itself.
	 */
	public static String getStringOfTypeQuery(String type) {
		// The type is matched on the data block's name attribute, quoted the same way as the
		// file path query.
		ArrayList<String> values = new ArrayList<String>();
		values.add(type);
		return "/mdata" + "/data[" + XPathString.getAttributeEqualsPredicate("name", values, false) + "]";
	}

	public static String getStringOfIDQuery(long id) {
		return "/mdata[@id='" + id + "']";
	}

	/**
	 * An unknown type gives "" rather than null.
	 */
	protected static String getAllText(Document doc, String type) {
		Element data = getDataOfType(doc, type);
		if (data == null) {
			return "";
		}
		return getAllText(data);
	}

	/**
	 * Only data blocks are read, so fileinfo text is left out. Block texts are appended with no
	 * separator between them.
	 */
	protected static String getAllText(Document doc) {
		String str = "";
		ArrayList<Element> dlist = DomImpl_internal.getElements(doc, "data");
		for (int i = 0; i < dlist.size(); i++) {
			str += getAllText(dlist.get(i));
		}
		return str;
	}

	/**
	 * The separator is added only after non-empty text, so children with texts "", "x" and "y"
	 * give "x, y".
	 */
	protected static String getAllText(Element data) {
		String str = "";
		ArrayList<Element> list = getAllParsersElements(data);
		for (int i = 0; i < list.size(); i++) {
			if (str.length() > 0)
				str += ", ";
			str += DomImpl_internal.getAllText(list.get(i));
		}
		return str;
	}

	/**
	 * The sorted names are comma-joined, e.g. data blocks "Report" and "Invoice" give
	 * "Invoice,Report". With no typed blocks the result is "Unclassified".
	 */
	protected static String getAllTypes(Document doc) {
		ArrayList<String> types = getAllTypesAsArray(doc);
		if (types.size() == 0) {
			return "Unclassified";
		}

		String tstr = types.get(0);
		for (int i = 1; i < types.size(); i++) {
			tstr += "," + types.get(i);
		}
		return tstr;
	}

	/**
	 * Blocks named "Unclassified" are skipped. The sort is String's natural, case-sensitive order,
	 * so "Zeta" comes before "alpha".
	 */
	protected static ArrayList<String> getAllTypesAsArray(Document doc) {
		ArrayList<String> types = new ArrayList<String>();
		ArrayList<Element> delems = DomImpl_internal.getElements(doc, "data");
		for (int i = 0; i < delems.size(); i++) {
			String type = DomImpl_internal.getAttribute(delems.get(i), "name");
			if (!type.equals("Unclassified")) {
				types.add(type);
			}
		}
		Collections.sort(types);
		return types;
	}

	/**
	 * Checks only the root's tag name, not the fileinfo block or the attributes.
	 */
	protected static boolean isInstance(Document doc) {
		if (doc.getDocumentElement().getNodeName().compareTo("mdata") == 0) {
			return true;
		}
		return false;
	}

	/**
	 * "Unclassified" is always reported as present because the fileinfo block stands in for it.
	 */
	protected static boolean hasTypeOf(Document doc, String type) {

		if (type.equals("Unclassified")) {
			return true;
		}
		ArrayList<Element> delems = DomImpl_internal.getElements(doc, "data");
		for (int i = 0; i < delems.size(); i++) {
			if (type.equals(DomImpl_internal.getAttribute(delems.get(i), "name"))) {
				return true;
			}
		}

		return false;
	}

	protected static String getFileInformationText(Document doc) {
		ArrayList<Element> info = DomImpl_internal.getElements(doc, "fileinfo");
		assert (info.size() != 0);
		return DomImpl_internal.getAllText(info.get(0));
	}

	/**
	 * Does nothing when no file path is set. For each of seven properties, the value from
	 * DataExtractorPlugin is written only if it is non-empty, so existing values survive missing
	 * properties. The relatedID field is not touched here.
	 */
	protected static void filloutFileInformation(Document doc) {
		String file = DataDomImpl.getFilePath(doc);
		if (isEmpty(file))
			return;
		String title = DataExtractorPlugin.getFileProperty(file, "title");
		if (!isEmpty(title))
			setTitle(doc, title);

		String author = DataExtractorPlugin.getFileProperty(file, "author");
		if (!isEmpty(author))
			setAuthor(doc, author);

		String creator = DataExtractorPlugin.getFileProperty(file, "creator");
		if (!isEmpty(creator))
			setCreator(doc, creator);

		String cdate = DataExtractorPlugin.getFileProperty(file, "creationdate");
		if (!isEmpty(cdate))
			setCreateDate(doc, cdate);

		String mdate = DataExtractorPlugin.getFileProperty(file, "lastmoddate");
		if (!isEmpty(mdate))
			setLastModDate(doc, mdate);

		String comment = DataExtractorPlugin.getFileProperty(file, "comment");
		if (!isEmpty(comment))
			setComment(doc, comment);

		String keyword = DataExtractorPlugin.getFileProperty(file, "keywords");
		if (!isEmpty(keyword))
			setKeywords(doc, keyword);

	}

}
