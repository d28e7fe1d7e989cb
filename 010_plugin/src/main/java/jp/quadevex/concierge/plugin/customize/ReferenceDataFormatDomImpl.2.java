/*
 * Builds a display format for each type, caches it, and uses it to render data documents as styled
 * SWT text, plain text, RTF or HTML. For each type document that TypeManager returns,
 * readFormatList loads the stored format picked by the "select" attribute. If there is none, it
 * builds a default that lists the type's elements separated by commas. The results sit in the
 * static formatlist map keyed by type name, which getCurrentFormat fills on first use. Each
 * renderer resolves a type name, fetches that type's data element and format, and walks the
 * format's entry list in order, calling shared helpers that pull values through each element's
 * parser and expand author name templates.
 */
package jp.quadevex.concierge.plugin.customize;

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
import jp.quadevex.concierge.parser.IdentifiersParser;
import jp.quadevex.concierge.plugin.ExportMappingDataDomImpl;

import org.eclipse.jface.resource.FontRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Every member shown is static, so the formatlist cache is shared by all callers and no instance
 * state is involved.
 */
public class ReferenceDataFormatDomImpl extends ExportMappingDataDomImpl {

	/**
	 * Cache of the active format per type name. It stays null until readFormatList or
	 * setCurrentFormat creates it. readFormatList rebuilds it from scratch, which drops any format
	 * installed earlier through setCurrentFormat.
	 */
	private static Hashtable<String, ReferenceDataFormat> formatlist = null;
	/**
	 * Root element name of a stored format document; it forms the first step of the XPath used to
	 * find a type's stored format.
	 */
	public static final String toptagname = "referencedataformat";

	/**
	 * Loads the stored format for one type document. Returns null when no stored document matches,
	 * or when select points past the last format child. Only the first document returned by the
	 * query is read. The root's element children are counted from zero, and the child whose
	 * position equals select becomes the ReferenceDataFormat; text and other non-element nodes are
	 * not counted. Example: select="1" with children fmtA and fmtB picks fmtB.
	 */
	private static ReferenceDataFormat readCurrentReferenceDataFormat(Document typedoc) {
		ReferenceDataFormat format = null;
		// Example: a type document whose ID is T7 yields /referencedataformat[@typeid='T7'],
		// matching stored formats whose root carries that type ID.
		String xpath = "/" + toptagname + "[@typeid=\'" + DomImpl.getID(typedoc) + "\']";
		Request req = new Request(Request.CMD_XPATHQUERY, xpath, "exportmappingdata");
		ArrayList<Document> docs = FrameworkPlugin.getDocumentsOfQuery(req);

		// With no matching document, format stays null and readFormatList falls back to
		// createDefaultFormat.
		if (docs.size() > 0) {
			Document doc = docs.get(0);
			Element rootElem = doc.getDocumentElement();

			// A missing or empty select means the first format. DOM getAttribute returns an empty
			// string for an absent attribute, so the length test is what catches that case.
			String selectString = rootElem.getAttribute("select");
			if (selectString == null || selectString.length() == 0) {
				selectString = "0";
			}
			// A non-numeric select throws NumberFormatException out of this method, and so out of
			// readFormatList.
			int select = Integer.valueOf(selectString);
			int count = 0;
			for (Node formatNode = rootElem.getFirstChild(); formatNode != null; formatNode = formatNode.getNextSibling()) {

				if (formatNode.getNodeType() == Node.ELEMENT_NODE) {
					// count advances only for element children, so it is the index of the current
					// format among element siblings.
					if (count == select) {
						format = new ReferenceDataFormat(((Element) formatNode).getAttribute("formatname"));
						format.setFontname(((Element) formatNode).getAttribute("fontname"));
						String fontsize = ((Element) formatNode).getAttribute("fontsize");
						// fontsize must be a decimal integer. An absent attribute yields an empty
						// string, and Integer.valueOf then throws NumberFormatException.
						format.setFontSize(Integer.valueOf(fontsize));
						for (Node elementNode = formatNode.getFirstChild(); elementNode != null; elementNode = elementNode
								.getNextSibling()) {

							if (elementNode.getNodeType() == Node.ELEMENT_NODE) {
								// The class attribute decides which kind of entry is built. The
								// plain element kind is matched ignoring case. The authors,
								// identifiers and escape kinds are matched by a case-sensitive
								// prefix. An entry whose class matches none of these is skipped.
								String classname = ((Element) elementNode).getAttribute("class");
								if (classname.equalsIgnoreCase("ReferenceDataFormatElement")) {
									String name = ((Element) elementNode).getAttribute("name");
									// A named entry is kept only while the type still declares an
									// element of that name, so stored entries for elements missing
									// from the type are dropped. Because of the break, only the
									// first element with a matching name counts.
									ArrayList<Element> typeElems = TypeDomImpl.getAllElements(typedoc);
									for (int i = 0; i < typeElems.size(); i++) {
										Element typeElem = typeElems.get(i);
										String typElemName = TypeDomImpl.getElementName(typeElem);
										if (typElemName.equals(name)) {
											ReferenceDataFormatElement referenceDataFormatElement = new ReferenceDataFormatElement(name);
											// A style flag is true only for the exact lowercase
											// string true; any other value, including an absent
											// attribute, gives false.
											referenceDataFormatElement.setBold(((Element) elementNode).getAttribute("bold").equals("true"));
											referenceDataFormatElement.setItalic(((Element) elementNode).getAttribute("italic").equals("true"));
											referenceDataFormatElement.setUnderline(((Element) elementNode).getAttribute("underline").equals("true"));
											format.addElement(referenceDataFormatElement);
											break;
										}
									}
								} else if (classname.startsWith("ReferenceDataFormatAuthorsElement")) {
									String name = ((Element) elementNode).getAttribute("name");
									ArrayList<Element> typeElems = TypeDomImpl.getAllElements(typedoc);
									for (int i = 0; i < typeElems.size(); i++) {
										Element typeElem = typeElems.get(i);
										String typeElemName = TypeDomImpl.getElementName(typeElem);
										if (typeElemName.equals(name)) {
											ReferenceDataFormatAuthorsElement referenceDataFormatAuthorsElement = new ReferenceDataFormatAuthorsElement(name);
											format.addElement(referenceDataFormatAuthorsElement);
											referenceDataFormatAuthorsElement.setBold(((Element) elementNode).getAttribute("bold").equals("true")); //$NON-NLS-1$ //$NON-NLS-2$
											referenceDataFormatAuthorsElement.setItalic(((Element) elementNode).getAttribute("italic").equals("true")); //$NON-NLS-1$ //$NON-NLS-2$
											referenceDataFormatAuthorsElement.setUnderline(((Element) elementNode).getAttribute("underline").equals("true")); //$NON-NLS-1$ //$NON-NLS-2$
											// The child elements firstauthor, secondauthor,
											// lastauthor, connectionstring and
											// connectionlaststring carry the templates and
											// separators used by createAuthorsString. Children
											// with other names are ignored, and a missing child
											// leaves that setting as the constructor set it.
											for (Node node = elementNode.getFirstChild(); node != null; node = node.getNextSibling()) {
												if (node.getNodeType() == Node.ELEMENT_NODE) {
													if (node.getNodeName().equals("firstauthor")) {
														// Only direct text-node children are concatenated,
														// so text split over several text nodes is joined,
														// while nested elements and CDATA sections
														// contribute nothing.
														String buf = "";
														for (Node textnode = node.getFirstChild(); textnode != null; textnode = textnode.getNextSibling()) {
															if (textnode.getNodeType() == Node.TEXT_NODE) {
																buf = buf + textnode.getNodeValue();
															}
														}
														referenceDataFormatAuthorsElement.setFirstAuthor(buf);
													} else if (node.getNodeName().equals("secondauthor")) {
														String buf = "";
														for (Node textnode = node.getFirstChild(); textnode != null; textnode = textnode.getNextSibling()) {
															if (textnode.getNodeType() == Node.TEXT_NODE) {
																buf = buf + textnode.getNodeValue();
															}
														}
														referenceDataFormatAuthorsElement.setSecondAuthor(buf);
													} else if (node.getNodeName().equals("lastauthor")) {
														String buf = "";
														for (Node textnode = node.getFirstChild(); textnode != null; textnode = textnode.getNextSibling()) {
															if (textnode.getNodeType() == Node.TEXT_NODE) {
																buf = buf + textnode.getNodeValue();
															}
														}
														referenceDataFormatAuthorsElement.setLastAuthor(buf);
													} else if (node.getNodeName().equals("connectionstring")) {
														String buf = "";
														for (Node textnode = node.getFirstChild(); textnode != null; textnode = textnode.getNextSibling()) {
															if (textnode.getNodeType() == Node.TEXT_NODE) {
																buf = buf + textnode.getNodeValue();
															}
														}
														referenceDataFormatAuthorsElement.setConnectionString(buf);
													} else if (node.getNodeName().equals("connectionlaststring")) {
														String buf = "";
														for (Node textnode = node.getFirstChild(); textnode != null; textnode = textnode.getNextSibling()) {
															if (textnode.getNodeType() == Node.TEXT_NODE) {
																buf = buf + textnode.getNodeValue();
															}
														}
														referenceDataFormatAuthorsElement.setConnectionLastString(buf);
													}
												}
											}
											break;
										}
									}
								} else if (classname.startsWith("ReferenceDataFormatIdentifiersElement")) {
									String name = ((Element) elementNode).getAttribute("name");
									ArrayList<Element> typeElems = TypeDomImpl.getAllElements(typedoc);
									for (int i = 0; i < typeElems.size(); i++) {
										Element typeElem = typeElems.get(i);
										String typeElemName = TypeDomImpl.getElementName(typeElem);
										if (typeElemName.equals(name)) {
											ReferenceDataFormatIdentifiersElement referenceDataFormatIdentifiersElement = new ReferenceDataFormatIdentifiersElement(name);
											format.addElement(referenceDataFormatIdentifiersElement);
											referenceDataFormatIdentifiersElement.setBold(((Element) elementNode).getAttribute("bold").equals("true")); //$NON-NLS-1$ //$NON-NLS-2$
											referenceDataFormatIdentifiersElement.setItalic(((Element) elementNode).getAttribute("italic").equals("true")); //$NON-NLS-1$ //$NON-NLS-2$
											referenceDataFormatIdentifiersElement.setUnderline(((Element) elementNode).getAttribute("underline").equals("true")); //$NON-NLS-1$ //$NON-NLS-2$
											// The identifier attribute selects which index value
											// createIdentifiersString asks the parser for.
											String identifier = ((Element) elementNode).getAttribute("identifier");
											referenceDataFormatIdentifiersElement.setIdentifier(identifier);
											break;
										}
									}
								} else if (classname.startsWith("ReferenceDataFormatEscapeSequenceElement")) {
									// Escape entries and literal strings are not checked against
									// the type's elements, since they carry no element name.
									String escapesequence = ((Element) elementNode).getAttribute("escapesequence");
									ReferenceDataFormatEscapeSequenceElement referenceDataFormatEscapeSequenceElement = new ReferenceDataFormatEscapeSequenceElement(escapesequence);
									format.addElement(referenceDataFormatEscapeSequenceElement);
								} else if (classname.equalsIgnoreCase("String")) {
									String name = ((Element) elementNode).getAttribute("name");
									// A literal entry is stored as a plain String in the element
									// list, and the renderers tell it apart from other entries
									// with instanceof String.
									format.addElement(new String(name));
								}

							}
						}
						// Ends the scan once the selected format is built, so later format
						// children are never read.
						break;
					}
					count++;
				}
			}
		}
		return format;
	}

