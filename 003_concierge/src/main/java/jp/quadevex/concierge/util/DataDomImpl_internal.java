/*
 * Builds and queries XML data documents whose root is a "data" element carrying id, lastmod, tid,
 * name and filepath attributes, with child elements that each name a parser. createDocument seeds
 * the root from a type document: it copies the type's ID and name, rebuilds the xmlns:
 * declarations from the type's elements, and appends one empty child per type element. Lookups,
 * appends, replacements and name queries pass field names through convertLegalExpression, so tags
 * match between creation and retrieval. Field content is read and written by a fresh instance of
 * the parser plugin named in the child's "parser" attribute.
 */
package jp.quadevex.concierge.util;

import java.util.ArrayList;

import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.parser.ITypeParser;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DataDomImpl_internal extends DomImpl_internal
{
	/**
	 * Maps a field name to a tag-safe form after trimming: letters, digits and underscores stay,
	 * whitespace becomes "_", colons are dropped and any other character becomes "-". For example
	 * " my name:x!" becomes "my_namex-".
	 */
	private static String convertLegalExpression(String name)
	{
		String result = "";

		name = name.trim();
		for(int i = 0; i < name.length(); i++){
			char c = name.charAt(i);
			if(Character.isLetterOrDigit(c) || c == '_') result += String.valueOf(c);
			else if(Character.isWhitespace(c)) result += "_";
			else if(c != ':') result += "-";
		}
		return result;
	}

	private static void addNamespace(Element root, Document typedoc)
	{
		NamedNodeMap nnm = root.getAttributes();
		int len = nnm.getLength();
		// The index and length step back after each removal because removing an attribute shifts
		// the later items down in the live NamedNodeMap; without this the next attribute would be
		// skipped.
		for(int i = 0; i < len; i++){
			Node n = nnm.item(i);
			if(n.getNodeName().startsWith("xmlns:")){
				root.removeAttribute(n.getNodeName());
				i--;
				len--;
			}
		}

		// Declares one xmlns prefix for each element in the type document, using the prefix and
		// namespace that TypeDomImpl gives for it; a repeated prefix overwrites the earlier value.
		ArrayList elems = DomImpl_internal.getElements(typedoc, "element", null);
		for(int i = 0; i < elems.size(); i++){
			Element te = (Element)elems.get(i);
			String pprefix = TypeDomImpl.getParserNSPrefix(te);
			String pns = TypeDomImpl.getParserNS(te);
			root.setAttribute("xmlns:"+pprefix, pns);
		}
	}

	/**
	* 
	* ２つのモードがあります
	* typedoc無しで呼ばれたときはインスタンスじゃないただのデータ
	* という用途(フォルダにファイルを追加するときなど)
	* typedocありで呼ばれたときはインスタンスであるデータを作成します
	* TypeDocumentを読み込んで自身の深さ、名前、タイプと、対応するPlugin
	* は全て同じなので、必ず確保するようにします
	* @param typedoc
	* @return 作成したドキュメント、失敗時はnull
	*/
	public static Document createDocument(Document typedoc)
	{
		// Any exception while building is swallowed and reported only as a null return.
		try {
			Document doc = jp.quadevex.concierge.util.DomImpl.createDocument();
			Element topelem = doc.createElement("data");
			// The same unique ID serves as both the document id and its first lastmod stamp.
			String id = String.valueOf(jp.quadevex.concierge.util.DomImpl.getUniqueID());
			topelem.setAttribute("id", id);
			topelem.setAttribute("lastmod", id);
			doc.appendChild(topelem);

			// Without a type document the result is a bare data root holding only id and lastmod.
			if(typedoc == null) return doc;
		
			// typeも格納する
			topelem.setAttribute("tid", String.valueOf(DomImpl.getID(typedoc))); // タイプID
			topelem.setAttribute("name", TypeDomImpl.getTypeName(typedoc));
	
			// テンプレートの<element name="XXX" parser="TextParser"/>を回って
			// DataDocumentにも同じように書き込んでいく
			// 全てEMPTYからスタートする
			addNamespace(topelem, typedoc);

			ArrayList telems = TypeDomImpl.getAllElements(typedoc); // ルートにつながっているパーサだけ
			for(int i = 0; i < telems.size(); i++){
				Element te = (Element)telems.get(i);
				String name = TypeDomImpl.getElementName(te);
				// Each child starts with no content, only a parser attribute copied from its type
				// element.
				Element de = DataDomImpl_internal.appendElement(doc, convertLegalExpression(name), null);
				de.setAttribute("parser", TypeDomImpl.getParser(te));
			}
			return doc;
		}
		catch(Exception e){
		}
		return null;
	}

	protected static void setType(Document doc, String type)
	{
		doc.getDocumentElement().setAttribute("name", type);
	}

	/**
	 * Besides the name, this replaces any existing xmlns: attributes with the namespaces declared
	 * by the type document.
	 */
	protected static void setType(Document doc, Document typedoc)
	{
		setType(doc, TypeDomImpl.getTypeName(typedoc));
		addNamespace(doc.getDocumentElement(), typedoc);
	}

	protected static String getType(Document doc)
	{
		return doc.getDocumentElement().getAttribute("name");
	}

	protected static void setFilePath(Document doc, String path)
	{
		doc.getDocumentElement().setAttribute("filepath", path);
	}

	protected static String getFilePath(Document doc)
	{
		return doc.getDocumentElement().getAttribute("filepath");
	}
	protected static void removeFilePath(Document doc)
	{
		doc.getDocumentElement().removeAttribute("filepath");
	}

	/**
	 * Get all the elements of Parsers of this document.
	 * @return the list[Element]
	 */
	protected static ArrayList getAllParsersElements(Document doc)
	{
		// Only direct element children of the root are collected; text and whitespace nodes
		// between them are skipped.
		ArrayList list = new ArrayList();
		NodeList nl = doc.getDocumentElement().getChildNodes();
		for(int i = 0; i < nl.getLength(); i++){
			Node n = nl.item(i);
			if(n.getNodeType() == Node.ELEMENT_NODE) list.add(n);
		}
		return list;
	}
	
	protected static Element getElement(Document doc, String name)
	{
		// Searches the whole document for the converted tag name and returns the first match, or
		// null when there is none.
		NodeList nl = doc.getElementsByTagName(convertLegalExpression(name));
		Element elem = null;
		if(nl.getLength() > 0){
			elem = (Element)nl.item(0);
		}
		return elem;
	}

	public static void setElementContent(Element data, String content)
	{
		Document doc = data.getOwnerDocument();
		String parsername;

		// this routine wastes much cost, so don't call in loop.
		synchronized(doc){
			parsername = data.getAttribute("parser");
		}

		ITypeParser parser = FrameworkPlugin.getParserPlugin(parsername).createInstance();
		// A null content still creates the parser but leaves the element unchanged.
		if(content != null) parser.addToElement(data, content);
	}

	public static String getElementContent(Element data)
	{
		Document doc = data.getOwnerDocument();
		String parsername;

		// this routine wastes much cost, so don't call in loop.
		synchronized(doc){
			parsername = data.getAttribute("parser");
		}

		ITypeParser parser = FrameworkPlugin.getParserPlugin(parsername).createInstance();
		// Returns whatever the parser produces as the element's view form.
		return parser.getViewForm(data);
	}
	
	protected static Element replaceElement(Element elem, String name, String pref, String type)
	{
		Element newelem = DomImpl_internal.createElement(elem, convertLegalExpression(name), pref);
		newelem.setAttribute("parser", type);
		// The old element must have a parent; the new one takes its place among the parent's
		// children.
		elem.getParentNode().replaceChild(newelem, elem);
		return newelem;
	}

	protected static Element appendElement(Document doc, String name, String pref, String type)
	{
		Element newelem = DomImpl_internal.appendElement(doc, convertLegalExpression(name), pref);
		newelem.setAttribute("parser", type);
		return newelem;
	}

	protected static ArrayList getElements(Element elem, String name, String pref)
	{
		return DomImpl_internal.getElements(elem, convertLegalExpression(name), pref);
	}

	public static String getStringOfDocumentQueryByPath(String path)
	{
		// These builders each produce a query matching a "data" element by one of the root
		// attributes: filepath, name, tid or id.
		return XMLString.getElementQueryStringByFullPath("@filepath", path, "data");
	}

	public static String getStringOfDocumentQueryByType(String type)
	{
		return XMLString.getElementQueryStringByFullPath("@name", type, "data");
	}
	
	public static String getStringOfDocumentQueryByTypeID(String typeid)
	{
		return XMLString.getElementQueryStringByFullPath("@tid", typeid, "data");
	}

	public static String getStringOfDocumentQueryByID(long id)
	{
		return XMLString.getElementQueryStringByFullPath("@id", String.valueOf(id), "data");
	}

	public static String getStringOfDocumentQueryByNameValue(String prefix, String name, String value)
	{
		// The name is converted as on creation so the query targets the stored child tag.
		String elemname = convertLegalExpression(name);
		return XMLString.getElementQueryStringByFullPath(elemname, value, "data");
	}

	protected static String getAllText(Document doc)
	{
		String result = "";
		ArrayList list = getAllParsersElements(doc);
		for(int i = 0; i < list.size(); i++){
			// A separator is added only once the result is non-empty, so fields "a" and "b" give
			// "a, b", while a leading empty field adds no comma.
			if(result.length() > 0) result += ", ";
			result += DomImpl_internal.getAllText((Element)list.get(i));
		}
		return result;
	}

	protected static boolean isInstance(Document doc)
	{
		// A document counts as an instance only when its root element is named "data".
		if(doc.getDocumentElement().getNodeName().compareTo("data") == 0) return true;
		return false;
	}
}
