/*
 * Strategy that groups documents into a table from key to document list, whose keys ItemList
 * shows.
 */
package jp.quadevex.concierge.plugin.tabulator.indexer;

import java.util.ArrayList;
import java.util.Hashtable;

import org.w3c.dom.Document;

public abstract class ClassifyMethod {
	public ClassifyMethod() {		
	}
	
	public abstract Hashtable<String, ArrayList<Document>> classify(ArrayList<Document> doclist);
}
