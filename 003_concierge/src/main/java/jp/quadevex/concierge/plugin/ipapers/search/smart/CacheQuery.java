/*
 * Query maker for the local cache: each overload except the SearchHistory one leaves the inherited
 * query untouched, and that one stores the history's search time as text.
 */
package jp.quadevex.concierge.plugin.ipapers.search.smart;

import jp.quadevex.concierge.plugin.ipapers.search.SearchQueryMaker;

/**
 * キャッシュを検索するための検索queryクラス.
 */
public class CacheQuery extends SearchQueryMaker {

	/**
	 * コンストラクタ
	 */
	public CacheQuery(){
		super("Cache");
	}

	/**
	 * CacheDB用のクエリを登録する。
	 * 
	 * @param journal
	 * @param volume
	 * @param firstpage
	 */
	 public void makeQuery(String journal, String volume, String firstpage) {
	}

	 public void makeQuery(String query) {
	 }

	 public void makeQuery(String text, String sYear, String sMonth, String sDay, String eYear, String eMonth, String eDay) {
	 	
	 }

	 public void setPublicationType(String ptype) {
	 }
	
	 public void makeQuery(SearchHistory history){
	 	// CacheSearch parses this string with Timestamp.valueOf, so it must be in the form that
	 	// method accepts.
	 	this.query = history.getSearchTime().toString();
	 }
	 
	 public String getQuery() {
	 	return query;
	 }
	 
	 public void makeQuery(SmartSearch smartSearch) {
	 }
}
