/*
 * Turns stored reference records into formatted citation text for an SWT StyledText, plain text,
 * RTF and HTML. A format for each type is an ordered list of literal strings, escape sequences and
 * element placeholders. It is read from an XML document in the framework's store, or built from
 * the type's element list when none is stored. The formats live in a static map keyed by type
 * name, which getCurrentFormat fills lazily. Every output method resolves the type, fetches its
 * format and walks the list in order, asking each element's parser for its text and wrapping it in
 * the target's markup.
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
 * Every member declared here is static; the formats it renders from are held in the one shared map
 * below, not in instances.
 */
public class ReferenceDataFormatDomImpl extends ExportMappingDataDomImpl {

    /**
     * Type name to format. It is null until first loaded or set, and readFormatList replaces the
     * whole map, so entries put by setCurrentFormat last only until the next reload.
     */
    private static Hashtable<String, ReferenceDataFormat> formatlist = null;

    /**
     * Root element name of a stored format document; the XPath in readCurrentReferenceDataFormat
     * matches it together with the type's ID.
     */
    public static final String toptagname = "referencedataformat";

    /**
     * Looks up the stored format document for one type and builds the format chosen by its select
     * attribute. The XPath matches a root element named toptagname whose typeid equals the type
     * document's ID, searched in the exportmappingdata collection, and only the first matching
     * document is used. Returns null when there is no such document or select is outside the range
     * of format children.
     */
    private static ReferenceDataFormat readCurrentReferenceDataFormat(
	    Document typedoc) {
	ReferenceDataFormat format = null;
	String xpath = "/" + toptagname + "[@typeid='"
		+ DomImpl.getID(typedoc) + "']";
	Request req = new Request(Request.CMD_XPATHQUERY, xpath, "exportmappingdata");
	ArrayList<Document> docs = FrameworkPlugin.getDocumentsOfQuery(req);
	// With no stored document the method returns null, and readFormatList falls back to
	// createDefaultFormat.
	if (docs.size() > 0) {
	    Document doc = docs.get(0);
	    Element rootElem = doc.getDocumentElement();

	    // A missing or empty select attribute means the first format, since DOM getAttribute
	    // returns an empty string for a missing attribute; a non-numeric value makes
	    // Integer.valueOf throw NumberFormatException.
	    String selectString = rootElem.getAttribute("select");
	    if (selectString == null || selectString.length() == 0) {
		selectString = "0";
	    }
	    int select = Integer.valueOf(selectString);

	    // count numbers only element children, so whitespace text nodes between them do not shift
	    // the index: select 1 picks the second format element whatever text lies between the two.
	    int count = 0;
	    for (Node formatNode = rootElem.getFirstChild(); formatNode != null; formatNode = formatNode
		    .getNextSibling()) {
		if (formatNode.getNodeType() == Node.ELEMENT_NODE) {
		    if (count == select) {
			format = new ReferenceDataFormat(((Element) formatNode)
				.getAttribute("formatname"));
			format.setFontname(((Element) formatNode)
				.getAttribute("fontname"));
			String fontsize = ((Element) formatNode)
				.getAttribute("fontsize");
			// fontsize must be an integer; an empty or missing attribute throws
			// NumberFormatException, which is not caught here.
			format.setFontSize(Integer.valueOf(fontsize));
			for (Node elementNode = formatNode.getFirstChild(); elementNode != null; elementNode = elementNode
				.getNextSibling()) {
			    if (elementNode.getNodeType() == Node.ELEMENT_NODE) {

				// ReferenceDataFormatElement
				String classname = ((Element) elementNode)
					.getAttribute("class");
				// This class name is compared in full and ignoring case, while the three branches
				// below match by a case-sensitive prefix.
				if (classname
					.equalsIgnoreCase("ReferenceDataFormatElement")) {
				    String name = ((Element) elementNode)
					    .getAttribute("name");
				    // A placeholder is kept only if the type still has an element with this name,
				    // so entries for removed or renamed elements are dropped and the literal
				    // strings around them stay.
				    ArrayList<Element> typeElems = TypeDomImpl
					    .getAllElements(typedoc);
				    for (int i = 0; i < typeElems.size(); i++) {
					Element typeElem = typeElems.get(i);

					String typElemName = TypeDomImpl
						.getElementName(typeElem);
					if (typElemName.equals(name)) {
					    ReferenceDataFormatElement referenceDataFormatElement = new ReferenceDataFormatElement(
						    name);
					    // A style flag is on only for the exact lowercase value true; a missing
					    // attribute reads as an empty string and so as false.
					    referenceDataFormatElement
						    .setBold(((Element) elementNode)
							    .getAttribute(
								    "bold")
							    .equals("true"));
					    referenceDataFormatElement
						    .setItalic(((Element) elementNode)
							    .getAttribute(
								    "italic")
							    .equals("true"));
					    referenceDataFormatElement
						    .setUnderline(((Element) elementNode)
							    .getAttribute(
								    "underline")
							    .equals("true"));
					    format.addElement(referenceDataFormatElement);
					    // Stops at the first type element with this name, so a name that occurs
					    // twice in the type still adds one placeholder.
					    break;
					}
				    }
				}

				// ReferenceDataFormatAuthorsElement
				else if (classname
					.startsWith("ReferenceDataFormatAuthorsElement")) {
				    String name = ((Element) elementNode)
					    .getAttribute("name");
				    ArrayList<Element> typeElems = TypeDomImpl
					    .getAllElements(typedoc);
				    for (int i = 0; i < typeElems.size(); i++) {
					Element typeElem = typeElems.get(i);

					String typeElemName = TypeDomImpl
						.getElementName(typeElem);
					if (typeElemName.equals(name)) {
					    ReferenceDataFormatAuthorsElement referenceDataFormatAuthorsElement = new ReferenceDataFormatAuthorsElement(
						    name);

					    // The element is added before its fields are set; the list holds the same
					    // object, so the settings below still reach it.
					    format
						    .addElement(referenceDataFormatAuthorsElement);

					    referenceDataFormatAuthorsElement
						    .setBold(((Element) elementNode)
							    .getAttribute(
								    "bold")
							    .equals("true"));
					    referenceDataFormatAuthorsElement
						    .setItalic(((Element) elementNode)
							    .getAttribute(
								    "italic")
							    .equals("true"));
					    referenceDataFormatAuthorsElement
						    .setUnderline(((Element) elementNode)
							    .getAttribute(
								    "underline")
							    .equals("true"));

					    // Each recognised child holds one pattern for createAuthorsString; unknown
					    // child names are ignored, and an absent child leaves that setter
					    // uncalled.
					    for (Node node = elementNode
						    .getFirstChild(); node != null; node = node
						    .getNextSibling()) {
						if (node.getNodeType() == Node.ELEMENT_NODE) {
						    if (node
							    .getNodeName()
							    .equals(
								    "firstauthor")) {
							// Joins only TEXT_NODE children, so CDATA sections, comments and
							// nested elements inside a pattern are skipped, and an empty child
							// yields an empty pattern.
							String buf = "";
							for (Node textnode = node
								.getFirstChild(); textnode != null; textnode = textnode
								.getNextSibling()) {
							    if (textnode
								    .getNodeType() == Node.TEXT_NODE) {
								buf += textnode
									.getNodeValue();
							    }
							}
							referenceDataFormatAuthorsElement
								.setFirstAuthor(buf);
						    } else if (node
							    .getNodeName()
							    .equals(
								    "secondauthor")) {
							String buf = "";
							for (Node textnode = node
								.getFirstChild(); textnode != null; textnode = textnode
								.getNextSibling()) {
							    if (textnode
								    .getNodeType() == Node.TEXT_NODE) {
								buf += textnode
									.getNodeValue();
							    }
							}
							referenceDataFormatAuthorsElement
								.setSecondAuthor(buf);
						    } else if (node
							    .getNodeName()
							    .equals(
								    "lastauthor")) {
							String buf = "";
							for (Node textnode = node
								.getFirstChild(); textnode != null; textnode = textnode
								.getNextSibling()) {
							    if (textnode
								    .getNodeType() == Node.TEXT_NODE) {
								buf += textnode
									.getNodeValue();
							    }
							}
							referenceDataFormatAuthorsElement
								.setLastAuthor(buf);
						    } else if (node
							    .getNodeName()
							    .equals(
								    "connectionstring")) {
							String buf = "";
							for (Node textnode = node
								.getFirstChild(); textnode != null; textnode = textnode
								.getNextSibling()) {
							    if (textnode
								    .getNodeType() == Node.TEXT_NODE) {
								buf += textnode
									.getNodeValue();
							    }
							}
							referenceDataFormatAuthorsElement
								.setConnectionString(buf);
						    } else if (node
							    .getNodeName()
							    .equals(
								    "connectionlaststring")) {
							String buf = "";
							for (Node textnode = node
								.getFirstChild(); textnode != null; textnode = textnode
								.getNextSibling()) {
							    if (textnode
								    .getNodeType() == Node.TEXT_NODE) {
								buf += textnode
									.getNodeValue();
							    }
							}
							referenceDataFormatAuthorsElement
								.setConnectionLastString(buf);
						    }
						}
					    }
					    break;
					}
				    }
				}
				// ReferenceDataFormatIdentifiersElement
				else if (classname
					.startsWith("ReferenceDataFormatIdentifiersElement")) {
				    String name = ((Element) elementNode)
					    .getAttribute("name");
				    ArrayList<Element> typeElems = TypeDomImpl
					    .getAllElements(typedoc);
				    for (int i = 0; i < typeElems.size(); i++) {
					Element typeElem = typeElems.get(i);

					String typeElemName = TypeDomImpl
						.getElementName(typeElem);
					if (typeElemName.equals(name)) {
					    ReferenceDataFormatIdentifiersElement referenceDataFormatIdentifiersElement = new ReferenceDataFormatIdentifiersElement(
						    name);
					    format
						    .addElement(referenceDataFormatIdentifiersElement);
					    referenceDataFormatIdentifiersElement
						    .setBold(((Element) elementNode)
							    .getAttribute(
								    "bold")
							    .equals("true"));
					    referenceDataFormatIdentifiersElement
						    .setItalic(((Element) elementNode)
							    .getAttribute(
								    "italic")
							    .equals("true"));
					    referenceDataFormatIdentifiersElement
						    .setUnderline(((Element) elementNode)
							    .getAttribute(
								    "underline")
							    .equals("true"));

					    // The identifier attribute names which kind of identifier the parser's
					    // getIndexValues should return; it is passed through unchanged.
					    String identifier = ((Element) elementNode)
						    .getAttribute("identifier");
					    referenceDataFormatIdentifiersElement
						    .setIdentifier(identifier);

					    break;
					}
				    }
				}
				// ReferenceDataFormatEscapeSequenceElement
				else if (classname
					.startsWith("ReferenceDataFormatEscapeSequenceElement")) {
				    // Escape sequences do not refer to type elements, so they are added without
				    // the name check; their stored text is compared with escapesequences only when
				    // rendering.
				    String escapesequence = ((Element) elementNode)
					    .getAttribute("escapesequence");
				    ReferenceDataFormatEscapeSequenceElement referenceDataFormatEscapeSequenceElement = new ReferenceDataFormatEscapeSequenceElement(
					    escapesequence);
				    format
					    .addElement(referenceDataFormatEscapeSequenceElement);
				}
				// String
				else if (classname.equalsIgnoreCase("String")) {
				    String name = ((Element) elementNode)
					    .getAttribute("name");
				    // For a String entry the name attribute holds the literal text itself, such as
				    // a separator, and it is added without checking the type.
				    format.addElement(new String(name));
				}
			    }
			}

			// Once the selected format is built the outer loop ends, so later format elements are
			// never parsed.
			break;
		    }
		    // Incremented after the select check, so the first element child is index 0.
		    count++;
		}
	    }
	}
	// Null when no document matched or no element child had the selected index.
	return format;
    }

