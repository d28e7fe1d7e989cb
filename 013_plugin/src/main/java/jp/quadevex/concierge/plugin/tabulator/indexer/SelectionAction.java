/*
 * Callback run with a chosen key and that key's documents from the classified table.
 */
package jp.quadevex.concierge.plugin.tabulator.indexer;

import java.util.ArrayList;

import org.w3c.dom.Document;

public abstract class SelectionAction {
	public abstract void run(String key, ArrayList<Document> doclist);
	
	public SelectionAction() {		
	}
}
