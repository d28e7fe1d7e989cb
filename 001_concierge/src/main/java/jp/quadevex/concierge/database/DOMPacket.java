/*
 * Holds a batch of DOM documents together with their CCGUpdateType and the sender object, as three
 * public, mutable fields.
 */
package jp.quadevex.concierge.database;

import java.util.ArrayList;

import jp.quadevex.concierge.event.CCGUpdateType;

import org.w3c.dom.Document;

public class DOMPacket{
	
	public CCGUpdateType type;
	public ArrayList<Document> documents;
	public Object sender;
	
	public DOMPacket(ArrayList<Document> docs,CCGUpdateType type,Object sender){
		this.type = type;
		this.documents = docs;
		this.sender = sender;
	}
	
}