    /**
     * Rebuilds the whole map from storage: every type document gets its stored format or, failing
     * that, a default one, keyed by the type's name. Entries set through setCurrentFormat are
     * lost, and a later type document with the same name overwrites an earlier one.
     */
    public static void readFormatList() {
	if (formatlist != null) {
	    formatlist.clear();
	    formatlist = null;
	}
	formatlist = new Hashtable<String, ReferenceDataFormat>();

	ArrayList<Document> typedocs = TypeManager.getAllTypeDocuments(true,
		true, true);
	for (int i = 0; i < typedocs.size(); i++) {
	    Document typedoc = typedocs.get(i);
	    ReferenceDataFormat format = readCurrentReferenceDataFormat(typedoc);

	    // create default format
	    if (format == null) {
		// createDefaultFormat always returns a format, so every type found here gets an entry and
		// getCurrentFormat returns non-null for any of their names.
		format = createDefaultFormat(typedoc);
	    }
	    formatlist.put(TypeDomImpl.getTypeName(typedoc), format);
	}
    }

    /**
     * Overrides one type's format in memory only. If this creates the map, getCurrentFormat of
     * another type reads the whole list from storage again, replacing it.
     */
    public static void setCurrentFormat(String typename,
	    ReferenceDataFormat format) {
	if (formatlist == null) {
	    formatlist = new Hashtable<String, ReferenceDataFormat>();
	}
	formatlist.put(typename, format);
    }

    /**
     * Loads all formats on first use, and again for a type not in them (one made since).
     * Unknown type names return null.
     */
    public static ReferenceDataFormat getCurrentFormat(String typename) {
	// load format list on first use, and again for a type made after it
	if (formatlist == null || !formatlist.containsKey(typename)) {
	    // readFormatList reads every type document, so a lookup for a name no type has repeats the
	    // full load on each call and then gets null below.
	    readFormatList();
	}

	if (formatlist != null) {
	    return formatlist.get(typename);
	}

	return null;
    }

    /**
     * Builds a format named Default that lists every element of the type in stored order,
     * separated by literal comma-space strings. The element's parser name, compared ignoring case,
     * picks the placeholder kind: identifiers and authors get their own kinds, and anything else a
     * plain element. For elements Author (authors), Title and ISBN (identifiers) the list is
     * Authors, ", ", Title, ", ", Identifiers. Font name and size are left as the constructor sets
     * them.
     */
    private static ReferenceDataFormat createDefaultFormat(Document typedoc) {
	ReferenceDataFormat format = new ReferenceDataFormat("Default");
	ArrayList<Element> elems = TypeDomImpl.getAllElements(typedoc);
	for (int i = 0; i < elems.size(); i++) {
	    // The separator goes before every element but the first, so n elements give n-1 separators
	    // and none trails.
	    if (i > 0) {
		format.addElement(new String(", "));
	    }
	    Element elem = elems.get(i);
	    String name = TypeDomImpl.getElementName(elem);
	    String parser = TypeDomImpl.getParser(elem);
	    if (parser.equalsIgnoreCase("identifiers")) {
		format.addElement(new ReferenceDataFormatIdentifiersElement(
			name));
	    } else if (parser.equalsIgnoreCase("authors")) {
		format.addElement(new ReferenceDataFormatAuthorsElement(name));
	    } else {
		format.addElement(new ReferenceDataFormatElement(name));
	    }
	}
	return format;
    }

