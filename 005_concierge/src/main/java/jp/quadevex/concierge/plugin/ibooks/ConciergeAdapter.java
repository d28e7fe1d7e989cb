/*
 * Confirms that the parsers the "Book" document type needs are available, and makes sure that type
 * is registered with the framework. isReady first checks each entry of REQUIRED_PARSERS against
 * FrameworkPlugin's parser list. It then queries for the Book type document. If none exists, it
 * builds one with ten fields and an icon and submits an insert request. If one exists with a null
 * or empty plugin ID, it sets this plugin's symbolic name and submits an update. The method
 * returns false only when a parser is missing.
 */
package jp.quadevex.concierge.plugin.ibooks;

import java.util.ArrayList;

import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.framework.Request;
import jp.quadevex.concierge.plugin.iBooksPlugin;
import jp.quadevex.concierge.util.TypeDomImpl;

import org.w3c.dom.Document;

public class ConciergeAdapter {
	
	public static final String TYPEDOCNAME = "Book";
	/**
	 * Comma-separated with spaces after each comma, so split entries such as " authors" must be
	 * trimmed before lookup.
	 */
	public static final String REQUIRED_PARSERS = "text, authors, keywords, url";
	
	public static boolean isReady(Object sender){
		String[] ptype = REQUIRED_PARSERS.split(",");
		ArrayList parsers = FrameworkPlugin.getAllParserTypes();
		
		for(int i=0; i < ptype.length; i++){
    		// Without trim(), every entry after the first would fail to match and isReady would
    		// return false.
    		if(!parsers.contains(ptype[i].trim())){
    			return false;
    		}
    	}
		
		// make sure the existence of the Book type document
		String xpath = "/type[@name='" + TYPEDOCNAME + "']";
		// 4: query request
		int koid = 4;
		Request query = new Request(koid, xpath, "type");
		ArrayList types = FrameworkPlugin.getDefault().getDocumentsOfQuery(query);
		
		// A null query result skips both registration branches and still returns true.
		if(types != null){
			if(types.size() == 0){
				Document tdoc = TypeDomImpl.createDocument(TYPEDOCNAME);
				TypeDomImpl.setPluginID(tdoc, iBooksPlugin.getDefault().getBundle().getSymbolicName());
				TypeDomImpl.appendElement(tdoc, "Title", "text", true, false, true);
			    TypeDomImpl.appendElement(tdoc, "Author", "authors", true, false, true);
			    TypeDomImpl.appendElement(tdoc, "Publisher", "text", true, false, true);
			    TypeDomImpl.appendElement(tdoc, "Year", "text", true, false, true);
			    TypeDomImpl.appendElement(tdoc, "Category", "text", true, false, true);
			    TypeDomImpl.appendElement(tdoc, "Price", "text", true, false, false);
			    TypeDomImpl.appendElement(tdoc, "ISBN", "text", true, false, false);
			    TypeDomImpl.appendElement(tdoc, "URL", "url", true, false, false);
			    TypeDomImpl.appendElement(tdoc, "Keywords", "keywords", true, true, true);
			    TypeDomImpl.appendElement(tdoc, "Comment", "text", true, true, false);
			    TypeDomImpl.setImage(tdoc, iBooksPlugin.getPluginFilePath("icons/ibook.png"));
				
				// 1: insert request
				koid = 1;
		    	query = new Request(koid, tdoc, "type");
		    	ArrayList<Request> requests = new ArrayList<Request>();
		    	requests.add(query);
		    	FrameworkPlugin.getDefault().updateDocuments(requests, sender);
			} else {
				// Only the first matching type document is examined; any others are ignored.
				Document tdoc = (Document)types.get(0);
				String pluginid = TypeDomImpl.getPluginID(tdoc);
				
				if(pluginid == null){
					TypeDomImpl.setPluginID(tdoc, iBooksPlugin.getDefault().getBundle().getSymbolicName());
					
					// 3: update request
					koid = 3;
			    	query = new Request(koid, tdoc, "type");
			    	ArrayList<Request> requests = new ArrayList<Request>();
			    	requests.add(query);
			    	FrameworkPlugin.getDefault().updateDocuments(requests, sender);
				} else if(pluginid.length() == 0){
					TypeDomImpl.setPluginID(tdoc, iBooksPlugin.getDefault().getBundle().getSymbolicName());
					
					koid = 3;
			    	query = new Request(koid, tdoc, "type");
			    	ArrayList<Request> requests = new ArrayList<Request>();
			    	requests.add(query);
			    	FrameworkPlugin.getDefault().updateDocuments(requests, sender);
				}
				
				// This runs whether or not an update was sent, and after any updateDocuments call.
				TypeDomImpl.setImage(tdoc, iBooksPlugin.getPluginFilePath("icons/ibook.png"));
			}
		}
		return true;
	}

}