	/**
	 * Discards the cache and rebuilds it from the documents TypeManager returns, so formats
	 * installed through setCurrentFormat are lost unless they are also stored. Each type gets its
	 * stored format, or a default built from its elements when none is found. If two type
	 * documents share a name, the later one wins in the map.
	 */
	public static void readFormatList() {
		if (formatlist != null) {
			formatlist.clear();
			formatlist = null;
		}
		formatlist = new Hashtable<String, ReferenceDataFormat>();

		ArrayList<Document> typedocs = TypeManager.getAllTypeDocuments(true, true, true);

		for (int i = 0; i < typedocs.size(); i++) {
			Document typedoc = typedocs.get(i);

			ReferenceDataFormat format = readCurrentReferenceDataFormat(typedoc);
			if (format == null) {
				format = createDefaultFormat(typedoc);
			}
			formatlist.put(TypeDomImpl.getTypeName(typedoc), format);
		}

	}

	/**
	 * Installs a format for one type without touching storage. If the cache has not been loaded,
	 * this creates a map holding only this entry. Since getCurrentFormat loads only while the map
	 * is null, the other types then resolve to null until readFormatList runs.
	 */
	public static void setCurrentFormat(String typename, ReferenceDataFormat format) {
		if (formatlist == null) {
			formatlist = new Hashtable<String, ReferenceDataFormat>();
		}
		formatlist.put(typename, format);
	}

	/**
	 * Loads the whole cache on first use, then answers from the map. A type name with no entry
	 * returns null, which every renderer treats as nothing to render.
	 */
	public static ReferenceDataFormat getCurrentFormat(String typename) {
		if (formatlist == null) {
			readFormatList();
		}
		if (formatlist != null) {
			return formatlist.get(typename);
		}
		return null;
	}

	/**
	 * Builds a format that lists every element of the type in document order, separated by ", "
	 * literals, with no style flags set here. The element's parser name, compared without case,
	 * picks the entry kind. Example: elements Author (authors parser), Title, and ISBN
	 * (identifiers parser) give Authors(Author), ", ", Element(Title), ", ", Identifiers(ISBN).
	 */
	private static ReferenceDataFormat createDefaultFormat(Document typedoc) {
		ReferenceDataFormat format = new ReferenceDataFormat("Default");

		ArrayList<Element> elems = TypeDomImpl.getAllElements(typedoc);
		for (int i = 0; i < elems.size(); i++) {

			// The separator goes before every element except the first, so n elements give n-1
			// separators and a type with no elements gives an empty list.
			if (i > 0) {
				format.addElement(new String(", "));
			}

			Element elem = elems.get(i);
			String name = TypeDomImpl.getElementName(elem);
			String parser = TypeDomImpl.getParser(elem);

			if (parser.equalsIgnoreCase("identifiers")) {
				format.addElement(new ReferenceDataFormatIdentifiersElement(name));
			} else if (parser.equalsIgnoreCase("authors")) {
				format.addElement(new ReferenceDataFormatAuthorsElement(name));
			} else {
				format.addElement(new ReferenceDataFormatElement(name));
			}
		}

		return format;
	}

	/**
	 * Returns a font owned by the FontRegistry. The key is the string form of the first FontData
	 * of a temporary font built from the arguments. The temporary font is disposed in both
	 * branches, so the caller gets the registry's shared instance and must not dispose it.
	 * Identical arguments produce the same key and so reuse one registry entry.
	 */
	private static Font newFont(Device device, String name, int height, int styl, FontRegistry fontReg) {

		Font font = new Font(device, name, height, styl);
		FontData fd = font.getFontData()[0];

		if (fontReg.hasValueFor(fd.toString())) {
			font.dispose();
			font = fontReg.get(fd.toString());

		} else {
			// put stores the FontData under the key, and get then makes the registry create and
			// hold its own font from it.
			fontReg.put(fd.toString(), font.getFontData());
			font.dispose();
			font = fontReg.get(fd.toString());

		}
		return font;
	}

