/*
 * Turns reference data documents into citation text in plain, RTF and HTML form, following a
 * format description kept per document type. A static table maps a type id string to a
 * ReferenceFormatNameData. initializeReferenceFormatTable fills it from the stored type and
 * referenceformat documents, falling back to a default layout built from the type's elements, and
 * the setters can also fill it. Each renderer reads the data document's root tid attribute, looks
 * up the format and walks its item list in order: literal strings are copied as they are, while
 * item objects pull text from the first matching element of the data document through its parser
 * entries. Author items are laid out by one of several name helpers chosen by the item's index.
 * Once the table exists, lookups never go back to the database, so a type added later has no
 * format until the table is rebuilt or set.
 */
package jp.quadevex.concierge.util;

import java.util.ArrayList;
import java.util.Hashtable;

import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.framework.Request;
import jp.quadevex.concierge.mdocument.DataDomImpl;
import jp.quadevex.concierge.mdocument.DomImpl;
import jp.quadevex.concierge.parser.ITypeParser;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ReferenceFormatDomImpl {

	/**
	 * Shared cache of formats keyed by the type id as a decimal string. It stays null until
	 * initializeReferenceFormatTable or a setter runs, and while it is null
	 * getReferenceFormatTable builds a default format on each call instead.
	 */
	private static Hashtable<String, ReferenceFormatNameData> referenceformattable = null;

	/**
	 * Builds the format for one type document from the referenceformat collection, matching on the
	 * type's id, and reads only the first document returned. The resulting item list keeps the
	 * order of the chosen format element's children. When no document matches, or the select index
	 * runs past the available format elements, the type's default layout is returned instead, so
	 * the result is never null.
	 */
	private static ReferenceFormatNameData getNewReferenceFormatNameDataFromXMLDB(Document typedoc){
		ReferenceFormatNameData rfnd = null;
		// The id is placed between single quotes, so for a type whose id is 42 the query is
		// /format[@typeid='42'].
		String xpath
		= "/format[@typeid='"+String.valueOf(DomImpl.getID(typedoc))+"']";
		Request req = new Request(Request.CMD_XPATHQUERY, xpath, "referenceformat");
		ArrayList docs = FrameworkPlugin.getDefault().getDocumentsOfQuery(req);
		if (docs.size() > 0){
			Document doc = (Document)docs.get(0);
			
			Element root_elem = doc.getDocumentElement();
			
			String selectString = root_elem.getAttribute("select");
			// An absent or empty select attribute means the first format element, because
			// getAttribute returns an empty string for a missing attribute.
			if (selectString != null && selectString.length() != 0) {
			}
			else {
				selectString = "0";
			}
			// A select value that is not a whole number makes Integer.valueOf throw
			// NumberFormatException, and this method does not catch it.
			int select = Integer.valueOf(selectString).intValue();
			int count = 0;			
			
			// count advances only on element children, so whitespace text nodes between them do
			// not shift the selection. With children text, <a>, text, <b> and select 1, count is 0
			// at <a> and 1 at <b>, so <b> is used.
			for(Node rfnd_node = root_elem.getFirstChild(); rfnd_node != null; rfnd_node = rfnd_node.getNextSibling()) {
				if (rfnd_node.getNodeType() == Node.ELEMENT_NODE) {
					if (count == select) {
						rfnd = new ReferenceFormatNameData(((Element)rfnd_node).getAttribute("formatname"));
						rfnd.setFontname(((Element)rfnd_node).getAttribute("fontname"));
						String fontsize = ((Element)rfnd_node).getAttribute("fontsize");
						// fontsize also goes through Integer.valueOf, so an empty or non-numeric
						// value throws out of this method.
						rfnd.setFontSize(Integer.valueOf(fontsize));
						
						// Each child describes one output item. Its class attribute, compared
						// without case, picks the item kind, and a class that matches none of the
						// four branches is skipped.
						for(Node rftid_node = rfnd_node.getFirstChild(); rftid_node != null; rftid_node = rftid_node.getNextSibling()) {
							if (rftid_node.getNodeType() == Node.ELEMENT_NODE) {
								String classname = ((Element)rftid_node).getAttribute("class");
								// A styled text item is added only when its name equals the name
								// of some element of the type document. The first match is used,
								// and a name with no match drops the item silently.
								if (classname.equalsIgnoreCase("ReferenceFormatTypeItemData")) {
									String name = (((Element)rftid_node).getAttribute("name"));
									ArrayList typeelems = TypeDomImpl.getAllElements(typedoc);
									for(int i = 0; i < typeelems.size(); i++) {
										Element typeelem = (Element)typeelems.get(i);
										String itemname = TypeDomImpl.getElementName(typeelem);
										if (itemname.equals(name) == true) {
											ReferenceFormatSampleData rfsd = new ReferenceFormatSampleData(name);
											// Each style flag is true only for the exact lowercase
											// string true; a missing attribute reads as empty and
											// gives false.
											rfsd.setBold(((Element)rftid_node).getAttribute("bold").equals("true"));
											rfsd.setItalic(((Element)rftid_node).getAttribute("italic").equals("true"));
											rfsd.setUnderline(((Element)rftid_node).getAttribute("underline").equals("true"));
											rfnd.addItemList(rfsd);
											
											break;
										}
									}
								} else
									if (classname.equalsIgnoreCase("ReferenceFormatAuthorsItemData")) {
										String name = (((Element)rftid_node).getAttribute("name"));
										ArrayList typeelems = TypeDomImpl.getAllElements(typedoc);
										for(int i = 0; i < typeelems.size(); i++) {
											Element typeelem = (Element)typeelems.get(i);
											String itemname = TypeDomImpl.getElementName(typeelem);
											if (itemname.equals(name) == true) {
												ReferenceFormatAuthorsItemData rfaid = new ReferenceFormatAuthorsItemData(name);
												rfnd.addItemList(rfaid);
												rfaid.setBold(((Element)rftid_node).getAttribute("bold").equals("true"));
												rfaid.setItalic(((Element)rftid_node).getAttribute("italic").equals("true"));
												rfaid.setUnderline(((Element)rftid_node).getAttribute("underline").equals("true"));
												String indexStr = ((Element)rftid_node).getAttribute("index");
												int index = 0;
												// An empty or malformed index is swallowed by the
												// catch and leaves 0, the Last, I.I. layout joined
												// with an ampersand.
												try {
													index = Integer.valueOf(indexStr);
												}
												catch(Exception ex){}
												rfaid.setIndex(index);
												
												break;
											}
										}
									} else
										if (classname.equalsIgnoreCase("ReferenceFormatIdentifiersItemData")) {
											String name = (((Element)rftid_node).getAttribute("name"));
											ArrayList typeelems = TypeDomImpl.getAllElements(typedoc);
											for(int i = 0; i < typeelems.size(); i++) {
												Element typeelem = (Element)typeelems.get(i);
												String itemname = TypeDomImpl.getElementName(typeelem);
												if (itemname.equals(name) == true) {
													ReferenceFormatIdentifiersItemData rfiid = new ReferenceFormatIdentifiersItemData(name);
													rfnd.addItemList(rfiid);
													rfiid.setBold(((Element)rftid_node).getAttribute("bold").equals("true"));
													rfiid.setItalic(((Element)rftid_node).getAttribute("italic").equals("true"));
													rfiid.setUnderline(((Element)rftid_node).getAttribute("underline").equals("true"));
													String idtype = ((Element)rftid_node).getAttribute("idtype");
													rfiid.setItem(idtype);
													
													break;
												}
											}
										} else
											if (classname.equalsIgnoreCase("String")) {
												String name = (((Element)rftid_node).getAttribute("name"));
												rfnd.addItemList(new String(name));
											}
							}
						}
						// Stops the walk, so later format elements are ignored once the selected
						// one has been read.
						break;
					}
					count++;
				}
			}
		}
		// rfnd is still null here when no referenceformat document matched or select pointed past
		// the last format element.
		if (rfnd == null) {
			rfnd = createDefaultNewReferenceFormatNameData(typedoc);
		}
		
		return rfnd;
	}
	
	/**
	 * Rebuilds the whole table from every stored type document and discards any table already
	 * present, including entries put by the setters. Each type gets either its stored format or
	 * the default layout, so every type returned by the query ends up with an entry.
	 */
	public static void initializeReferenceFormatTable(){
		if (referenceformattable != null) {
			referenceformattable.clear();
			referenceformattable = null;
		}
		referenceformattable = new Hashtable<String, ReferenceFormatNameData>();

		String xpath
		= "/type";
		// The query and the result count are printed to standard output.
		System.out.println("Go ===> ReferenceFormatDomImpl xpath = "+xpath);
		
		Request req = new Request(Request.CMD_XPATHQUERY, xpath, "type");
		ArrayList list = FrameworkPlugin.getDefault().getDocumentsOfQuery(req);
		System.out.println("ReferenceFormatDomImpl Result size = "+list.size());

		for(int i = 0; i < list.size(); i++) {
			Document typedoc = (Document)list.get(i);
			ReferenceFormatNameData rfnd = getNewReferenceFormatNameDataFromXMLDB(typedoc);
			// Keys use the same String.valueOf form of the id as the setter that takes a long, so
			// both paths address the same entry.
			referenceformattable.put(String.valueOf(DomImpl.getID(typedoc)), rfnd);
		}
	}

	/**
	 * Stores a format under a type id string, creating the table on first use. Because the table
	 * is a Hashtable, a null id or format throws NullPointerException. Creating the table here
	 * also switches getReferenceFormatTable from its database fallback to plain lookups.
	 */
	public static void setReferenceFormatTable(String tid, ReferenceFormatNameData rfnd){
		if (referenceformattable == null) {
			referenceformattable = new Hashtable<String, ReferenceFormatNameData>();			
		}
		referenceformattable.put(tid, rfnd);
	}
	
	/**
	 * Same as the String overload, with the id turned into its decimal string, so id 42 is stored
	 * under "42".
	 */
	public static void setReferenceFormatTable(long typeid, ReferenceFormatNameData rfnd){
		if (referenceformattable == null) {
			referenceformattable = new Hashtable<String, ReferenceFormatNameData>();			
		}
		referenceformattable.put(String.valueOf(typeid), rfnd);
	}
	
	/**
	 * Returns the cached format for a type id, or null when the table exists but has no entry for
	 * that id. Only while the table is null does it query the type document and build a default
	 * format. That format is returned without being stored, so every such call queries again.
	 */
	public static ReferenceFormatNameData getReferenceFormatTable(String tid){
		if (referenceformattable != null) {
			return referenceformattable.get(tid);
		}
		else {
			String xpath
			= "/type[@id='"+tid+"']";
			System.out.println("ReferenceFormatDomImpl xpath = "+xpath);

			Request req = new Request(Request.CMD_XPATHQUERY, xpath, "type");
			ArrayList docs = FrameworkPlugin.getDefault().getDocumentsOfQuery(req);
			System.out.println("ReferenceFormatDomImpl Result size = "+docs.size());
			// When no type document matches, the method falls through and returns null.
			if (docs.size() > 0){
				Document typedoc = (Document)docs.get(0);
				return createDefaultNewReferenceFormatNameData(typedoc);
			}
		}
		return null;
	}
	
	/**
	 * Builds a layout named Default that lists every element of the type in document order, with
	 * ", " strings between them. The item kind comes from each element's parser name, compared
	 * without case. For elements title (any other parser), creator (authors) and doi (identifiers)
	 * the list is: title text item, ", ", creator authors item, ", ", doi identifiers item. No
	 * style, index or font is set on the new items here.
	 */
	private static ReferenceFormatNameData createDefaultNewReferenceFormatNameData(Document typedoc) {
		ReferenceFormatNameData rfnd = new ReferenceFormatNameData("Default");

		ArrayList elems = TypeDomImpl.getAllElements(typedoc);
		for(int i = 0; i < elems.size(); i++) {
			if (i > 0) {
				rfnd.addItemList(new String(", "));
			}
			Element elem = (Element)elems.get(i);
			String item = TypeDomImpl.getElementName(elem);
			String parser = TypeDomImpl.getParser(elem);
			if (parser.equalsIgnoreCase("identifiers")) {
				rfnd.addItemList(new ReferenceFormatIdentifiersItemData(item));
			} else if (parser.equalsIgnoreCase("authors")) {
				rfnd.addItemList(new ReferenceFormatAuthorsItemData(item));
			} else {
				rfnd.addItemList(new ReferenceFormatSampleData(item));
			}
		}
		return rfnd;
	}
	
	/**
	 * Renders one data document as unstyled text by resolving each item of its type's format in
	 * order. It returns null when the root has no tid attribute or no format is found for it.
	 * Otherwise the result can still be empty, for example when no item finds data.
	 */
	public static String getNewPlainText(Document datadoc) {
		Element root_elem = datadoc.getDocumentElement();
		
		String tid = root_elem.getAttribute("tid");
		if (tid != null && tid.length() != 0) {
		}
		else {
			return null;
		}
		
		ReferenceFormatNameData rfnd = getReferenceFormatTable(tid);
		if (rfnd == null) {
			return null;
		}
		
		StringBuffer strBuf = new StringBuffer();
		
		ArrayList itemList = rfnd.getItemList();
		for(int i = 0; i < itemList.size(); i++) {
			// Item kinds are tested in order, and an object that matches none of the four checks
			// adds nothing. Each item object's toString() serves as the tag name searched for in
			// the data document.
			Object obj = itemList.get(i);
			if (obj instanceof String) {
				String value = (String)obj;
				strBuf.append(value);
			} else if (obj instanceof ReferenceFormatIdentifiersItemData) {
				ReferenceFormatIdentifiersItemData rfiid = (ReferenceFormatIdentifiersItemData)obj;
				String value = getItemIdentifiers(datadoc, rfiid.toString(), rfiid.getItem());
				strBuf.append(value);
			} else if (obj instanceof ReferenceFormatAuthorsItemData) {
				ReferenceFormatAuthorsItemData rfaid = (ReferenceFormatAuthorsItemData)obj;
				String value = getItemAuthors(datadoc, rfaid.toString(), rfaid.getIndex());
				strBuf.append(value);
			} else if (obj instanceof ReferenceFormatSampleData) {
				ReferenceFormatSampleData rfsd = (ReferenceFormatSampleData)obj;
				String value = getItemText(datadoc, rfsd.toString());
				strBuf.append(value);
			}
		}
		
		return strBuf.toString();
	}
	
	/**
	 * Renders several data documents as one RTF document, with one paragraph for each document
	 * that has a usable format. Documents without a tid attribute or a format are skipped rather
	 * than failing the whole call. A shared font table collects only the fonts actually used, and
	 * the result is an empty string when no document contributes any output.
	 */
	public static String getNewRTFText(Document[] datadocs) {
		StringBuffer outBuf = new StringBuffer();
		StringBuffer fonttblBuf = new StringBuffer();
		for(int i = 0; i < datadocs.length; i++) {
			Document datadoc = datadocs[i];

			Element root_elem = datadoc.getDocumentElement();
			
			String tid = root_elem.getAttribute("tid");
			if (tid != null && tid.length() > 0) {
			}
			else {
				continue;
			}
			
			ReferenceFormatNameData rfnd = getReferenceFormatTable(tid);
			if (rfnd == null) {
				continue;
			}

			String font = new String();
			// Font index 0, 1 and 2 choose Helvetica, Times-Roman and Courier. The size is doubled
			// because RTF \fs counts half-points, so size 12 becomes \fs24. Any other index leaves
			// font empty and adds no font table entry, so no font control word is written for that
			// paragraph.
			if (rfnd.getFontItemIndex() == 0) {
				// The indexOf check declares each font only once, even when many documents use it.
				if (fonttblBuf.indexOf("\\f0\\fswiss\\fcharset77 Helvetica;") == -1) {
					fonttblBuf.append("\\f0\\fswiss\\fcharset77 Helvetica;");
				}
				font = "\\f0\\fs"+String.valueOf(rfnd.getFontSize()*2);
			}
			else if (rfnd.getFontItemIndex() == 1) {
				if (fonttblBuf.indexOf("\\f1\\froman\\fcharset77 Times-Roman;") == -1) {
					fonttblBuf.append("\\f1\\froman\\fcharset77 Times-Roman;");
				}
				font = "\\f1\\fs"+String.valueOf(rfnd.getFontSize()*2);
			}
			else if (rfnd.getFontItemIndex() == 2) {
				if (fonttblBuf.indexOf("\\f2\\fmodern\\fcharset77 Courier;") == -1) {
					fonttblBuf.append("\\f2\\fmodern\\fcharset77 Courier;");
				}
				font = "\\f2\\fs"+String.valueOf(rfnd.getFontSize()*2);
			}
			
			StringBuffer strBuf = new StringBuffer();
			
			ArrayList itemList = rfnd.getItemList();
			for(int j = 0; j < itemList.size(); j++) {
				Object obj = itemList.get(j);
				// Literal strings skip rtfEncode and are copied into the RTF as they are.
				if (obj instanceof String) {
					String value = (String)obj;
					strBuf.append(value);
				} else if (obj instanceof ReferenceFormatIdentifiersItemData) {
					ReferenceFormatIdentifiersItemData rfiid = (ReferenceFormatIdentifiersItemData)obj;
					String value = new String();
					value += "{";
					if (rfiid.getBold() == true) {
						value += "\\b";
					} else {
						value += "\\b0";
					}
					if (rfiid.getItalic() == true) {
						value += "\\i"; 
					} else {
						value += "\\i0";
					}
					if (rfiid.getUnderline() == true) {
						value += "\\ul";
					} else {
						value += "\\ulnone";
					}
					value += " ";// ends the control words before the text
					value += rtfEncode(getItemIdentifiers(datadoc, rfiid.toString(), rfiid.getItem()));
					value += "}";
					strBuf.append(value);
				} else if (obj instanceof ReferenceFormatAuthorsItemData) {
					ReferenceFormatAuthorsItemData rfaid = (ReferenceFormatAuthorsItemData)obj;
					String value = new String();
					value += "{";
					if (rfaid.getBold() == true) {
						value += "\\b";
					} else {
						value += "\\b0";
					}
					if (rfaid.getItalic() == true) {
						value += "\\i"; 
					} else {
						value += "\\i0";
					}
					if (rfaid.getUnderline() == true) {
						value += "\\ul";
					} else {
						value += "\\ulnone";
					}
					value += " ";// ends the control words before the text
					value += rtfEncode(getItemAuthors(datadoc, rfaid.toString(), rfaid.getIndex()));
					value += "}";
					strBuf.append(value);
				} else if (obj instanceof ReferenceFormatSampleData) {
					ReferenceFormatSampleData rfsd = (ReferenceFormatSampleData)obj;
					String value = new String();
					value += "{";
					if (rfsd.getBold() == true) {
						value += "\\b";
					} else {
						value += "\\b0";
					}
					if (rfsd.getItalic() == true) {
						value += "\\i"; 
					} else {
						value += "\\i0";
					}
					if (rfsd.getUnderline() == true) {
						value += "\\ul";
					} else {
						value += "\\ulnone";
					}
					value += " ";// ends the control words before the text
					value += rtfEncode(getItemText(datadoc, rfsd.toString()));
					value += "}";
					strBuf.append(value);
				}
			}
			
			// Only a document that produced output is wrapped as {font text\par}; for font index 0
			// at size 10 the prefix is {\f0\fs20 followed by a space.
			if (strBuf.length() > 0) {
				strBuf.insert(0, "{"+font+" ");
				strBuf.append("\\par"+"}");
			}
			
			outBuf.append(strBuf);
		}
		
		// The font table group is built only when some font was used, and it is placed after the
		// color table in the header.
		if (fonttblBuf.length() > 0) {
			fonttblBuf.insert(0, "{\\fonttbl");
			fonttblBuf.append("}");
		}
		
		// The header and closing brace are added only when there is body text, so a call with
		// nothing to render returns an empty string rather than an empty RTF shell.
		if (outBuf.length() > 0) {
			// The color table has an empty default entry followed by one white entry.
			String head = "{\\rtf1"+"{\\colortbl;\\red255\\green255\\blue255;}"+fonttblBuf.toString();
			outBuf.insert(0, head);// "{\\rtf1{\\colortbl;\\red255\\green255\\blue255;}{\\fonttbl\\f0\\fswiss\\fcharset77 Helvetica;}"
			outBuf.append("}");
		}
		
		return outBuf.toString();
	}
	
	/**
	 * Single-document form of the RTF renderer with the same layout. A missing tid or format
	 * returns null instead of being skipped, and an empty item list returns an empty string.
	 */
	public static String getNewRTFText(Document datadoc) {
		StringBuffer outBuf = new StringBuffer();
		StringBuffer fonttblBuf = new StringBuffer();
		
		Element root_elem = datadoc.getDocumentElement();
		
		String tid = root_elem.getAttribute("tid");
		if (tid != null && tid.length() != 0) {
		}
		else {
			return null;
		}
		
		ReferenceFormatNameData rfnd = getReferenceFormatTable(tid);
		if (rfnd == null) {
			return null;
		}
		
		String font = new String();
		if (rfnd.getFontItemIndex() == 0) {
			if (fonttblBuf.indexOf("\\f0\\fswiss\\fcharset77 Helvetica;") == -1) {
				fonttblBuf.append("\\f0\\fswiss\\fcharset77 Helvetica;");
			}
			font = "\\f0\\fs"+String.valueOf(rfnd.getFontSize()*2);
		}
		else if (rfnd.getFontItemIndex() == 1) {
			if (fonttblBuf.indexOf("\\f1\\froman\\fcharset77 Times-Roman;") == -1) {
				fonttblBuf.append("\\f1\\froman\\fcharset77 Times-Roman;");
			}
			font = "\\f1\\fs"+String.valueOf(rfnd.getFontSize()*2);
		}
		else if (rfnd.getFontItemIndex() == 2) {
			if (fonttblBuf.indexOf("\\f2\\fmodern\\fcharset77 Courier;") == -1) {
				fonttblBuf.append("\\f2\\fmodern\\fcharset77 Courier;");
			}
			font = "\\f2\\fs"+String.valueOf(rfnd.getFontSize()*2);
		}
		
		StringBuffer strBuf = new StringBuffer();
		
		ArrayList itemList = rfnd.getItemList();
		for(int j = 0; j < itemList.size(); j++) {
			Object obj = itemList.get(j);
			if (obj instanceof String) {
				String value = (String)obj;
				strBuf.append(value);
			} else if (obj instanceof ReferenceFormatIdentifiersItemData) {
				ReferenceFormatIdentifiersItemData rfiid = (ReferenceFormatIdentifiersItemData)obj;
				String value = new String();
				value += "{";
				if (rfiid.getBold() == true) {
					value += "\\b";
				} else {
					value += "\\b0";
				}
				if (rfiid.getItalic() == true) {
					value += "\\i"; 
				} else {
					value += "\\i0";
				}
				if (rfiid.getUnderline() == true) {
					value += "\\ul";
				} else {
					value += "\\ulnone";
				}
				value += " ";// ends the control words before the text
				value += rtfEncode(getItemIdentifiers(datadoc, rfiid.toString(), rfiid.getItem()));
				value += "}";
				strBuf.append(value);
			} else if (obj instanceof ReferenceFormatAuthorsItemData) {
				ReferenceFormatAuthorsItemData rfaid = (ReferenceFormatAuthorsItemData)obj;
				String value = new String();
				value += "{";
				if (rfaid.getBold() == true) {
					value += "\\b";
				} else {
					value += "\\b0";
				}
				if (rfaid.getItalic() == true) {
					value += "\\i"; 
				} else {
					value += "\\i0";
				}
				if (rfaid.getUnderline() == true) {
					value += "\\ul";
				} else {
					value += "\\ulnone";
				}
				value += " ";// ends the control words before the text
				value += rtfEncode(getItemAuthors(datadoc, rfaid.toString(), rfaid.getIndex()));
				value += "}";
				strBuf.append(value);
			} else if (obj instanceof ReferenceFormatSampleData) {
				ReferenceFormatSampleData rfsd = (ReferenceFormatSampleData)obj;
				String value = new String();
				value += "{";
				if (rfsd.getBold() == true) {
					value += "\\b";
				} else {
					value += "\\b0";
				}
				if (rfsd.getItalic() == true) {
					value += "\\i"; 
				} else {
					value += "\\i0";
				}
				if (rfsd.getUnderline() == true) {
					value += "\\ul";
				} else {
					value += "\\ulnone";
				}
				value += " ";// ends the control words before the text
				value += rtfEncode(getItemText(datadoc, rfsd.toString()));
				value += "}";
				strBuf.append(value);
			}
		}
		
		if (strBuf.length() > 0) {
			strBuf.insert(0, "{"+font+" ");
			strBuf.append("\\par"+"}");
		}
		
		outBuf.append(strBuf);
		
		if (fonttblBuf.length() > 0) {
			fonttblBuf.insert(0, "{\\fonttbl");
			fonttblBuf.append("}");
		}
		
		if (outBuf.length() > 0) {
			String head = "{\\rtf1"+"{\\colortbl;\\red255\\green255\\blue255;}"+fonttblBuf.toString();
			outBuf.insert(0, head);// "{\\rtf1{\\colortbl;\\red255\\green255\\blue255;}{\\fonttbl\\f0\\fswiss\\fcharset77 Helvetica;}"
			outBuf.append("}");
		}
		
		return outBuf.toString();
	}
	
	/**
	 * Renders several data documents as one UTF-8 HTML page, one line per document, each ending in
	 * <br>. Documents without a tid or format are skipped, but a document whose items all resolve
	 * to nothing still adds an empty line. The page wrapper is added only when at least one
	 * document was not skipped.
	 */
	public static String getNewHTMLText(Document[] datadocs) {
		StringBuffer outBuf = new StringBuffer();
		for(int i = 0; i < datadocs.length; i++) {
			Document datadoc = datadocs[i];

			Element root_elem = datadoc.getDocumentElement();
			
			String tid = root_elem.getAttribute("tid");
			if (tid != null && tid.length() > 0) {
			}
			else {
				continue;
			}
			
			ReferenceFormatNameData rfnd = getReferenceFormatTable(tid);
			if (rfnd == null) {
				continue;
			}

			StringBuffer strBuf = new StringBuffer();
			
			ArrayList itemList = rfnd.getItemList();
			for(int j = 0; j < itemList.size(); j++) {
				Object obj = itemList.get(j);
				// Literal strings are appended without htmlEncode, so any markup in them reaches
				// the page as is.
				if (obj instanceof String) {
					String value = (String)obj;
					strBuf.append(value);
				} else if (obj instanceof ReferenceFormatIdentifiersItemData) {
					ReferenceFormatIdentifiersItemData rfiid = (ReferenceFormatIdentifiersItemData)obj;
					String value = getItemIdentifiers(datadoc, rfiid.toString(), rfiid.getItem());
					// Escaping happens before the tags are added, so the tags themselves are not
					// escaped. Bold nests innermost and underline outermost: with all three flags
					// the text x becomes <u><i><b>x</b></i></u>. Empty values get no tags, so no
					// empty elements appear.
					value = htmlEncode(value);

					if (value != null && value.length() > 0) {
						if (rfiid.getBold() == true) {
							value = "<b>"+value+"</b>";
						}
						if (rfiid.getItalic() == true) {
							value = "<i>"+value+"</i>";
						}
						if (rfiid.getUnderline() == true) {
							value = "<u>"+value+"</u>";
						}
					}
					strBuf.append(value);
				} else if (obj instanceof ReferenceFormatAuthorsItemData) {
					ReferenceFormatAuthorsItemData rfaid = (ReferenceFormatAuthorsItemData)obj;
					String value = getItemAuthors(datadoc, rfaid.toString(), rfaid.getIndex());
					value = htmlEncode(value);
					
					if (value != null && value.length() > 0) {
						if (rfaid.getBold() == true) {
							value = "<b>"+value+"</b>";
						}
						if (rfaid.getItalic() == true) {
							value = "<i>"+value+"</i>";
						}
						if (rfaid.getUnderline() == true) {
							value = "<u>"+value+"</u>";
						}
					}
					strBuf.append(value);
				} else if (obj instanceof ReferenceFormatSampleData) {
					ReferenceFormatSampleData rfsd = (ReferenceFormatSampleData)obj;
					String value = getItemText(datadoc, rfsd.toString());
					value = htmlEncode(value);
					
					if (value != null && value.length() > 0) {
						if (rfsd.getBold() == true) {
							value = "<b>"+value+"</b>";
						}
						if (rfsd.getItalic() == true) {
							value = "<i>"+value+"</i>";
						}
						if (rfsd.getUnderline() == true) {
							value = "<u>"+value+"</u>";
						}
					}
					strBuf.append(value);
				}
			}
			outBuf.append(strBuf);
			outBuf.append("<br>");
		}
		
		if (outBuf.length() > 0) {
			outBuf.insert(0, "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"></head><body>");
			outBuf.append("</body></html>");
		}
		
		return outBuf.toString();
	}

	/**
	 * Single-document HTML form. It returns null for a missing tid or format, and otherwise always
	 * returns a full page, because the trailing <br> makes the buffer non-empty.
	 */
	public static String getNewHTMLText(Document datadoc) {
		StringBuffer outBuf = new StringBuffer();

		Element root_elem = datadoc.getDocumentElement();
		
		String tid = root_elem.getAttribute("tid");
		if (tid != null && tid.length() != 0) {
		}
		else {
			return null;
		}
		
		ReferenceFormatNameData rfnd = getReferenceFormatTable(tid);
		if (rfnd == null) {
			return null;
		}
		
		StringBuffer strBuf = new StringBuffer();
		
		ArrayList itemList = rfnd.getItemList();
		for(int j = 0; j < itemList.size(); j++) {
			Object obj = itemList.get(j);
			if (obj instanceof String) {
				String value = (String)obj;
				strBuf.append(value);
			} else if (obj instanceof ReferenceFormatIdentifiersItemData) {
				ReferenceFormatIdentifiersItemData rfiid = (ReferenceFormatIdentifiersItemData)obj;
				String value = getItemIdentifiers(datadoc, rfiid.toString(), rfiid.getItem());
				value = htmlEncode(value);

				if (value != null && value.length() > 0) {
					if (rfiid.getBold() == true) {
						value = "<b>"+value+"</b>";
					}
					if (rfiid.getItalic() == true) {
						value = "<i>"+value+"</i>";
					}
					if (rfiid.getUnderline() == true) {
						value = "<u>"+value+"</u>";
					}
				}
				strBuf.append(value);
			} else if (obj instanceof ReferenceFormatAuthorsItemData) {
				ReferenceFormatAuthorsItemData rfaid = (ReferenceFormatAuthorsItemData)obj;
				String value = getItemAuthors(datadoc, rfaid.toString(), rfaid.getIndex());
				value = htmlEncode(value);
				
				if (value != null && value.length() > 0) {
					if (rfaid.getBold() == true) {
						value = "<b>"+value+"</b>";
					}
					if (rfaid.getItalic() == true) {
						value = "<i>"+value+"</i>";
					}
					if (rfaid.getUnderline() == true) {
						value = "<u>"+value+"</u>";
					}
				}
				strBuf.append(value);
			} else if (obj instanceof ReferenceFormatSampleData) {
				ReferenceFormatSampleData rfsd = (ReferenceFormatSampleData)obj;
				String value = getItemText(datadoc, rfsd.toString());
				value = htmlEncode(value);
				
				if (value != null && value.length() > 0) {
					if (rfsd.getBold() == true) {
						value = "<b>"+value+"</b>";
					}
					if (rfsd.getItalic() == true) {
						value = "<i>"+value+"</i>";
					}
					if (rfsd.getUnderline() == true) {
						value = "<u>"+value+"</u>";
					}
				}
				strBuf.append(value);
			}
		}
		outBuf.append(strBuf);
		outBuf.append("<br>");
		
		// This test always passes, since <br> was just appended.
		if (outBuf.length() > 0) {
			outBuf.insert(0, "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"></head><body>");
			outBuf.append("</body></html>");
		}
		
		return outBuf.toString();
	}
	
	/**
	 * Finds the first element named tagname in the data document and returns the text of its first
	 * parser entry whose type attribute equals identifiersType. The element's parser attribute
	 * must be exactly identifiers, and a parser of that name must be registered with
	 * FrameworkPlugin. Otherwise, or when no entry matches, the empty string is returned, so
	 * callers can append the result directly.
	 */
	private static String getItemIdentifiers(Document datadoc, String tagname, String identifiersType) {
		String value = null;
		ArrayList elems = DomImpl.getElements(datadoc, tagname);
		if (elems.size() > 0) {
			Element itemelem = (Element)elems.get(0);
			String parsername = itemelem.getAttribute("parser");
			if (parsername.equals("identifiers") == true) {
				// The parser object is only checked for presence; the entries are read straight
				// from the DOM.
				ITypeParser pp = FrameworkPlugin.getParser(parsername);
				if (pp != null) {
					ITypeParser p = pp;
					if (p != null) {
						// The parser keeps each entry as a child element of itemelem.
						ArrayList entries = DataDomImpl.getAllParsersElements(itemelem);
						for(int j = 0; j < entries.size(); j++) {
							Element e = (Element)entries.get(j);
							String type = e.getAttribute("type");
							if (type != null && identifiersType.equals(type)) {
								value = DomImpl.getAllText(e);
								break;
							}
						}
						
						p = null;
					}
				}
			}
		}
		if (value == null) {
			value = "";
		}
		return value;
	}
	
	/**
	 * Lays out the author entries of the first element named tagname, with ruleIndex choosing the
	 * layout. Indexes 0 to 3 give Last, I.I. with & or and, and 2 and 3 upper-case the last name.
	 * Indexes 4 and 5 space the initials, 6 drops their periods, and 7 inverts only the first
	 * author. Indexes 8 and 9 join all names with commas, and 10 to 13 give Last II with & or and.
	 * Any other index, a missing element or an unregistered parser name gives the empty string.
	 * Unlike identifiers, any registered parser is accepted.
	 */
	private static String getItemAuthors(Document datadoc, String tagname, int ruleIndex) {
		StringBuffer strBuf = new StringBuffer();
		ArrayList elems = DomImpl.getElements(datadoc, tagname);
		if (elems.size() > 0) {
			Element itemelem = (Element)elems.get(0);
			String parsername = itemelem.getAttribute("parser");
				ITypeParser pp = FrameworkPlugin.getParser(parsername);
				if (pp != null) {
					ITypeParser p = pp;
					if (p != null) {
						// The parser keeps each entry as a child element of itemelem.
						ArrayList entries = DataDomImpl.getAllParsersElements(itemelem);

						// Each test compares one exact value, so the order of the branches does
						// not change the result. For example, index 11 with entries for John Smith
						// and Ann Doe gives Smith J & Doe A.
						if (ruleIndex == 0) {
							strBuf.append(getAuthors001(entries, "&", false));
						} else
						if (ruleIndex == 1) {
							strBuf.append(getAuthors001(entries, "and", false));
						} else
						if (ruleIndex == 2) {
							strBuf.append(getAuthors001(entries, "&", true));
						} else
						if (ruleIndex == 3) {
							strBuf.append(getAuthors001(entries, "and", true));
						} else
						if (ruleIndex == 10) {
							strBuf.append(getAuthors002(entries, "&", ""));
						} else
						if (ruleIndex == 11) {
							strBuf.append(getAuthors002(entries, "&", "."));
						} else
						if (ruleIndex == 12) {
							strBuf.append(getAuthors002(entries, "and", ""));
						} else
						if (ruleIndex == 13) {
							strBuf.append(getAuthors002(entries, "and", "."));
						} else
						if (ruleIndex == 8) {
							strBuf.append(getAuthors003(entries, ""));
						} else
						if (ruleIndex == 9) {
							strBuf.append(getAuthors003(entries, "."));
						} else
						if (ruleIndex == 4) {
							strBuf.append(getAuthors004(entries, "&", false));
						} else
						if (ruleIndex == 5) {
							strBuf.append(getAuthors004(entries, "and", false));
						} else
						if (ruleIndex == 6) {
							strBuf.append(getAuthors006(entries, "and", false, ""));
						} else
						if (ruleIndex == 7) {
							strBuf.append(getAuthors005(entries, "and", false));
						}
						
						p = null;
					}
				}
		}
		
		return strBuf.toString();
	}
	
	/**
	 * Joins the text of every parser entry under the first element named tagname with ", ", so
	 * entries a and b give a, b. The element's parser attribute must name a registered parser;
	 * otherwise, or when there is no such element, the result is empty.
	 */
	private static String getItemText(Document datadoc, String tagname) {
		StringBuffer strBuf = new StringBuffer();
		ArrayList elems = DomImpl.getElements(datadoc, tagname);
		if (elems.size() > 0) {
			Element itemelem = (Element)elems.get(0);
			String parsername = itemelem.getAttribute("parser");
				ITypeParser pp = FrameworkPlugin.getParser(parsername);
				if (pp != null) {
					ITypeParser p = pp;
					if (p != null) {
						// The parser keeps each entry as a child element of itemelem.
						ArrayList entries = DataDomImpl.getAllParsersElements(itemelem);
						for(int j = 0; j < entries.size(); j++) {
							if (j > 0) {
								strBuf.append(", ");
							}
							Element e = (Element)entries.get(j);
							strBuf.append(DomImpl.getAllText(e));
						}
						
						p = null;
					}
				}
		}
		return strBuf.toString();
	}
	
	/**
	 * Converts text to RTF by encoding it as Shift_JIS. Each double-byte character becomes two
	 * \'hh escapes, so the pair 0x82 0xA0 is written as \'82\'a0. Braces and backslashes are
	 * escaped, other bytes of 0x80 or above become \'hh escapes, and the rest are appended as
	 * single characters. It returns null when encoding throws.
	 */
	public static String rtfEncode(String rtfStr) {
		try {
			byte[] data = rtfStr.getBytes("SJIS");
			
			StringBuffer strBuf = new StringBuffer();
			for(int i = 0; i < data.length; i++) {
				// Masking with 0xff turns the signed byte into 0 to 255, so the range tests and
				// the hex output see unsigned values.
				int c = data[i] & 0xff;
				// Shift_JIS lead byte: write it and its trail byte as hex escapes
				if (0x81 <= c && c <= 0x9f ||
					0xE0 <= c && c <= 0xEF ||
					0xF0 <= c && c <= 0xFC) {
					strBuf.append("\\");
					strBuf.append("'");
					strBuf.append(Integer.toHexString(c));
					// Consumes the trail byte here so the loop does not test it as a lead byte.
					// Shift_JIS trail bytes run from 0x40 to 0xFC, a range that covers the brace
					// and backslash codes, so writing them as hex keeps them from being read as
					// RTF syntax, and toHexString always gives two digits for them. If a lead byte
					// were the last byte, data[i] would throw and the catch below would return
					// null.
					i++;
					c = data[i] & 0xff;
					strBuf.append("\\");
					strBuf.append("'");
					strBuf.append(Integer.toHexString(c));
				} else if (c == '{' || c == '}' || c == '\\') {
					strBuf.append("\\");
					strBuf.append((char)data[i]);
				} else if (c >= 0x80) {
					strBuf.append("\\");
					strBuf.append("'");
					strBuf.append(Integer.toHexString(c));
				} else {
					// Remaining bytes below 0x80 are ASCII and map straight to the same char.
					strBuf.append((char)data[i]);
				}
			}
			return strBuf.toString();
		} catch (Exception e) {

		}
		// Reached when the SJIS charset is unavailable or the byte walk throws.
		return null;
	}
	
	/**
	 * Replaces five characters with entities, the ampersand first so the ampersands of entities
	 * added afterwards are not escaped again: a<b&c becomes a&lt;b&amp;c. The argument must not be
	 * null.
	 */
	public static String htmlEncode(String htmlStr) {
		htmlStr = htmlStr.replaceAll("&", "&amp;");
		htmlStr = htmlStr.replaceAll("<", "&lt;");
		htmlStr = htmlStr.replaceAll(">", "&gt;");
		htmlStr = htmlStr.replaceAll("\"", "&quot;");
		htmlStr = htmlStr.replaceAll("'", "&#39;");
		return htmlStr;
	}
	
//	Authors::Last, I.I., Last, I.I. and Last, I.I.
	private static String getAuthors001(ArrayList authors, String AndString, boolean UpperCase) {
		// Writes ", " between names and, before the last name only, a space, AndString and a
		// space, so two authors are joined by AndString alone. Initials are the leading run of A
		// to Z letters of the first name, then of the middle name. With & as AndString, John
		// Robert Smith and Ann Doe give Smith, J.R. & Doe, A. An absent name part reads as empty,
		// and one that starts with a lowercase or non-Latin letter contributes no initial.
		StringBuffer strBuf = new StringBuffer();
		for(int j = 0; j < authors.size(); j++) {
			if (j > 0) {
				if (j < authors.size()-1) {
					strBuf.append(", ");
				} else {
					strBuf.append(" "+AndString+" ");
				}
			}
			String firstname = null;
			String middlename = null;
			String lastname = null;
			Element e = (Element)authors.get(j);
			ArrayList firstnames = DomImpl.getElements(e, "auth:firstname");
			firstname = firstnames.size() > 0 ? DomImpl.getElementText((Element)firstnames.get(0)) : "";
			ArrayList middlenames = DomImpl.getElements(e, "auth:middlename");
			middlename = middlenames.size() > 0 ? DomImpl.getElementText((Element)middlenames.get(0)) : "";
			ArrayList lastnames = DomImpl.getElements(e, "auth:lastname");
			lastname = lastnames.size() > 0 ? DomImpl.getElementText((Element)lastnames.get(0)) : "";
			StringBuffer initials = new StringBuffer();
			for(int k = 0; k < firstname.length(); k++) {
				char c = firstname.charAt(k);
				if ('A' <= c && c <= 'Z') {
					initials.append(c);
				} else {
					break;
				}
			}
			for(int k = 0; k < middlename.length(); k++) {
				char c = middlename.charAt(k);
				if ('A' <= c && c <= 'Z') {
					initials.append(c);
				} else {
					break;
				}
			}
			if (UpperCase == true) {
				// toUpperCase() here uses the default locale.
				strBuf.append(lastname.toUpperCase());
			} else {
				strBuf.append(lastname);
			}
			strBuf.append(", ");
			for(int k = 0; k < initials.length(); k++) {
				char c = initials.charAt(k);
				strBuf.append(c);
				strBuf.append(".");
			}
		}
		
		return strBuf.toString();
	}
	
//	Authors::Last II, Last II and Last II, then TermString
	private static String getAuthors002(ArrayList authors, String AndString, String TermString) {
		// Uses the same separators and initials as getAuthors001, but each name is the last name,
		// a space and the initials without periods. TermString is appended once at the very end,
		// so with "and" and "." the output reads Smith JR and Doe A. An author with no initials
		// still gets the space after the last name, and an empty list yields just TermString.
		StringBuffer strBuf = new StringBuffer();
		for(int j = 0; j < authors.size(); j++) {
			if (j > 0) {
				if (j < authors.size()-1) {
					strBuf.append(", ");
				} else {
					strBuf.append(" "+AndString+" ");
				}
			}
			String firstname = null;
			String middlename = null;
			String lastname = null;
			Element e = (Element)authors.get(j);
			ArrayList firstnames = DomImpl.getElements(e, "auth:firstname");
			firstname = firstnames.size() > 0 ? DomImpl.getElementText((Element)firstnames.get(0)) : "";
			ArrayList middlenames = DomImpl.getElements(e, "auth:middlename");
			middlename = middlenames.size() > 0 ? DomImpl.getElementText((Element)middlenames.get(0)) : "";
			ArrayList lastnames = DomImpl.getElements(e, "auth:lastname");
			lastname = lastnames.size() > 0 ? DomImpl.getElementText((Element)lastnames.get(0)) : "";
			StringBuffer initials = new StringBuffer();
			for(int k = 0; k < firstname.length(); k++) {
				char c = firstname.charAt(k);
				if ('A' <= c && c <= 'Z') {
					initials.append(c);
				} else {
					break;
				}
			}
			for(int k = 0; k < middlename.length(); k++) {
				char c = middlename.charAt(k);
				if ('A' <= c && c <= 'Z') {
					initials.append(c);
				} else {
					break;
				}
			}
			strBuf.append(lastname+" "+initials);
		}
		strBuf.append(TermString);
		
		return strBuf.toString();
	}
	
//	Authors::Last II, Last II, Last II, then TermString
	private static String getAuthors003(ArrayList authors, String TermString) {
		// Every name is separated by ", " with no AndString, so three authors give Smith JR, Doe
		// A, Lee K, followed by TermString.
		StringBuffer strBuf = new StringBuffer();
		for(int j = 0; j < authors.size(); j++) {
			if (j > 0) {
				strBuf.append(", ");
			}
			String firstname = null;
			String middlename = null;
			String lastname = null;
			Element e = (Element)authors.get(j);
			ArrayList firstnames = DomImpl.getElements(e, "auth:firstname");
			firstname = firstnames.size() > 0 ? DomImpl.getElementText((Element)firstnames.get(0)) : "";
			ArrayList middlenames = DomImpl.getElements(e, "auth:middlename");
			middlename = middlenames.size() > 0 ? DomImpl.getElementText((Element)middlenames.get(0)) : "";
			ArrayList lastnames = DomImpl.getElements(e, "auth:lastname");
			lastname = lastnames.size() > 0 ? DomImpl.getElementText((Element)lastnames.get(0)) : "";
			StringBuffer initials = new StringBuffer();
			for(int k = 0; k < firstname.length(); k++) {
				char c = firstname.charAt(k);
				if ('A' <= c && c <= 'Z') {
					initials.append(c);
				} else {
					break;
				}
			}
			for(int k = 0; k < middlename.length(); k++) {
				char c = middlename.charAt(k);
				if ('A' <= c && c <= 'Z') {
					initials.append(c);
				} else {
					break;
				}
			}
			strBuf.append(lastname+" "+initials);
		}
		strBuf.append(TermString);
		
		return strBuf.toString();
	}

	//	Authors::Last, I. I., Last, I. I. and Last, I. I.
	private static String getAuthors004(ArrayList authors, String AndString, boolean UpperCase) {
		// Like getAuthors001, but the initials are separated by spaces, so John Robert Smith
		// becomes Smith, J. R., and nothing is appended after the last name.
		StringBuffer strBuf = new StringBuffer();
		for(int j = 0; j < authors.size(); j++) {
			if (j > 0) {
				if (j < authors.size()-1) {
					strBuf.append(", ");
				} else {
					strBuf.append(" "+AndString+" ");
				}
			}
			String firstname = null;
			String middlename = null;
			String lastname = null;
			Element e = (Element)authors.get(j);
			ArrayList firstnames = DomImpl.getElements(e, "auth:firstname");
			firstname = firstnames.size() > 0 ? DomImpl.getElementText((Element)firstnames.get(0)) : "";
			ArrayList middlenames = DomImpl.getElements(e, "auth:middlename");
			middlename = middlenames.size() > 0 ? DomImpl.getElementText((Element)middlenames.get(0)) : "";
			ArrayList lastnames = DomImpl.getElements(e, "auth:lastname");
			lastname = lastnames.size() > 0 ? DomImpl.getElementText((Element)lastnames.get(0)) : "";
			StringBuffer initials = new StringBuffer();
			for(int k = 0; k < firstname.length(); k++) {
				char c = firstname.charAt(k);
				if ('A' <= c && c <= 'Z') {
					initials.append(c);
				} else {
					break;
				}
			}
			for(int k = 0; k < middlename.length(); k++) {
				char c = middlename.charAt(k);
				if ('A' <= c && c <= 'Z') {
					initials.append(c);
				} else {
					break;
				}
			}
			if (UpperCase == true) {
				strBuf.append(lastname.toUpperCase());
			} else {
				strBuf.append(lastname);
			}
			strBuf.append(", ");
			for(int k = 0; k < initials.length(); k++) {
				if (k > 0) {
					strBuf.append(" ");
				}
				char c = initials.charAt(k);
				strBuf.append(c);
				strBuf.append(".");
			}
		}
		return strBuf.toString();
	}

	//	Authors::Last, I I, Last, I I and Last, I I, then TermString
	private static String getAuthors006(ArrayList authors, String AndString, boolean UpperCase, String TermString) {
		// The initials get no periods and are separated by spaces. With "and" and an empty
		// TermString, John Robert Smith and Ann Doe give Smith, J R and Doe, A.
		StringBuffer strBuf = new StringBuffer();
		for(int j = 0; j < authors.size(); j++) {
			if (j > 0) {
				if (j < authors.size()-1) {
					strBuf.append(", ");
				} else {
					strBuf.append(" "+AndString+" ");
				}
			}
			String firstname = null;
			String middlename = null;
			String lastname = null;
			Element e = (Element)authors.get(j);
			ArrayList firstnames = DomImpl.getElements(e, "auth:firstname");
			firstname = firstnames.size() > 0 ? DomImpl.getElementText((Element)firstnames.get(0)) : "";
			ArrayList middlenames = DomImpl.getElements(e, "auth:middlename");
			middlename = middlenames.size() > 0 ? DomImpl.getElementText((Element)middlenames.get(0)) : "";
			ArrayList lastnames = DomImpl.getElements(e, "auth:lastname");
			lastname = lastnames.size() > 0 ? DomImpl.getElementText((Element)lastnames.get(0)) : "";
			StringBuffer initials = new StringBuffer();
			for(int k = 0; k < firstname.length(); k++) {
				char c = firstname.charAt(k);
				if ('A' <= c && c <= 'Z') {
					initials.append(c);
				} else {
					break;
				}
			}
			for(int k = 0; k < middlename.length(); k++) {
				char c = middlename.charAt(k);
				if ('A' <= c && c <= 'Z') {
					initials.append(c);
				} else {
					break;
				}
			}
			if (UpperCase == true) {
				strBuf.append(lastname.toUpperCase());
			} else {
				strBuf.append(lastname);
			}
			strBuf.append(", ");
			for(int k = 0; k < initials.length(); k++) {
				if (k > 0) {
					strBuf.append(" ");
				}
				char c = initials.charAt(k);
				strBuf.append(c);
			}
		}
		strBuf.append(TermString);
		return strBuf.toString();
	}

//	Authors::Last, I. I., I. I. Last and I. I. Last.
	private static String getAuthors005(ArrayList authors, String AndString, boolean UpperCase) {
		// Writes the first author as Last, I. I. and every later one as I. I. Last. John Robert
		// Smith, Ann Doe and Kim Lee give Smith, J. R., A. Doe and K. Lee., with the closing
		// period added only when there is more than one author. A single author ends as Smith, J.
		// R. with no extra period.
		StringBuffer strBuf = new StringBuffer();
		for(int j = 0; j < authors.size(); j++) {
			if (j > 0) {
				if (j < authors.size()-1) {
					strBuf.append(", ");
				} else {
					strBuf.append(" "+AndString+" ");
				}
			}
			String firstname = null;
			String middlename = null;
			String lastname = null;
			Element e = (Element)authors.get(j);
			ArrayList firstnames = DomImpl.getElements(e, "auth:firstname");
			firstname = firstnames.size() > 0 ? DomImpl.getElementText((Element)firstnames.get(0)) : "";
			ArrayList middlenames = DomImpl.getElements(e, "auth:middlename");
			middlename = middlenames.size() > 0 ? DomImpl.getElementText((Element)middlenames.get(0)) : "";
			ArrayList lastnames = DomImpl.getElements(e, "auth:lastname");
			lastname = lastnames.size() > 0 ? DomImpl.getElementText((Element)lastnames.get(0)) : "";
			StringBuffer initials = new StringBuffer();
			for(int k = 0; k < firstname.length(); k++) {
				char c = firstname.charAt(k);
				if ('A' <= c && c <= 'Z') {
					initials.append(c);
				} else {
					break;
				}
			}
			for(int k = 0; k < middlename.length(); k++) {
				char c = middlename.charAt(k);
				if ('A' <= c && c <= 'Z') {
					initials.append(c);
				} else {
					break;
				}
			}
			
			if (j == 0) {
				strBuf.append(lastname);
				strBuf.append(", ");
				for(int k = 0; k < initials.length(); k++) {
					if (k > 0) {
						strBuf.append(" ");
					}
					char c = initials.charAt(k);
					strBuf.append(c);
					strBuf.append(".");
				}
			}
			else {
				// Each later initial ends in ". ", which leaves exactly one space before the last
				// name.
				for(int k = 0; k < initials.length(); k++) {
					char c = initials.charAt(k);
					strBuf.append(c);
					strBuf.append(". ");
				}
				strBuf.append(lastname);
			}
		}
		if (authors.size() > 1) {
			strBuf.append(".");
		}
		return strBuf.toString();
	}
	
}
