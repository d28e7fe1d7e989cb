/*
 * Keeps an in-memory date index of note data documents and mirrors every add, update and delete to
 * the document store through FrameworkPlugin.updateDocuments. start makes sure this plugin's type
 * document exists, adds a Keywords field to types and data that lack it, and indexes all matching
 * data documents. The index is a Hashtable of year to month to day to document list, with undated
 * documents under UNKNOWNDATE. A ccgconfig document named Note holds the category list. Static
 * accessors read and write fields through type parsers and go through the shared instance, so they
 * need the constructor and start to have run.
 */
package jp.quadevex.concierge.plugin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import jp.quadevex.concierge.framework.AbstractDocumentUIPlugin;
import jp.quadevex.concierge.framework.ConciergeDialog;
import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.framework.IConciergeDialog;
import jp.quadevex.concierge.framework.Request;
import jp.quadevex.concierge.parser.HTMLDocumentParser;
import jp.quadevex.concierge.parser.IParserPlugin;
import jp.quadevex.concierge.parser.ITypeParser;
import jp.quadevex.concierge.plugin.footprint.Category;
import jp.quadevex.concierge.plugin.footprint.FootprintDialog;
import jp.quadevex.concierge.mdocument.DataDomImpl;
import jp.quadevex.concierge.mdocument.DomImpl;
import jp.quadevex.concierge.util.TypeDomImpl;

import org.apache.commons.io.FilenameUtils;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.widgets.Shell;
import org.osgi.framework.BundleContext;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The main plugin class to be used in the desktop.
 */
public class FootprintPlugin extends AbstractDocumentUIPlugin implements IConciergeDialog {
	public static final String PLUGIN_ID = "jp.quadevex.concierge.plugin.footprint";	
	/**
	 * Written as the first category of a new config document and used in place of deleted
	 * categories; getCategories leaves it out.
	 */
	public static final String UNKNOWNCATEGORY = "<Unknown>";
	/**
	 * Index key for documents without a usable Date; it is not numeric, so it cannot clash with
	 * the year keys.
	 */
	private static final String UNKNOWNDATE = "UD";
	private static final String CATEGORYTAG = "category"; 
	private static final String CATCOLORID = "colorid";
	
	//The shared instance.
	private static FootprintPlugin plugin;
	/**
	 * Type documents owned by this plugin; element 0 is the template for new data documents and
	 * the source of namespaces.
	 */
	private ArrayList<Document> footprintdocuments;
	/**
	 * Category configuration; assigned at the end of start, so getCategories and updateCategories
	 * need start to have finished.
	 */
	private Document configdocument;

	/**
	 * Documents indexed by year, month and day;
	 * documents without a date are kept under UNKNOWNDATE.
	 */
	private Hashtable documents;
	/**
	 * Misc type document, loaded on first use by getMiscFileTypeDocument.
	 */
	private Document miscfiledocument;
	
	/**
	 * Finds the item under the document's default type and reads it with the parser registered for
	 * type; returns null when the element or the parser is missing.
	 */
	private static String getString(Document doc, String itemname, String type) {
		Element elem = DataDomImpl.getElement(doc, itemname, DataDomImpl.getDefaultType(doc));
		if(elem == null) return null;
		ITypeParser ip = FrameworkPlugin.getParser(type);
		if (ip == null) return null;
		return ip.getSingleText(elem);	
	}

	/**
	 * Same lookup as getString; quietly does nothing when the element or the parser is missing.
	 */
	private static void setString(Document doc, String itemname, String type, String val) {
		Element elem = DataDomImpl.getElement(doc, itemname, DataDomImpl.getDefaultType(doc));
		if(elem == null) return;
		ITypeParser ip = FrameworkPlugin.getParser(type);
		if (ip == null) return;
		ip.putToElement(elem, val);
	}
	
	/**
	 * Returns year, 1-based month and day, or null when Date is absent or cannot be parsed; e.g. a
	 * month field of 03 gives Calendar.MONTH 2, which is stored as 3.
	 */
	private Hashtable parseDate(Document doc) {
		String val = getString(doc, "Date", "date");
				
		if(val == null) return null;
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		Hashtable<String, Integer> ht = new Hashtable<String, Integer>();
		try{
			Date d = df.parse(val);
			Calendar cd  = Calendar.getInstance();
			cd.setTime(d);
		
			ht.put("year", new Integer(cd.get(Calendar.YEAR)));
			ht.put("month", new Integer(cd.get(Calendar.MONTH) + 1));
			ht.put("day", new Integer(cd.get(Calendar.DATE)));
			
			return ht;
		}catch(Exception e) {
			return null;
		}
	}
	
