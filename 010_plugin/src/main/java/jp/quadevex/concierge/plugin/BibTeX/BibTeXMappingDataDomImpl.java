/*
 * Builds BibTeX entry text for a data document from a per-type mapping that pairs BibTeX field
 * names with the document's own element names. A static table keyed by type name is filled lazily
 * from every type document. Each entry is the stored mapping chosen by a query result, or a
 * default built from the type document; getCurrentMappingData and setCurrentMappingData read and
 * change that table. createString and createCitationKey both resolve the type and fetch its
 * mapping, then pull each mapped element's text through the parser named on that element.
 */
package jp.quadevex.concierge.plugin.BibTeX;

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

public class BibTeXMappingDataDomImpl extends ExportMappingDataDomImpl
{
	public static final String toptagname = "bibtexmappingdata";

	/**
	 * Shared by all callers; null until the first read, and replaced as a whole on each reread.
	 */
	private static Hashtable<String, BibTeXMappingData> currentMappingDataList = null;

	/**
	 * Drops the old table and builds a new one with one entry per type name: the stored selection
	 * if readCurrentMappingData finds one, otherwise a default made from the type document. Type
	 * documents with equal names overwrite each other in list order.
	 */
	public static void readCurrentMappingDataList()
	{
		if (currentMappingDataList != null) {
			currentMappingDataList.clear();
			currentMappingDataList = null;
		}
		currentMappingDataList = new Hashtable<String, BibTeXMappingData>();
		
		ArrayList<Document> typedocs = TypeManager.getAllTypeDocuments(true, true, true);
		for (int i = 0; i < typedocs.size(); i++) {
			Document typedoc = typedocs.get(i);
			BibTeXMappingData mappingData = readCurrentMappingData(typedoc);
			if (mappingData == null) {
				mappingData = new BibTeXMappingData(typedoc);
			}
			currentMappingDataList.put(TypeDomImpl.getTypeName(typedoc), mappingData);
		}
	}
	/**
	 * Queries for stored mapping documents whose root carries the type's ID and uses only the
	 * first result. The root's select attribute is a zero-based index over its element children,
	 * with text and comment nodes not counted, so select="1" reads the second element child. Each
	 * element child of the selected node becomes one field from its bibtex and ccg attributes.
	 * Returns null when nothing is stored, select is empty, or no child has that index; a
	 * non-numeric select throws NumberFormatException.
	 */
	private static BibTeXMappingData readCurrentMappingData(Document typedoc)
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
									String bibtexValue = ((Element)fieldNode).getAttribute("bibtex");
									String ccgValue = ((Element)fieldNode).getAttribute("ccg");
									fieldsAL.add(new MappingField(bibtexValue, ccgValue));
								}
							}
							String dataName = ((Element)dataNode).getAttribute("dataname");
							String bibtexEntryType = ((Element)dataNode).getAttribute("bibtexentrytype");
							String citationkey = ((Element)dataNode).getAttribute("citationkey");
							
							return new BibTeXMappingData(dataName, bibtexEntryType, citationkey, fieldsAL);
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
	 * A missing key rereads the whole table, which replaces entries put by setCurrentMappingData
	 * with stored or default mappings; a name that no type document has triggers that reread on
	 * every call and then returns null.
	 */
	public static BibTeXMappingData getCurrentMappingData(String typename)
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
	public static void setCurrentMappingData(String typename, BibTeXMappingData mappingData)
	{
		if (currentMappingDataList == null) {
			readCurrentMappingDataList();
		}
		currentMappingDataList.put(typename, mappingData);
	}
	public static String createString(Document datadoc, String typename)
	{
		return createString(datadoc, typename, null);
	}
	public static String createString(Document datadoc, String typename, String citationKey)
	{
		if (typename == null || typename.length() == 0) {
			typename = DataDomImpl.getDefaultType(datadoc);
		}
		if (typename == null || typename.length() == 0) {
			return null;	// Type is not set.
		}
		Element dataElem = DataDomImpl.getDataOfType(datadoc, typename);
		BibTeXMappingData mappingData = getCurrentMappingData(typename);
		if (mappingData == null) {
			return null;	// Mapping data for this type is not set.
		}

		StringBuffer strBuf = new StringBuffer();
		strBuf.append("@");
		strBuf.append(mappingData.getDstTypeName());
		strBuf.append("{ ");
		// Create citation key
		if (citationKey != null) {
			strBuf.append(citationKey);
		}
		else {
			strBuf.append(createCitationKey(mappingData, dataElem));
		}
		strBuf.append(",\n");
		
		ArrayList<MappingField> fields = mappingData.getFields();
		for (int i = 0; i < fields.size(); i++) {
			MappingField field = fields.get(i);
			
			strBuf.append("\t");
			strBuf.append(field.getDst());
			strBuf.append(" = ");
			strBuf.append("\"");
			// Author and editor values list every name from an AuthorsParser, joined by " and ".
			if (field.getDst().equalsIgnoreCase("author")) {
				strBuf.append(getAuthorTextFromDataDocument(dataElem, field.getSrc()));
			}
			else if (field.getDst().equalsIgnoreCase("editor")) {
				strBuf.append(getAuthorTextFromDataDocument(dataElem, field.getSrc()));
			}
			else if (field.getDst().equalsIgnoreCase("pages")) {
				// Single hyphens are doubled for ranges, so 12-15 becomes 12--15; an existing
				// 12--15 would become 12----15.
				String old = getTextFromDataDocument(dataElem, field.getSrc());
				String value = old.replaceAll("-","--");
				strBuf.append(value);
			}
			else {
				strBuf.append(getTextFromDataDocument(dataElem, field.getSrc()));
			}
			strBuf.append("\"");
			
			// The last field gets no comma, so an empty field list yields the header line followed
			// directly by a blank line and the closing brace.
			if (i < fields.size()-1) {
				strBuf.append(",\n");
			}
		}

		strBuf.append("\n}\n");
		return strBuf.toString();
	}
	/**
	 * Changes the given buffer in place, turning every space into an underscore; the scan resumes
	 * at the replaced index, which now holds an underscore and so is passed over.
	 */
	private static String replaceSpace(StringBuffer strBuf)
	{
		int index = 0;
		while (index < strBuf.length()) {
			index = strBuf.indexOf(" ", index);
			if (index == -1) {
				break;
			}
			strBuf.replace(index, index+1, "_");
		}
		return strBuf.toString();
	}
	/**
	 * Resolves the type and mapping the same way createString does and returns null in the same
	 * cases.
	 */
	public static String createCitationKey(Document datadoc, String typename)
	{
		if (typename == null || typename.length() == 0) {
			typename = DataDomImpl.getDefaultType(datadoc);
		}
		if (typename == null || typename.length() == 0) {
			return null;	// Type is not set.
		}
		Element dataElem = DataDomImpl.getDataOfType(datadoc, typename);
		BibTeXMappingData mappingData = getCurrentMappingData(typename);
		if (mappingData == null) {
			return null;	// Mapping data for this type is not set.
		}
		return createCitationKey(mappingData, dataElem); 
	}
	/**
	 * Expands the mapping's key template: text outside percent signs is copied, and each %name[n]%
	 * becomes the value of the first field whose BibTeX name equals name, ignoring case, cut to n
	 * characters when n is positive. For the template %author4%%year%, with author text Smith John
	 * and year 2020, the key is Smit2020. A name with no matching field adds nothing.
	 */
	private static String createCitationKey(BibTeXMappingData mappingData, Element dataElem)
	{
		StringBuffer strBuf = new StringBuffer();
		String citationKey = mappingData.getCitationKey();

		for (int i = 0; i < citationKey.length(); ) {
			char c = citationKey.charAt(i);
			if (c == '%') {
				StringBuffer keyAndNum = new StringBuffer();
				for (int j = i+1; j < citationKey.length(); j++) {
					c = citationKey.charAt(j);
					if (c == '%') {
						break;
					}
					keyAndNum.append(c);
				}
				// Skips the name and both percent signs; without a closing sign this moves past
				// the end and ends the loop.
				i = i + keyAndNum.length() + 2;	// 2 is % code

				// Extract bibtex key name if include number 
				StringBuffer key = new StringBuffer();
				StringBuffer num = new StringBuffer();
				for (int k = 0; k < keyAndNum.length(); k++) {
					c = keyAndNum.charAt(k);
					// Characters above '9' form the field name and the rest form the length, so
					// author4 splits into author and 4.
					if (c > '0' && c > '9') {
						key.append(c);
					}
					else {
						num.append(c);
					}
				}
				int number = 0;
				if (num.length() > 0) {
					number = Integer.valueOf(num.toString());
				}

				// Check bibtex key name
				ArrayList<MappingField> fields = mappingData.getFields();
				for (int l = 0; l < fields.size(); l++) {
					MappingField field = fields.get(l);
					String bibtexFieldName = field.getDst();
					if (bibtexFieldName.equalsIgnoreCase(key.toString())) {
						String value = getTextFromDataDocument(dataElem, field.getSrc());
						// For author, only the first space-separated word is kept before
						// truncating.
						if (bibtexFieldName.equalsIgnoreCase("author")) {
							String[] values = value.split(" ");
							value = values[0];
							if (number > 0) {
								if (number <= value.length()) {
									strBuf.append(value.substring(0, number));
								}
								else {
									strBuf.append(value);
								}
							}
							else {
								strBuf.append(value);
							}
						}
						else {
							if (number > 0) {
								if (number <= value.length()) {
									strBuf.append(value.substring(0, number));
								}
								else {
									strBuf.append(value);
								}
							}
							else {
								strBuf.append(value);
							}
						}
						break;
					}
				}
			}
			else {
				strBuf.append(c);
				i++;
			}
		}
		return replaceSpace(strBuf);
	}
	/**
	 * Returns the single text from the element's parser, or an empty string when the element or
	 * its parser is not found.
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
	 * An AuthorsParser value yields every author trimmed and joined by " and "; other parsers give
	 * their single text; a missing element or parser gives an empty string.
	 */
	private static String getAuthorTextFromDataDocument(Element dataElem, String elemName)
	{
		StringBuffer strBuf = new StringBuffer();
		Element elem = DataDomImpl.getElement(dataElem, elemName);
		if (elem != null) {
			String parsername = DataDomImpl.getParserName(elem);
			ITypeParser parser = FrameworkPlugin.getParser(parsername);
			if (parser != null) {
				if (parser instanceof AuthorsParser) {
					AuthorsParser authorsParser = (AuthorsParser)parser;
					ArrayList<String> authors = authorsParser.getMultiText(elem);
					for (int i = 0; i < authors.size(); i++) {
						if (i > 0) {
							strBuf.append(" and ");
						}
						strBuf.append(authors.get(i).trim());
					}
				}
				else {
					String value = parser.getSingleText(elem);
					strBuf.append(value);
				}
			}
		}
		return strBuf.toString();
	}
}
