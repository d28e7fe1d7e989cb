/*
 * Holds the bibliographic record of one search result as plain string fields that all start empty,
 * plus a table of identifiers keyed by identifier type. Most setters and getters only store and
 * return values. setID also files the id under the current id type, and setFlag pushes a changed
 * flag to the shared cache database through IPapersPlugin.cache(). Call setIDType before setID so
 * the id lands under the right key.
 */
package jp.quadevex.concierge.plugin.ipapers;

import java.util.Enumeration;
import java.util.Hashtable;

import jp.quadevex.concierge.plugin.IPapersPlugin;

/**
 * ArticleInfo for abstract of concrete web resource searched by IPaperSearch.<br>
 * this class provides bibliographical information of the resource including,
 * {@link #getTitle()}, {@link #getAuthor()}, {@link #getJournal()},
 * {@link #getYear()}, {@link #getVolume()}, {@link #getIssue()},
 * {@link #getPages()}, {@link #getAbstract()}.
 */
public class ArticleInfo {
	protected String title = "";
	protected String id = "";
	protected String idtype = "";
	/**
	 * Maps id type to id: setID adds under the current idtype, putID under any given type, and a
	 * repeated type overwrites the earlier id.
	 */
	protected Hashtable ids = new Hashtable();
	protected String journal = "";
	protected String volume = "";
	protected String issue = "";
	protected String pages = "";
	protected String abst = "";
	protected String year = "";
	protected int count = 0;
	protected String author = "";
	protected String url ="";
	protected String filepath ="";
	/**
	 * Starts at ARTICLE_UNREAD, but setFlag accepts any int.
	 */
	protected int flag = 0;
	public static final int ARTICLE_UNREAD = 0;
	public static final int ARTICLE_READ = 1;
	public static final int ARTICLE_CONCIERGE = 2;
	public static final int ARTICLE_PDF = 4;

	public void setAuthor(String a){
		this.author = a;
	}

	public void setTitle(String t){
		this.title = t;
	}

	public void setJournal(String j){
		this.journal = j;
	}

	public void setVolume(String v){
		this.volume = v;
	}

	public void setIssue(String i){
		this.issue = i;
	}

	public void setPages(String p){
		this.pages = p;
	}

	/**
	 * Uses idtype as it stands at call time: setIDType("pmid") then setID("123") stores pmid→123,
	 * while the reverse order files 123 under the previous type.
	 */
	public void setID(String id){
		this.id = id;
		ids.put(idtype, id);
	}

	public void setIDType(String type){
		this.idtype = type;
	}

	public void setCount(int c){
		this.count = c;
	}
	
	public void setYear(String y){
		this.year = y;
	}
	
	public void setAbstract(String a){
		this.abst = a;
	}

	public void setURL(String url){
		this.url = url;
	}

	public void setFilepath(String f){
		this.filepath = f;
	}

	/**
	 * The database update runs only when the value changes, so setting the same flag again costs
	 * no write; the cache updates the row matching this article's id and idtype.
	 */
	public void setFlag(int flag){
		if(this.flag != flag){
			this.flag = flag;
			if ( IPapersPlugin.log.isDebugEnabled() ) {
				IPapersPlugin.log.debug( "PubMedInfo: set flag to " + flag );
			}
			IPapersPlugin.cache().setFlag(this);
		}
	}
	
	public String getAuthor(){
		return this.author;
	}
	
	public String getTitle(){
		return this.title;
	}
	
	public String getJournal(){
		return this.journal;
	}
	
	public String getVolume(){
		return this.volume;
	}
	
	public String getIssue(){
		return this.issue;
	}
	
	public String getPages(){
		return this.pages;
	}
	
	public String getID(){
		return this.id;
	}

	public int getCount(){
		return this.count;
	}
	
	public String getYear(){
		return this.year;
	}
	
	public String getAbstract(){
		return this.abst;
	}

	public String getURL(){
		return this.url;
	}	

	/**
	 * Fixed at 0.0 in this class.
	 */
	public double getScore(){
		return 0.0;
	}
	
	public String getFilepath(){
		return this.filepath;
	}
	
	public int getFlag(){
		return this.flag;
	}

	public void  classifiedTo(String category){}
	
	public String getIDType(){
		return this.idtype;
	}

	/**
	 * Colon-separated fields in the order idtype, id, author, title, year, volume, pages, flag,
	 * filepath; journal, issue, abstract, URL and count are left out.
	 */
	public String toString(){
		return idtype + ":" + id + ":" + author + ":" + title + ":" + year + ":" + volume + ":" + pages + ":" + flag + ":" + filepath;
	}

	/**
	 * ドキュメントのIDを表す文字列の一覧を返す
	 */
	public Hashtable getIDs(){
		return ids;
	}

	/**
	 * ドキュメントのIDを文字列で設定する
	 */
	public void putID(String idtype, String id){
		ids.put(idtype, id);
	}

	/**
	 * id:=hoghogehuge, id2:=gahahage, id3:=.. というようにIDを一つの文字列にして返す
	 */
	public String getFormattedIDs(){
		StringBuffer formattedid = new StringBuffer();
		Enumeration enu = ids.keys();
		// The first pair has no leading separator and every later one gets ", ", so {pmid=123,
		// doi=x} gives "pmid:=123, doi:=x"; an empty table gives an empty string. Hashtable key
		// order is not fixed, so the order of the pairs can vary.
		if ( enu.hasMoreElements() ){
			String key = (String)enu.nextElement();
			formattedid.append(key);
			formattedid.append(":=");
			formattedid.append( ids.get(key) );
		}
		while ( enu.hasMoreElements() ){
			String key = (String)enu.nextElement();
			formattedid.append(", ");
			formattedid.append(key);
			formattedid.append(":=");
			formattedid.append( ids.get(key) );
		}
		return formattedid.toString();
	}
}