	/**
	 * Flattens the nested index into list by descending Hashtables and appending ArrayList leaves;
	 * order follows Hashtable enumeration, not date order.
	 */
	private void getAllDocuments(Object obj, ArrayList list) {
		if(obj instanceof Hashtable) {
			Enumeration e = ((Hashtable) obj).elements();
			while(e.hasMoreElements()) {
				Object o = e.nextElement();
				getAllDocuments(o, list);
			}
		}else if(obj instanceof ArrayList) {
			list.addAll((ArrayList) obj);
		}
	}

	/**
	 * Removes doc from every leaf list; emptied lists and maps are kept.
	 */
	private void removeFromAll(Object obj, Document doc) {
		if(obj instanceof Hashtable) {
			Enumeration e = ((Hashtable) obj).elements();
			while(e.hasMoreElements()) {
				removeFromAll(e.nextElement(), doc);
			}
		}else if(obj instanceof ArrayList) {
			((ArrayList) obj).remove(doc);
		}
	}

	/**
	 * Files doc under its current Date, creating the year and month maps and the day list as
	 * needed; a document already in that list is not added twice. It does not remove older
	 * entries, which is why updateDocument clears them first.
	 */
	public void setDocument(Document doc) {
		Hashtable ht = parseDate(doc);		
		if(ht == null) {
			// This list is created in the constructor, so it is never null here.
			ArrayList al = (ArrayList) documents.get(UNKNOWNDATE);
			if(!al.contains(doc)) al.add(doc);
			return;
		}
		
		// Keys are unpadded decimal strings, e.g. month 3 is "3", matching the String.valueOf keys
		// used in getDocuments.
		String year = ((Integer) ht.get("year")).toString();
		String month = ((Integer) ht.get("month")).toString();
		String day = ((Integer) ht.get("day")).toString();
		
		Hashtable yht = (Hashtable) documents.get(year);
		if(yht == null) {
			yht = new Hashtable();
			documents.put(year, yht);
		}
		Hashtable mht = (Hashtable) yht.get(month);
		if(mht == null) {
			mht = new Hashtable();
			yht.put(month, mht);
		}
		
		ArrayList days = (ArrayList) mht.get(day);
		if(days == null) {
			days = new ArrayList();
			mht.put(day, days);			
		}
		
		if(!days.contains(doc)) days.add(doc);
	}

	/**
	 * Returns the live day list, so changes by callers change the index (deleteDocument removes
	 * through it); returns null instead of an empty list when any level is missing.
	 */
	public ArrayList getDocuments(int year, int month, int day) {
		String y = String.valueOf(year);
		String m = String.valueOf(month);
		String d = String.valueOf(day);
		
		Hashtable yht = (Hashtable) documents.get(y);
		if(yht == null) return null;
		Hashtable mht = (Hashtable) yht.get(m);
		if(mht == null) return null;
		ArrayList dl = (ArrayList) mht.get(d);
		if(dl == null) return null;
		return dl;
	}

	public static String getTitle(Document doc) {
		return getString(doc, "Title", "text"); 
	}

	public static String getCategory(Document doc) {
		return getString(doc, "Category", "text");
	}
	
	/**
	 * Builds a new XHTML document from the head and body held in Content; assumes the parser
	 * registered for htmldocument is an HTMLDocumentParser, and returns null when no parser is
	 * registered.
	 */
	public static Document getComment(Document doc) {
		Document html = DomImpl.createDocument("html");   		
		html.getDocumentElement().setAttribute("xmlns", "http://www.w3.org/1999/xhtml");

		ITypeParser ip = FrameworkPlugin.getParser("htmldocument");
		if (ip == null) return null;
		Element elem = DataDomImpl.getElement(doc, "Content", DataDomImpl.getDefaultType(doc));
		Element head = ((HTMLDocumentParser) ip).getHTMLNode(elem, "head");
		if (head != null)
			html.getDocumentElement().appendChild (html.importNode(head, true));
		Element body = ((HTMLDocumentParser) ip).getHTMLNode (elem, "body");
		if (body != null)
			html.getDocumentElement().appendChild (html.importNode(body, true));
		return html;
	}
	
