/*
 * Connects paper data to Concierge's document store and dialog. isReady checks that the text,
 * authors, keywords and identifiers parsers are loaded and, if no type document named Paper exists
 * yet, builds one with eleven elements and submits it. saveArticle looks that type document up,
 * builds a data document from it, copies a PaperInfo's fields in through setArticleInfo and opens
 * a dialog on it. The journal, author and keyword queries read one field from each data document
 * through the parser the type element names. If isReady has not added the type first, saveArticle
 * returns false.
 */
package jp.quadevex.concierge.plugin.ipapers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import jp.quadevex.concierge.mdocument.PCCG;
import jp.quadevex.concierge.parser.ITypeParser;

import jp.quadevex.concierge.framework.ConciergeDialog;
import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.framework.Request;
import jp.quadevex.concierge.plugin.IPapersPlugin;
import jp.quadevex.concierge.mdocument.DataDomImpl;
import jp.quadevex.concierge.mdocument.TypeDomImpl;
import jp.quadevex.concierge.mdocument.TypeManager;

import org.eclipse.swt.widgets.Shell;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * <p>
 * A class for adaption 
 * between the application logic and concierge.
 * </p>
 * <p>
 * Any entities dependent each other between 
 * the run logic and the controllers for the logic are
 * renewed through the adapter.
 * </p>
 */
public class ConciergeAdapter {
	
	/*
	 * public constants
	 */
	public static final String TYPEDOCNAME = "Paper";
	/**
	 * The names are separated by a comma and a space, so isReady trims each one after splitting.
	 */
	public static final String REQUIRED_PARSERS = "text, authors, keywords, identifiers";
	
	/**
	 * Checks that the environment is ready for this plug-in.
	 */
	public static boolean isReady(Object sender) {
		
		/*
		 * checks that required parsers are loaded correctly.
		 */
		String[] request = REQUIRED_PARSERS.split(",");
		List loadedParsers = Arrays.asList(FrameworkPlugin.getAllParserTypes());
		for (int i = 0; i < request.length; i++) {
			// A single missing parser makes the plug-in not ready; for example, splitting yields "
			// authors", which trim turns into "authors" before the lookup.
			if (!loadedParsers.contains(request[i].trim())) {
				return false;
			}
		}
		
		/*
		 * adds type document
		 */
		String xpath = "/type[@name='" + TYPEDOCNAME + "']";
		Request rq = new Request(Request.CMD_XPATHQUERY, xpath, "type");
		ArrayList types = FrameworkPlugin.getDefault().getDocumentsOfQuery(rq);
		// The type document is built only when the query finds none, so repeated calls do not add
		// a second Paper type.
		if (types.size() == 0){
			Document tdoc = TypeDomImpl.createDocument(TYPEDOCNAME);
			TypeDomImpl.setImage(tdoc, IPapersPlugin.getPluginFilePath("icons/pubmed.png"));
			tdoc.getDocumentElement().setAttribute("dialogmode", "true");
			
			// These element names are the ones setArticleInfo and valuesInConcierge look up later,
			// and each parser named here is one of the four checked above.
			TypeDomImpl.appendElement(tdoc, "Author", "authors", true, true, true);
			TypeDomImpl.appendElement(tdoc, "Title", "text", true, true, true);
			TypeDomImpl.appendElement(tdoc, "Journal", "text", true, true, true);
			TypeDomImpl.appendElement(tdoc, "Volume", "text", true, true, false);
			TypeDomImpl.appendElement(tdoc, "Number", "text", true, true, false);
			TypeDomImpl.appendElement(tdoc, "Pages", "text", true, true, false);
			TypeDomImpl.appendElement(tdoc, "Year", "text", true, true, true);
			TypeDomImpl.appendElement(tdoc, "Abstract", "text", true, true, false);
			TypeDomImpl.appendElement(tdoc, "IDs", "identifiers", true, true, true);
			TypeDomImpl.appendElement(tdoc, "Keywords", "keywords", true, true, true);
			TypeDomImpl.appendElement(tdoc, "Comment", "text", true, true, false);
			
			TypeDomImpl.setPluginID(tdoc, IPapersPlugin.getDefault().getBundle().getSymbolicName());
			
			rq = new Request(Request.CMD_ADDDOCUMENT, tdoc, "type");
			ArrayList rqs = new ArrayList();
			rqs.add(rq);
			FrameworkPlugin.getDefault().updateDocuments(rqs, true, sender);
			// Runs only after the new type document has been submitted for update.
			TypeManager.initializeTypeXML();
		}
		
		// Reached both when the type already existed and when it was just added.
		return true;
	}
	
