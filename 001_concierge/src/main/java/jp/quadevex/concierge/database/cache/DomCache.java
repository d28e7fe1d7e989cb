/*
 * Maps names to cached objects in a synchronized Hashtable; intialize empties it, query returns
 * null for unknown names, and null keys or values throw.
 */
package jp.quadevex.concierge.database.cache;

import java.util.Hashtable;

public class DomCache {

	private Hashtable<String,Object> doclist = new Hashtable<String,Object>();
	
	public DomCache(){
	}
	
	public void intialize(){
		doclist.clear();
	}
	
	public Object query(String name){
		return doclist.get(name);
	}
	
	public void add(String name,Object doc){
		doclist.put(name, doc);
	}
	
	public void delete(String name){
		doclist.remove(name);
	}
}