	/**
	 * Returns only the plain text of the body in Content; the head is ignored.
	 */
	public static String getCommentAsString(Document doc) {
		ITypeParser ip = FrameworkPlugin.getParser("htmldocument");
		if (ip == null) return null;
		
		Element elem = DataDomImpl.getElement(doc, "Content", DataDomImpl.getDefaultType(doc));
		Element body = ((HTMLDocumentParser) ip).getHTMLNode (elem, "body");
		return DomImpl.getAllText (body);
	}

	public static String getDate(Document doc) {
		return getString(doc, "Date", "date");
	}

	public static String getKeywords(Document doc) {
		return getString(doc, "Keywords", "keywords"); 
	}
	
	/**
	 * Returns data documents of other types whose last-modified time falls on the local calendar
	 * day of doc's Date. It expects doc to carry a parseable Date, because the parseDate result is
	 * used directly.
	 */
	public static ArrayList getDocumentsByTheSameLastMod(Document doc) {
		Request req = new Request(Request.CMD_XPATHQUERY, "/*", "data");
		ArrayList docs = FrameworkPlugin.getDefault().getDocumentsOfQuery(req);
		Calendar c = Calendar.getInstance();
		
		Hashtable ht = plugin.parseDate(doc);
		int year = ((Integer) ht.get("year")).intValue();
		int month = ((Integer) ht.get("month")).intValue();
		int day = ((Integer) ht.get("day")).intValue();
		
		c.set(year, month - 1, day, 0, 0, 0);
		long minval = c.getTimeInMillis();
		// The window is inclusive and covers 86,400,000 - 1 ms, so maxval is the last millisecond
		// of that day.
		long maxval = minval + 60 * 60 * 24 * 1000 - 1;
		
		String doctype = DataDomImpl.getDefaultType(doc);
		
		ArrayList rdocs = new ArrayList();
		for(int i = 0; i < docs.size(); i++) {
			Document d = (Document) docs.get(i);
			long lastmod = DomImpl.getLastModifiedTime(d);
			if(lastmod >= minval && maxval >= lastmod) {
				// Documents sharing doc's default type, i.e. other notes, are left out of the
				// result.
				if(!DataDomImpl.getDefaultType(d).equals(doctype)) {
					rdocs.add(d);
				}
			}
		}
		
		return rdocs;
	}
	
	public static void setTitle(Document doc, String val) {
		setString(doc, "Title", "text", val);
	}

	public static void setCategory(Document doc, String val) {
		setString(doc, "Category", "text", val);
	}

	/**
	 * Copies only the first head and the first body element of html into Content; it does nothing
	 * when Content or the parser is missing.
	 */
	public static void setComment(Document doc, Document html) {
		
		Element elem = DataDomImpl.getElement(doc, "Content", DataDomImpl.getDefaultType(doc));
		if(elem == null) return;
		
		NodeList head = html.getElementsByTagName("head");
		NodeList body = html.getElementsByTagName("body");
		
		ITypeParser ip = FrameworkPlugin.getParser("htmldocument");
		if (ip == null) return;
		
		if(head.getLength() > 0)
			((HTMLDocumentParser) ip).setHTMLNode(elem, (Element) head.item(0));
		if(body.getLength() > 0)
			((HTMLDocumentParser) ip).setHTMLNode(elem, (Element) body.item(0));		
	}

	public static void setDate(Document doc, String val) {
		setString(doc, "Date", "date", val);
	}

	public static void setKeywords(Document doc, String val) {
		setString(doc, "Keywords", "keywords", val);
	}
	
	/**
	 * The constructor.
	 */
	public FootprintPlugin() {
		super();
		// Publishes the shared instance used by every static method.
		plugin = this;
		documents = new Hashtable();
		// Seeded here so setDocument can always append undated documents without a null check.
		documents.put(UNKNOWNDATE, new ArrayList());
	}

	/**
	 * This method is called upon plug-in activation
	 */
	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		FrameworkPlugin plugin = FrameworkPlugin.getDefault();
		
