/*
 * Static helpers for note documents built from the "Note" type. createDocument fills in version,
 * the unknown category and a date; the Title, Category, Date and Keywords fields are read and
 * written through the framework parser chosen for each field's type. The note body is a separate
 * XML file at the path the data document records: getContent loads it and setContent saves it
 * while refreshing related IDs from embedded objects. convert brings documents below
 * LABNOTEDOCVERSION up to date by trimming title and keywords and rebuilding related IDs from the
 * body's links.
 */
package jp.quadevex.concierge.plugin.labnote;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.mdocument.DataDomImpl;
import jp.quadevex.concierge.mdocument.DomImpl;
import jp.quadevex.concierge.mdocument.TypeManager;
import jp.quadevex.concierge.parser.ITypeParser;
import jp.quadevex.concierge.plugin.labnote.styledtexteditor.EmbeddedObject;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class LabNoteDocumentImpl {
		
	/**
	 * New documents get this version, and convert stamps it; documents at or above it pass through
	 * convert unchanged.
	 */
	public static final int LABNOTEDOCVERSION = 2;
	
	public static Document createDocument(int year, int month, int day) {
		Document typedoc = TypeManager.getTypeDocument("Note");
		Document doc = DataDomImpl.createDocument(typedoc);
		
		Element lelem = DataDomImpl.getDataOfType(doc, "Note");
		DomImpl.setAttribute(lelem, "version", String.valueOf(LABNOTEDOCVERSION));
		
		LabNoteDocumentImpl.setCategory(doc, CategoryManager.UNKNOWNCATEGORY);
		
		DataDomImpl.setDefaultType(doc, "Note");
		// Parts are not zero-padded: month 3 and day 5 give "-3-5", not "-03-05".
		LabNoteDocumentImpl.setDate(doc, String.valueOf(year) + "-" + String.valueOf(month) + "-" + String.valueOf(day));
		return doc;
	}
	
	/**
	 * Returns null when the field element is absent; otherwise the parser registered for type
	 * extracts the text.
	 */
	private static String getString(Document doc, String itemname, String type) {
		Element elem = DataDomImpl.getElement(doc, itemname, "Note");
		if (elem == null) return null;

		ITypeParser parser = FrameworkPlugin.getParser(type);
		return parser.getSingleText(elem);
	}

	private static void setString(Document doc, String itemname, String type, String val) {
		Element elem = DataDomImpl.getElement(doc, itemname, "Note");
		// An absent field element makes the write a silent no-op.
		if (elem == null) return;

		ITypeParser parser = FrameworkPlugin.getParser(type);
		parser.putToElement(elem, val);
	}

	public static String getCategory(Document doc) {
		return getString(doc, "Category", "text");
	}

	public static Document getContent(Document doc) {
		try {
			// Any failure while finding or loading the body file gives null.
			String xml = DataDomImpl.getFilePath(doc);
			return DomImpl.loadDocument(xml);
		} catch (Exception e) {
			return null;
		}
	}

	public static String getDate(Document doc) {
		return getString(doc, "Date", "date");
	}

	public static String getKeywords(Document doc) {
		return getString(doc, "Keywords", "keywords");
	}

	public static String getTitle(Document doc) {
		return getString(doc, "Title", "text");
	}

	public static void setCategory(Document doc, String name) {
		setString(doc, "Category", "text", name);
	}

	/**
	 * Related IDs come only from embedded objects that carry a document. Returns false when the
	 * body could not be written; any exception is printed and also gives false.
	 */
	public static boolean setContent(Document doc, Document xml, ArrayList<EmbeddedObject> objs) {
		try {
			ArrayList<String> ids = new ArrayList<String>();
			for (int i = 0; i < objs.size(); i++) {
				EmbeddedObject eo = objs.get(i);
				Document dd = eo.getDocument();
				if (dd != null) {
					String idstr = String.valueOf(DomImpl.getID(dd));
					ids.add(idstr);
				}
			}

			// Related IDs are set before the body is written, so they change even when saving the
			// body fails.
			DataDomImpl.setRelatedIDs(doc, ids);
			
			String path = DataDomImpl.getFilePath(doc);
			return DomImpl.saveDocument(xml, path);
		} catch (Exception e) {
			System.err.println(e.getMessage());
			return false;
		}
	}

	public static void setDate(Document doc, String val) {
		setString(doc, "Date", "date", val);
	}

	public static void setKeywords(Document doc, String val) {
		setString(doc, "Keywords", "keywords", val);
		// The value goes both into the Keywords field and into the data-level keywords; setTitle
		// does the same for the title.
		DataDomImpl.setKeywords(doc, val);
	}

	public static void setTitle(Document doc, String val) {
		setString(doc, "Title", "text", val);
		DataDomImpl.setTitle(doc, val);
	}
	
	public static boolean equalsByDate(Document doc, int year, int month, int day) {
		String datestr = getDate(doc);

		try {
			// Single-digit months and days, as createDocument writes them, also parse with this
			// pattern; a null or unparseable date ends in false.
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
			f.parse(datestr);
			Calendar c = f.getCalendar();
			
			// Calendar months count from 0, hence the +1 before comparing with month.
			if (c.get(Calendar.YEAR) == year && c.get(Calendar.MONTH) + 1 == month && c.get(Calendar.DAY_OF_MONTH) == day) {
				return true;
			}
			
			return false;
		} catch (Exception e) {}

		return false;
	}
	
	/**
	 * Returns the src of each img element in document order, skipping empty or missing ones.
	 */
	public static ArrayList<String> getAllImagePath(Document doc) {
		NodeList elems = doc.getElementsByTagName("img");
		ArrayList<String> imgs = new ArrayList<String>();
		for(int i=0; i<elems.getLength(); i++) {
			String path = DomImpl.getAttribute((Element)elems.item(i), "src");
			if(path != null && path.length() > 0)
				imgs.add(path);
		}
		
		return imgs;
	}

	public static Document convert(Document doc) {
		Element lelem = DataDomImpl.getDataOfType(doc, "Note");

		// A document without Note data cannot be converted and gives null.
		if(lelem == null) return null;
		
		String vstr = DomImpl.getAttribute(lelem, "version");
		
		try {
			// A missing or non-numeric version is caught and treated as old, so conversion goes
			// ahead.
			int version = Integer.parseInt(vstr);			
			
			if(version >= LABNOTEDOCVERSION)
				return doc;
		}
		catch(Throwable e) {}

		
		// Trimmed title and keywords are copied into the data-level fields.
		String title = getString(doc, "Title", "text");
		String keywd = getString(doc, "Keywords", "keywords");
		
		if(title != null) {
			title = title.trim();
			DataDomImpl.setTitle(doc, title);
		}

		if(keywd != null) {
			keywd = keywd.trim();
			DataDomImpl.setKeywords(doc, keywd);
		}

		// Related IDs are rebuilt from anchor alt attributes that parse as whole numbers: alt "42"
		// is kept and "x" is skipped. When the body cannot be loaded the existing related IDs are
		// left alone.
		Document html = getContent(doc);
		NodeList nl = html == null ? null : html.getElementsByTagName("a");
		ArrayList<String> ids = new ArrayList<String>();
		int nlsz = nl == null ? 0 : nl.getLength();
		for (int i = 0; i < nlsz; i++) {
			Element elem = (Element) nl.item(i);
			String aalt = elem.getAttribute("alt");
			if (aalt != null && aalt.length() != 0) {
				try {
					Long.parseLong(aalt);
					ids.add(aalt);
				} catch (Throwable e) {}
			}
		}
		
		if (html != null) DataDomImpl.setRelatedIDs(doc, ids);
		
		// Stamping the version makes any later convert call return the document unchanged.
		DomImpl.setAttribute(lelem, "version", String.valueOf(LABNOTEDOCVERSION));
		
		return doc;
	}
}