	/**
	 * Tricky to use concierge's dialog for entering article information here.
	 * 
	 * @param info 
	 */
	public static boolean saveArticle(PaperInfo info, Object sender) {
		
		String xpath = "/type[@name='" + TYPEDOCNAME + "']";
		Request request = new Request(Request.CMD_XPATHQUERY, xpath, "type");
		ArrayList ret = FrameworkPlugin.getDefault().getDocumentsOfQuery(request);
		
		boolean response = false;
		// An empty result means no Paper type exists yet, so no dialog is shown and false is
		// returned.
		if (ret.size() > 0) {
			// Only the first match is used as the template for the data document.
			Document typedoc = (Document)(ret.get(0));
			Document datadoc = DataDomImpl.createDocument(typedoc);
			DataDomImpl.setDefaultType(datadoc, TYPEDOCNAME);
			// The fields are filled before the document is handed to the dialog.
			setArticleInfo(datadoc, typedoc, info, sender);
			
			Shell shell = IPapersPlugin.getDefault()
					.getWorkbench().getActiveWorkbenchWindow().getShell();
			
			ConciergeDialog cd = IPapersPlugin.getDefault().getDialog(shell, 0);
			cd.setDocument(datadoc, sender);
			cd.open();
			// Set no matter what the dialog returns or whether anything is saved.
			response = true;
		}
		
		return response;
	}
	
	/**
	 * Copies the file path and nine fields; Keywords and Comment are left as createDocument made
	 * them, and the issue is stored under the Number element.
	 */
	private static void setArticleInfo(Document datadoc, Document typedoc, PaperInfo info, Object sender) {
		
		// filepath
		String path = info.getFilepath();
		DataDomImpl.setFilePath(datadoc, path);
		
		// authors, title, journal, volume, number, pages, year, abstract, ids
		Element data = DataDomImpl.getElement(datadoc, "Author", TYPEDOCNAME);
		DataDomImpl.setElementContent(data, info.getAuthor());
		data = DataDomImpl.getElement(datadoc, "Title", TYPEDOCNAME);
		DataDomImpl.setElementContent(data, info.getTitle());
		data = DataDomImpl.getElement(datadoc, "Journal", TYPEDOCNAME);
		DataDomImpl.setElementContent(data, info.getJournal());
		data = DataDomImpl.getElement(datadoc, "Volume", TYPEDOCNAME);
		DataDomImpl.setElementContent(data, info.getVolume());
		data = DataDomImpl.getElement(datadoc, "Number", TYPEDOCNAME);
		DataDomImpl.setElementContent(data, info.getIssue());
		data = DataDomImpl.getElement(datadoc, "Pages", TYPEDOCNAME);
		DataDomImpl.setElementContent(data, info.getPages());
		data = DataDomImpl.getElement(datadoc, "Year", TYPEDOCNAME);
		DataDomImpl.setElementContent(data, info.getYear());
		data = DataDomImpl.getElement(datadoc, "Abstract", TYPEDOCNAME);
		DataDomImpl.setElementContent(data, info.getAbstract());
		data = DataDomImpl.getElement(datadoc, "IDs", TYPEDOCNAME);
		DataDomImpl.setElementContent(data, info.getFormattedIDs());
	}

	/** The journals of the Paper documents in Concierge, sorted. */
	public static Set<String> journalInConcierge() {
		return valuesInConcierge("Journal");
	}

	/** The authors of the Paper documents in Concierge, one name each, sorted. */
	public static Set<String> authorsInConcierge() {
		return valuesInConcierge("Author");
	}

	/** The keywords of the Paper documents in Concierge, sorted. */
	public static Set<String> keywordsInConcierge() {
		return valuesInConcierge("Keywords");
	}

	/**
	 * Gathers one field from each document the data-root query returns, splitting it with the
	 * parser that the Paper type assigns to that element. Documents lacking the element contribute
	 * nothing, and neither does any document when that parser is not loaded. Values are trimmed
	 * and blanks are dropped; the TreeSet sorts them and merges duplicates, so " Smith " and
	 * "Smith" give the single entry "Smith".
	 */
	private static Set<String> valuesInConcierge(String name) {
		Set<String> values = new TreeSet<String>();
		Document typedoc = FrameworkPlugin.getTypeDocument(TYPEDOCNAME);
		// With no Paper type there is no parser to read with, so the empty set is returned.
		if (typedoc == null) return values;
		ITypeParser parser = FrameworkPlugin.getParser(TypeDomImpl.getParser(TypeDomImpl.getElement(typedoc, name)));
		ArrayList<Document> docs = FrameworkPlugin.getDocumentsOfQuery(new Request(Request.CMD_XPATHQUERY, "/" + PCCG.DATADOCUMENTROOT, "data"));
		for (Document doc : docs) {
			Element e = DataDomImpl.getElement(doc, name, TYPEDOCNAME);
			if (e != null && parser != null) {
				for (String v : parser.getMultiText(e)) {
					if (v.trim().length() > 0) values.add(v.trim());
				}
			}
		}
		return values;
	}
}
