/*
 * Plain data holder for one document-collection change: the kind of update, whether it succeeded,
 * the sender, the collection name and the affected DOM documents.
 */
package jp.quadevex.concierge.event;

import java.util.ArrayList;

import org.w3c.dom.Document;

public class CCGUpdateEvent {
	public CCGUpdateType type;
	public Boolean success;
	public Object sender;
	public String collection;
	public ArrayList<Document> documents; //data
	public CCGUpdateEvent(CCGUpdateType type,Boolean success,Object sender,String collection,ArrayList<Document> docs)
	{
		this.type=type;
		this.success=success;
		this.sender=sender;
		this.collection=collection;
		this.documents=docs;
	}
}