		//check existance of type for footprint
		Request req = new Request();
		req.collection = "type";
		req.command = Request.CMD_XPATHQUERY;
		req.options = 0;
		// Selects type documents by plugin id; the literal is the same as PLUGIN_ID.
		req.data = "/type[@pluginid='jp.quadevex.concierge.plugin.footprint']";
		ArrayList<Document> docs = plugin.getDocumentsOfQuery(req);
		if(docs.size() != 0) {
			//check Keywords element of each type document.
			ArrayList<Request> updreqs = new ArrayList<Request>();
			for(int i = 0; i < docs.size(); i++){
				Document doc = docs.get(i);
				// Older type documents without a Keywords field get one; all such changes are sent
				// in one batch.
				Element e = TypeDomImpl.getElement(doc, "Keywords");
				if(e == null){
					TypeDomImpl.appendElement(doc, "Keywords", "keywords",
							  true, false, true);
					Request ureq = new Request();
					ureq.collection = "type";
					ureq.command = Request.CMD_UPDDOCUMENT;
					ureq.data = doc;
					updreqs.add(ureq);
				}
			}
			if(updreqs.size() > 0){
				plugin.updateDocuments(updreqs, getBundle().getSymbolicName());
			}
			footprintdocuments = docs;
		}
		else {
			// No type exists yet, so a Note type with Title, Content, Category, Keywords and Date
			// fields is created and stored; the icon is attached only if its file path resolves.
			Document doc = TypeDomImpl.createDocument("Note");
			TypeDomImpl.appendElement(doc, "Title", "text", true, false, true);
			TypeDomImpl.appendElement(doc, "Content", "htmldocument", true, false, false);
			TypeDomImpl.appendElement(doc, "Category", "text", true, false, true);
			TypeDomImpl.appendElement(doc, "Keywords", "keywords", true, false, true);
			TypeDomImpl.appendElement(doc, "Date", "date", true, false, false);
			TypeDomImpl.setPluginID(doc, getBundle().getSymbolicName());
			String path = getFilePath("icons/footprint.png");
			if(path != null) {
				TypeDomImpl.setImage(doc, path);
			}
			ArrayList<Request> reqs = new ArrayList<Request>();
			req = new Request();
			req.collection = "type";
			req.command = Request.CMD_ADDDOCUMENT;
			req.data = doc;
			reqs.add(req);
			plugin.updateDocuments(reqs, getBundle().getSymbolicName());		
			
			footprintdocuments = new ArrayList<Document>();
			footprintdocuments.add(doc);
		}

		//check each document of this type.
		req = new Request();
		req.collection = "data";
		req.command = Request.CMD_XPATHQUERY;
		req.options = 0;
		// Matches data documents of any owned type; e.g. types Note and Memo give
		// /data[@name='Note' or @name='Memo'].
		String query = "/data[";	
		for(int i = 0; i < footprintdocuments.size(); i++) {
			Document fd = footprintdocuments.get(i);
			String t = TypeDomImpl.getTypeName(fd);
			if(i > 0) query += " or ";
			query += "@name='" + t + "'";
		}
		query += "]";
		req.data = query;
		
		docs = plugin.getDocumentsOfQuery(req);
		for(int i = 0; i < docs.size(); i++) {
			Document ddoc = docs.get(i);
			Element e = DataDomImpl.getElement(ddoc, "Keywords", DataDomImpl.getDefaultType(ddoc));
			if(e == null){
				// Adds the missing Keywords item and its namespace from the first type document,
				// then saves. updateDocument already indexes the document, so the setDocument call
				// below finds it present and skips it.
				DataDomImpl.appendElement(DataDomImpl.getDataOfType(ddoc, DataDomImpl.getDefaultType(ddoc)), "Keywords", null, "keywords");
				DataDomImpl.addNamespace(ddoc, 
						                 footprintdocuments.get(0));
				updateDocument(ddoc, null);
			}
			setDocument(ddoc);
		}
		
