/*
 * Stores, replaces, deletes and queries DOM documents in one Xindice collection, either at once or
 * through a background writer thread. With syncmode false, append, update and delete wrap the
 * documents in a DOMPacket and put it in a CommonBuffer; run drains that buffer, applies each
 * packet under sLock and sends listeners a success or failure event. Direct writes and queries
 * take the same lock. A DomCache maps Xindice document ids to Documents, and idcache maps each
 * document's DomImpl id to its Xindice id so that update and delete can find the stored resource.
 * close waits for the writer to finish, then shuts the database instance down.
 */
package jp.quadevex.concierge.database.xindice;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;

import jp.quadevex.concierge.database.CommonBuffer;
import jp.quadevex.concierge.database.DOMPacket;
import jp.quadevex.concierge.database.IDatabaseAdapter;
import jp.quadevex.concierge.database.cache.DomCache;
import jp.quadevex.concierge.event.CCGUpdateEvent;
import jp.quadevex.concierge.event.CCGUpdateType;
import jp.quadevex.concierge.event.ICCGUpdateListener;
import jp.quadevex.concierge.mdocument.DomImpl;
import jp.quadevex.concierge.mdocument.IDocumentService;

import org.apache.xindice.client.xmldb.services.CollectionManager;
import org.apache.xindice.client.xmldb.services.DatabaseInstanceManager;
import org.apache.xindice.xml.dom.DocumentImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xmldb.api.base.Collection;
import org.xmldb.api.base.ResourceIterator;
import org.xmldb.api.base.ResourceSet;
import org.xmldb.api.base.XMLDBException;
import org.xmldb.api.modules.XMLResource;
import org.xmldb.api.modules.XPathQueryService;

public class XindiceAdapter implements IDatabaseAdapter, IDocumentService, Runnable {
	/**
	 * Serializes callers' append, update, delete and query and the writer thread against one
	 * another.
	 */
	private Object sLock = new Object();
	/**
	 * Started by the constructor, so every adapter has a running writer from the moment it is
	 * built.
	 */
	private Thread thread = null;
	private Collection collection = null;
	private DomCache cache = null;
	private CommonBuffer combuf = new CommonBuffer();
	private ArrayList<ICCGUpdateListener> listeners = new ArrayList<ICCGUpdateListener>();
	/**
	 * Maps the DomImpl id to the Xindice document id; append, update and query fill it, and delete
	 * removes entries.
	 */
	private Hashtable<Long, String> idcache = new Hashtable<Long, String>();

	/**
	 * Volatile so that the writer thread sees the false set by close.
	 */
	private volatile boolean threadon = true;
	
	public XindiceAdapter(Collection col) {
		collection = col;
		cache = new DomCache();
		thread = new Thread(this);
		thread.start();
	}
	
	public String getCollectionName() {
		try {
			return collection.getName();
		} catch (Exception e) {
			return null;
		}
	}
	
	public Collection getCollection() {
		return this.collection;
	}
		
	/**
	 * A null id passed to createResource lets the collection assign one; that id is then written
	 * to the caller's Document as "ccgkey", and the Document is cached under it.
	 */
	private void appendNoCache(ArrayList<Document> docs) throws Exception {
		for (int i = 0; i < docs.size(); i++) {
			Document cdoc = docs.get(i);
			
			XMLResource document  = (XMLResource) collection.createResource(null, "XMLResource");
			document.setContentAsDOM(cdoc);
			collection.storeResource(document);
			String docid = document.getDocumentId();
			cdoc.getDocumentElement().setAttribute("ccgkey", docid);
			cache.add(docid, cdoc);
			
			idcache.put(new Long(DomImpl.getID(cdoc)), docid);
		}
	}
	
	/**
	 * Replaces a document by removing the old resource and storing a new one, so its Xindice id
	 * changes; a document without a known id is stored as a new one.
	 */
	private void updateNoCache(ArrayList<Document> docs) throws Exception {
		for (int i = 0; i < docs.size(); i++) {
			Document cdoc = docs.get(i);
			
			String docid = idcache.get(new Long(DomImpl.getID(cdoc)));
			if (docid != null) {
				collection.removeResource(collection.getResource(docid));
				cache.delete(docid);
			}
			
			XMLResource document  = (XMLResource) collection.createResource(null, "XMLResource");
			document.setContentAsDOM(cdoc);
			collection.storeResource(document);
			String ndocid = document.getDocumentId();
			cdoc.getDocumentElement().setAttribute("ccgkey", document.getDocumentId());
			cache.add(ndocid, cdoc);

			idcache.put(new Long(DomImpl.getID(cdoc)), ndocid);
		}
	}
	
