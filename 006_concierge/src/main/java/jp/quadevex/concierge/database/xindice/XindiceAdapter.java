/*
 * Serves one database collection through a write-behind cache. The constructor loads every
 * document into an XCache and starts a worker thread. The public append, delete and update change
 * the cache at once and queue one packet per document in a CommonBuffer, which the worker writes
 * to the collection in queue order. Queries read only the cache, so they see changes before these
 * are stored. sLock is held for cache changes and queries and for the src:key writes the worker
 * makes into documents. close stops the worker only after the queue is empty and then closes the
 * collection.
 */
package jp.quadevex.concierge.database.xindice;

import java.util.ArrayList;

import jp.quadevex.concierge.database.IDatabaseAdapter;
import jp.quadevex.concierge.util.DomImpl;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xmldb.api.base.Collection;
import org.xmldb.api.base.ResourceIterator;
import org.xmldb.api.base.ResourceSet;
import org.xmldb.api.modules.XMLResource;
import org.xmldb.api.modules.XPathQueryService;

public class XindiceAdapter implements IDatabaseAdapter, Runnable
{
	/**
	 * One queued write: the document and which of DOMADD, DOMDEL or DOMUPD to apply to it.
	 */
	private class DOMPacket
	{
		public int status;
		public Document document;

		public DOMPacket(Document doc, int stat) { status = stat; document = doc; }
	}

	/**
	 * Namespace bound to the src prefix of the key attribute that holds the stored document id.
	 */
	private static final String XMLNSSRC = "http://xml.apache.org/xindice/Query";
	private Object sLock = new Object();
	private Thread thread = null;
    private Collection collection = null;
    //	追加・更新・削除などは、キャッシュ側で対処し、非同期でDBへ反映させる。
    //	本クラスで保持。
    private XCache cache = null;
    private CommonBuffer combuf = new CommonBuffer();
	private static final int DOMADD = 0;
	private static final int DOMDEL = 1;
	private static final int DOMUPD = 2;
	/**
	 * Cleared by close; the worker keeps looping while it is set or packets remain.
	 */
	private volatile boolean threadon = true;

    /**
     * Constructor
     * @param col コレクション
     */
    public XindiceAdapter(Collection col)
    {
    	collection = col;
    	cache = new XCache();
    	// The whole collection is read into the cache once, and later queries are answered from
    	// the cache only. A failed read stops construction.
    	ArrayList docs = queryNoCache("/");
    	if (docs == null)
    	{
    		throw new IllegalStateException("Failed to read the collection.");
    	}
    	cache.intialize(docs);
    	thread = new Thread(this);
    	thread.start();
    }
    
    /**
     * 現在のコレクション名を返します。
     * @return コレクション名
     */
    public String getCollectionName()
    {
    	try {
			return collection.getName();
		} catch (Exception e) { return null; }
    }

    /**
     * 現在のコレクションを返します。
     * @return コレクション
     */
    public Collection getCollection()
    {
    	return collection;
    }

    private void appendNoCache(Document doc) throws Exception
    {
    	Document nd = DomImpl.cloneDocument(doc, false);
		// A null id lets the collection assign the document id, which is then written into the
		// caller's document as src:key so later deletes can find the resource.
		XMLResource document = (XMLResource)collection.createResource(null, "XMLResource");
		document.setContentAsDOM(nd);
		collection.storeResource(document);
		synchronized (sLock)
		{
			doc.getDocumentElement().setAttribute("xmlns:src", XMLNSSRC);
			doc.getDocumentElement().setAttribute("src:key", document.getDocumentId());
		}
    }
    
    private void updateNoCache(Document doc) throws Exception
    {
    	// The document is removed and stored again, so it gets a new key and its src:key changes.
    	// The cached copy of its ID, which a caller may have passed in another instance, takes the
    	// new key as well, since later updates and deletes go through it.
    	deleteNoCache(doc);
    	appendNoCache(doc);
    	synchronized (sLock)
    	{
    		Document cached = cache.query(DomImpl.getID(doc));
    		if (cached != null) cached.getDocumentElement().setAttribute("src:key", doc.getDocumentElement().getAttribute("src:key"));
    	}
    }

    private void deleteNoCache(Document doc) throws Exception
    {
    	Document nd = DomImpl.cloneDocument(doc, false);
		// The resource is looked up by the src:key attribute, so only a document that was already
		// stored, or carries the key of a stored one, can be deleted.
		collection.removeResource(collection.getResource(nd.getDocumentElement().getAttribute("src:key")));
    }
    
    private ArrayList queryNoCache(String xpath)
	{
    	ArrayList<Node> list = new ArrayList<Node>();
		try
		{
	        XPathQueryService service = (XPathQueryService)collection.getService("XPathQueryService", "1.0");
			// The lock is held while results are read, so no cache change or key write runs at the
			// same time.
			synchronized (sLock)
			{
		        ResourceSet resultSet = service.query(xpath);
		        ResourceIterator results = resultSet.getIterator();
		        while (results.hasMoreResources()) 
		        {
		            XMLResource res = (XMLResource)results.nextResource();
		            list.add(res.getContentAsDOM());
		        }
		        return list;
			}
		} catch (Exception e) { System.err.println(e.getMessage()); }
		// Any failure returns null, which the constructor rejects.
		return null;
	}