    /**
     * Fonts are shared through the registry, keyed by FontData.toString(). If an equal font is
     * already registered, the new one is disposed and the registry's instance is returned, so the
     * caller must not dispose it. On first sight the registry records its data, and its instance
     * is returned in the same way.
     */
    private static Font newFont(Device device, String name, int height,
	    int styl, FontRegistry fontReg) {
	Font font = new Font(device, name, height, styl);
	FontData fd = (font.getFontData())[0];
	if (fontReg.hasValueFor(fd.toString())) {
	    font.dispose();
	    font = fontReg.get(fd.toString());
	} else {
	    // The registry stores FontData and builds its own Font on get, which is why the temporary
	    // font can be disposed right after.
	    fontReg.put(fd.toString(), font.getFontData());
	    font.dispose();
	    font = fontReg.get(fd.toString());
	}
	return font;
    }

    /**
     * Appends one record to a StyledText, one piece per format entry, each with its own
     * StyleRange. Literal strings and escape sequences use the format's font in normal style;
     * element values add bold and italic to the font style and set underline on the range. Element
     * values and escape sequences that come out empty are skipped, and nothing is appended when no
     * type resolves or the type has no format.
     */
    public static void addStyledText(Document datadoc, String typename,
	    StyledText styledText, FontRegistry fontReg) {
	// A null or empty type name falls back to the record's default type; if that is also missing
	// there is nothing to format.
	if (typename == null || typename.length() == 0) {
	    typename = DataDomImpl.getDefaultType(datadoc);
	}
	if (typename == null || typename.length() == 0) {
	    return;
	}

	// get element of type
	Element dataElem = DataDomImpl.getDataOfType(datadoc, typename);

	// read format
	ReferenceDataFormat format = ReferenceDataFormatDomImpl
		.getCurrentFormat(typename);

	// getCurrentFormat returns null only for a type name it could not find even after a reload.
	if (format == null) {
	    return;
	}

	ArrayList<Object> elementList = format.getElementList();
	for (int i = 0; i < elementList.size(); i++) {
	    Object obj = elementList.get(i);
	    // Each entry is handled by the first instanceof branch it matches, in the order written.
	    if (obj instanceof String) {
		String value = (String) obj;
		StyleRange styleRange = new StyleRange();
		// The range starts at the text length before the append, so it covers exactly the piece
		// appended next: with "Smith" already shown, appending ", " gives start 5 and length 2.
		styleRange.start = styledText.getText().length();
		styleRange.length = value.length();
		// newFont hands back the registry's shared instance, so this range holds a font that is
		// not disposed here.
		styleRange.font = newFont(null, format.getFontname(), format
			.getFontSize(), SWT.NORMAL, fontReg);
		styledText.append(value);
		styledText.setStyleRange(styleRange);
	    } else if (obj instanceof ReferenceDataFormatEscapeSequenceElement) {
		ReferenceDataFormatEscapeSequenceElement referenceDataFormatEscapeSequenceElement = (ReferenceDataFormatEscapeSequenceElement) obj;
		String value = "";
		// escapesequences[0] becomes a line break and [1] a tab; any other stored text maps to an
		// empty value and is skipped below.
		if (referenceDataFormatEscapeSequenceElement
			.getEscapeSequence()
			.equals(
				ReferenceDataFormatEscapeSequenceElement.escapesequences[0])) {
		    value = "\n";
		} else if (referenceDataFormatEscapeSequenceElement
			.getEscapeSequence()
			.equals(
				ReferenceDataFormatEscapeSequenceElement.escapesequences[1])) {
		    value = "\t";
		}
		// Skipping empty values avoids setting a zero-length range.
		if (value != null && value.length() > 0) {
		    StyleRange styleRange = new StyleRange();
		    styleRange.start = styledText.getText().length();
		    styleRange.length = value.length();
		    styleRange.font = newFont(null, format.getFontname(), format
			    .getFontSize(), SWT.NORMAL, fontReg);
		    styledText.append(value);
		    styledText.setStyleRange(styleRange);
		}
	    } else if (obj instanceof ReferenceDataFormatIdentifiersElement) {
		ReferenceDataFormatIdentifiersElement referenceDataFormatIdentifiersElement = (ReferenceDataFormatIdentifiersElement) obj;
		// The placeholder's toString is passed as the element name to look up, and getIdentifier
		// chooses which identifier value to show.
		String value = createIdentifiersString(dataElem,
			referenceDataFormatIdentifiersElement.toString(),
			referenceDataFormatIdentifiersElement.getIdentifier());
		if (value != null && value.length() > 0) {
		    StyleRange styleRange = new StyleRange();
		    styleRange.start = styledText.getText().length();
		    styleRange.length = value.length();

		    // Bold and italic are font style bits combined with OR, so both set gives SWT.BOLD |
		    // SWT.ITALIC; underline is not a font style in SWT, so it goes on the StyleRange
		    // instead.
		    int fontStyle = SWT.NORMAL;
		    if (referenceDataFormatIdentifiersElement.getBold()) {
			fontStyle = (fontStyle | SWT.BOLD);
		    }
		    if (referenceDataFormatIdentifiersElement.getItalic()) {
			fontStyle = (fontStyle | SWT.ITALIC);
		    }
		    if (referenceDataFormatIdentifiersElement.getUnderline()) {
			styleRange.underline = true;
		    }
		    styleRange.font = newFont(null, format.getFontname(), format
			    .getFontSize(), fontStyle, fontReg);
		    styledText.append(value);
		    styledText.setStyleRange(styleRange);
		}
	    } else if (obj instanceof ReferenceDataFormatAuthorsElement) {
		ReferenceDataFormatAuthorsElement referenceDataFormatAuthorsElement = (ReferenceDataFormatAuthorsElement) obj;
		String value = createAuthorsString(dataElem,
			referenceDataFormatAuthorsElement.toString(),
			referenceDataFormatAuthorsElement.getFirstAuthor(),
			referenceDataFormatAuthorsElement.getConnectionString(),
			referenceDataFormatAuthorsElement.getSecondAuthor(),
			referenceDataFormatAuthorsElement
				.getConnectionLastString(),
			referenceDataFormatAuthorsElement.getLastAuthor());

		if (value != null && value.length() > 0) {
		    StyleRange styleRange = new StyleRange();
		    styleRange.start = styledText.getText().length();
		    styleRange.length = value.length();
		    int fontStyle = SWT.NORMAL;
		    if (referenceDataFormatAuthorsElement.getBold()) {
			fontStyle = (fontStyle | SWT.BOLD);
		    }
		    if (referenceDataFormatAuthorsElement.getItalic()) {
			fontStyle = (fontStyle | SWT.ITALIC);
		    }
		    if (referenceDataFormatAuthorsElement.getUnderline()) {
			styleRange.underline = true;
		    }
		    styleRange.font = newFont(null, format.getFontname(), format
			    .getFontSize(), fontStyle, fontReg);
		    styledText.append(value);
		    styledText.setStyleRange(styleRange);
		}
	    } else if (obj instanceof ReferenceDataFormatElement) {
		ReferenceDataFormatElement referenceDataFormatElement = (ReferenceDataFormatElement) obj;
		String value = createElementString(dataElem,
			referenceDataFormatElement.toString());
		// For an element named Title, compared ignoring case, one trailing period is removed: "On
		// Growth." is shown as "On Growth", and "On Growth.." keeps one period.
		if (referenceDataFormatElement.getName().equalsIgnoreCase("Title")) {
		    if (value.endsWith(".")) {
			value = value.substring(0, value.length() - 1);
		    }
		}
		if (value != null && value.length() > 0) {
		    StyleRange styleRange = new StyleRange();
		    styleRange.start = styledText.getText().length();
		    styleRange.length = value.length();

		    int fontStyle = SWT.NORMAL;
		    if (referenceDataFormatElement.getBold()) {
			fontStyle = (fontStyle | SWT.BOLD);
		    }
		    if (referenceDataFormatElement.getItalic()) {
			fontStyle = (fontStyle | SWT.ITALIC);
		    }
		    if (referenceDataFormatElement.getUnderline()) {
			styleRange.underline = true;
		    }
		    styleRange.font = newFont(null, format.getFontname(), format
			    .getFontSize(), fontStyle, fontReg);
		    styledText.append(value);
		    styledText.setStyleRange(styleRange);
		}
	    }
	}
    }