	/**
	 * Appends the rendered reference for one data document to the StyledText, with each run
	 * getting its own StyleRange. A null or empty type name falls back to the document's default
	 * type. If that is also empty, or the type has no format, nothing is appended.
	 */
	public static void addStyledText(Document datadoc, String typename, StyledText styledText, FontRegistry fontReg) {

		if (typename == null || typename.length() == 0) {
			typename = DataDomImpl.getDefaultType(datadoc);
		}

		if (typename == null || typename.length() == 0) {
			return;
		}

		// dataElem holds the data for the chosen type, and the helpers look entries up under it by
		// name.
		Element dataElem = DataDomImpl.getDataOfType(datadoc, typename);

		ReferenceDataFormat format = getCurrentFormat(typename);

		if (format == null) {
			return;
		}

		ArrayList<Object> elementList = format.getElementList();
		// The instanceof tests run in this order, so the plain element branch at the end only
		// receives entries that matched none of the earlier tests.
		for (int i = 0; i < elementList.size(); i++) {
			Object obj = elementList.get(i);

			if (obj instanceof String) {
				String value = (String) obj;

				StyleRange styleRange = new StyleRange();

				// The range starts at the text length before the append, so it covers exactly the
				// new text. Example: with "Smith" already shown, appending ", " gives start 5 and
				// length 2.
				styleRange.start = styledText.getText().length();
				styleRange.length = value.length();
				// Literal strings use the format's font and size with neither bold nor italic.
				styleRange.font = newFont(null, format.getFontname(), format.getFontSize(), SWT.NONE, fontReg);
				styledText.append(value);
				styledText.setStyleRange(styleRange);

			} else if (obj instanceof ReferenceDataFormatEscapeSequenceElement) {
				ReferenceDataFormatEscapeSequenceElement referenceDataFormatEscapeSequenceElement = (ReferenceDataFormatEscapeSequenceElement) obj;

				String value = "";

				// Only the first two entries of escapesequences are recognised, mapping to newline
				// and tab. Any other escape yields an empty value and nothing is appended.
				if (referenceDataFormatEscapeSequenceElement.getEscapeSequence().equals(ReferenceDataFormatEscapeSequenceElement.escapesequences[0])) {
					value = "\n";
				} else if (referenceDataFormatEscapeSequenceElement.getEscapeSequence().equals(ReferenceDataFormatEscapeSequenceElement.escapesequences[1])) {
					value = "	";
				}
				// value is never null here; the length test stops an empty run from adding a
				// zero-length style range.
				if (value != null && value.length() > 0) {
					StyleRange styleRange = new StyleRange();
					styleRange.start = styledText.getText().length();
					styleRange.length = value.length();
					styleRange.font = newFont(null, format.getFontname(), format.getFontSize(), SWT.NONE, fontReg);
					styledText.append(value);
					styledText.setStyleRange(styleRange);
				}
			} else if (obj instanceof ReferenceDataFormatIdentifiersElement) {
				ReferenceDataFormatIdentifiersElement referenceDataFormatIdentifiersElement = (ReferenceDataFormatIdentifiersElement) obj;
				// The entry is looked up under dataElem by the element's toString value, and the
				// stored identifier picks which index value is shown.
				String value = createIdentifiersString(dataElem, referenceDataFormatIdentifiersElement.toString(), referenceDataFormatIdentifiersElement.getIdentifier());

				if (value != null && value.length() > 0) {
					StyleRange styleRange = new StyleRange();
					styleRange.start = styledText.getText().length();
					styleRange.length = value.length();
					// Bold and italic are set as font style bits, while underline is set on the
					// style range, because an SWT Font style holds only normal, bold and italic.
					int fontStyle = SWT.NONE;
					if (referenceDataFormatIdentifiersElement.getBold()) {
						fontStyle |= SWT.BOLD;
					}
					if (referenceDataFormatIdentifiersElement.getItalic()) {
						fontStyle |= SWT.ITALIC;
					}
					if (referenceDataFormatIdentifiersElement.getUnderline()) {
						styleRange.underline = true;
					}
					styleRange.font = newFont(null, format.getFontname(), format.getFontSize(), fontStyle, fontReg);
					styledText.append(value);
					styledText.setStyleRange(styleRange);
				}

			} else if (obj instanceof ReferenceDataFormatAuthorsElement) {
				ReferenceDataFormatAuthorsElement referenceDataFormatAuthorsElement = (ReferenceDataFormatAuthorsElement) obj;
				String value = createAuthorsString(dataElem, referenceDataFormatAuthorsElement.toString(), referenceDataFormatAuthorsElement.getFirstAuthor(), referenceDataFormatAuthorsElement.getConnectionString(), referenceDataFormatAuthorsElement.
						getSecondAuthor(), referenceDataFormatAuthorsElement.getConnectionLastString(), referenceDataFormatAuthorsElement.getLastAuthor());

				if (value != null && value.length() > 0) {
					StyleRange styleRange = new StyleRange();
					styleRange.start = styledText.getText().length();
					styleRange.length = value.length();
					int fontStyle = SWT.NONE;
					if (referenceDataFormatAuthorsElement.getBold()) {
						fontStyle |= SWT.BOLD;
					}
					if (referenceDataFormatAuthorsElement.getItalic()) {
						fontStyle |= SWT.ITALIC;
					}
					if (referenceDataFormatAuthorsElement.getUnderline()) {
						styleRange.underline = true;
					}
					styleRange.font = newFont(null, format.getFontname(), format.getFontSize(), fontStyle, fontReg);
					styledText.append(value);
					styledText.setStyleRange(styleRange);
				}
			} else if (obj instanceof ReferenceDataFormatElement) {
				ReferenceDataFormatElement referenceDataFormatElement = (ReferenceDataFormatElement) obj;

				String value = createElementString(dataElem, referenceDataFormatElement.toString());
				// A trailing period on an element named Title (compared without case) is cut once:
				// "A Study." becomes "A Study", while "A Study.." keeps one period.
				if (referenceDataFormatElement.getName().equalsIgnoreCase("Title")) {
					if (value.endsWith(".")) {
						value = value.substring(0, value.length() - 1);
					}
				}

				if (value != null && value.length() > 0) {
					StyleRange styleRange = new StyleRange();
					styleRange.start = styledText.getText().length();
					styleRange.length = value.length();
					int fontStyle = SWT.NONE;
					if (referenceDataFormatElement.getBold()) {
						fontStyle |= SWT.BOLD;
					}
					if (referenceDataFormatElement.getItalic()) {
						fontStyle |= SWT.ITALIC;
					}
					if (referenceDataFormatElement.getUnderline()) {
						styleRange.underline = true;
					}
					styleRange.font = newFont(null, format.getFontname(), format.getFontSize(), fontStyle, fontReg);
					styledText.append(value);
					styledText.setStyleRange(styleRange);
				}
			}
		}
	}

