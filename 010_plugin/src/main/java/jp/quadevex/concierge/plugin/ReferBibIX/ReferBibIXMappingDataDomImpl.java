/*
 * Builds tagged reference text for a data document: a %0 line with the reference type, then one
 * line per mapped field made of that field's two-character tag and the element's text. A static
 * table keyed by type name holds each type's mapping. It is filled lazily from all type documents,
 * using the stored selected mapping or a default built from the type document. createString
 * resolves the type, reads the table, and pulls each value through the parser named on the mapped
 * element.
 */
package jp.quadevex.concierge.plugin.ReferBibIX;

import java.util.ArrayList;
import java.util.Hashtable;

import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.framework.Request;
import jp.quadevex.concierge.mdocument.DataDomImpl;
import jp.quadevex.concierge.mdocument.DomImpl;
import jp.quadevex.concierge.mdocument.TypeDomImpl;
import jp.quadevex.concierge.mdocument.TypeManager;
import jp.quadevex.concierge.parser.AuthorsParser;
import jp.quadevex.concierge.parser.ITypeParser;
import jp.quadevex.concierge.plugin.ExportMappingDataDomImpl;
import jp.quadevex.concierge.plugin.MappingField;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ReferBibIXMappingDataDomImpl extends ExportMappingDataDomImpl
{
	public static final String toptagname = "referbibixmappingdata";
	
	/**
	 * Shared by all callers; null before the first read and replaced whole on each reread.
	 */
	private static Hashtable<String, ReferBibIXMappingData> currentMappingDataList = null;

	/**
	 * Each type name gets one entry: the stored mapping if readCurrentMappingData finds one,
	 * otherwise a default from the type document; a repeated type name keeps the last one.
	 */
	public static void readCurrentMappingDataList()
	{
		if (currentMappingDataList != null) {
			currentMappingDataList.clear();
			currentMappingDataList = null;
		}
		currentMappingDataList = new Hashtable<String, ReferBibIXMappingData>();
		
		ArrayList<Document> typedocs = TypeManager.getAllTypeDocuments(true, true, true);
		for (int i = 0; i < typedocs.size(); i++) {
			Document typedoc = typedocs.get(i);
			ReferBibIXMappingData mappingData = readCurrentMappingData(typedoc);
			if (mappingData == null) {
				mappingData = new ReferBibIXMappingData(typedoc);
			}
			currentMappingDataList.put(TypeDomImpl.getTypeName(typedoc), mappingData);
		}
	}
	/**
	 * Uses only the first query result; select is a zero-based index over the root's element
	 * children. Fields come from the referbibix and ccg attributes and the type from
	 * referencetype. Returns null when nothing is stored, select is empty or no child has that
	 * index; a non-numeric select throws NumberFormatException.
	 */
	private static ReferBibIXMappingData readCurrentMappingData(Document typedoc)
	{
		String xpath = "/"+toptagname+"[@typeid='"+DomImpl.getID(typedoc)+"']";
		Request req = new Request(Request.CMD_XPATHQUERY, xpath, "exportmappingdata");
		ArrayList<Document> docs = FrameworkPlugin.getDocumentsOfQuery(req);

		if (docs.size() > 0) {
			Document doc = docs.get(0);
			Element rootElem = doc.getDocumentElement();
			
			String selectString = rootElem.getAttribute("select");
			if (selectString != null && selectString.length() > 0) {
				int select = Integer.valueOf(selectString);
				int count = 0;
				for (Node dataNode = rootElem.getFirstChild(); dataNode != null; dataNode = dataNode.getNextSibling()) {
					if (dataNode.getNodeType() == Node.ELEMENT_NODE) {
						if (count == select) {
							ArrayList<MappingField> fieldsAL = new ArrayList<MappingField>();
							for (Node fieldNode = dataNode.getFirstChild(); fieldNode != null; fieldNode = fieldNode.getNextSibling()) {
								if (fieldNode.getNodeType() == Node.ELEMENT_NODE) {
									String referbibixValue = ((Element)fieldNode).getAttribute("referbibix");
									String ccgValue = ((Element)fieldNode).getAttribute("ccg");
									fieldsAL.add(new MappingField(referbibixValue, ccgValue));
								}
							}
							String dataName = ((Element)dataNode).getAttribute("dataname");
							String referenceType = ((Element)dataNode).getAttribute("referencetype");
							
							return new ReferBibIXMappingData(dataName, referenceType, fieldsAL);
						}
						count++;
					}
				}
				return null;
			}
		}
		return null;
	}
	/**
	 * Any unknown name rereads the whole table, dropping entries put by setCurrentMappingData;
	 * returns null if no type document has that name.
	 */
	public static ReferBibIXMappingData getCurrentMappingData(String typename)
	{
		if (currentMappingDataList == null || !currentMappingDataList.containsKey(typename)) {
			readCurrentMappingDataList();
		}
		if (currentMappingDataList != null) {
			return currentMappingDataList.get(typename);
		}
		return null;
	}
	/**
	 * The table is read first so that the first lazy read cannot discard this entry.
	 */
	public static void setCurrentMappingData(String typename, ReferBibIXMappingData mappingData)
	{
		if (currentMappingDataList == null) {
			readCurrentMappingDataList();
		}
		currentMappingDataList.put(typename, mappingData);
	}
	/**
	 * An empty or null typename falls back to the default type, and the result is null when there
	 * is no type or no mapping. For type Book with fields %T then %A and authors A and B, the
	 * output is the lines %0 Book, %T followed by the title, %A A and %A B.
	 */
	public static String createString(Document datadoc, String typename)
	{
		if (typename == null || typename.length() == 0) {
			typename = DataDomImpl.getDefaultType(datadoc);
		}
		if (typename == null || typename.length() == 0) {
			return null;	// Type is not set.
		}
		Element dataElem = DataDomImpl.getDataOfType(datadoc, typename);
		ReferBibIXMappingData mappingData = getCurrentMappingData(typename);
		if (mappingData == null) {
			return null;	// Mapping data for this type is not set.
		}
		
		StringBuffer strBuf = new StringBuffer();
		strBuf.append("%0 ");
		strBuf.append(mappingData.getDstTypeName()); // referencetype
		strBuf.append("\n");

		ArrayList<MappingField> fields = mappingData.getFields();
		for (int i = 0; i < fields.size(); i++) {
			MappingField field = fields.get(i);
			
			// Destination names need at least two characters or substring throws; only the first
			// two are written.
			String tag = field.getDst().substring(0, 2);	// get tag code
			if (tag.equals("%A")) {
				String[] values = getAuthorTextFromDataDocument(dataElem, field.getSrc());
				// Each author gets its own %A line; with no element or parser the line is a bare
				// %A and a space.
				if (values != null && values.length > 0) {
					for (int j = 0; j < values.length; j++) {
						strBuf.append(tag);
						strBuf.append(" ");
						strBuf.append(values[j].trim());
						// The last author's newline comes from the shared append after the branch.
						if (values.length-1 > j) {
							strBuf.append("\n");
						}
					}
				}
				else {
					strBuf.append(tag);
					strBuf.append(" ");
				}
			}
			else {
				strBuf.append(tag);
				strBuf.append(" ");
				strBuf.append(getTextFromDataDocument(dataElem, field.getSrc()));
			}
			strBuf.append("\n");
		}
		return strBuf.toString();
	}
	/**
	 * Returns an empty string when the element or its parser is missing.
	 */
	private static String getTextFromDataDocument(Element dataElem, String elemName)
	{
		StringBuffer strBuf = new StringBuffer();
		Element elem = DataDomImpl.getElement(dataElem, elemName);
		if (elem != null) {
			String parsername = DataDomImpl.getParserName(elem);
			ITypeParser parser = FrameworkPlugin.getParser(parsername);
			if (parser != null) {
				strBuf.append(parser.getSingleText(elem));
			}
		}
		return strBuf.toString();
	}
	/**
	 * Returns all authors from an AuthorsParser, a one-item array holding the single text for
	 * other parsers, and null when the element or its parser is not found.
	 */
	private static String[] getAuthorTextFromDataDocument(Element dataElem, String elemName)
	{
		Element elem = DataDomImpl.getElement(dataElem, elemName);
		if (elem != null) {
			String parsername = DataDomImpl.getParserName(elem);
			ITypeParser parser = FrameworkPlugin.getParser(parsername);
			if (parser != null) {
				if (parser instanceof AuthorsParser) {
					AuthorsParser authorsParser = (AuthorsParser)parser;
					ArrayList<String> authors = authorsParser.getMultiText(elem);
					return authors.toArray(new String[0]);
				}
				else {
					String value = parser.getSingleText(elem);
					String[] values = { value };
					return values;
				}
			}
		}
		return null;
	}
}
