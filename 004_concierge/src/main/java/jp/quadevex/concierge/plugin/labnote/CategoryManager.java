/*
 * Keeps the note category list in one configuration XML document whose root is "ccgconfig" with
 * name "Note", holding a "Category" element whose "category" children carry a name as text and a
 * "colorid" attribute. initialize must run before any other instance method: it queries the
 * framework for such documents and picks one, or builds a new document seeded with the
 * UNKNOWNCATEGORY entry at colour -1. getCategories turns the children into Category objects,
 * updateCategories rewrites them from a list, and save sends the document back as an add or an
 * update depending on isnewdoc.
 */
package jp.quadevex.concierge.plugin.labnote;

import java.util.ArrayList;

import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.framework.Request;
import jp.quadevex.concierge.mdocument.DomImpl;
import jp.quadevex.concierge.util.XPathString;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CategoryManager {
	
	private static final String CATEGORYTAG = "category";
	private static final String CATCOLORID = "colorid";
	public static final String UNKNOWNCATEGORY = "<Unknown>";
	
	private Document document;
	/**
	 * True only while the document was built locally by initialize and not yet passed to save; it
	 * chooses add versus update there.
	 */
	private boolean isnewdoc;
	
	/**
	 * Uses the first "Category" element under the root; a document without one makes get(0) throw.
	 */
	private ArrayList<Element> getCategoryElement(Document doc) {
		ArrayList<Element> celems = DomImpl.getElements(DomImpl.getRootElement(doc), "Category");
		Element celem = celems.get(0);
		return DomImpl.getElements(celem, CATEGORYTAG);
	}
	
	/**
	 * Returns the document with the most category entries, and a tie keeps the earlier one; for
	 * counts 3, 5, 5 the second document wins.
	 */
	private Document getMaxCatDocument(ArrayList<Document> docs) {
		Document lastdoc = docs.get(0);
		int catcnt = getCategoryElement(docs.get(0)).size();
		
		for(int i=1; i<docs.size(); i++) {
			int ccnt = getCategoryElement(docs.get(i)).size();
			if(ccnt > catcnt) {
				catcnt = ccnt;
				lastdoc = docs.get(i);
			}
		}
		
		return lastdoc;
	}
	
	/**
	 * Collects every document sharing the largest last-modified time, in input order; times 10,
	 * 20, 20 give the second and third. docs must not be empty.
	 */
	private ArrayList<Document> getLastModDocuments(ArrayList<Document> docs) {
		ArrayList<Document> lastdocs = new ArrayList<Document>();
		lastdocs.add(docs.get(0));
		long lastmod = DomImpl.getLastModifiedTime(docs.get(0));
		
		for(int i=1; i<docs.size(); i++) {
			long lm = DomImpl.getLastModifiedTime(docs.get(i));
			if(lm > lastmod) {
				lastmod = lm;
				lastdocs.clear();
				lastdocs.add(docs.get(i));
			}
			else if(lm == lastmod) {
				lastdocs.add(docs.get(i));
			}
		}
		
		return lastdocs;
	}
	
	public void initialize() {
		Request req = new Request(
				Request.CMD_XPATHQUERY,
				"/ccgconfig[" + XPathString.getAttributeEqualsPredicate("name", "Note") + "]",
				"ccgconfig");
		
		ArrayList<Document> docs = FrameworkPlugin.getDocumentsOfQuery(req);
		if(docs == null || docs.size() == 0) {
			document = DomImpl.createDocument("ccgconfig");
			Element docnode = DomImpl.getRootElement(document);			
			DomImpl.setAttribute(docnode, "name", "Note");
			Element celem = DomImpl.appendElement(docnode, "Category");
			Element unknown = DomImpl.appendElement(celem, CATEGORYTAG);
			DomImpl.setElementText(unknown, UNKNOWNCATEGORY);
			unknown.setAttribute(CATCOLORID, "-1");

			isnewdoc = true;
		}
		else {
			// The newest documents are chosen first, then among them the one with the most
			// categories.
			ArrayList<Document> lmoddocs = getLastModDocuments(docs);
			document = getMaxCatDocument(lmoddocs);
			isnewdoc = false;
		}
	}
	
	public ArrayList<Category> getCategories() {
		ArrayList<Category> l = new ArrayList<Category>();
		
		ArrayList<Element> celems = DomImpl.getElements(DomImpl.getRootElement(document), "Category");
		Element celem = celems.get(0);
		
		ArrayList<Element> cel = DomImpl.getElements(celem, CATEGORYTAG);
		for(int i=0; i<cel.size(); i++) {
			Element e = cel.get(i);
			String name = DomImpl.getElementText(e);
			String colorid = DomImpl.getAttribute(e, CATCOLORID);

			// A missing or empty colorid gives -1; a non-numeric value makes parseInt throw
			// NumberFormatException.
			int cid = (colorid.length() > 0) ? Integer.parseInt(DomImpl.getAttribute(e, CATCOLORID)) : -1;
			l.add(new Category(name, cid));
		}
		
		return l;
	}
	
	public void updateCategories(ArrayList<Category> newcats) {
		ArrayList<Element> celems = DomImpl.getElements(DomImpl.getRootElement(document), "Category");
		Element celem = celems.get(0);

		// All children are replaced, so the list order becomes document order; only the in-memory
		// document changes until save is called.
		DomImpl.removeAllChildren(celem);
		for(int i=0; i<newcats.size(); i++) {
			Category c = newcats.get(i);
			Element newelem = DomImpl.appendElement(celem, CATEGORYTAG);
			DomImpl.setElementText(newelem, c.name);
			DomImpl.setAttribute(newelem, CATCOLORID, String.valueOf(c.colorid));
		}
	}
	
	public Category getCategoryByName(String name) {
		ArrayList<Category> cats = getCategories();
		for(int i=0; i<cats.size(); i++) {
			if(cats.get(i).name.equals(name)) {
				return cats.get(i);
			}
		}
		
		// Names are compared exactly; no match gives null.
		return null;
	}
	
	public Category getUnkown() {
		ArrayList<Category> cats = getCategories();
		for(int i=0; i<cats.size(); i++) {
			if(cats.get(i).name.equals(UNKNOWNCATEGORY)) {
				return cats.get(i);
			}
		}
		
		return null;
		
	}
	
	public boolean save() {
		Request r = new Request(
				isnewdoc ? Request.CMD_ADDDOCUMENT : Request.CMD_UPDDOCUMENT,
				document,
				"ccgconfig");

		ArrayList<Request> reqs = new ArrayList<Request>();
		reqs.add(r);
		// The flag is cleared whatever updateDocuments returns, so every later save uses request
		// CMD_UPDDOCUMENT.
		isnewdoc = false;
		
		return FrameworkPlugin.updateDocuments(reqs, "jp.quadevex.concierge.plugin.labnote");
	}
	
	/**
	 * True only when the root's name attribute is exactly "Note".
	 */
	public static boolean isCategoryDocument(Document doc) {
		String tp = DomImpl.getAttribute(DomImpl.getRootElement(doc), "name");
		return tp.equals("Note");
	}

}