	/**
	 * Renders one data document as unstyled text, using the same entry order and Title trimming as
	 * addStyledText. Returns null when no type or format is found; otherwise returns a string,
	 * which may be empty.
	 */
	public static String createPlainText(Document datadoc, String typename) {
		if (typename == null || typename.length() == 0) {
			typename = DataDomImpl.getDefaultType(datadoc);
		}

		if (typename == null || typename.length() == 0) {
			return null;
		}

		Element dataElem = DataDomImpl.getDataOfType(datadoc, typename);

		ReferenceDataFormat format = getCurrentFormat(typename);

		if (format == null) {
			return null;
		}

		StringBuffer strBuf = new StringBuffer();

		ArrayList<Object> elementList = format.getElementList();
		for (int i = 0; i < elementList.size(); i++) {
			Object obj = elementList.get(i);

			if (obj instanceof String) {
				String value = (String) obj;
				strBuf.append(value);

			} else if (obj instanceof ReferenceDataFormatEscapeSequenceElement) {
				ReferenceDataFormatEscapeSequenceElement referenceDataFormatEscapeSequenceElement = (ReferenceDataFormatEscapeSequenceElement) obj;

				String value = "";

				if (referenceDataFormatEscapeSequenceElement.getEscapeSequence().equals(ReferenceDataFormatEscapeSequenceElement.escapesequences[0])) {
					value = "\n";
				} else if (referenceDataFormatEscapeSequenceElement.getEscapeSequence().equals(ReferenceDataFormatEscapeSequenceElement.escapesequences[1])) {
					// As in the other renderers, the first escape entry maps to a newline and the
					// second to a tab character; any other adds nothing.
					value = "	";
				}
				strBuf.append(value);
			} else if (obj instanceof ReferenceDataFormatIdentifiersElement) {
				ReferenceDataFormatIdentifiersElement referenceDataFormatIdentifiersElement = (ReferenceDataFormatIdentifiersElement) obj;
				String value = createIdentifiersString(dataElem, referenceDataFormatIdentifiersElement.toString(), referenceDataFormatIdentifiersElement.getIdentifier());
				strBuf.append(value);
			} else if (obj instanceof ReferenceDataFormatAuthorsElement) {
				ReferenceDataFormatAuthorsElement referenceDataFormatAuthorsElement = (ReferenceDataFormatAuthorsElement) obj;
				String value = createAuthorsString(dataElem, referenceDataFormatAuthorsElement.toString(), referenceDataFormatAuthorsElement.getFirstAuthor(), referenceDataFormatAuthorsElement.getConnectionString(), referenceDataFormatAuthorsElement
						.getSecondAuthor(), referenceDataFormatAuthorsElement.getConnectionLastString(), referenceDataFormatAuthorsElement.getLastAuthor());
				strBuf.append(value);
			} else if (obj instanceof ReferenceDataFormatElement) {
				ReferenceDataFormatElement referenceDataFormatElement = (ReferenceDataFormatElement) obj;
				String text = createElementString(dataElem, referenceDataFormatElement.toString());
				if (referenceDataFormatElement.getName().equalsIgnoreCase("Title")) {
					if (text.endsWith(".")) {
						text = text.substring(0, text.length() - 1);
					}
				}
				strBuf.append(text);
			}
		}

		return strBuf.toString();
	}

	/**
	 * Renders several data documents into one RTF string, with one paragraph group per document.
	 * Once a document's default type fills a null type name, that name is kept for every later
	 * document, because the parameter is reassigned. An empty name, or a type without a format,
	 * skips the document. Returns an empty string when nothing was rendered.
	 */
	public static String createRTFText(Document[] datadocs, String typename) {
		StringBuffer outBuf = new StringBuffer();
		StringBuffer fonttblBuf = new StringBuffer();

		// Font names in order of first use, where a name's position is its RTF font number.
		// Example: formats using Times, Arial and Times give \f0, \f1 and \f0, and the table
		// {\f0\fnil Times;}{\f1\fnil Arial;}.
		ArrayList<String> fonttbl = new ArrayList<String>();
		for (int i = 0; i < datadocs.length; i++) {
			Document datadoc = datadocs[i];

			if (typename == null) {
				typename = DataDomImpl.getDefaultType(datadoc);
			}

			if (typename == null || typename.length() <= 0) {
				continue;
			}

			Element dataElem = DataDomImpl.getDataOfType(datadoc, typename);

			ReferenceDataFormat format = getCurrentFormat(typename);

			if (format == null) {
				continue;
			}

			String font = new String();
			// indexOf compares names exactly, so names that differ only in case get separate font
			// numbers.
			int index = fonttbl.indexOf(format.getFontname());
			if (index == -1) {
				fonttbl.add(format.getFontname());
				index = fonttbl.size() - 1;
			}
			// RTF gives font size in half-points, so the point size is doubled: size 10 becomes
			// \fs20.
			font = "\\f" + index + "\\fs" + String.valueOf(format.getFontSize() * 2);

			StringBuffer strBuf = new StringBuffer();

			ArrayList<Object> elementList = format.getElementList();
			for (int j = 0; j < elementList.size(); j++) {
				Object obj = elementList.get(j);

				if (obj instanceof String) {
					String value = (String) obj;
					strBuf.append(rtfEncode(value));

				} else if (obj instanceof ReferenceDataFormatIdentifiersElement) {
					ReferenceDataFormatIdentifiersElement referenceDataFormatIdentifiersElement = (ReferenceDataFormatIdentifiersElement) obj;
					String value = new String();
					// Each styled run is its own group that switches bold, italic and underline
					// explicitly on or off, so its look does not depend on the surrounding group.
					// The space after the control words ends the last control word before the
					// text.
					value = value + "{";
					if (referenceDataFormatIdentifiersElement.getBold()) {
						value = value + "\\b";
					} else {
						value = value + "\\b0";
					}
					if (referenceDataFormatIdentifiersElement.getItalic()) {
						value = value + "\\i";
					} else {
						value = value + "\\i0";
					}
					if (referenceDataFormatIdentifiersElement.getUnderline()) {
						value = value + "\\ul";
					} else {
						value = value + "\\ulnone";
					}
					value = value + " ";
					value = value + rtfEncode(createIdentifiersString(dataElem, referenceDataFormatIdentifiersElement.toString(), referenceDataFormatIdentifiersElement.getIdentifier()));
					value = value + "}";
					strBuf.append(value);
				} else if (obj instanceof ReferenceDataFormatAuthorsElement) {
					ReferenceDataFormatAuthorsElement referenceDataFormatAuthorsElement = (ReferenceDataFormatAuthorsElement) obj;
					String value = new String();
					value = value + "{";
					if (referenceDataFormatAuthorsElement.getBold()) {
						value = value + "\\b";
					} else {
						value = value + "\\b0";
					}
					if (referenceDataFormatAuthorsElement.getItalic()) {
						value = value + "\\i";
					} else {
						value = value + "\\i0";
					}
					if (referenceDataFormatAuthorsElement.getUnderline()) {
						value = value + "\\ul";
					} else {
						value = value + "\\ulnone";
					}
					value = value + " ";
					value = value + rtfEncode(createAuthorsString(dataElem, referenceDataFormatAuthorsElement.toString(), referenceDataFormatAuthorsElement.getFirstAuthor(), referenceDataFormatAuthorsElement.getConnectionString(), referenceDataFormatAuthorsElement.getSecondAuthor(), referenceDataFormatAuthorsElement.getConnectionLastString(), referenceDataFormatAuthorsElement
							.getLastAuthor()));
					value = value + "}";
					strBuf.append(value);
				} else if (obj instanceof ReferenceDataFormatEscapeSequenceElement) {
					ReferenceDataFormatEscapeSequenceElement referenceDataFormatEscapeSequenceElement = (ReferenceDataFormatEscapeSequenceElement) obj;
					String value = "";
					if (referenceDataFormatEscapeSequenceElement.getEscapeSequence().equals(ReferenceDataFormatEscapeSequenceElement.escapesequences[0])) {
						value = "\\par";
					} else if (referenceDataFormatEscapeSequenceElement.getEscapeSequence().equals(ReferenceDataFormatEscapeSequenceElement.escapesequences[1])) {
						value = "\\tab";
					}

					strBuf.append(value);

				} else if (obj instanceof ReferenceDataFormatElement) {
					ReferenceDataFormatElement referenceDataFormatElement = (ReferenceDataFormatElement) obj;
					String value = new String();
					value = value + "{";
					if (referenceDataFormatElement.getBold()) {
						value = value + "\\b";
					} else {
						value = value + "\\b0";
					}
					if (referenceDataFormatElement.getItalic()) {
						value = value + "\\i";
					} else {
						value = value + "\\i0";
					}
					if (referenceDataFormatElement.getUnderline()) {
						value = value + "\\ul";
					} else {
						value = value + "\\ulnone";
					}
					value = value + " ";

					String text = createElementString(dataElem, referenceDataFormatElement.toString());
					if (referenceDataFormatElement.getName().equalsIgnoreCase("Title")) {
						if (text.endsWith(".")) {
							text = text.substring(0, text.length() - 1);
						}
					}

					value = value + rtfEncode(text);
					value = value + "}";
					strBuf.append(value);
				}
			}

			// Only documents that produced content get a group, which sets the font and size and
			// ends with \par. Example: "{\f0\fs20 ...\par}".
			if (strBuf.length() > 0) {
				strBuf.insert(0, '{' + font + ' ');
				strBuf.append("\\par}");
			}
			outBuf.append(strBuf);
		}
		// The font table is written after the loop because font numbers are assigned while
		// documents are rendered.
		if (fonttbl.size() > 0) {
			fonttblBuf.append("{\\fonttbl");

			for (int i = 0; i < fonttbl.size(); i++) {
				String tmpString = "{\\f" + i + "\\fnil " + fonttbl.get(i) + ";}";
				fonttblBuf.append(tmpString);

			}
			fonttblBuf.append("}");
		}

		if (outBuf.length() > 0) {
			String head = "{\\rtf1\\ansi\\uc0\\deff0" + fonttblBuf.toString() + "{\\colortbl\\red0\\green0\\blue0;\\red255\\green255\\blue255;}";
			outBuf.insert(0, head);

			outBuf.append("}");
		}

		return outBuf.toString();
	}

