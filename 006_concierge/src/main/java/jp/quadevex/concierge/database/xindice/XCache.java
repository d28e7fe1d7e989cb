/*
 * Keeps an in-memory record of documents, each keyed by the document object with a status of
 * unchanged, added, deleted or updated. A delete only marks a document and never removes it from
 * the table. Lookups by XPath or by ID skip deleted entries, and the status lists show a caller
 * which documents changed.
 */
package jp.quadevex.concierge.database.xindice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import jp.quadevex.concierge.mdocument.DomImpl;
import jp.quadevex.concierge.util.TypeDomImpl;

import org.w3c.dom.Document;

/**
 * キャッシュです。
 *  addしたドキュメントは、ドキュメントの内容に依存せず、Hashtableに入れます。
 *  そのときは、追加状態になります。
 * DBから読み込んだ場合もHashtableに入れます。そのときは、起点状態になります。
 * updateしたものは、同じIDのドキュメントに内容を反映し、更新状態にします。
 * deleteしたものも、ドキュメントの内容に依存せず、Hashtableに入れます。
 *  つまり、配列として管理するのではなく、ドキュメントごとの状態のみの管理となります。
 *
 */
public class XCache {
	private static final Byte STATNONE = Byte.valueOf("0");	//　起点
	private static final Byte STATADD = Byte.valueOf("1");	//　追加
	private static final Byte STATDEL = Byte.valueOf("2");	//　削除
	private static final Byte STATUPD = Byte.valueOf("3");	//　更新
	/**
	 * Entries are only ever put, never removed, so the table only grows.
	 */
	private Hashtable<Document, Byte> docstatus;
	
	public XCache()
	{
		docstatus = new Hashtable<Document, Byte>();
	}
	
	//　DBから読み込んだドキュメントを起点状態で登録する。
	public void intialize(ArrayList docs)
	{
		for (int i=0; i<docs.size(); i++)
		{
			docstatus.put((Document)docs.get(i), STATNONE);
		}
	}
	
	public ArrayList<Document> query(String xpath)
	{
		ArrayList<Document> rdocs = new ArrayList<Document>();
		// Every document not marked deleted; a null xpath returns these in table order, without
		// the sort by type.
		ArrayList<Document> alldocs = getDeletedDocuments(true);
		if (xpath == null)	return alldocs;
			
		try
		{
			XPathFactory factory = XPathFactory.newInstance();
		
			XPath xp = factory.newXPath();
			XPathExpression expr = xp.compile(xpath);
			for (int i=0; i<alldocs.size(); i++)
			{
				Document doc = alldocs.get(i);
			
				// A document matches when the expression is true as a boolean, so a path that
				// selects any node in it counts as a match.
				if (((Boolean) expr.evaluate(doc, XPathConstants.BOOLEAN)).booleanValue())
				{
					rdocs.add(doc);
				}
			}
			
			// Sort by type
	        Collections.sort(rdocs, new Comparator() {
		       	public int compare(Object obj1, Object obj2) {
		       		String str1 = TypeDomImpl.getTypeName((Document)obj1);
		       		String str2 = TypeDomImpl.getTypeName((Document)obj2);
	        		return str1.compareToIgnoreCase(str2);
	        	}
	        });			
			
			return rdocs;
		} catch(Exception e) { }
		// A compile or evaluation error ends in an empty list rather than null.
		rdocs.clear();
		return rdocs;
	}

	//　idで見つかればそれを返す。
	//　見つからなければ存在しないのでnullを返す。
	public Document query(long id)
	{
		Document doc;
		long did;
		Enumeration e = docstatus.keys();
		while (e.hasMoreElements())
		{
			doc = (Document)e.nextElement();
			// Deleted entries are skipped, so the ID of a deleted document is reported as absent.
			if (docstatus.get(doc) == STATDEL)	continue;
			did = DomImpl.getID(doc);
			if (did == id)	return doc;
		}
		return null;
	}

	public void add(Document doc)
	{
		// A document already present keeps its status unless it was deleted, in which case it
		// becomes added again.
		if (docstatus.containsKey(doc))
		{
			if (docstatus.get(doc) != STATDEL)	return;
		}
		docstatus.put(doc, STATADD);
	}

	public void update(Document doc)
	{
		long id = DomImpl.getID(doc);
		Document td = query(id);
		// An ID not found among the non-deleted documents leaves the cache unchanged.
		if (td == null)	return;
		// Another instance with the same ID has its contents copied into the cached one, which
		// stays the key and takes the updated status even if it was added.
		if (td.equals(doc) == false)
		{
			DomImpl.copyDocumentContents(doc, td);
		}
		docstatus.put(td, STATUPD);
	}

	public void delete(Document doc)
	{
		// The document is marked deleted even if the table did not hold it before.
		docstatus.put(doc, STATDEL);
	}

	public void resetstatus(Document doc)
	{
		docstatus.put(doc, STATNONE);
	}

	private ArrayList<Document> getDocumentsInStatus(Byte status, boolean not)
	{
		ArrayList<Document> list = new ArrayList<Document>();
		Document doc;
		Enumeration e = docstatus.keys();
		Byte stat;
		while (e.hasMoreElements())
		{
			doc = (Document)e.nextElement();
			stat = docstatus.get(doc);
			// With not false this keeps documents in the given status, with not true every other
			// one; for example getDeletedDocuments(true) returns the unchanged, added and updated
			// documents.
			if ((stat == status && not == false) || (stat != status && not == true))
			{
				list.add(doc);
			}
		}
		return list;
	}
	
	public ArrayList<Document> getAddedDocuments(boolean not) { return getDocumentsInStatus(STATADD, not); }
	public ArrayList<Document> getUpdatedDocuments(boolean not) { return getDocumentsInStatus(STATUPD, not); }
	public ArrayList<Document> getDeletedDocuments(boolean not) { return getDocumentsInStatus(STATDEL, not); }
}
