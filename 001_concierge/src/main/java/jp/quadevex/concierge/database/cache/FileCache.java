/*
 * Maps file paths to document ids and persists the map as a ccgconfig document named FileCache.
 * load fills the map from that document or, when it is absent, rebuilds it from the data
 * documents. add, delete and get work only in memory, and save writes the whole map back. Call
 * load before get to see stored entries.
 */
package jp.quadevex.concierge.database.cache;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.framework.Request;
import jp.quadevex.concierge.mdocument.DataDomImpl;
import jp.quadevex.concierge.mdocument.DomImpl;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class FileCache {
	
	private Hashtable<String,Long>filecache = new Hashtable<String,Long>();
	
	public FileCache(){
	}
	
	public void load(){
		Request r = new Request(Request.CMD_XPATHQUERY,"/ccgconfig[@name='FileCache']","ccgconfig");
		ArrayList<Document> data = FrameworkPlugin.getDocumentsOfQuery(r);
		Document doc;
		// With no saved FileCache document, ids come straight from the data documents; documents
		// with a null or empty file path are skipped because they give no key.
		if(data == null || data.size() == 0){
			r = new Request(Request.CMD_XPATHQUERY,"/","data");
			ArrayList<Document> mdata = FrameworkPlugin.getDocumentsOfQuery(r);
			String path;
			long id;
			for(int i = 0; i < mdata.size(); i++){
				doc = mdata.get(i);
				path = DataDomImpl.getFilePath(doc);
				if(path == null || path.length() == 0){
					continue;
				}
				id = DomImpl.getID(doc);
				filecache.put(path, id);
			}			
		}else{
			doc = data.get(0);
			ArrayList<Element> elems = DomImpl.getElements(doc, "file");
			String path;
			long id;
			for(int i = 0; i < elems.size(); i++){
				path = DomImpl.getAttribute(elems.get(i), "path");
				// Each file element needs a path and a numeric id; a non-numeric id throws
				// NumberFormatException and leaves the map only partly filled.
				id = Long.parseLong(DomImpl.getAttribute(elems.get(i), "id"));
				filecache.put(path, id);
			}
		}
	}

	public void save(){
		Request r = new Request(Request.CMD_XPATHQUERY,"/ccgconfig[@name='FileCache']","ccgconfig");
		ArrayList<Document> data = FrameworkPlugin.getDocumentsOfQuery(r);
		Document doc = null;
		if(data == null || data.size() == 0){
			doc = DomImpl.createDocument("ccgconfig");
			DomImpl.setAttribute(DomImpl.getRootElement(doc), "name", "FileCache");
		}else{
			doc = data.get(0);
		}
		Element root = DomImpl.getRootElement(doc);
		// Removes old file elements first, so the stored document matches the map exactly,
		// deletions included.
		DomImpl.removeAllChildren(root);
		Set<Map.Entry<String, Long>> set = filecache.entrySet();
		Iterator<Map.Entry<String, Long>> it = set.iterator();
		Map.Entry<String, Long> kv;
		Element elem;
		while(it.hasNext()){
			kv = it.next();
			elem = DomImpl.appendElement(root, "file");
			DomImpl.setAttribute(elem, "path", kv.getKey());
			DomImpl.setAttribute(elem, "id", kv.getValue().toString());
		}
		// Sends the document as an update even when it was just created here.
		r = new Request(Request.CMD_UPDDOCUMENT,doc,"ccgconfig");
		FrameworkPlugin.updateDocuments(r, null);
	}
	
	public void add(String path,long id){
		filecache.put(path, id);
	}
	
	public void delete(String path){
		filecache.remove(path);
	}
	
	public Long get(String path){
		return filecache.get(path);
	}
}