	/**
	 * Renders a single document to RTF, using the same entry rendering as the array version, with
	 * the one format's font always numbered 0. Returns null when no type or format is found, and
	 * an empty string when the format yields no content.
	 */
	public static String createRTFText(Document datadoc, String typename) {

		if (typename == null || typename.length() == 0) {
			typename = DataDomImpl.getDefaultType(datadoc);
		}

		if (typename == null || typename.length() == 0) {
			return null;
		}

		Element dataElem = DataDomImpl.getDataOfType(datadoc, typename);

		ReferenceDataFormat format = getCurrentFormat(typename);

		if (format == null) {
			return null;
		}

		StringBuffer outBuf = new StringBuffer();
		StringBuffer fonttblBuf = new StringBuffer();

		String font = new String();

		// The table entry has no braces of its own and is wrapped below, giving {\fonttbl\f0\fnil
		// Name;}.
		fonttblBuf.append("\\f0\\fnil " + format.getFontname() + ";");
		font = "\\f0\\fs" + String.valueOf(format.getFontSize() * 2);

		StringBuffer strBuf = new StringBuffer();

		ArrayList<Object> elementList = format.getElementList();
		for (int j = 0; j < elementList.size(); j++) {
			Object obj = elementList.get(j);

			if (obj instanceof String) {
				String value = (String) obj;
				strBuf.append(rtfEncode(value));

			} else if (obj instanceof ReferenceDataFormatIdentifiersElement) {
				ReferenceDataFormatIdentifiersElement referenceDataFormatIdentifiersElement = (ReferenceDataFormatIdentifiersElement) obj;
				String value = new String();
				value = value + "{";
				if (referenceDataFormatIdentifiersElement.getBold()) {
					value = value + "\\b";
				} else {
					value = value + "\\b0";
				}
				if (referenceDataFormatIdentifiersElement.getItalic()) {
					value = value + "\\i";
				} else {
					value = value + "\\i0";
				}
				if (referenceDataFormatIdentifiersElement.getUnderline()) {
					value = value + "\\ul";
				} else {
					value = value + "\\ulnone";
				}
				value = value + " ";
				value = value + rtfEncode(createIdentifiersString(dataElem, referenceDataFormatIdentifiersElement.toString(), referenceDataFormatIdentifiersElement.getIdentifier()));
				value = value + "}";
				strBuf.append(value);
			} else if (obj instanceof ReferenceDataFormatEscapeSequenceElement) {
				ReferenceDataFormatEscapeSequenceElement referenceDataFormatEscapeSequenceElement = (ReferenceDataFormatEscapeSequenceElement) obj;
				String value = "";
				if (referenceDataFormatEscapeSequenceElement.getEscapeSequence().equals(ReferenceDataFormatEscapeSequenceElement.escapesequences[0])) {
					value = "\\par";
				} else if (referenceDataFormatEscapeSequenceElement.getEscapeSequence().equals(ReferenceDataFormatEscapeSequenceElement.escapesequences[1])) {
					value = "\\tab";
				}

				strBuf.append(value);
			} else if (obj instanceof ReferenceDataFormatAuthorsElement) {
				ReferenceDataFormatAuthorsElement referenceDataFormatAuthorsElement = (ReferenceDataFormatAuthorsElement) obj;
				String value = new String();
				value = value + "{";
				if (referenceDataFormatAuthorsElement.getBold()) {
					value = value + "\\b";
				} else {
					value = value + "\\b0";
				}
				if (referenceDataFormatAuthorsElement.getItalic()) {
					value = value + "\\i";
				} else {
					value = value + "\\i0";
				}
				if (referenceDataFormatAuthorsElement.getUnderline()) {
					value = value + "\\ul";
				} else {
					value = value + "\\ulnone";
				}
				value = value + " ";
				value = value + rtfEncode(createAuthorsString(dataElem, referenceDataFormatAuthorsElement.toString(), referenceDataFormatAuthorsElement.getFirstAuthor(), referenceDataFormatAuthorsElement.getConnectionString(), referenceDataFormatAuthorsElement.getSecondAuthor(), referenceDataFormatAuthorsElement.getConnectionLastString(), referenceDataFormatAuthorsElement
						.getLastAuthor()));
				value = value + "}";
				strBuf.append(value);

			} else if (obj instanceof ReferenceDataFormatElement) {
				ReferenceDataFormatElement referenceDataFormatElement = (ReferenceDataFormatElement) obj;
				String value = new String();
				value = value + "{";
				if (referenceDataFormatElement.getBold()) {
					value = value + "\\b";
				} else {
					value = value + "\\b0";
				}
				if (referenceDataFormatElement.getItalic()) {
					value = value + "\\i";
				} else {
					value = value + "\\i0";
				}
				if (referenceDataFormatElement.getUnderline()) {
					value = value + "\\ul";
				} else {
					value = value + "\\ulnone";
				}
				value = value + " ";
				String text = createElementString(dataElem, referenceDataFormatElement.toString());
				if (referenceDataFormatElement.getName().equalsIgnoreCase("Title")) {
					if (text.endsWith(".")) {
						text = text.substring(0, text.length() - 1);
					}
				}

				value = value + rtfEncode(text);
				value = value + "}";
				strBuf.append(value);

			}
		}

		if (strBuf.length() > 0) {
			strBuf.insert(0, '{' + font + ' ');
			strBuf.append("\\par}");
		}
		outBuf.append(strBuf);

		if (fonttblBuf.length() > 0) {
			fonttblBuf.insert(0, "{\\fonttbl");
			fonttblBuf.append("}");
		}

		if (outBuf.length() > 0) {
			// Unlike the array version, this header has no \deff0, puts the colour table before
			// the font table, and starts the colour table with an empty entry.
			String head = "{\\rtf1\\ansi\\uc0{\\colortbl;\\red255\\green255\\blue255;}" + fonttblBuf.toString();
			outBuf.insert(0, head);

			outBuf.append("}");
		}

		return outBuf.toString();
	}