	private void deleteNoCache(ArrayList<Document> docs) throws Exception {
		for (int i = 0; i < docs.size(); i++) {
			Document cdoc = docs.get(i);
			long id = DomImpl.getID(cdoc);
			
			String docid = idcache.get(new Long(id));
			// Skips documents that were never stored through this adapter or were already deleted.
			if (docid == null || docid.length() == 0) continue;

			collection.removeResource(collection.getResource(docid));
			cache.delete(docid);
			idcache.remove(new Long(id));
		}
	}

	/**
	 * An XPath hit can be any node, so each hit is fetched again as its whole document; the seen
	 * set keeps one entry per document id. Returns null on any failure.
	 */
	private ArrayList<XMLResource> queryNoCache(String xpath) {
		try {
			XPathQueryService service = (XPathQueryService) collection.getService("XPathQueryService", "1.0");

			ArrayList<XMLResource> list = null;
			XMLResource res = null;
			ResourceSet resultSet = service.query(xpath);
			list = new ArrayList<XMLResource>((int)resultSet.getSize());
			ResourceIterator results = resultSet.getIterator();
			HashSet<String> seen = new HashSet<String>();

			while(results.hasMoreResources()) {
				res = (XMLResource) results.nextResource();
				if (!seen.add(res.getDocumentId())) continue;
				res = (XMLResource)collection.getResource(res.getDocumentId());
				list.add(res);
			}
			resultSet.clear();
			resultSet = null;
			service = null;
			
			return list;
		} catch (Exception e) {
			System.err.println(e.getMessage());
		}
		return null;
	}
	
	/**
	 * In async mode, true means only that the packet was queued; a failed write is reported only
	 * through a listener event with the flag false.
	 */
	public boolean append(ArrayList<Document> documents, boolean syncmode, Object sender) {
		try {
			synchronized (sLock) {
				if (syncmode == false) {
					ArrayList<Object> plist = new ArrayList<Object>();
					plist.add(new DOMPacket(documents, CCGUpdateType.ADD_DOCUMENT, sender));
					combuf.setObjects(plist);
				} else {
					appendNoCache(documents);
				}
			}
			return true;
		} catch (Exception e) {
			System.err.println(e.getMessage());
			return false;
		} 
	}

	public boolean delete(ArrayList<Document> documents, boolean syncmode, Object sender) {
		try {
			synchronized (sLock) {
				if (syncmode == false) {
					ArrayList<Object> plist = new ArrayList<Object>();
					plist.add(new DOMPacket(documents, CCGUpdateType.DEL_DOCUMENT, sender));
					combuf.setObjects(plist);
				} else {
					deleteNoCache(documents);
				}
			}
			return true;
		} catch (Exception e) {
			System.err.println(e.getMessage());
			return false;
		}
	}
	
	public boolean update(ArrayList<Document> documents, boolean syncmode, Object sender) {
		try {
			synchronized (sLock) {
				if (syncmode == false) {
					ArrayList<Object> plist = new ArrayList<Object>();
					plist.add(new DOMPacket(documents, CCGUpdateType.UPD_DOCUMENT, sender));
					combuf.setObjects(plist);
				} else {
					updateNoCache(documents);
				}
			}
			return true;
		} catch (Exception e) {
			System.err.println(e.getMessage());
			return false;
		}
	}
	
	/**
	 * Documents missing from the cache are converted, cached and registered in idcache; a null
	 * from queryNoCache fails at xrl.size(), and the catch returns null.
	 */
	public synchronized ArrayList<Document> query(String xpath) {
		ArrayList<Document> list = null;

		try {
			synchronized (sLock) {
			ArrayList<XMLResource> xrl = queryNoCache(xpath);
			list = new ArrayList<Document>(xrl.size());
			
			//cache first phase
			for (int i = 0; i < xrl.size(); i++) {
				XMLResource xr = xrl.get(i);
				String rid = xr.getDocumentId();
				Document doc = (Document)cache.query(rid);
				if (doc == null) {
					doc = convertFromData(xr);
					cache.add(rid, doc);
					
					idcache.put(new Long(DomImpl.getID(doc)), rid);
				}
				
				list.add(doc);
			}
			return list;
			}
		} catch (Exception e) {return null;}
	}
	
	public boolean documentExists(long id) {
		ArrayList<XMLResource> list = queryNoCache("/*[@id='" + id + "']");
		
		if (list != null && list.size() > 0)
			return true;
		return false;
	}
	
	/**
	 * The join comes first, so the writer drains pending packets before the database instance is
	 * shut down and the collection closed.
	 */
	public void close() {
		try {
			threadon = false;
			thread.join();
		} catch (Exception e) {
			String msg = e.getMessage();
			if (msg != null)
				System.err.println(msg);
		}

		try {
			DatabaseInstanceManager man = (DatabaseInstanceManager) collection.getService("DatabaseInstanceManager", "1.0");
			man.shutdown();
			collection.close();
		} catch (Exception e) {
			System.err.println(e.getMessage());
		}
	}