    /**
     * Same walk as addStyledText, but concatenates plain strings: escape sequences become a
     * newline or a tab, and element values are appended as the parsers return them. Returns null
     * when no type or format is found, and an empty string for a format whose list is empty.
     */
    public static String createPlainText(Document datadoc, String typename) {
	if (typename == null || typename.length() == 0) {
	    typename = DataDomImpl.getDefaultType(datadoc);
	}
	if (typename == null || typename.length() == 0) {
	    return null;
	}

	// get element of type
	Element dataElem = DataDomImpl.getDataOfType(datadoc, typename);

	// read format
	ReferenceDataFormat format = ReferenceDataFormatDomImpl
		.getCurrentFormat(typename);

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
		if (referenceDataFormatEscapeSequenceElement
			.getEscapeSequence()
			.equals(
				ReferenceDataFormatEscapeSequenceElement.escapesequences[0])) {
		    value = "\n";
		} else if (referenceDataFormatEscapeSequenceElement
			.getEscapeSequence()
			.equals(
				ReferenceDataFormatEscapeSequenceElement.escapesequences[1])) {
		    value = "\t";
		}
		// An unrecognised escape sequence appends the empty string and so adds nothing.
		strBuf.append(value);
	    } else if (obj instanceof ReferenceDataFormatIdentifiersElement) {
		ReferenceDataFormatIdentifiersElement referenceDataFormatIdentifiersElement = (ReferenceDataFormatIdentifiersElement) obj;
		String value = createIdentifiersString(dataElem,
			referenceDataFormatIdentifiersElement.toString(),
			referenceDataFormatIdentifiersElement.getIdentifier());
		strBuf.append(value);
	    } else if (obj instanceof ReferenceDataFormatAuthorsElement) {
		ReferenceDataFormatAuthorsElement referenceDataFormatAuthorsElement = (ReferenceDataFormatAuthorsElement) obj;
		String value = createAuthorsString(dataElem,
			referenceDataFormatAuthorsElement.toString(),
			referenceDataFormatAuthorsElement.getFirstAuthor(),
			referenceDataFormatAuthorsElement.getConnectionString(),
			referenceDataFormatAuthorsElement.getSecondAuthor(),
			referenceDataFormatAuthorsElement
				.getConnectionLastString(),
			referenceDataFormatAuthorsElement.getLastAuthor());

		strBuf.append(value);
	    } else if (obj instanceof ReferenceDataFormatElement) {
		ReferenceDataFormatElement referenceDataFormatElement = (ReferenceDataFormatElement) obj;
		String text = createElementString(dataElem,
			referenceDataFormatElement.toString());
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
     * Builds one RTF document from several records, one paragraph each. Font names are collected
     * into a shared table as they are met, so a font used by several records maps to one font
     * index. Records with no type or format are skipped, and an empty string is returned when
     * nothing was written.
     */
    public static String createRTFText(Document[] datadocs, String typename) {
	StringBuffer outBuf = new StringBuffer();
	StringBuffer fonttblBuf = new StringBuffer();
	ArrayList<String> fonttbl = new ArrayList<String>();

	// analyze data
	for (int i = 0; i < datadocs.length; i++) {
	    Document datadoc = datadocs[i];

	    // Only a null type name is filled from the record's default type, not an empty one. Once
	    // filled with a non-null value, the name is kept for every later record in the array, so
	    // they are all formatted with that record's type.
	    if (typename == null) {
		typename = DataDomImpl.getDefaultType(datadoc);
	    }
	    if (typename == null || typename.length() == 0) {
		continue;
	    }

	    // get element of type
	    Element dataElem = DataDomImpl.getDataOfType(datadoc, typename);

	    // read format
	    ReferenceDataFormat format = ReferenceDataFormatDomImpl
		    .getCurrentFormat(typename);

	    if (format == null) {
		continue;
	    }
	    String font = new String();
	    // The index is the font's position in fonttbl, which is also its number in the table
	    // written below: the first new font becomes f0 and a second distinct one f1.
	    int index = fonttbl.indexOf(format.getFontname());
	    if (index == -1) {
		fonttbl.add(format.getFontname());
		index = fonttbl.size() - 1;
	    }
	    // RTF font sizes are in half-points, so size 10 is written as fs20.
	    font = "\\f" + index + "\\fs"
		    + String.valueOf(format.getFontSize() * 2);

	    StringBuffer strBuf = new StringBuffer();
	    ArrayList<Object> elementList = format.getElementList();
	    for (int j = 0; j < elementList.size(); j++) {
		Object obj = elementList.get(j);
		if (obj instanceof String) {
		    String value = (String) obj;
		    // Literal text from the format passes through rtfEncode like the data values.
		    strBuf.append(rtfEncode(value));
		} else if (obj instanceof ReferenceDataFormatIdentifiersElement) {
		    ReferenceDataFormatIdentifiersElement referenceDataFormatIdentifiersElement = (ReferenceDataFormatIdentifiersElement) obj;
		    String value = new String();
		    // Each element value is its own group that sets bold, italic and underline explicitly
		    // on or off, so no style carries over from one element to the next; bold with no
		    // italic or underline opens the group with b, i0 and ulnone.
		    value += "{";

		    if (referenceDataFormatIdentifiersElement.getBold()) {
			value += "\\b";
		    } else {
			value += "\\b0";
		    }
		    if (referenceDataFormatIdentifiersElement.getItalic()) {
			value += "\\i";
		    } else {
			value += "\\i0";
		    }
		    if (referenceDataFormatIdentifiersElement.getUnderline()) {
			value += "\\ul";
		    } else {
			value += "\\ulnone";
		    }
		    // The space ends the last control word and is consumed by RTF readers, so it does not
		    // appear in the text.
		    value += " ";

		    value += rtfEncode(createIdentifiersString(dataElem,
			    referenceDataFormatIdentifiersElement.toString(),
			    referenceDataFormatIdentifiersElement
				    .getIdentifier()));
		    value += "}";

		    strBuf.append(value);
		} else if (obj instanceof ReferenceDataFormatAuthorsElement) {
		    ReferenceDataFormatAuthorsElement referenceDataFormatAuthorsElement = (ReferenceDataFormatAuthorsElement) obj;

		    String value = new String();
		    value += "{";

		    if (referenceDataFormatAuthorsElement.getBold()) {
			value += "\\b";
		    } else {
			value += "\\b0";
		    }
		    if (referenceDataFormatAuthorsElement.getItalic()) {
			value += "\\i";
		    } else {
			value += "\\i0";
		    }
		    if (referenceDataFormatAuthorsElement.getUnderline()) {
			value += "\\ul";
		    } else {
			value += "\\ulnone";
		    }
		    value += " ";

		    value += rtfEncode(createAuthorsString(dataElem,
			    referenceDataFormatAuthorsElement.toString(),
			    referenceDataFormatAuthorsElement.getFirstAuthor(),
			    referenceDataFormatAuthorsElement
				    .getConnectionString(),
			    referenceDataFormatAuthorsElement.getSecondAuthor(),
			    referenceDataFormatAuthorsElement
				    .getConnectionLastString(),
			    referenceDataFormatAuthorsElement.getLastAuthor()));

		    value += "}";

		    strBuf.append(value);
		} else if (obj instanceof ReferenceDataFormatEscapeSequenceElement) {
		    ReferenceDataFormatEscapeSequenceElement referenceDataFormatEscapeSequenceElement = (ReferenceDataFormatEscapeSequenceElement) obj;
		    String value = "";
		    if (referenceDataFormatEscapeSequenceElement
			    .getEscapeSequence()
			    .equals(
				    ReferenceDataFormatEscapeSequenceElement.escapesequences[0])) {
			// No delimiter follows par or tab, which works because every later piece starts with a
			// backslash or a brace, all text being written as Unicode control words by rtfEncode.
			value = "\\par";
		    } else if (referenceDataFormatEscapeSequenceElement
			    .getEscapeSequence()
			    .equals(
				    ReferenceDataFormatEscapeSequenceElement.escapesequences[1])) {
			value = "\\tab";
		    }
		    strBuf.append(value);
		} else if (obj instanceof ReferenceDataFormatElement) {
		    ReferenceDataFormatElement referenceDataFormatElement = (ReferenceDataFormatElement) obj;

		    String value = new String();
		    value += "{";

		    if (referenceDataFormatElement.getBold()) {
			value += "\\b";
		    } else {
			value += "\\b0";
		    }
		    if (referenceDataFormatElement.getItalic()) {
			value += "\\i";
		    } else {
			value += "\\i0";
		    }
		    if (referenceDataFormatElement.getUnderline()) {
			value += "\\ul";
		    } else {
			value += "\\ulnone";
		    }
		    value += " ";

		    String text = createElementString(dataElem,
			    referenceDataFormatElement.toString());
		    if (referenceDataFormatElement.getName().equalsIgnoreCase("Title")) {
			if (text.endsWith(".")) {
			    text = text.substring(0, text.length() - 1);
			}
		    }

		    value += rtfEncode(text);
		    value += "}";

		    strBuf.append(value);
		}
	    }
	    // A record that produced nothing adds no paragraph; otherwise its text is wrapped in a
	    // group that selects its font and size and ends with par, so the font applies only inside
	    // it.
	    if (strBuf.length() > 0) {
		strBuf.insert(0, "{" + font + " ");
		strBuf.append("\\par}");
	    }
	    outBuf.append(strBuf);
	}

	// make font table
	if (fonttbl.size() > 0) {
	    // Entries are written in index order, one fN group per name, matching the numbers chosen
	    // above; fnil leaves the font family unspecified.
	    fonttblBuf.append("{\\fonttbl");
	    for (int i = 0; i < fonttbl.size(); i++) {
		String tmpString = "{\\f" + i + "\\fnil " + fonttbl.get(i)
			+ ";}";
		fonttblBuf.append(tmpString);
	    }
	    fonttblBuf.append("}");
	}

	if (outBuf.length() > 0) {
	    // uc0 tells readers that no fallback bytes follow each Unicode control word, which matches
	    // rtfUTFEncode writing none; deff0 makes font 0 the default, and the color table defines
	    // black and white.
	    String head = "{\\rtf1\\ansi\\uc0\\deff0"
		    + fonttblBuf.toString()
		    + "{\\colortbl\\red0\\green0\\blue0;\\red255\\green255\\blue255;}";
	    outBuf.insert(0, head);
	    outBuf.append("}");
	}

	// Empty when every record was skipped or produced no text.
	return outBuf.toString();
    }

    /**
     * Single-record RTF with one font, always f0. Unlike the array version, an empty type name
     * also falls back to the default type, and null is returned when no type or format is found.
     */
    public static String createRTFText(Document datadoc, String typename) {
	if (typename == null || typename.length() == 0) {
	    typename = DataDomImpl.getDefaultType(datadoc);
	}
	if (typename == null || typename.length() == 0) {
	    return null;
	}

	// get element of type
	Element dataElem = DataDomImpl.getDataOfType(datadoc, typename);

	// read format
	ReferenceDataFormat format = ReferenceDataFormatDomImpl
		.getCurrentFormat(typename);

	if (format == null) {
	    return null;
	}

	StringBuffer outBuf = new StringBuffer();
	StringBuffer fonttblBuf = new StringBuffer();
	String font = new String();
	// The one table entry is built here and wrapped in the fonttbl group below.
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
		value += "{";

		if (referenceDataFormatIdentifiersElement.getBold()) {
		    value += "\\b";
		} else {
		    value += "\\b0";
		}
		if (referenceDataFormatIdentifiersElement.getItalic()) {
		    value += "\\i";
		} else {
		    value += "\\i0";
		}
		if (referenceDataFormatIdentifiersElement.getUnderline()) {
		    value += "\\ul";
		} else {
		    value += "\\ulnone";
		}
		value += " ";

		value += rtfEncode(createIdentifiersString(dataElem,
			referenceDataFormatIdentifiersElement.toString(),
			referenceDataFormatIdentifiersElement.getIdentifier()));
		value += "}";

		strBuf.append(value);
	    } else if (obj instanceof ReferenceDataFormatEscapeSequenceElement) {
		ReferenceDataFormatEscapeSequenceElement referenceDataFormatEscapeSequenceElement = (ReferenceDataFormatEscapeSequenceElement) obj;
		String value = "";
		if (referenceDataFormatEscapeSequenceElement
			.getEscapeSequence()
			.equals(
				ReferenceDataFormatEscapeSequenceElement.escapesequences[0])) {
		    value = "\\par";
		} else if (referenceDataFormatEscapeSequenceElement
			.getEscapeSequence()
			.equals(
				ReferenceDataFormatEscapeSequenceElement.escapesequences[1])) {
		    value = "\\tab";
		}
		strBuf.append(value);
	    } else if (obj instanceof ReferenceDataFormatAuthorsElement) {
		ReferenceDataFormatAuthorsElement referenceDataFormatAuthorsElement = (ReferenceDataFormatAuthorsElement) obj;

		String value = new String();
		value += "{";

		if (referenceDataFormatAuthorsElement.getBold()) {
		    value += "\\b";
		} else {
		    value += "\\b0";
		}
		if (referenceDataFormatAuthorsElement.getItalic()) {
		    value += "\\i";
		} else {
		    value += "\\i0";
		}
		if (referenceDataFormatAuthorsElement.getUnderline()) {
		    value += "\\ul";
		} else {
		    value += "\\ulnone";
		}
		value += " ";

		value += rtfEncode(createAuthorsString(dataElem,
			referenceDataFormatAuthorsElement.toString(),
			referenceDataFormatAuthorsElement.getFirstAuthor(),
			referenceDataFormatAuthorsElement
				.getConnectionString(),
			referenceDataFormatAuthorsElement.getSecondAuthor(),
			referenceDataFormatAuthorsElement
				.getConnectionLastString(),
			referenceDataFormatAuthorsElement.getLastAuthor()));

		value += "}";

		strBuf.append(value);
	    } else if (obj instanceof ReferenceDataFormatElement) {
		ReferenceDataFormatElement referenceDataFormatElement = (ReferenceDataFormatElement) obj;

		String value = new String();
		value += "{";

		if (referenceDataFormatElement.getBold()) {
		    value += "\\b";
		} else {
		    value += "\\b0";
		}
		if (referenceDataFormatElement.getItalic()) {
		    value += "\\i";
		} else {
		    value += "\\i0";
		}
		if (referenceDataFormatElement.getUnderline()) {
		    value += "\\ul";
		} else {
		    value += "\\ulnone";
		}
		value += " ";

		String text = createElementString(dataElem,
			referenceDataFormatElement.toString());
		if (referenceDataFormatElement.getName().equalsIgnoreCase("Title")) {
		    if (text.endsWith(".")) {
			text = text.substring(0, text.length() - 1);
		    }
		}

		value += rtfEncode(text);
		value += "}";

		strBuf.append(value);
	    }
	}
	if (strBuf.length() > 0) {
	    strBuf.insert(0, "{" + font + " ");
	    strBuf.append("\\par}");
	}
	outBuf.append(strBuf);