	/**
	 * Renders several data documents as one HTML page, each followed by <br>. Type names are
	 * handled as in the RTF array version: once a null name is filled from a document's default
	 * type it is kept, and an empty name skips every document. Returns an empty string when
	 * datadocs is empty or every document was skipped.
	 */
	public static String createHTMLText(Document[] datadocs, String typename) {
		StringBuffer outBuf = new StringBuffer();

		for (int i = 0; i < datadocs.length; i++) {
			Document datadoc = datadocs[i];

			if (typename == null) {
				typename = DataDomImpl.getDefaultType(datadoc);
			}

			if (typename == null || typename.length() <= 0) {
				continue;
			}

			Element dataElem = DataDomImpl.getDataOfType(datadoc, typename);

			ReferenceDataFormat format = getCurrentFormat(typename);

			if (format == null) {
				continue;
			}

			StringBuffer strBuf = new StringBuffer();

			ArrayList<Object> elementList = format.getElementList();
			for (int j = 0; j < elementList.size(); j++) {
				Object obj = elementList.get(j);

				if (obj instanceof String) {
					String value = (String) obj;
					// Literal strings are appended without htmlEncode, so any markup in a literal
					// reaches the page as markup.
					strBuf.append(value);

				} else if (obj instanceof ReferenceDataFormatIdentifiersElement) {
					ReferenceDataFormatIdentifiersElement referenceDataFormatIdentifiersElement = (ReferenceDataFormatIdentifiersElement) obj;
					String value = createIdentifiersString(dataElem, referenceDataFormatIdentifiersElement.toString(), referenceDataFormatIdentifiersElement.getIdentifier());

					// Text is escaped before any tags are added, so the tags added below are not
					// escaped.
					value = htmlEncode(value);

					if (value != null && value.length() > 0) {
						// The wrapping order puts bold innermost and underline outermost: a bold,
						// italic, underlined "X" becomes <u><i><b>X</b></i></u>. Empty values get
						// no tags.
						if (referenceDataFormatIdentifiersElement.getBold()) {
							value = "<b>" + value + "</b>";
						}
						if (referenceDataFormatIdentifiersElement.getItalic()) {
							value = "<i>" + value + "</i>";
						}
						if (referenceDataFormatIdentifiersElement.getUnderline()) {
							value = "<u>" + value + "</u>";
						}
					}
					strBuf.append(value);
				} else if (obj instanceof ReferenceDataFormatEscapeSequenceElement) {
					ReferenceDataFormatEscapeSequenceElement referenceDataFormatEscapeSequenceElement = (ReferenceDataFormatEscapeSequenceElement) obj;

					String value = "";

					// The first escape entry becomes <br>. The second has an empty branch, so tabs
					// and any other escapes add nothing in HTML.
					if (referenceDataFormatEscapeSequenceElement.getEscapeSequence().equals(ReferenceDataFormatEscapeSequenceElement.escapesequences[0])) {
						value = "<br>";
					} else if (referenceDataFormatEscapeSequenceElement.
							getEscapeSequence().
							equals(ReferenceDataFormatEscapeSequenceElement.escapesequences[1])) {

					}
					strBuf.append(value);
				} else if (obj instanceof ReferenceDataFormatAuthorsElement) {
					ReferenceDataFormatAuthorsElement referenceDataFormatAuthorsElement = (ReferenceDataFormatAuthorsElement) obj;
					String value = createAuthorsString(dataElem, referenceDataFormatAuthorsElement.toString(), referenceDataFormatAuthorsElement.getFirstAuthor(), referenceDataFormatAuthorsElement.getConnectionString(), referenceDataFormatAuthorsElement.
							getSecondAuthor(), referenceDataFormatAuthorsElement.getConnectionLastString(), referenceDataFormatAuthorsElement.getLastAuthor());
					value = htmlEncode(value);
					if (value != null && value.length() > 0) {
						if (referenceDataFormatAuthorsElement.getBold()) {
							value = "<b>" + value + "</b>";
						}
						if (referenceDataFormatAuthorsElement.getItalic()) {
							value = "<i>" + value + "</i>";
						}
						if (referenceDataFormatAuthorsElement.getUnderline()) {
							value = "<u>" + value + "</u>";
						}
					}
					strBuf.append(value);
				} else if (obj instanceof ReferenceDataFormatElement) {
					ReferenceDataFormatElement referenceDataFormatElement = (ReferenceDataFormatElement) obj;

					String value = createElementString(dataElem, referenceDataFormatElement.toString());
					if (referenceDataFormatElement.getName().equalsIgnoreCase("Title")) {
						if (value.endsWith(".")) {
							value = value.substring(0, value.length() - 1);
						}
					}
					value = htmlEncode(value);
					if (value != null && value.length() > 0) {
						if (referenceDataFormatElement.getBold()) {
							value = "<b>" + value + "</b>";
						}
						if (referenceDataFormatElement.getItalic()) {
							value = "<i>" + value + "</i>";
						}
						if (referenceDataFormatElement.getUnderline()) {
							value = "<u>" + value + "</u>";
						}
					}
					strBuf.append(value);
				}
			}

			outBuf.append(strBuf);
			// The <br> follows every processed document, even one whose format produced no text.
			outBuf.append("<br>");
		}

		if (outBuf.length() > 0) {
			// The page declares UTF-8, so non-ASCII characters are written directly rather than as
			// entities.
			outBuf.insert(0, "<html>" + "<head>" + "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">" + "</head>" + "<body>");
			outBuf.append("</body></html>");
		}

		return outBuf.toString();
	}

	/**
	 * Renders a single document to HTML. Only a null type name falls back to the default type; an
	 * empty one returns null, as does a type without a format. Because <br> is always appended,
	 * outBuf is never empty at the check below, so the page wrapper is always added.
	 */
	public static String createHTMLText(Document datadoc, String typename) {

		StringBuffer outBuf = new StringBuffer();

		if (typename == null) {
			typename = DataDomImpl.getDefaultType(datadoc);
		}

		if (typename == null || typename.length() == 0) {
			return null;
		}

		Element dataElem = DataDomImpl.getDataOfType(datadoc, typename);

		ReferenceDataFormat format = getCurrentFormat(typename);

		if (format == null) {
			return null;
		}

		StringBuffer strBuf = new StringBuffer();

		ArrayList<Object> elementList = format.getElementList();
		for (int j = 0; j < elementList.size(); j++) {
			Object obj = elementList.get(j);

			if (obj instanceof String) {
				String value = (String) obj;
				strBuf.append(value);

			} else if (obj instanceof ReferenceDataFormatIdentifiersElement) {
				ReferenceDataFormatIdentifiersElement referenceDataFormatIdentifiersElement = (ReferenceDataFormatIdentifiersElement) obj;
				String value = createIdentifiersString(dataElem, referenceDataFormatIdentifiersElement.toString(), referenceDataFormatIdentifiersElement.getIdentifier());
				value = htmlEncode(value);

				if (value != null && value.length() > 0) {
					if (referenceDataFormatIdentifiersElement.getBold()) {
						value = "<b>" + value + "</b>";
					}
					if (referenceDataFormatIdentifiersElement.getItalic()) {
						value = "<i>" + value + "</i>";
					}
					if (referenceDataFormatIdentifiersElement.getUnderline()) {
						value = "<u>" + value + "</u>";
					}
				}
				strBuf.append(value);
			} else if (obj instanceof ReferenceDataFormatEscapeSequenceElement) {
				ReferenceDataFormatEscapeSequenceElement referenceDataFormatEscapeSequenceElement = (ReferenceDataFormatEscapeSequenceElement) obj;

				String value = "";

				if (referenceDataFormatEscapeSequenceElement.getEscapeSequence().equals(ReferenceDataFormatEscapeSequenceElement.escapesequences[0])) {
					value = "<br>";
				} else if (referenceDataFormatEscapeSequenceElement.
						getEscapeSequence().
						equals(ReferenceDataFormatEscapeSequenceElement.escapesequences[1])) {

				}
				strBuf.append(value);
			} else if (obj instanceof ReferenceDataFormatAuthorsElement) {
				ReferenceDataFormatAuthorsElement referenceDataFormatAuthorsElement = (ReferenceDataFormatAuthorsElement) obj;
				String value = createAuthorsString(dataElem, referenceDataFormatAuthorsElement.toString(), referenceDataFormatAuthorsElement.getFirstAuthor(), referenceDataFormatAuthorsElement.getConnectionString(), referenceDataFormatAuthorsElement.
						getSecondAuthor(), referenceDataFormatAuthorsElement.getConnectionLastString(), referenceDataFormatAuthorsElement.getLastAuthor());
				value = htmlEncode(value);
				if (value != null && value.length() > 0) {
					if (referenceDataFormatAuthorsElement.getBold()) {
						value = "<b>" + value + "</b>";
					}
					if (referenceDataFormatAuthorsElement.getItalic()) {
						value = "<i>" + value + "</i>";
					}
					if (referenceDataFormatAuthorsElement.getUnderline()) {
						value = "<u>" + value + "</u>";
					}
				}
				strBuf.append(value);
			} else if (obj instanceof ReferenceDataFormatElement) {
				ReferenceDataFormatElement referenceDataFormatElement = (ReferenceDataFormatElement) obj;

				String value = createElementString(dataElem, referenceDataFormatElement.toString());
				if (referenceDataFormatElement.getName().equalsIgnoreCase("Title")) {
					if (value.endsWith(".")) {
						value = value.substring(0, value.length() - 1);
					}
				}
				value = htmlEncode(value);

				if (value != null && value.length() > 0) {
					if (referenceDataFormatElement.getBold()) {
						value = "<b>" + value + "</b>";
					}
					if (referenceDataFormatElement.getItalic()) {
						value = "<i>" + value + "</i>";
					}
					if (referenceDataFormatElement.getUnderline()) {
						value = "<u>" + value + "</u>";
					}
				}
				strBuf.append(value);
			}
		}

		outBuf.append(strBuf);
		outBuf.append("<br>");

		if (outBuf.length() > 0) {
			outBuf.insert(0, "<html>" + "<head>" + "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">" + "</head>" + "<body>");
			outBuf.append("</body></html>");
		}

		return outBuf.toString();
	}

	/**
	 * Looks up the named entry under dataElem. If its parser is an IdentifiersParser, returns the
	 * first index value for the given identifier type. A missing entry, another parser kind, or an
	 * empty value list gives an empty string, never null.
	 */
	private static String createIdentifiersString(Element dataElem, String elemName, String type) {

		ArrayList<String> al = null;
		String value = null;

		Element elem = DataDomImpl.getElement(dataElem, elemName);

		if (elem != null) {
			String parsername = DataDomImpl.getParserName(elem);
			ITypeParser p = FrameworkPlugin.getParser(parsername);
			if (p != null && p instanceof IdentifiersParser) {
				al = p.getIndexValues(elem, type);
				// When the parser returns several values for the identifier type, only the first
				// is shown.
				if (al != null && al.size() > 0) {
					value = al.get(0);
				}
			}
		}

		if (value == null) {
			value = "";
		}

		return value;
	}

	/**
	 * Gets the author names through an AuthorsParser and formats them with the templates. If the
	 * entry or a matching parser is missing, the result is an empty string.
	 */
	private static String createAuthorsString(Element dataElem, String elemName, String firstAuthor, String connectionString, String secondAuthor, String connectionLastString, String lastAuthor) {

		StringBuffer strBuf = new StringBuffer();

		ArrayList<String> al = null;

		Element elem = DataDomImpl.getElement(dataElem, elemName);

		if (elem != null) {
			String parsername = DataDomImpl.getParserName(elem);
			ITypeParser p = FrameworkPlugin.getParser(parsername);
			if (p != null && p instanceof AuthorsParser) {
				// The list-based overload treats each string in this list as one author's full
				// name.
				al = p.getMultiText(elem);
			}
		}

		if (al != null) {
			String value = createAuthorsString(al, firstAuthor, connectionString, secondAuthor, connectionLastString, lastAuthor);
			if (value != null) {
				strBuf.append(value);
			}
		}

		return strBuf.toString();
	}

	/**
	 * Returns the parser's single-text value for the named entry, or an empty string when the
	 * entry or its parser is missing. Unlike the other two helpers, any parser kind is accepted.
	 */
	private static String createElementString(Element dataElem, String elemName) {
		StringBuffer strBuf = new StringBuffer();

		Element elem = DataDomImpl.getElement(dataElem, elemName);

		if (elem != null) {
			String parsername = DataDomImpl.getParserName(elem);
			ITypeParser p = FrameworkPlugin.getParser(parsername);
			if (p != null) {
				strBuf.append(p.getSingleText(elem));
			}
		}
		return strBuf.toString();
	}

	/**
	 * All RTF text in this class goes through here, so it always uses the Unicode escaping of
	 * rtfUTFEncode.
	 */
	public static String rtfEncode(String rtfStr) {

		return rtfUTFEncode(rtfStr);
	}

	/**
	 * Encodes the string as Shift_JIS bytes and writes them as RTF text. A byte in 0x81–0x9F,
	 * 0xE0–0xEF or 0xF0–0xFC is taken as the first of a two-byte character, and both bytes are
	 * written as \'hh escapes. Braces and backslashes get a backslash, other bytes from 0x80 up
	 * become one \'hh, and the rest are copied. Returns null if the encoding is unavailable.
	 */
	public static String rtfShiftJISEncode(String rtfStr) {
		try {
			byte[] data = rtfStr.getBytes("SJIS");
			StringBuffer strBuf = new StringBuffer();

			for (int i = 0; i < data.length; i++) {
				// Masking with 0xff turns the signed byte into 0–255, so 0x82 is compared as 130
				// rather than -126.
				int c = (int) ((int) 0xff & (int) data[i]);

				if ((0x81 <= c && c <= 0x9f) || (0xe0 <= c && c <= 0xef) || (0xf0 <= c && c <= 0xfc)) {
					strBuf.append("\\");
					strBuf.append("'");
					// Integer.toHexString writes lowercase digits without padding. Example: the
					// byte pair 0x82 0xA0 gives \'82\'a0.
					strBuf.append(Integer.toHexString(c));
					// i is advanced here to take the second byte, and the loop's own increment
					// then moves past the pair.
					i++;
					c = (int) ((int) 0xff & (int) data[i]);
					strBuf.append("\\");
					strBuf.append("'");
					strBuf.append(Integer.toHexString(c));
				} else if (c == '{' || c == '}' || c == '\\') {
					strBuf.append("\\");
					strBuf.append((char) data[i]);
				} else if (c >= 0x80) {
					strBuf.append("\\");
					strBuf.append("'");
					strBuf.append(Integer.toHexString(c));
				} else {
					strBuf.append((char) data[i]);
				}
			}

			return strBuf.toString();
		} catch (Exception e) {
			return null;
		}
	}

	public static String rtfUTFEncode(String rtfStr) {
		try {

			StringBuffer strBuf = new StringBuffer();

			for (int i = 0; i < rtfStr.length(); i++) {
				char c = rtfStr.charAt(i);
				int u = (int) ((int) 0xffff & (int) c);
				strBuf.append("\\");
				strBuf.append("u");
				strBuf.append(Integer.toString(u));
				strBuf.append(' ');
			}
			return strBuf.toString();

		} catch (Exception e) {
			return null;
		}
	}

	public static String htmlEncode(String htmlStr) {

		// Ampersands must be replaced first. Otherwise the entities written by the later
		// replacements would be escaped again, turning "<" into "&amp;lt;" instead of "&lt;". The
		// input must not be null. Every caller here passes a string from the create*String
		// helpers, which never return null.
		htmlStr = htmlStr.replaceAll("&", "&amp;");
		// replaceAll takes a regular expression, but none of these characters is special in one,
		// so each is matched literally. Once both quote kinds are replaced, the text can sit in
		// element content or in a quoted attribute.
		htmlStr = htmlStr.replaceAll("<", "&lt;");
		htmlStr = htmlStr.replaceAll(">", "&gt;");
		htmlStr = htmlStr.replaceAll("\"", "&quot;");
		htmlStr = htmlStr.replaceAll("'", "&#39;");

		return htmlStr;

	}

	// Expands the LAST/Last/L, FIRST/First/F and MIDDLE/Middle/M placeholders of the author formats for each author.
	private static String createAuthorsString(ArrayList<String> authorList, String firstAuthor, String connectionString, String secondAuthor, String connetionLastString, String lastAuthor) {

		StringBuffer strBuf = new StringBuffer();

		// Separators are chosen by position. connectionString goes before every author except the
		// first and the last, and connetionLastString goes before the last. Example: A, B, C give
		// A + connectionString + B + connetionLastString + C. Two authors get only
		// connetionLastString, and one author gets no separator.
		for (int j = 0; j < authorList.size(); j++) {
			if (j > 0) {
				if (j < authorList.size() - 1) {
					strBuf.append(connectionString);
				} else {
					strBuf.append(connetionLastString);
				}
			}

			ArrayList<String> vl = new ArrayList<String>();

			// Names are split on single spaces and empty tokens are dropped, so repeated spaces do
			// not create empty name parts.
			String[] vals = authorList.get(j).split(" "); //$NON-NLS-1$

			for (int i = 0; i < vals.length; i++) {
				String val = vals[i].trim();
				if (val.length() > 0) {
					vl.add(val);
				}
			}

			String lastname = "";

			// The last token is the first name, and all earlier tokens joined by one space form
			// the last name. Example: "van Dyke Anna" gives last name "van Dyke" and first name
			// "Anna". A single token "Plato" is a last name with an empty first name, and an empty
			// entry leaves both empty.
			if (vl.size() >= 2) {
				for (int i = 0; i < vl.size() - 1; i++) {
					if (i != 0) {
						lastname = lastname + " ";
					}
					lastname = lastname + vl.get(i);
				}
			} else if (vl.size() == 1) {
				lastname = vl.get(0);
			}

			String firstname = vl.size() > 1 ? vl.get(vl.size() - 1) : ""; //$NON-NLS-1$								

			String middlename = ""; //$NON-NLS-1$
			String preposition = ""; //$NON-NLS-1$

			// The first author uses the firstAuthor template, the last of two or more uses
			// lastAuthor, and any in between use secondAuthor. With a single author only
			// firstAuthor applies.
			if (j == 0) {
				// The template is scanned left to right. At an L, LAST gives the last name in
				// upper case, Last gives it unchanged, and a lone L gives its initials. F with
				// FIRST or First, and M with MIDDLE or Middle, work the same way. Any other
				// character is copied. Example: "Last, F." with last name Smith and first name
				// John gives "Smith, J.".
				for (int k = 0; k < firstAuthor.length();) {

					char c = firstAuthor.charAt(k);

					if ('L' == c) {
						if (firstAuthor.startsWith("LAST", k)) { //$NON-NLS-1$
							strBuf.append(lastname.toUpperCase());
							k = k + 4;
						} else if (firstAuthor.startsWith("Last", k)) { //$NON-NLS-1$
							strBuf.append(lastname);
							k = k + 4;
						} else {
							// Initials are the leading run of characters from A to Z, stopping at
							// the first other character. So "McDonald" gives "M", "JR" gives "JR",
							// and a name starting with a lowercase or non-Latin letter gives
							// nothing.
							for (int l = 0; l < lastname.length(); l++) {
								char initial = lastname.charAt(l);
								if ('Z' < initial || initial < 'A') {
									break;
								}
								strBuf.append(initial);
							}
							k++;
						}
					} else if ('F' == c) {
						if (firstAuthor.startsWith("FIRST", k)) { //$NON-NLS-1$
							strBuf.append(firstname.toUpperCase());
							k = k + 5;
						} else if (firstAuthor.startsWith("First", k)) { //$NON-NLS-1$
							strBuf.append(firstname);
							k = k + 5;
						} else {
							for (int l = 0; l < firstname.length(); l++) {
								char initial = firstname.charAt(l);
								if ('Z' < initial || initial < 'A') {
									break;
								}
								strBuf.append(initial);
							}
							k++;
						}
					} else if ('M' == c) {
						if (firstAuthor.startsWith("MIDDLE", k)) { //$NON-NLS-1$
							strBuf.append(middlename.toUpperCase());
							k = k + 6;
						} else if (firstAuthor.startsWith("Middle", k)) { //$NON-NLS-1$
							strBuf.append(middlename);
							k = k + 6;
						} else {
							for (int l = 0; l < middlename.length(); l++) {
								char initial = middlename.charAt(l);
								if ('Z' < initial || initial < 'A') {
									break;
								}
								strBuf.append(initial);
							}
							k++;
						}
					} else {
						// Because a capital L, F or M always starts a placeholder, a template
						// cannot carry those letters as literal text; lowercase letters, spaces
						// and punctuation pass through.
						strBuf.append(c);
						k++;
					}
				}
			} else if (j == authorList.size() - 1) {
				// Same placeholder rules as the first-author template, applied to lastAuthor for
				// the final author of two or more.
				for (int k = 0; k < lastAuthor.length();) {

					char c = lastAuthor.charAt(k);

					if ('L' == c) {
						if (lastAuthor.startsWith("LAST", k)) { //$NON-NLS-1$
							strBuf.append(lastname.toUpperCase());
							k = k + 4;
						} else if (lastAuthor.startsWith("Last", k)) { //$NON-NLS-1$
							strBuf.append(lastname);
							k = k + 4;
						} else {
							for (int l = 0; l < lastname.length(); l++) {
								char initial = lastname.charAt(l);
								if ('Z' < initial || initial < 'A') {
									break;
								}
								strBuf.append(initial);
							}
							k++;
						}
					} else if ('F' == c) {
						if (lastAuthor.startsWith("FIRST", k)) { //$NON-NLS-1$
							strBuf.append(firstname.toUpperCase());
							k = k + 5;
						} else if (lastAuthor.startsWith("First", k)) { //$NON-NLS-1$
							strBuf.append(firstname);
							k = k + 5;
						} else {
							for (int l = 0; l < firstname.length(); l++) {
								char initial = firstname.charAt(l);
								if ('Z' < initial || initial < 'A') {
									break;
								}
								strBuf.append(initial);
							}
							k++;
						}
					} else if ('M' == c) {
						if (lastAuthor.startsWith("MIDDLE", k)) { //$NON-NLS-1$
							strBuf.append(middlename.toUpperCase());
							k = k + 6;
						} else if (lastAuthor.startsWith("Middle", k)) { //$NON-NLS-1$
							strBuf.append(middlename);
							k = k + 6;
						} else {
							for (int l = 0; l < middlename.length(); l++) {
								char initial = middlename.charAt(l);
								if ('Z' < initial || initial < 'A') {
									break;
								}
								strBuf.append(initial);
							}
							k++;
						}
					} else {
						strBuf.append(c);
						k++;
					}
				}
			} else {

				// Same placeholder rules, applied to secondAuthor for every author between the
				// first and the last.
				for (int k = 0; k < secondAuthor.length();) {

					char c = secondAuthor.charAt(k);

					if ('L' == c) {
						if (secondAuthor.startsWith("LAST", k)) { //$NON-NLS-1$
							strBuf.append(lastname.toUpperCase());
							k = k + 4;
						} else if (secondAuthor.startsWith("Last", k)) { //$NON-NLS-1$
							strBuf.append(lastname);
							k = k + 4;
						} else {
							for (int l = 0; l < lastname.length(); l++) {
								char initial = lastname.charAt(l);
								if ('Z' < initial || initial < 'A') {
									break;
								}
								strBuf.append(initial);
							}
							k++;
						}
					} else if ('F' == c) {
						if (secondAuthor.startsWith("FIRST", k)) { //$NON-NLS-1$
							strBuf.append(firstname.toUpperCase());
							k = k + 5;
						} else if (secondAuthor.startsWith("First", k)) { //$NON-NLS-1$
							strBuf.append(firstname);
							k = k + 5;
						} else {
							for (int l = 0; l < firstname.length(); l++) {
								char initial = firstname.charAt(l);
								if ('Z' < initial || initial < 'A') {
									break;
								}
								strBuf.append(initial);
							}
							k++;
						}
					} else if ('M' == c) {
						if (secondAuthor.startsWith("MIDDLE", k)) { //$NON-NLS-1$
							strBuf.append(middlename.toUpperCase());
							k = k + 6;
						} else if (secondAuthor.startsWith("Middle", k)) { //$NON-NLS-1$
							strBuf.append(middlename);
							k = k + 6;
						} else {
							for (int l = 0; l < middlename.length(); l++) {
								char initial = middlename.charAt(l);
								if ('Z' < initial || initial < 'A') {
									break;
								}
								strBuf.append(initial);
							}
							k++;
						}
					} else {
						strBuf.append(c);
						k++;
					}
				}
			}
		}

		return strBuf.toString();

	}

}
