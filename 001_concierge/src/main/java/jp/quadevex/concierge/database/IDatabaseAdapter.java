/*
 * Contract for one named collection of DOM documents: append, delete and update in batches,
 * queries by a path string, existence checks by numeric id, change listeners, indexes and closing.
 */
package jp.quadevex.concierge.database;

import java.util.ArrayList;

import jp.quadevex.concierge.event.ICCGUpdateListener;

import org.w3c.dom.Document;

public interface IDatabaseAdapter {
	
	/**
	 * Attribute name constant shared by all implementations.
	 */
	public static final String ATTR_KEY = "ccgkey";
	
	public String getCollectionName();
	
	public boolean append(ArrayList<Document> doc,boolean notice,Object sender);
	
	public boolean delete(ArrayList<Document> doc,boolean notice,Object sender);
	
	public boolean update(ArrayList<Document> doc,boolean notice,Object sender);
	
	public ArrayList<Document> query(String path);

	public boolean documentExists(long id);
	
	public void addListener(ICCGUpdateListener listener);
	
	public void removeListener(ICCGUpdateListener listener);
	
	public void addIndex(String name,String indexType);
	
	public void close();
	
}