	// make font table
	if (fonttblBuf.length() > 0) {
	    fonttblBuf.insert(0, "{\\fonttbl");
	    fonttblBuf.append("}");
	}

	if (outBuf.length() > 0) {
	    // This header puts the color table before the font table and has no deff0; the color table
	    // starts with an empty entry before white.
	    String head = "{\\rtf1\\ansi\\uc0"
		    + "{\\colortbl;\\red255\\green255\\blue255;}"
		    + fonttblBuf.toString();
	    outBuf.insert(0, head);
	    outBuf.append("}");
	}

	// An empty string when the format produced no text, since the header is added only around some
	// output.
	return outBuf.toString();
    }

    /**
     * HTML for several records: each record's pieces are joined and followed by a br, and the
     * whole is wrapped in an HTML page that declares UTF-8. Element values are escaped with
     * htmlEncode before tags are added, while literal strings from the format are appended without
     * escaping. As in the RTF array version, a null type name is filled from the first record that
     * gives one and then kept.
     */
    public static String createHTMLText(Document[] datadocs, String typename) {
	StringBuffer outBuf = new StringBuffer();
	for (int i = 0; i < datadocs.length; i++) {
	    Document datadoc = datadocs[i];

	    if (typename == null) {
		typename = DataDomImpl.getDefaultType(datadoc);
	    }
	    if (typename == null || typename.length() == 0) {
		continue;
	    }

	    // get element of type
	    Element dataElem = DataDomImpl.getDataOfType(datadoc, typename);

	    // read format
	    ReferenceDataFormat format = ReferenceDataFormatDomImpl
		    .getCurrentFormat(typename);

	    if (format == null) {
		continue;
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

		    String value = createIdentifiersString(dataElem,
			    referenceDataFormatIdentifiersElement.toString(),
			    referenceDataFormatIdentifiersElement
				    .getIdentifier());
		    // Escaping comes before wrapping so the added tags stay markup; the tags nest with
		    // bold innermost, so all three flags give <u><i><b>value</b></i></u>.
		    value = htmlEncode(value);
		    if (value != null && value.length() > 0) {
			if (referenceDataFormatIdentifiersElement.getBold()) {
			    value = "<b>" + value + "</b>"; //$NON-NLS-1$ //$NON-NLS-2$
			}
			if (referenceDataFormatIdentifiersElement.getItalic()) {
			    value = "<i>" + value + "</i>"; //$NON-NLS-1$ //$NON-NLS-2$
			}
			if (referenceDataFormatIdentifiersElement
				.getUnderline()) {
			    value = "<u>" + value + "</u>"; //$NON-NLS-1$ //$NON-NLS-2$
			}
		    }
		    strBuf.append(value);
		} else if (obj instanceof ReferenceDataFormatEscapeSequenceElement) {
		    ReferenceDataFormatEscapeSequenceElement referenceDataFormatEscapeSequenceElement = (ReferenceDataFormatEscapeSequenceElement) obj;
		    String value = "";
		    if (referenceDataFormatEscapeSequenceElement
			    .getEscapeSequence()
			    .equals(
				    ReferenceDataFormatEscapeSequenceElement.escapesequences[0])) {
			value = "<br>"; //$NON-NLS-1$
		    } else if (referenceDataFormatEscapeSequenceElement
			    .getEscapeSequence()
			    .equals(
				    ReferenceDataFormatEscapeSequenceElement.escapesequences[1])) {
			// A tab has no HTML counterpart in this method, so it yields an empty string.
			;
		    }
		    strBuf.append(value);
		} else if (obj instanceof ReferenceDataFormatAuthorsElement) {
		    ReferenceDataFormatAuthorsElement referenceDataFormatAuthorsElement = (ReferenceDataFormatAuthorsElement) obj;
		    String value = createAuthorsString(dataElem,
			    referenceDataFormatAuthorsElement.toString(),
			    referenceDataFormatAuthorsElement.getFirstAuthor(),
			    referenceDataFormatAuthorsElement
				    .getConnectionString(),
			    referenceDataFormatAuthorsElement.getSecondAuthor(),
			    referenceDataFormatAuthorsElement
				    .getConnectionLastString(),
			    referenceDataFormatAuthorsElement.getLastAuthor());
		    value = htmlEncode(value);
		    if (value != null && value.length() > 0) {
			if (referenceDataFormatAuthorsElement.getBold()) {
			    value = "<b>" + value + "</b>"; //$NON-NLS-1$ //$NON-NLS-2$
			}
			if (referenceDataFormatAuthorsElement.getItalic()) {
			    value = "<i>" + value + "</i>"; //$NON-NLS-1$ //$NON-NLS-2$
			}
			if (referenceDataFormatAuthorsElement.getUnderline()) {
			    value = "<u>" + value + "</u>"; //$NON-NLS-1$ //$NON-NLS-2$
			}
		    }
		    strBuf.append(value);
		} else if (obj instanceof ReferenceDataFormatElement) {
		    ReferenceDataFormatElement referenceDataFormatElement = (ReferenceDataFormatElement) obj;
		    String value = createElementString(dataElem,
			    referenceDataFormatElement.toString());
		    if (referenceDataFormatElement.getName().equalsIgnoreCase("Title")) {
			if (value.endsWith(".")) {
			    value = value.substring(0, value.length() - 1);
			}
		    }
		    value = htmlEncode(value);
		    if (value != null && value.length() > 0) {
			if (referenceDataFormatElement.getBold()) {
			    value = "<b>" + value + "</b>"; //$NON-NLS-1$ //$NON-NLS-2$
			}
			if (referenceDataFormatElement.getItalic()) {
			    value = "<i>" + value + "</i>"; //$NON-NLS-1$ //$NON-NLS-2$
			}
			if (referenceDataFormatElement.getUnderline()) {
			    value = "<u>" + value + "</u>"; //$NON-NLS-1$ //$NON-NLS-2$
			}
		    }
		    strBuf.append(value);
		}
	    }
	    // The br is added for every record that reached this point, even one whose text came out
	    // empty.
	    outBuf.append(strBuf);
	    outBuf.append("<br>"); //$NON-NLS-1$
	}
	// Empty only when every record was skipped; then no page wrapper is added and an empty string
	// is returned.
	if (outBuf.length() > 0) {
	    outBuf
		    .insert(
			    0,
			    "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"></head><body>"); //$NON-NLS-1$
	    outBuf.append("</body></html>"); //$NON-NLS-1$
	}
	return outBuf.toString();
    }

    /**
     * Single-record HTML page. Only a null type name is replaced by the default type; an empty
     * name returns null, as does a missing format.
     */
    public static String createHTMLText(Document datadoc, String typename) {
	StringBuffer outBuf = new StringBuffer();
	if (typename == null) {
	    typename = DataDomImpl.getDefaultType(datadoc);
	}
	if (typename == null || typename.length() == 0) {
	    return null;
	}

	// get element of type
	Element dataElem = DataDomImpl.getDataOfType(datadoc, typename);

	// read format
	ReferenceDataFormat format = ReferenceDataFormatDomImpl
		.getCurrentFormat(typename);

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

		String value = createIdentifiersString(dataElem,
			referenceDataFormatIdentifiersElement.toString(),
			referenceDataFormatIdentifiersElement.getIdentifier());
		value = htmlEncode(value);
		if (value != null && value.length() > 0) {
		    if (referenceDataFormatIdentifiersElement.getBold()) {
			value = "<b>" + value + "</b>"; //$NON-NLS-1$ //$NON-NLS-2$
		    }
		    if (referenceDataFormatIdentifiersElement.getItalic()) {
			value = "<i>" + value + "</i>"; //$NON-NLS-1$ //$NON-NLS-2$
		    }
		    if (referenceDataFormatIdentifiersElement.getUnderline()) {
			value = "<u>" + value + "</u>"; //$NON-NLS-1$ //$NON-NLS-2$
		    }
		}
		strBuf.append(value);
	    } else if (obj instanceof ReferenceDataFormatEscapeSequenceElement) {
		ReferenceDataFormatEscapeSequenceElement referenceDataFormatEscapeSequenceElement = (ReferenceDataFormatEscapeSequenceElement) obj;
		String value = "";
		if (referenceDataFormatEscapeSequenceElement
			.getEscapeSequence()
			.equals(
				ReferenceDataFormatEscapeSequenceElement.escapesequences[0])) {
		    value = "<br>";
		} else if (referenceDataFormatEscapeSequenceElement
			.getEscapeSequence()
			.equals(
				ReferenceDataFormatEscapeSequenceElement.escapesequences[1])) {
		    ;
		}
		strBuf.append(value);
	    } else if (obj instanceof ReferenceDataFormatAuthorsElement) {
		ReferenceDataFormatAuthorsElement referenceDataFormatAuthorsElement = (ReferenceDataFormatAuthorsElement) obj;
		String value = createAuthorsString(dataElem,
			referenceDataFormatAuthorsElement.toString(),
			referenceDataFormatAuthorsElement.getFirstAuthor(),
			referenceDataFormatAuthorsElement.getConnectionString(),
			referenceDataFormatAuthorsElement.getSecondAuthor(),
			referenceDataFormatAuthorsElement
				.getConnectionLastString(),
			referenceDataFormatAuthorsElement.getLastAuthor());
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
		String value = createElementString(dataElem,
			referenceDataFormatElement.toString());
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
	// outBuf always holds at least the br here, so the page wrapper below is always added.
	outBuf.append(strBuf);
	outBuf.append("<br>");

	if (outBuf.length() > 0) {
	    outBuf
		    .insert(
			    0,
			    "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"></head><body>");
	    outBuf.append("</body></html>");
	}
	return outBuf.toString();
    }

    /**
     * Returns the first value the element's parser gives for the requested identifier kind. The
     * value is read only when the element exists and its parser is an IdentifiersParser; a missing
     * element, any other parser or an empty result give an empty string, so callers never receive
     * null.
     */
    private static String createIdentifiersString(Element dataElem,
	    String elemName, String type) {
	ArrayList<String> al = null;
	String value = null;
	Element elem = DataDomImpl.getElement(dataElem, elemName);
	if (elem != null) {
	    String parsername = DataDomImpl.getParserName(elem);
	    // The parser is found by the name stored on the data element itself, not on the type
	    // document.
	    ITypeParser p = FrameworkPlugin.getParser(parsername);
	    if (p != null && p instanceof IdentifiersParser) {
		al = p.getIndexValues(elem, type);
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
     * Reads the author names through the element's AuthorsParser as a list and formats them with
     * the patterns; a missing element, another parser or a null list give an empty string.
     */
    private static String createAuthorsString(Element dataElem,
	    String elemName, String firstAuthor, String connectionString,
	    String secondAuthor, String connectionLastString, String lastAuthor) {
	StringBuffer strBuf = new StringBuffer();
	ArrayList<String> al = null;

	Element elem = DataDomImpl.getElement(dataElem, elemName);
	if (elem != null) {
	    String parsername = DataDomImpl.getParserName(elem);
	    ITypeParser p = FrameworkPlugin.getParser(parsername);
	    if (p != null && p instanceof AuthorsParser) {
		al = p.getMultiText(elem);
	    }
	}
	if (al != null) {
	    String value = createAuthorsString(al, firstAuthor,
		    connectionString, secondAuthor, connectionLastString,
		    lastAuthor);
	    if (value != null) {
		strBuf.append(value);
	    }
	}
	return strBuf.toString();
    }

    /**
     * Asks the element's parser, of whatever kind, for its single text; a missing element or a
     * parser name with no parser gives an empty string.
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
     * RTF
     */
    public static String rtfEncode(String rtfStr) {
	// RTF Unicode escapes
	return rtfUTFEncode(rtfStr);
    }

    /**
     * Shift_JIS bytes in the listed lead ranges start a two-byte character, and both bytes are
     * written as \'hh. Braces and backslash are escaped, other high bytes are written as \'hh, and
     * all other bytes are copied. Returns null on any exception, including an unsupported charset.
     */
    public static String rtfShiftJISEncode(String rtfStr) {

	try {
	    // SJIS is a Java alias for the Shift_JIS charset.
	    byte[] data = rtfStr.getBytes("SJIS");
	    StringBuffer strBuf = new StringBuffer();
	    for (int i = 0; i < data.length; i++) {
		// Masking turns the signed Java byte into 0 to 255: byte -127 becomes 0x81, which falls in
		// the first lead range.
		int c = data[i] & 0x00FF;

		if ((0x81 <= c && c <= 0x9F) || (0xE0 <= c && c <= 0xEF)
			|| (0xF0 <= c && c <= 0xFC)) {
		    strBuf.append("\\");
		    strBuf.append("'");
		    // Integer.toHexString writes lowercase digits, and exactly two of them for any value
		    // of 0x80 or more, as the hex escape needs: lead byte 0x82 is written as backslash,
		    // quote, 82.
		    strBuf.append(Integer.toHexString(c));
		    i++;
		    c = data[i] & 0x00FF;
		    strBuf.append("\\");
		    strBuf.append("'");
		    strBuf.append(Integer.toHexString(c));
		} else if (c == 0x7b || c == 0x7d || c == 0x5c) {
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
	}
	return null;
    }

    /**
     * Writes every UTF-16 char, ASCII included, as a backslash-u control word with its decimal
     * value and a trailing space, so braces and backslashes need no separate escaping: "A{"
     * becomes the words for 65 and 123. The value is the unsigned char from 0 to 65535, and a
     * character outside the Basic Multilingual Plane gives two words, one per surrogate.
     */
    public static String rtfUTFEncode(String rtfStr) {
	try {
	    StringBuffer strBuf = new StringBuffer();
	    for (int i = 0; i < rtfStr.length(); i++) {
		char c = rtfStr.charAt(i);
		int u = c & 0xFFFF;
		strBuf.append("\\");
		strBuf.append("u");
		strBuf.append(Integer.toString(u));
		strBuf.append(' ');
	    }
	    return strBuf.toString();
	} catch (Exception e) {
	}
	return null;
    }

    /**
     * '&' must be replaced first; otherwise the '&' of the entities added below would be escaped
     * again, turning "<" into "&amp;lt;" instead of "&lt;". A null input throws.
     */
    public static String htmlEncode(String htmlStr) {
	// The patterns contain no regex metacharacters and the replacements contain no dollar sign or
	// backslash, so replaceAll acts as a plain replace here.
	htmlStr = htmlStr.replaceAll("&", "&amp;"); //$NON-NLS-1$ //$NON-NLS-2$
	htmlStr = htmlStr.replaceAll("<", "&lt;"); //$NON-NLS-1$ //$NON-NLS-2$
	htmlStr = htmlStr.replaceAll(">", "&gt;"); //$NON-NLS-1$ //$NON-NLS-2$
	htmlStr = htmlStr.replaceAll("\"", "&quot;"); //$NON-NLS-1$ //$NON-NLS-2$
	htmlStr = htmlStr.replaceAll("'", "&#39;"); //$NON-NLS-1$ //$NON-NLS-2$

	return htmlStr;
    }

    /**
     * Formats the author list with the given patterns. In a pattern, LAST /
     * Last, FIRST / First and MIDDLE / Middle insert the name parts; a single
     * L, F or M inserts the leading capitals of that part.
     */
    private static String createAuthorsString(ArrayList<String> authorList,
	    String firstAuthor, String connectionString, String secondAuthor,
	    String connetionLastString, String lastAuthor) {
	StringBuffer strBuf = new StringBuffer();
	for (int j = 0; j < authorList.size(); j++) {

	    // A separator goes before every author except the first. The last author is preceded by
	    // connetionLastString and the authors in between by connectionString. For three authors: A
	    // + connectionString + B + connetionLastString + C.
	    if (j > 0) {
		if (j < authorList.size() - 1) {
		    strBuf.append(connectionString);
		} else {
		    strBuf.append(connetionLastString);
		}
	    }

	    ArrayList<String> vl = new ArrayList<String>();

	    // Names are split on single spaces; trimming and dropping empty pieces make runs of spaces
	    // harmless, but tabs and other whitespace do not split.
	    String[] vals = authorList.get(j).split(" "); //$NON-NLS-1$
	    for (int i = 0; i < vals.length; i++) {
		String val = vals[i].trim();
		if (val.length() > 0) {
		    vl.add(val);
		}
	    }

	    // With two or more tokens, the last is the first name and all earlier ones, rejoined with
	    // single spaces, form the last name: "van Dyke Anne" gives last name "van Dyke" and first
	    // name "Anne". A single token becomes the last name with an empty first name, and an empty
	    // name leaves both empty.
	    String lastname = ""; //$NON-NLS-1$
	    if (vl.size() >= 2) {
		for (int i = 0; i < vl.size() - 1; i++) {
		    if (i != 0) {
			lastname += " "; //$NON-NLS-1$
		    }
		    lastname += vl.get(i);
		}
	    } else if (vl.size() == 1) {
		lastname = vl.get(0);
	    }
	    String firstname = (vl.size() > 1 ? vl.get(vl.size() - 1) : ""); //$NON-NLS-1$
	    // middlename is never filled in this method, so M, Middle and MIDDLE insert nothing.
	    String middlename = ""; //$NON-NLS-1$

	    // The first author always uses firstAuthor, even when it is the only one; with two authors
	    // the second uses lastAuthor, and secondAuthor applies only to the authors between the
	    // first and the last.
	    if (j == 0) {
		int k = 0;
		// The pattern is scanned left to right. At each L, F or M the all-capitals word, then the
		// capitalised word, is tried before the initials form, and any other character is copied.
		// Pattern "Last, F." with author "Smith John" gives "Smith, J.", and "LAST" would give
		// "SMITH".
		while (k < firstAuthor.length()) {
		    char c = firstAuthor.charAt(k);
		    if ('L' == c) {
			if (firstAuthor.startsWith("LAST", k)) {
			    strBuf.append(lastname.toUpperCase());
			    k += 4;
			} else if (firstAuthor.startsWith("Last", k)) {
			    strBuf.append(lastname);
			    k += 4;
			} else {
			    // Initials are the run of uppercase ASCII letters at the start of the part,
			    // stopping at the first other character: "McDonald" gives "M", "JK" gives "JK",
			    // and "van Dyke" gives nothing.
			    for (int l = 0; l < lastname.length(); l++) {
				char initial = lastname.charAt(l);
				if ('A' <= initial && initial <= 'Z') {
				    strBuf.append(initial);
				} else {
				    break;
				}
			    }
			    // Only the single letter is consumed, so an L in literal pattern text such as
			    // "Lee" becomes the initials and "ee" is copied after them.
			    k++;
			}
		    } else if ('F' == c) {
			if (firstAuthor.startsWith("FIRST", k)) {
			    strBuf.append(firstname.toUpperCase());
			    k += 5;
			} else if (firstAuthor.startsWith("First", k)) {
			    strBuf.append(firstname);
			    k += 5;
			} else {
			    for (int l = 0; l < firstname.length(); l++) {
				char initial = firstname.charAt(l);
				if ('A' <= initial && initial <= 'Z') {
				    strBuf.append(initial);
				} else {
				    break;
				}
			    }
			    k++;
			}
		    } else if ('M' == c) {
			if (firstAuthor.startsWith("MIDDLE", k)) {
			    strBuf.append(middlename.toUpperCase());
			    k += 6;
			} else if (firstAuthor.startsWith("Middle", k)) {
			    strBuf.append(middlename);
			    k += 6;
			} else {
			    for (int l = 0; l < middlename.length(); l++) {
				char initial = middlename.charAt(l);
				if ('A' <= initial && initial <= 'Z') {
				    strBuf.append(initial);
				} else {
				    break;
				}
			    }
			    k++;
			}
		    } else {
			strBuf.append(c);
			k++;
		    }
		}
	    } else if (j == authorList.size() - 1) {
		int k = 0;
		// Same scan as for the first author, applied with the lastAuthor pattern.
		while (k < lastAuthor.length()) {
		    char c = lastAuthor.charAt(k);
		    if ('L' == c) {
			if (lastAuthor.startsWith("LAST", k)) {
			    strBuf.append(lastname.toUpperCase());
			    k += 4;
			} else if (lastAuthor.startsWith("Last", k)) {
			    strBuf.append(lastname);
			    k += 4;
			} else {
			    for (int l = 0; l < lastname.length(); l++) {
				char initial = lastname.charAt(l);
				if ('A' <= initial && initial <= 'Z') {
				    strBuf.append(initial);
				} else {
				    break;
				}
			    }
			    k++;
			}
		    } else if ('F' == c) {
			if (lastAuthor.startsWith("FIRST", k)) {
			    strBuf.append(firstname.toUpperCase());
			    k += 5;
			} else if (lastAuthor.startsWith("First", k)) {
			    strBuf.append(firstname);
			    k += 5;
			} else {
			    for (int l = 0; l < firstname.length(); l++) {
				char initial = firstname.charAt(l);
				if ('A' <= initial && initial <= 'Z') {
				    strBuf.append(initial);
				} else {
				    break;
				}
			    }
			    k++;
			}
		    } else if ('M' == c) {
			if (lastAuthor.startsWith("MIDDLE", k)) {
			    strBuf.append(middlename.toUpperCase());
			    k += 6;
			} else if (lastAuthor.startsWith("Middle", k)) {
			    strBuf.append(middlename);
			    k += 6;
			} else {
			    for (int l = 0; l < middlename.length(); l++) {
				char initial = middlename.charAt(l);
				if ('A' <= initial && initial <= 'Z') {
				    strBuf.append(initial);
				} else {
				    break;
				}
			    }
			    k++;
			}
		    } else {
			strBuf.append(c);
			k++;
		    }
		}
	    } else {
		int k = 0;
		// Same scan again, with the secondAuthor pattern, for every author between the first and
		// the last.
		while (k < secondAuthor.length()) {
		    char c = secondAuthor.charAt(k);
		    if ('L' == c) {
			if (secondAuthor.startsWith("LAST", k)) {
			    strBuf.append(lastname.toUpperCase());
			    k += 4;
			} else if (secondAuthor.startsWith("Last", k)) {
			    strBuf.append(lastname);
			    k += 4;
			} else {
			    for (int l = 0; l < lastname.length(); l++) {
				char initial = lastname.charAt(l);
				if ('A' <= initial && initial <= 'Z') {
				    strBuf.append(initial);
				} else {
				    break;
				}
			    }
			    k++;
			}
		    } else if ('F' == c) {
			if (secondAuthor.startsWith("FIRST", k)) {
			    strBuf.append(firstname.toUpperCase());
			    k += 5;
			} else if (secondAuthor.startsWith("First", k)) {
			    strBuf.append(firstname);
			    k += 5;
			} else {
			    for (int l = 0; l < firstname.length(); l++) {
				char initial = firstname.charAt(l);
				if ('A' <= initial && initial <= 'Z') {
				    strBuf.append(initial);
				} else {
				    break;
				}
			    }
			    k++;
			}
		    } else if ('M' == c) {
			if (secondAuthor.startsWith("MIDDLE", k)) {
			    strBuf.append(middlename.toUpperCase());
			    k += 6;
			} else if (secondAuthor.startsWith("Middle", k)) {
			    strBuf.append(middlename);
			    k += 6;
			} else {
			    for (int l = 0; l < middlename.length(); l++) {
				char initial = middlename.charAt(l);
				if ('A' <= initial && initial <= 'Z') {
				    strBuf.append(initial);
				} else {
				    break;
				}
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
	// Empty for an empty author list.
	return strBuf.toString();
    }

}