	public void run() {
		String col = getCollectionName();
		
		// After close clears threadon, the loop keeps running until combuf reports no items, so
		// queued writes are not lost.
		while (threadon || combuf.getCount() > 0) {
			ArrayList<Object> packets = combuf.getAllOjects();
			if (packets == null) continue;
			
			for (int i = 0; i < packets.size(); i++) {
				DOMPacket dp = (DOMPacket)packets.get(i);
				
				try {
					// Only the write holds sLock; listeners are called after it is released.
					synchronized (sLock) {
					switch (dp.type) {
					case ADD_DOCUMENT:
						appendNoCache(dp.documents);
						break;
					case DEL_DOCUMENT:
						deleteNoCache(dp.documents);
						break;
					case UPD_DOCUMENT:
						updateNoCache(dp.documents);
						break;
					}
					}
					
					//send event
					for (ICCGUpdateListener l : listenersCopy()) {
						try {
							l.updated(new CCGUpdateEvent(dp.type, true, dp.sender, col, dp.documents));
						} catch (Throwable e) {}
					}
				} catch (Exception e) {
					// Failure events carry false and the same documents, so a listener can tell
					// which batch was not written.
					for (ICCGUpdateListener l : listenersCopy()) {
						try {
							l.updated(new CCGUpdateEvent(dp.type, false, dp.sender, col, dp.documents));
						} catch (Throwable e1) {}
					}
					String msg = e.getMessage();
					if (msg != null)
						System.err.println(msg);
				}						
			}
			
			// Counts packets, not documents.
			if (packets.size() > 0) {
				System.err.print("Auto save:");
				System.err.println(new Integer((packets).size()).toString() + "items");
			}
			packets.clear();
			packets = null;
		}
	}
	
	/**
	 * Listeners are called on a copy, without the lock held, since a listener may wait for the UI
	 * thread (CCGUpdateThread) while that thread adds or removes a listener.
	 */
	private ArrayList<ICCGUpdateListener> listenersCopy() {
		synchronized (listeners) {
			return new ArrayList<ICCGUpdateListener>(listeners);
		}
	}

	public void addListener(ICCGUpdateListener listener) {
		synchronized (listeners) {
			if (!listeners.contains(listener))
				listeners.add(listener);
		}
	}

	public void removeListener(ICCGUpdateListener listener) {
		synchronized (listeners) {
			if (listeners.contains(listener))
				listeners.remove(listener);
		}
	}

	/* (non-Javadoc)
	 * @see jp.quadevex.concierge.mdocument.IDocumentService#convertFromData(java.lang.Object)
	 */
	public Document convertFromData(Object obj) {
		XMLResource res = (XMLResource)obj;
		try {
			Document doc = (Document)res.getContentAsDOM();
			// Writes the same ccgkey attribute that appendNoCache sets, so loaded and freshly
			// stored documents look alike.
			doc.getDocumentElement().setAttribute("ccgkey", res.getDocumentId());
			return doc;
		} catch (XMLDBException e) {
			e.printStackTrace();
			return null;
		}
	}

	/* (non-Javadoc)
	 * @see jp.quadevex.concierge.mdocument.IDocumentService#convertToData(org.w3c.dom.Document)
	 */
	public Object convertToData(Document doc) {
		try {
			// Creates the resource but does not store it.
			XMLResource document  = (XMLResource) collection.createResource(null, "XMLResource");
			document.setContentAsDOM(doc);
			return document;
		} catch (XMLDBException e) {
			e.printStackTrace();
		}
		
		return null;
	}

	/* (non-Javadoc)
	 * @see jp.quadevex.concierge.database.IDatabaseAdapter#addIndex(java.lang.String, java.lang.String)
	 */
	public void addIndex(String name, String pattern) {
		// Returns without change if an indexer with this name exists; otherwise creates a
		// ValueIndexer for the pattern.
		try {
			CollectionManager cm = (CollectionManager) collection.getService("CollectionManager", "1.0");
			String[] ids = cm.listIndexers();
			for (int i = 0; i < ids.length; i++)
				if (ids[i].compareTo(name) == 0) return;

			Document doc = new DocumentImpl();
			Element top = doc.createElement("index");
			top.setAttribute("class", "org.apache.xindice.core.indexer.ValueIndexer");
			top.setAttribute("name", name);
			top.setAttribute("pattern", pattern);

			doc.appendChild(top);
			cm.createIndexer(doc);
		} catch (XMLDBException e) {
			System.err.println(e.getMessage());
		}
	}

}