    /* (非 Javadoc)
     * @see jp.quadevex.concierge.database.IDatabaseAdapter#append(java.util.ArrayList)
     */
	public boolean append(ArrayList documents)
    {
		try
		{
			synchronized (sLock)
			{
		        ArrayList<DOMPacket> plist = new ArrayList<DOMPacket>();
				for (int i=0; i<documents.size(); i++)
				{
					Document doc = (Document)documents.get(i);
			        cache.add(doc); // すぐにキャッシュに登録。
			        plist.add(new DOMPacket(doc, DOMADD));
				}
		        // The whole batch is queued in one step while sLock is held, so packets from
		        // concurrent calls keep the order of the calls.
		        combuf.setObjects(plist);
		        return true;
			}
		} catch (Exception e) {
        	System.err.println( e.getMessage() );
		}
		return false;
    }

    /* (非 Javadoc)
	 * @see jp.quadevex.concierge.database.IDatabaseAdapter#delete(java.util.ArrayList)
	 */
	public boolean delete(ArrayList documents)
    {
		try
		{
			synchronized (sLock)
			{
		        ArrayList<DOMPacket> plist = new ArrayList<DOMPacket>();
				for (int i=0; i<documents.size(); i++)
				{
					Document doc = (Document)documents.get(i);
			        // The document stays in the cache, marked deleted, and the worker removes it
			        // from the collection through its src:key.
			        cache.delete(doc);
			        plist.add(new DOMPacket(doc, DOMDEL));
				}
		        combuf.setObjects(plist);
		        return true;
			}
		} catch (Exception e) {
        	System.err.println( e.getMessage() );
		}
		return false;
    }

	/* (非 Javadoc)
	 * @see jp.quadevex.concierge.database.IDatabaseAdapter#update(java.util.ArrayList)
	 */
	public boolean update(ArrayList documents)
    {
    	try
    	{
			synchronized (sLock)
			{
		        ArrayList<DOMPacket> plist = new ArrayList<DOMPacket>();
		        for (int i=0; i<documents.size(); i++)
		        {
		        	Document doc = (Document)documents.get(i);
		        	// Only a document whose ID is in the cache changes there, but a packet is
		        	// queued for every document given.
		        	cache.update(doc);
		        	plist.add(new DOMPacket(doc, DOMUPD));
		        }
		        combuf.setObjects(plist);
		        return true;
			}
		} catch (Exception e) {
        	System.err.println( e.getMessage() );
        }
        return false;
    }
    
	/* (非 Javadoc)
	 * @see jp.quadevex.concierge.database.IDatabaseAdapter#query(java.lang.String)
	 */
    public ArrayList<Document> query(String xpath)
	{
    	ArrayList<Document> list = null;
		// Both match-all forms become null, which returns every non-deleted document without the
		// sort by type; xpath must not be null.
		if (xpath.equals("/*") || xpath.equals("*"))	xpath = null;
		try
		{
			synchronized (sLock)
			{
				list = cache.query(xpath);
			}
			return list;
		} catch (Exception e) { }
		return null;
	}

	/* (非 Javadoc)
	 * @see jp.quadevex.concierge.database.IDatabaseAdapter#documentExists(long)
	 */
	public boolean documentExists(long id)
	{
		// Checks the cache only, so a document queued for adding counts as existing before it is
		// stored.
		if (cache.query(id) != null)
		{
			return true;
		}
		return false;
	}

	/* (非 Javadoc)
	 * @see jp.quadevex.concierge.database.IDatabaseAdapter#close()
	 */
	public void close()
	{
		try {
			// The worker drains the remaining packets before it exits, and since each take sleeps
			// five seconds, join can wait about that long plus the time to write them.
			threadon = false;
			thread.join();
		} catch(Exception e) {
			String msg = e.getMessage();
			if (msg != null)
			{
				System.err.println(msg);
			}
		}
		// The collection is closed only after the worker has finished with it.
		try { collection.close(); } catch(Exception e) { System.err.println(e.getMessage()); }
	}

	public void run()
	{
        ArrayList packets;
        DOMPacket dp;
        int i;
        
        while(threadon || combuf.getCount() > 0)
        {
        	// Takes everything queued once the wait ends; null comes from an interrupted sleep and
        	// skips to the next loop check.
        	packets = combuf.getAllOjects(); 
        	if (packets == null)	continue;
    		for (i=0; i<packets.size(); i++)
    		{
    			dp = (DOMPacket)packets.get(i);
    			// A failing packet is logged and dropped, and the rest of the batch still runs.
    			try {
	    			switch(dp.status)
	    			{
	    			case DOMADD:	appendNoCache(dp.document);	break;
	    			case DOMDEL:	deleteNoCache(dp.document);	break;
	    			case DOMUPD:	updateNoCache(dp.document);	break;
	    			}
	    		} catch (Exception e) {
	    			String msg = e.getMessage();
	    			if (msg != null)
	    			{
	    				System.err.println(msg);
	    			}
	    		}
    		}
    		if (packets.size() > 0)
    		{
    			System.err.print("Auto save:");
            	System.err.println(new Integer(packets.size()).toString() + "items");
    		}
        }
	}
}
