/*
 * Keeps a list of data documents in one "ccgconfig" document named Registerer, storing each one as
 * an item element that holds its docid. saveDocuments finds or creates that config document and
 * writes it back through FrameworkPlugin under this plugin's id. loadDocuments reads the items
 * back and looks up each id in the "data" collection.
 */
package jp.quadevex.concierge.plugin;

import java.util.ArrayList;

import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.framework.Request;
import jp.quadevex.concierge.mdocument.DomImpl;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Configure {
    // Stores the ids of the given documents in the Registerer config document
    public static void saveDocuments(ArrayList<Document> eds, boolean appendmode){
    	
    	Request req = new Request(Request.CMD_XPATHQUERY, "/ccgconfig[@name='Registerer']", "ccgconfig");
    	ArrayList<Document> docs = FrameworkPlugin.getDocumentsOfQuery(req);

    	int savemode = Request.CMD_UPDDOCUMENT;
    	Document confdoc = null;
    	
    	// Only the first match is used. When there is none, a new root with name="Registerer" is
    	// built and the request switches from update to add.
    	if (docs != null && docs.size() != 0){
        	confdoc = docs.get(0);
    	}
    	else{
    		confdoc = DomImpl.createDocument("ccgconfig");
    		DomImpl.setAttribute(DomImpl.getRootElement(confdoc), "name", "Registerer");
    		savemode = Request.CMD_ADDDOCUMENT;
    	}

    	Element root = DomImpl.getRootElement(confdoc);
    	// Example: saving docs with ids 5 and 9 with appendmode false leaves exactly two items,
    	// docid="5" and docid="9"; with appendmode true they are added after the old items.
    	if (appendmode == false){
    		DomImpl.removeAllChildren(root);
    	}

    	for (int i = 0; i < eds.size(); i++){
    		Document doc = eds.get(i);
    		Element ne = DomImpl.appendElement(root, "item");
    		DomImpl.setAttribute(ne, "docid", String.valueOf(DomImpl.getID(doc)));
    	}
    	
    	req = new Request(savemode, confdoc, "ccgconfig");
    	ArrayList<Request> reqs = new ArrayList<Request>();
    	reqs.add(req);
    	FrameworkPlugin.updateDocuments(reqs, RegistererPlugin.PLUGIN_ID);

    	return;
    }

    public static ArrayList<Document> loadDocuments(){
    	
    	Request req = new Request(Request.CMD_XPATHQUERY, "/ccgconfig[@name='Registerer']", "ccgconfig");
    	ArrayList<Document> docs = FrameworkPlugin.getDocumentsOfQuery(req);

    	if (docs == null || docs.size() == 0){
	    	return new ArrayList<Document>();
    	}
    	
    	Element root = DomImpl.getRootElement(docs.get(0));
    	
    	ArrayList<Element> items = DomImpl.getElements(root, "item");

    	if (items.size() == 0)
    		return new ArrayList<Document>();

    	docs = new ArrayList<Document>();
    	for (int i = 0; i < items.size(); i++){
    		String val = DomImpl.getAttribute(items.get(i), "docid");
    		String xpath = "/mdata[@id='" + val + "']";
    		req = new Request(Request.CMD_XPATHQUERY, xpath, "data");
    		ArrayList<Document> rds = FrameworkPlugin.getDocumentsOfQuery(req);
    		// Ids with no matching mdata document are dropped, so the result can be shorter than
    		// the item list; the order follows the items.
    		if (rds != null && rds.size() > 0)
    			docs.add(rds.get(0));
    	}
    	
    	return docs;
    }
}
