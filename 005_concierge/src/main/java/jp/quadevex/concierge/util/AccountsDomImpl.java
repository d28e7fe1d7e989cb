package jp.quadevex.concierge.util;

import java.util.ArrayList;

import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.framework.Request;
import jp.quadevex.concierge.mdocument.DomImpl;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** 
 * Implementation class of operation Dom about account.xml.
 * 
 */
public class AccountsDomImpl extends DomImpl {
	/**
	 * Collection name sent with every request built in this class, so lookups and updates all
	 * address the same collection.
	 */
	public static final String MappingCollectionName = "account";			// Collection name of mapping
/*----------------------------------*/
/*	Get list of AccountData			*/
/*----------------------------------*/
/**
 * Get account list for all account.
 * 
 *@return					ArrayList which contains key value
 */
public static ArrayList getAllAccountData() {
	ArrayList al = new ArrayList();

	String xpath = "/account";
	// Every lookup in this class sends request code 4 with "/account" and so fetches all accounts.
	// Filtering by attribute happens in the loop, not in the query.
	Request req = new Request(Request.CMD_XPATHQUERY, xpath, MappingCollectionName);
	ArrayList docs =  FrameworkPlugin.getDefault().getDocumentsOfQuery(req);
	// A null query result gives an empty list, never null.
	if (docs!=null) {
		for (int i=0;i<docs.size();i++){
			Document doc = (Document)docs.get(i);
			AccountData ad = new AccountData(doc);
			al.add(ad);
		}
	}
	return al;
}
/**
 * Get account list from specified account type.
 * 
 * @param type 					String, account type for compare
 * @return					ArrayList which contains key value
 */
public static ArrayList getAllAccountByType(String type) {
	ArrayList al = new ArrayList();

	String xpath = "/account";
	Request req = new Request(Request.CMD_XPATHQUERY, xpath, MappingCollectionName);
	ArrayList docs =  FrameworkPlugin.getDefault().getDocumentsOfQuery(req);
	if (docs!=null) {
		for (int i=0;i<docs.size();i++){
			Document doc = (Document)docs.get(i);
			Element root_elem = doc.getDocumentElement();
			String value = root_elem.getAttribute("type");
			// The comparison ignores case. A null type argument matches no account.
			if (value!=null && value.equalsIgnoreCase(type)) {
				AccountData ad = new AccountData(doc);
				al.add(ad);
			}
		}
	}
	return al;
}
/**
 * Get account list from specified account name.
 * 
 * @param name 					String, account name for compare
 * @return					ArrayList which contains key value
 */
public static ArrayList getAllAccountDataByName(String name) {
	ArrayList al = new ArrayList();

	String xpath = "/account";
	Request req = new Request(Request.CMD_XPATHQUERY, xpath, MappingCollectionName);
	ArrayList docs =  FrameworkPlugin.getDefault().getDocumentsOfQuery(req);
	if (docs!=null) {
		for (int i=0;i<docs.size();i++){
			Document doc = (Document)docs.get(i);
			Element root_elem = doc.getDocumentElement();
			String value = root_elem.getAttribute("name");
			// Several accounts may share a name, so every match is collected, not only the first.
			if (value!=null && value.equalsIgnoreCase(name)) {
				AccountData ad = new AccountData(doc);
				al.add(ad);
			}
		}
	}
	return al;
}
/**
 * Get account data from specified account url.
 * 
 * @param url 					String, account url for compare
 * @return 					AccountData entity
 */
public static AccountData getAccountDataByURL(String url) {
	String xpath = "/account";
	Request req = new Request(Request.CMD_XPATHQUERY, xpath, MappingCollectionName);
	ArrayList docs =  FrameworkPlugin.getDefault().getDocumentsOfQuery(req);
	if (docs!=null) {
		for (int i=0;i<docs.size();i++){
			Document doc = (Document)docs.get(i);
			Element root_elem = doc.getDocumentElement();
			String value = root_elem.getAttribute("url");
			// Returns the first match in query order, and later accounts with the same url are
			// never reached. Returns null when nothing matches or the query gives null.
			if (value!=null && value.equalsIgnoreCase(url)) {
				return new AccountData(doc);
			}
		}
	}
	return null;
}
/*----------------------------------*/
/*	Add / Delete / Update list		*/
/*----------------------------------*/
/**
 * Add AccountData list which stored in ArrayList.
 * 
 * @param al 					Arraylist which contains AccountData entities.
 * @param sender				Sender's class instance for notify (_that is_ or this)
 * @return none
 */
public static void addAccountList(ArrayList al,Object sender) {
	// Command codes here are 1 add, 2 delete and 3 update, as listed in the requestAccountList
	// contract.
	requestAccountList(al,1,sender);
}
/***
 * Delete AccountData list which stored in ArrayList.
 * 
 * @param al 					Arraylist which contains AccountData entities.
 * @param sender				Sender's class instance for notify (_that is_ or this)
 * @return none
 */
public static void deleteAccountList(ArrayList al,Object sender) {
	requestAccountList(al,2,sender);
}
/***
 * Update AccountData list which stored in ArrayList.
 * 
 * @param al 					Arraylist which contains AccountData entities.
 * @param sender				Sender's class instance for notify (_that is_ or this)
 * @return none
 */
public static void updateAccountList(ArrayList al,Object sender) {
	requestAccountList(al,3,sender);
}
/***
 * Request AccountData list operation which stored in ArrayList.
 * 
 * @param al 					Arraylist which contains AccountData entities.
 * @param command				command type(ADD,DELETE,UPDATE) of request
 * @param sender 				Sender's class instance for notify (_that is_ or this)
 * @return none
 */
public static void  requestAccountList(ArrayList al,int command,Object sender) {
	// A null or empty list sends nothing and the sender is not notified.
	if (al==null || al.size()<=0)
		return;
	ArrayList reqs = new ArrayList();
	for (int i=0;i<al.size();i++) {
		// Every element must be an AccountData or the cast throws before any request is sent. All
		// requests go out in a single updateDocuments call.
		reqs.add(new Request(command,((AccountData)al.get(i)).getDoc(),MappingCollectionName));
	}
	if (reqs.size()>0)
		FrameworkPlugin.getDefault().updateDocuments(reqs, sender);
	reqs.clear();
	reqs = null;
}
/***
 * Add AccountData operation.
 * 
 * @param ad 					AccountData entity.
 * @param sender				Sender's class instance for notify (_that is_ or this)
 * @return none
 */
public static void  addAccountData(AccountData ad,Object sender) {
	requestAccountData(ad, Request.CMD_ADDDOCUMENT, sender);
}
/***
 * Delete AccountData operation.
 * 
 * @param ad 					AccountData entity.
 * @param sender				Sender's class instance for notify (_that is_ or this)
 * @return none
 */
public static void  deleteAccountData(AccountData ad,Object sender) {
	requestAccountData(ad, Request.CMD_DELDOCUMENT, sender);
}
/***
 * Update AccountData operation.
 * 
 * @param ad 					AccountData entity.
 * @param sender				Sender's class instance for notify (_that is_ or this)
 * @return none
 */
public static void  updateAccountData(AccountData ad,Object sender) {
	requestAccountData(ad, Request.CMD_UPDDOCUMENT, sender);
}
/***
 * Request AccountData operation.
 * 
 * @param ad 					AccountData entity.
 * @param command				command type(ADD,DELETE,UPDATE) of request
 * @param sender 				Sender's class instance for notify (_that is_ or this)
 * @return none
 */
public static void  requestAccountData(AccountData ad,int command,Object sender) {
	if (ad==null)
		return;
	ArrayList reqs = new ArrayList();
	Document doc = ad.getDoc();
	// An entity whose document is null sends nothing.
	if (doc!=null)
		reqs.add(new Request(command,doc,MappingCollectionName));
	if (reqs.size()>0)
		FrameworkPlugin.getDefault().updateDocuments(reqs, sender);
	reqs.clear();
	reqs = null;			
}
}
