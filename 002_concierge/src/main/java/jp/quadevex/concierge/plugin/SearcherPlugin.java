/*
 * Plugin singleton holding the searcher's configuration document and the cached type documents,
 * with static helpers over them. start() loads the ccgconfig document named SFolder2, creating and
 * sending one when none exists or taking the newest when several do, and caches all type
 * documents. The static helpers read the plugin field, so they need start() to have run. Changes
 * to Info entries are pushed back with CMD_UPDDOCUMENT through sendDocumentRequest, and searches
 * go through FrameworkPlugin, by XPath or by words.
 */
package jp.quadevex.concierge.plugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import jp.quadevex.concierge.framework.AbstractDocumentUIPlugin;
import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.framework.Request;
import jp.quadevex.concierge.mdocument.DomImpl;
import jp.quadevex.concierge.mdocument.TypeDomImpl;
import jp.quadevex.concierge.plugin.searcher.data.Configure;
import jp.quadevex.concierge.widget.SearchComposite;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SearcherPlugin extends AbstractDocumentUIPlugin {

    ArrayList<Document> typedocs = null;
    private Document configDoc;
    
    private static SearcherPlugin plugin;

    static final String		BUNDLE_NAME = "jp.quadevex.concierge.plugin.searcher.messages";
    static final ResourceBundle	RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);
    
    
    /**
     * Returns every document tied for the latest modification time, in input order. For example,
     * times 5, 9, 9, 3 give the two documents at 9. An empty list throws at docs.get(0), which is
     * why start() calls it only after the query found something.
     */
    private ArrayList<Document> getLastModDocuments(ArrayList<Document> docs){
	ArrayList<Document> lastdocs = new ArrayList<Document>();
	lastdocs.add(docs.get(0));
	long lastmod = DomImpl.getLastModifiedTime(docs.get(0));
	for(int i = 1; i < docs.size(); i++){
	    long lm = DomImpl.getLastModifiedTime(docs.get(i));
	    if(lm > lastmod){
		lastmod = lm;
		lastdocs.clear();
		lastdocs.add(docs.get(i));
	    }else if(lm == lastmod)
		lastdocs.add(docs.get(i));
	}
	return lastdocs;
    }

    /**
     * Stores this instance in the static field that getDefault and the static helpers read; stop()
     * clears it.
     */
    public SearcherPlugin(){
	plugin = this;
    }
    
    public void start(BundleContext context) throws Exception{
	super.start(context);
	
	Request req = new Request();
	req.collection = "ccgconfig";
	// The same query command that search() uses.
	req.command = Request.CMD_XPATHQUERY;
	req.options = 0;
	req.data = "/ccgconfig[@name=\'SFolder2\']";
	ArrayList<Document> list = FrameworkPlugin.getDocumentsOfQuery(req);
	// With no stored config, an empty SFolder2 root is built and added to the store. Otherwise the
	// first of the newest copies is used.
	if(list.size() == 0){
	    configDoc = DomImpl.createDocument("ccgconfig");
	    Element docnode = DomImpl.getRootElement(configDoc);
	    DomImpl.setAttribute(docnode, "name", "SFolder2");
	    sendDocumentRequest(configDoc, "ccgconfig", Request.CMD_ADDDOCUMENT, getDefault().getBundle().getSymbolicName());
	}else{
	    configDoc = getLastModDocuments(list).get(0);
	}
	// typedocs is assigned only here, so getTypeDocument and getAllTypeNames see the types as they
	// were when start() ran.
	typedocs = FrameworkPlugin.getAllTypeDocuments();
    }

    public void stop(BundleContext context) throws Exception{
	super.stop(context);
	plugin = null;
    }

    public static String getString(String key){
	try{return RESOURCE_BUNDLE.getString(key);}
	catch(MissingResourceException e){return '!' + key + '!';}
    }

    public static SearcherPlugin getDefault(){
	return plugin;
    }


    /**
     * Returns the first type document whose name equals type, or null. The assert is checked only
     * when assertions are enabled.
     */
    public static Document getTypeDocument(String type){
	assert(plugin.typedocs != null);
	for(int i = 0; i < plugin.typedocs.size(); i++){
	    Document d = plugin.typedocs.get(i);
	    if(TypeDomImpl.getTypeName(d).equals(type)) return d;
	}
	return null;
    }

    /**
     * Returns the names sorted in natural String order; duplicate names are kept.
     */
    public static ArrayList<String> getAllTypeNames(){
	assert(plugin.typedocs != null);
	ArrayList<String> names = new ArrayList<String>(plugin.typedocs.size());
	for(int i = 0; i < plugin.typedocs.size(); i++){
	    Document d = plugin.typedocs.get(i);
	    names.add(TypeDomImpl.getTypeName(d));
	}

	Collections.sort(names);
	
	return names;
    }

    /**
     * Lists the Info children of the config root, which are the entries that createInfo and
     * addInfo produce.
     */
    public static ArrayList<Element> getConfigList(){
	return DomImpl.getElements(DomImpl.getRootElement(plugin.configDoc), "Info");
    }

    public static void sendDocumentRequest(Document doc, String col, int command, Object sender){
	ArrayList<Request> reqs = new ArrayList<Request>();
	Request req = new Request();
	req.collection = col;
	req.command = command;
	req.data = doc;
	reqs.add(req);

	// A null sender falls back to this bundle's symbolic name.
	if(sender == null) sender = plugin.getBundle().getSymbolicName();
	FrameworkPlugin.updateDocuments(reqs, sender);
    }

    /**
     * The element belongs to configDoc but is not attached; addInfo attaches it.
     */
    public static Element createInfo(String name, Configure.InfoType type){
	Element info = DomImpl.createElement(plugin.configDoc, "Info", "");
	Configure.setDefaultElement(info, type);
	Configure.setName(info, name);
	return info;
    }

    /**
     * Appends the entry and then sends the whole config document as an update.
     */
    public static void addInfo(Element info, Object sender){
	DomImpl.getRootElement(plugin.configDoc).appendChild(info);
	sendDocumentRequest(plugin.configDoc, "ccgconfig", Request.CMD_UPDDOCUMENT, sender);
    }

    public static void removeInfo(Element config, Object sender){
	Element top = DomImpl.getRootElement(plugin.configDoc);
	// DOM removeChild throws DOMException when config is not a child of the root.
	top.removeChild(config);
	sendDocumentRequest(plugin.configDoc, "ccgconfig", Request.CMD_UPDDOCUMENT, sender);
    }

    public static SearchComposite getSearchComposite(Composite parent, int style, boolean expandable){
	return new SearchComposite(parent, style, expandable);
    }

    public static ArrayList<Document> search(String xpath){
	Request r = new Request(Request.CMD_XPATHQUERY, xpath, "data");
	return FrameworkPlugin.getDocumentsOfQuery(r);
    }

    public static ArrayList<Document> searchFileContents(String words){
	return FrameworkPlugin.getDocumentsOfQuery(words);
    }

    /**
     * Resends the config document as it stands, for callers that edited Info elements in place.
     */
    public static void updateDocument(Object sender){
	sendDocumentRequest(plugin.configDoc, "ccgconfig", Request.CMD_UPDDOCUMENT, sender);
    }

    /**
     * Uses a fixed plugin id, so it does not need the plugin instance.
     */
    public static ImageDescriptor getImageDescriptor(String path){
	return AbstractUIPlugin.imageDescriptorFromPlugin("jp.quadevex.concierge.plugin.searcher", path);
    }
}