		//check existence of ccgconfig document for categories
		req.collection = "ccgconfig";
		req.command = Request.CMD_XPATHQUERY;
		req.options = 0;
		req.data = "/ccgconfig[@name='Note']";
		docs = plugin.getDocumentsOfQuery(req);
		// First run: store a config whose Category element holds only the UNKNOWNCATEGORY entry.
		if(docs.size() == 0){
			Document doc = DomImpl.createDocument("ccgconfig");
			Element docnode = DomImpl.getRootElement(doc);
			DomImpl.setAttribute(docnode, "name", "Note"); 
			Element celem = DomImpl.appendElement(docnode, "Category");
			Element unknown = DomImpl.appendElement(celem, CATEGORYTAG);
			DomImpl.setElementText(unknown, UNKNOWNCATEGORY);
			
			ArrayList<Request> reqs = new ArrayList<Request>();
			req = new Request();
			req.collection = "ccgconfig";
			req.command = Request.CMD_ADDDOCUMENT;
			req.data = doc;
			reqs.add(req);
			plugin.updateDocuments(reqs, getBundle().getSymbolicName());
			configdocument = doc;
		}else{
			configdocument = docs.get(0);
		}
	}

	/**
	 * This method is called when the plug-in is stopped
	 */
	@Override
	public void stop(BundleContext context) throws Exception {
		// After this, static methods that go through plugin fail until a new instance is
		// constructed.
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance.
	 */
	public static FootprintPlugin getDefault() {
		return plugin;
	}

	/**
	 * Returns an image descriptor for the image file at the given
	 * plug-in relative path.
	 *
	 * @param path the path
	 * @return the image descriptor
	 */
	public static ImageDescriptor getImageDescriptor(String path) {
		return imageDescriptorFromPlugin(PLUGIN_ID, path);
	}

	
	/*******************************************************************************
	 * For DocumentDB interface as a plugin
	 *******************************************************************************/
	public static Document createDocument() {
		// New data documents are always built from the first owned type document.
		return DataDomImpl.createDocument(plugin.footprintdocuments.get(0));
	}

	/**
	 * Rewrites Category from oldcat to newcat and saves each changed document. It iterates over a
	 * flattened copy because updateDocument removes documents from the index and re-adds them
	 * during the loop.
	 */
	public void updateDocumentsUpdatingCategory(String oldcat, String newcat) {
		ITypeParser parser = FrameworkPlugin.getParser("text");
		ArrayList list = new ArrayList();
		getAllDocuments(documents, list);
		for(int i = 0; i < list.size(); i++) {
			Document doc = (Document) list.get(i);
			Element catelem = DataDomImpl.getElement(doc, "Category", DataDomImpl.getDefaultType(doc));
			String cat = parser.getSingleText(catelem);
			if(cat.compareTo(oldcat) == 0) {
				parser.putToElement(catelem, newcat);
				updateDocument(doc, null);
			}
		}	
	}
	
	public void updateDocumentsDeletingCategory(String category) {
		// Documents in a deleted category are moved to UNKNOWNCATEGORY instead of being left with
		// a dangling name.
		updateDocumentsUpdatingCategory(category, UNKNOWNCATEGORY);
	}

	/**
	 * Replaces all entries under the first Category element with one entry per Category (name as
	 * text, colorid as attribute) and saves the config. Any entry not in newcats, UNKNOWNCATEGORY
	 * included, is dropped.
	 */
	public void updateCategories(ArrayList newcats) {
		
		ArrayList celems = DomImpl.getElements(DomImpl.getRootElement(configdocument), "Category");
		Element celem = (Element) celems.get(0);
		DomImpl.removeAllChildren(celem);	

		for(int i = 0; i < newcats.size(); i++){
			Category c = (Category) newcats.get(i);
			Element newelem = DomImpl.appendElement(celem, CATEGORYTAG);
			DomImpl.setElementText(newelem, c.name);
			DomImpl.setAttribute(newelem, CATCOLORID, String.valueOf(c.colorid));
		}
		
		sendDocumentRequest(configdocument, "ccgconfig", Request.CMD_UPDDOCUMENT, null);		
	}

	/**
	 * Reads the configured categories except UNKNOWNCATEGORY; colorid is parsed as an int, e.g.
	 * "4" gives 4, and an empty value gives -1.
	 */
	public ArrayList getCategories() {
		ArrayList<Category> l = new ArrayList<Category>();
		
		ArrayList celems = DomImpl.getElements(DomImpl.getRootElement(configdocument), "Category");
		Element celem = (Element) celems.get(0);

		ArrayList cel = DomImpl.getElements(celem, CATEGORYTAG);
		for(int i = 0; i < cel.size(); i++){
			Element e = (Element) cel.get(i);
			String name = DomImpl.getElementText(e);
			String idstr = DomImpl.getAttribute(e, CATCOLORID);
			if(name.compareTo(UNKNOWNCATEGORY) != 0) {
				int cid = idstr.length() > 0 ? Integer.parseInt(DomImpl.getAttribute(e, CATCOLORID)) : -1;
				l.add(new Category(name, cid));
			}
		}	
		return l;
	}

	/**
	 * Sends doc as a one-request batch; a null sender becomes this bundle's symbolic name.
	 */
	private void sendDocumentRequest(Document doc, String col, int type, Object sender) {
		FrameworkPlugin p = FrameworkPlugin.getDefault();
		ArrayList<Request> reqs = new ArrayList<Request>();
		Request req = new Request();
		req.collection = col;
		req.command = type;
		req.data = doc;
		reqs.add(req);
		if(sender == null) sender = getBundle().getSymbolicName();
		p.updateDocuments(reqs, sender);		
	}
	
	/**
	 * Always indexes doc; the store is written only when dbupdate is true.
	 */
	public void addDocument(Document doc, boolean dbupdate, Object sender) {
		if(sender == null) sender = plugin.getBundle().getSymbolicName();
		setDocument(doc);
		if(dbupdate) sendDocumentRequest(doc, "data", Request.CMD_ADDDOCUMENT, sender);
	}

	public void updateDocument(Document doc, Object sender) {
		if(sender == null) sender = plugin.getBundle().getSymbolicName();
		// Date may have changed since doc was indexed, so it is removed from every list before
		// setDocument files it under its new day.
		removeFromAll(documents, doc);
		setDocument(doc);
		sendDocumentRequest(doc, "data", Request.CMD_UPDDOCUMENT, sender);
	}
	
	/**
	 * The store delete is sent only when dbupdate is true; the index is updated either way.
	 */
	public void deleteDocument(Document doc, boolean dbupdate, Object sender) {
		if(sender == null) sender = plugin.getBundle().getSymbolicName();
		// The document is looked up by its current Date; if it is not found there, every list is
		// searched.
		Hashtable ht = parseDate(doc);
		if(ht == null) {
			ArrayList l = (ArrayList) documents.get(UNKNOWNDATE);
			// Falls back to a full scan when doc is not in the list its current Date points to.
			if(!l.remove(doc)) removeFromAll(documents, doc);
		}else {
			int y = ((Integer) ht.get("year")).intValue();
			int m = ((Integer) ht.get("month")).intValue();
			int d = ((Integer) ht.get("day")).intValue();
			ArrayList l = getDocuments(y, m, d);
			if(l == null || !l.remove(doc)) removeFromAll(documents, doc);
		}
		
		if(dbupdate) sendDocumentRequest(doc, "data", Request.CMD_DELDOCUMENT, sender);
	}

	public static void setLocalConfiguration(String key, String val) {
		// Values go to this plugin's preference store, not to the document store.
		plugin.getPreferenceStore().setValue(key, val);
	}
	
	public static String getLocalConfiguration(String key) {
		return plugin.getPreferenceStore().getString(key);
	}
	
	public static void showMessage(Shell parent, String message) {
		MessageDialog.openInformation(parent, "Footprint", message);
	}
	
	public static boolean showConfirm(Shell parent, String message) {
		return MessageDialog.openConfirm(parent, "Footprint", message);		
	}
	
	private FootprintDialog dialog;
	/**
	 * The dialog is created once and cached; later calls ignore shell and style.
	 */
	public ConciergeDialog getDialog(Shell shell, int style) {
		if(dialog == null) {
			dialog = new FootprintDialog(shell, style);
		}
		return dialog;
	}
	
	/**
	 * Creates a Misc-type data document whose Title is the file name without its directories, e.g.
	 * /a/b/report.txt gives report.txt, and records the full path.
	 */
	public static Document createMiscFileDocument(String filename) {
		Document tdoc = getMiscFileTypeDocument();	
		ITypeParser parser = FrameworkPlugin.getParser("text");
		Document mdoc = DataDomImpl.createDocument(tdoc);
		Element titleelem = DataDomImpl.getElement(mdoc, "Title", DataDomImpl.getDefaultType(mdoc));
		parser.putToElement(titleelem, FilenameUtils.getName(filename));
		
		DataDomImpl.setFilePath(mdoc, filename);
		return mdoc;
	}	

	
	public static Document getMiscDocument(String filename) {
		// The base name must be a numeric document ID, e.g. 123.dat gives 123; any other name
		// makes parseLong throw NumberFormatException.
		long id = Long.parseLong(FilenameUtils.getBaseName(filename));
		return FrameworkPlugin.getDefault().getDocumentByID("data", id);
	}
	
	public static Document getMiscFileTypeDocument() {
		// Caches only a found type; when no Misc type exists, null is returned and the query runs
		// again on the next call.
		if(plugin.miscfiledocument == null) {
			String xpath = "/type[@name='Misc']";
			Request rq = new Request(Request.CMD_XPATHQUERY, xpath, "type");
			ArrayList types = FrameworkPlugin.getDefault().getDocumentsOfQuery(rq);		
			if(types.size() == 0) return null;
			
			plugin.miscfiledocument = (Document) types.get(0);	
		}
		return plugin.miscfiledocument;	
	}
}
