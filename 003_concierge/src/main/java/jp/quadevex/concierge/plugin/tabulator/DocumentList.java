/*
 * Keeps a static registry, keyed by type name, of per-type lists of data documents, each holding
 * its type document and an optional image. initialize builds one empty list per type document and
 * discards the previous registry. addDocuments and removeDocuments then route each document by its
 * default type and drop documents whose type is not registered. The static readers walk the
 * Hashtable, so their order is unspecified.
 */
package jp.quadevex.concierge.plugin.tabulator;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import jp.quadevex.concierge.mdocument.DataDomImpl;
import jp.quadevex.concierge.util.TypeDomImpl;

import org.eclipse.swt.graphics.Image;
import org.w3c.dom.Document;

public class DocumentList {
	/**
	 * document lists keyed by type name
	 */
	private static Hashtable pdocs = new Hashtable();
	private Document typedoc;
	private Image image;
	private ArrayList documents;
	
	/**
	 * Replaces all existing lists, so documents added earlier are lost; if two type documents
	 * share a name, only the last one is kept.
	 */
	public static void initialize(ArrayList tdocs) {
		pdocs.clear();
		for(int i=0;i<tdocs.size();i++) {
			Document tdoc = (Document)tdocs.get(i);
			String t = TypeDomImpl.getTypeName(tdoc);
			pdocs.put(t,new DocumentList(tdoc,null));
		}		
	}
	
	public static void addDocuments(ArrayList docs) {
		for(int i=0;i<docs.size();i++) {
			Document doc = (Document)docs.get(i);
			String t = DataDomImpl.getDefaultType(doc);
			DocumentList dl = (DocumentList)pdocs.get(t);
			if (dl!=null)
				dl.add(doc);
		}
	}
	
	public static void removeDocuments(ArrayList docs) {
		for(int i=0;i<docs.size();i++) {
			Document doc = (Document)docs.get(i);
			String t = DataDomImpl.getDefaultType(doc);
			DocumentList dl = (DocumentList)pdocs.get(t);
			if (dl!=null)
				dl.remove(doc);
		}
	}

	public static DocumentList getByType(String type) {
		return (DocumentList)pdocs.get(type);
	}
	
	public static ArrayList getAllTypeNames() {
		ArrayList list = new ArrayList();
		Enumeration en = pdocs.elements();
		while (en.hasMoreElements()) {
			DocumentList dl = (DocumentList)en.nextElement();
			list.add(TypeDomImpl.getTypeName(dl.getTypeDocument()));
		}
		return list;
	}
	
	public static ArrayList getAllTypeDocuments() {
		ArrayList list = new ArrayList();
		Enumeration en = pdocs.elements();
		while (en.hasMoreElements()) {
			DocumentList dl = (DocumentList)en.nextElement();
			list.add(dl.getTypeDocument());
		}
		return list;
	}
	
	/**
	 * Concatenates the documents of every type into a new list, in Hashtable order.
	 */
	public static ArrayList getAll() {
	    ArrayList list = new ArrayList();
	    Enumeration en = pdocs.elements();
	    while (en.hasMoreElements()) {
	        DocumentList dl = (DocumentList)en.nextElement();
	        list.addAll(dl.getDocuments());
	    }
	    return list;
	}
	
	/**
	 * Empties each list through the live reference from getDocuments and keeps the registered
	 * types and images.
	 */
	public static void clearAll() {
	    Enumeration en = pdocs.elements();
	    while (en.hasMoreElements()) {
	        DocumentList dl = (DocumentList)en.nextElement();
	        dl.getDocuments().clear();
	    }
	}
	
	public DocumentList()
	{
	    typedoc = null;
	    image = null;
		documents = new ArrayList();
	}
	
	public DocumentList(Document doc, Image img)
	{
	    typedoc = doc;
		image = img;
		documents = new ArrayList();
	}
	
	/**
	 * The same document can be added more than once; remove drops only the first equal entry.
	 */
	public void add(Document doc)
	{
		documents.add(doc);
	}
	
	public void clear() {
	    documents.clear();
	}
	
	public void remove(Document doc)
	{
		documents.remove(doc);
	}

	public ArrayList getDocuments()
	{
		// Returns the internal list itself, so changes made by the caller alter this list.
		return documents;
	}
	
	public Document getTypeDocument()
	{
		return typedoc;
	}

	public Image getImage()
	{
		return image;
	}
	
	public void setImage(Image img)
	{
		// Disposes the previous image first, so this object owns any image it holds.
		if(image!=null && !image.isDisposed()) 
			image.dispose();
		image = img;
	}
	public int getCount()
	{
		return documents.size();
	}
	protected void finalize()
	{
		// Disposes a still-live image when the list is garbage collected.
		if(image!=null && !image.isDisposed()) 
			image.dispose();
	}
}
