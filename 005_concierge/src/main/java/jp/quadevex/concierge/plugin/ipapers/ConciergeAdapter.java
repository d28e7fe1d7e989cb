/*
 * Connects iPapers articles to the Concierge document framework. isReady checks that every parser
 * named in REQUIRED_PARSERS is registered and, on first use, adds a "Paper" type document whose
 * elements and parser types describe an article. saveArticle then looks that type up, builds an
 * empty data document from it, copies the article's fields in through setArticleInfo and opens a
 * Concierge dialog on the result. Without the type document saveArticle returns false, so isReady
 * must have succeeded first.
 */
package jp.quadevex.concierge.plugin.ipapers;

import java.util.ArrayList;

import jp.quadevex.concierge.framework.ConciergeDialog;
import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.framework.Request;
import jp.quadevex.concierge.plugin.IPapersPlugin;
import jp.quadevex.concierge.util.DataDomImpl;
import jp.quadevex.concierge.util.TypeDomImpl;

import org.eclipse.swt.widgets.Shell;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ConciergeAdapter {

	public static final String TYPEDOCNAME = "Paper";
	/**
	 * Comma-separated with spaces; isReady trims each name, so "text, authors" is checked as
	 * "text" and "authors".
	 */
	public static final String REQUIRED_PARSERS = "text, authors, keywords, identifiers";
	/**
	 * 必要ParserがすべてConciergeに登録されているか調べる
	 * また、typeドキュメントを初期化する
	 */
	public static boolean isReady(Object sender)
	{
		String[] request = REQUIRED_PARSERS.split(",");
		ArrayList fact = FrameworkPlugin.getAllParserTypes();
		
		for(int i = 0; i < request.length; i++) {
			if(!fact.contains(request[i].trim())) {
				// Returns at the first missing parser, before any type document is created.
				return false;
			}
		}
		
		//typeドキュメントの初期化(存在すれば必要ない)
		Request rq = new Request(Request.CMD_XPATHQUERY, "/type[@name='"+TYPEDOCNAME+"']", "type");
		// Looks for the type document named Paper among the type documents; an empty result means
		// it has not been created yet.
		ArrayList types = FrameworkPlugin.getDefault().getDocumentsOfQuery(rq);
		if(types.size() == 0){
			Document tdoc = TypeDomImpl.createDocument(TYPEDOCNAME);
			TypeDomImpl.setImage(tdoc, IPapersPlugin.getPluginFilePath("icons/pubmed.png"));
			// The second argument names a parser type from REQUIRED_PARSERS, which is why those
			// are checked first; the element names here must match the ones setArticleInfo looks
			// up, such as Number for the issue.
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
			// The new type is sent as a one-request list, with sender passed along.
			FrameworkPlugin.getDefault().updateDocuments(rqs, sender);
		}
		// Also true when the type document already existed.
		return true;
	}
	
	public static boolean saveArticle(ArticleInfo article, Object sender){
		Document typedoc, datadoc;
		Request request;
		ArrayList ret;
		
		
		String xpath = "/type[@name='"+TYPEDOCNAME+"']";
	    request = new Request(Request.CMD_XPATHQUERY, xpath, "type");
	    ret = FrameworkPlugin.getDefault().getDocumentsOfQuery(request);
	    
	    boolean response = false;
	    if(ret.size() > 0){
	    	// If several type documents match, the first one is used.
	    	typedoc = (Document)ret.get(0);
	    	//データドキュメントの生成
	    	datadoc = DataDomImpl.createDocument(typedoc);
	    	setArticleInfo(datadoc, typedoc, article, sender);
	    	// Needs an active workbench window, whose shell becomes the dialog's parent.
	    	Shell shell = IPapersPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow().getShell();
	    	ConciergeDialog cd = IPapersPlugin.getDefault().getDialog(shell, 0);
	    	cd.setDocument(datadoc, sender);
	    	cd.open();
	    	// Set once the dialog has been opened, whatever the user then does in it.
	    	response = true;
	    }
	    return response;
	}


	/**
	 * Copies each article field into the data element of the same name, passing the matching type
	 * element along; the issue goes to Number, the ids table is joined by getFormattedIDs, and
	 * URL, count and flag are not copied.
	 */
	private static void setArticleInfo(Document datadoc, Document typedoc, ArticleInfo article, Object sender) {
		String path = article.getFilepath();
		DataDomImpl.setFilePath(datadoc, path);

		Element data = DataDomImpl.getElement(datadoc, "Author");
		Element type = TypeDomImpl.getElement(typedoc, "Author");
		DataDomImpl.setElementContent(data, type, article.getAuthor());
		
		data = DataDomImpl.getElement(datadoc, "Title");
		type = TypeDomImpl.getElement(typedoc, "Title");
		DataDomImpl.setElementContent(data, type, article.getTitle() );				

		data = DataDomImpl.getElement(datadoc, "Journal");
		type = TypeDomImpl.getElement(typedoc, "Journal");
		DataDomImpl.setElementContent(data, type, article.getJournal());
				
		data = DataDomImpl.getElement(datadoc, "Volume");
		type = TypeDomImpl.getElement(typedoc, "Volume");
		DataDomImpl.setElementContent(data, type, article.getVolume());

		data = DataDomImpl.getElement(datadoc, "Number");
		type = TypeDomImpl.getElement(typedoc, "Number");
		DataDomImpl.setElementContent(data, type, article.getIssue());

		data = DataDomImpl.getElement(datadoc, "Pages");
		type = TypeDomImpl.getElement(typedoc, "Pages");
		DataDomImpl.setElementContent(data, type, article.getPages());
		
		data = DataDomImpl.getElement(datadoc, "Year");
		type = TypeDomImpl.getElement(typedoc, "Year");
		DataDomImpl.setElementContent(data, type, article.getYear());
		
		data = DataDomImpl.getElement(datadoc, "Abstract");
		type = TypeDomImpl.getElement(typedoc, "Abstract");
		DataDomImpl.setElementContent(data, type, article.getAbstract());

		data = DataDomImpl.getElement(datadoc, "IDs");
		type = TypeDomImpl.getElement(typedoc, "IDs");
		DataDomImpl.setElementContent(data, type, article.getFormattedIDs());
	}
	
}
