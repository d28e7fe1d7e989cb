/*
 * Holds one article's bibliographic record as mutable fields, most of them strings that start out
 * empty. An article may carry several IDs: ids maps an ID type to its value, and setID also writes
 * the current id under the current idtype, so setIDType has to be called first. setFlag is the one
 * setter with a side effect: it writes the record to the cache database when the flag changes.
 */
package jp.quadevex.concierge.plugin.ipapers.search;

import java.util.Enumeration;
import java.util.Hashtable;

import jp.quadevex.concierge.plugin.IPapersPlugin;
import jp.quadevex.concierge.plugin.ipapers.PaperInfo;
import jp.quadevex.concierge.plugin.ipapers.search.smart.CacheDB;

public class ArticleInfo implements PaperInfo {
	// 書誌情報
	protected String title = ""; //article
	protected String id = ""; //idのタイプに対応するID
	protected String idtype = ""; 
	protected Hashtable ids = new Hashtable(); // 文献に対するID群
	protected String journal = ""; //article
	protected String volume = ""; //article
	protected String issue = ""; //article
	protected String pages = ""; //article
	protected String abst = ""; //article
	
	protected String year = ""; //article
	protected int count = 0;
	protected String author = ""; //article
	// その他、便利情報
	protected String url = "";

	public  void setAuthor(String a){
		this.author = a;	
	}
	public  void setTitle(String t){
		this.title = t;	
	}
	public  void setJournal(String j){
		this.journal = j;	
	}
	public  void setVolume(String v){
		this.volume = v;	
	}
	public  void setIssue(String i){
		this.issue = i;	
	}
	public  void setPages(String p){
		this.pages = p;	
	}
	public  void setID(String i){
		this.id = i;
		// With idtype still at its default, the id is filed under the key "". A null id throws
		// NullPointerException, since Hashtable accepts no null keys or values.
		ids.put(this.idtype, this.id);
	}
	public void setIDType(String idType) {
		this.idtype = idType;
	}
	public  void setCount(int c){
		this.count = c;	
	}
	public  void setYear(String y){
		this.year =  y;
	}
	public  void setAbstract(String a){
		this.abst =  a;
	}
	public  void setURL(String u){
		this.url = u;	
	}
	//	 filepath
	protected String filepath = "";

	public void setFilepath(String filepath) {
		this.filepath = filepath;
	}
	//	 未読/既読 情報
	protected int flag = ARTICLE_UNREAD;
	public void setFlag(int flag) {
		// Setting the same flag again does nothing, so CacheDB is written only on a real change.
		// The new value replaces the old one and is not combined with it.
		if(this.flag != flag){
			this.flag = flag;
			if (IPapersPlugin.log.isDebugEnabled()) {
				IPapersPlugin.log.debug(new StringBuffer("PubMedInfo: set flag to ")
						.append(flag).toString());
			}
			CacheDB.getInstance().setFlag(this);
		}
	}
	public static final int ARTICLE_UNREAD = 0;
	public static final int ARTICLE_READ = 1;
	public static final int ARTICLE_CONCIERGE = 2;
	public static final int ARTICLE_PDF = 4;

	public String getAuthor() {
		return this.author;
	}
	public String getTitle() {
		return this.title;
	}
	public String getJournal() {
		return this.journal;
	}
	public String getVolume() {
		return this.volume;
	}
	public String getIssue() {
		return this.issue;
	}
	public String getPages() {
		return this.pages;
	}

	public String getID() {
		return this.id;
	}
	
	public int getCount() {
		return this.count;
	}
	public String getYear() {
		return this.year;
	}
	public String getAbstract() {
		return this.abst;
	}
	public String getURL() {
		return this.url;
	}
	public double getScore() {
		return 0;
	}
	public String getFilepath() {
		return filepath;
	}
	public int getFlag() {
		return flag;
	}
	public void classifiedTo(String path) {
	}
	public String getIDType() {
		return idtype;
	}
 	/**
 	 * Fields are joined by colons in a fixed order. For example, an unread record with no file
 	 * gives PubMed:123:Doe A:Title:2001:5:1-9:0:
 	 */
 	public String toString() {
 		return new StringBuffer(String.valueOf(idtype)).append(":").append(id).append(":").append(author).append(":").append(title).append(":").append(year).append(":").append(volume).append(":").append(pages).append(":").append(flag).append(":").append(filepath).toString();
 	}
	public Hashtable getIDs() {
		return ids;
	}
	
	public void putID(String idtype, String id) {
		ids.put(idtype, id);		
	}
	/**
	 * Yields key:=value pairs joined by ", ", e.g. a:=1, b:=2. The order follows the Hashtable's
	 * enumeration, not insertion, and an empty table gives an empty string.
	 */
	public String getFormattedIDs() {
		StringBuffer formattedid= new StringBuffer();
		
		Enumeration enu = ids.keys();
		if(enu.hasMoreElements()){
			String key  = (String)enu.nextElement();
			formattedid.append(key);
			formattedid.append(":=");
			formattedid.append(ids.get(key));
		}
		while(enu.hasMoreElements()){
			String key  = (String)enu.nextElement();
			formattedid.append(", ");
			formattedid.append(key);
			formattedid.append(":=");
			formattedid.append(ids.get(key));
		}
		return formattedid.toString();
	}
}
