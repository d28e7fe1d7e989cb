/*
 * Builds PubMed search strings and stores them in the inherited query field. Each overload handles
 * one kind of input: free text, text plus a publication date range, a journal/volume/first-page
 * citation, or a SmartSearch of field-tagged conditions. The publication type from
 * setPublicationType is appended only to the free-text and date-range results, so it must be set
 * before those calls. The SmartSearch form always ends with an entry-date range that runs from the
 * search's stored time to now.
 */
package jp.quadevex.concierge.plugin.ipapers.search.pubmed;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import jp.quadevex.concierge.plugin.IPapersPlugin;
import jp.quadevex.concierge.plugin.ipapers.search.SearchQueryMaker;
import jp.quadevex.concierge.plugin.ipapers.search.smart.SmartSearch;

/**
 * PubMed用の検索Queryを実装するクラス.
 */
public class PubMedQuery extends SearchQueryMaker {
	/**
	 * Appended directly after the query text with no separator, so the caller supplies any leading
	 * space or operator; the empty default adds nothing.
	 */
	private String publicationType = "";

	/**
	 * コンストラクタ
	 */
	public PubMedQuery(){
		super("PubMed");
	}

	/**
	 * PubMed用のクエリを登録する.
	 * 
	 * @param query　検索クエリ．
	 */
	public void makeQuery(String query) {
		this.query = query + publicationType;
	}

	/**
	 * 年-月-日を指定した場合のクエリ
	 */
	public void makeQuery(String text, String sYear, String sMonth, String sDay, String eYear, String eMonth, String eDay) {
		// For ("cancer","2000","01","01","2005","12","31") with no publication type this yields
		// "cancer 2000/01/01:2005/12/31[DP]"; the date parts are joined as given, without padding
		// or checks.
		StringBuffer query = new StringBuffer();

		query.append(text);
		query.append(" ");
		query.append(sYear+"/"+sMonth+"/"+sDay);
		query.append(":");
		query.append(eYear+"/"+eMonth+"/"+eDay);
		query.append("[DP]"); // Date-Publication

		this.query = query.toString() + publicationType;
	}

	/**
	 * 複数の情報からPubMed用のクエリを登録する.
	 * 
	 * @param journal
	 * @param volume
	 * @param firstpage
	 */

	public void makeQuery(String journal, String volume, String firstpage) {
		StringBuffer query = new StringBuffer();

		query.append(journal);
		query.append("[TA] ");
		query.append(volume);
		query.append("[VI] ");
		query.append(firstpage);
		query.append("[PG]");

		// Unlike the other text overloads, this one leaves out publicationType.
		this.query = query.toString();
	}

	/**
	 * 出版物形式を設定する．
	 */
	public void setPublicationType(String ptype) {
		this.publicationType = ptype;
	}


	/**
	 * スマートサーチ用クエリ生成
	 */
	public void makeQuery(SmartSearch query){

		StringBuffer s = new StringBuffer();
		Date now = new Date();
		Date time = new Date(query.getSearchTime().getTime());
		DateFormat df = new SimpleDateFormat("yyyy/MM/dd");
		

		ArrayList queries = query.getQuery();
		for (int i=0; i<queries.size(); i++) {
			SmartSearch.SmartQueryItem item = (SmartSearch.SmartQueryItem) queries.get(i);
			// An item is used only when target, keyword and parameter are all non-null, non-empty
			// and not the text "null" in any letter case; a target not matched below still passes
			// and adds an empty "() ".
			if((item.target != null) && (item.keyword != null) && (item.parameter != null) && !(item.target.equalsIgnoreCase("null")) && !(item.keyword.equalsIgnoreCase("null")) && !(item.parameter.equalsIgnoreCase("null")) && !(item.target.equals("")) && !(item.keyword.equals("")) && !(item.parameter.equals(""))) {
				s.append("(");
				if (item.target.equals("Author")) {
					// Only the parameter "Exclude" puts NOT before the term; the Year branch has
					// no exclusion.
					if (item.parameter.equals("Exclude")) { s.append("NOT "); }
					s.append(item.keyword);
					s.append("[au]");
				} else if (item.target.equals("Title")) {
					if (item.parameter.equals("Exclude")) { s.append("NOT "); }
					s.append(item.keyword);
					s.append("[ti]");
				} else if (item.target.equals("Journal")) {
					if (item.parameter.equals("Exclude")) { s.append("NOT "); }
					s.append(item.keyword);
					s.append("[ta]");
				} else if (item.target.equals("Keyword")) {
					if (item.parameter.equals("Exclude")) { s.append("NOT "); }
					s.append(item.keyword);
					s.append("[tw]");
				} else if (item.target.equals("Year")) {
					// "Larger than" gives keyword up to today's date, "Smaller than" gives "1700:keyword",
					// and any other parameter gives keyword up to today's date.
					if (item.parameter.equals("Larger than")) { s.append(item.keyword + ":" + df.format(now)); }
					else if (item.parameter.equals("Smaller than")) { s.append("1700:" + item.keyword); }
					else { s.append(item.keyword + ":" + df.format(now)); }
					s.append("[dp]");
				} else if (item.target.equals("Publication Type")) {
					if (item.parameter.equals("Exclude")) { s.append("NOT "); }
					s.append(item.keyword);
					s.append("[pt]");
				}
				// Each accepted term is wrapped in parentheses and followed by one space, so terms
				// are separated only by spaces.
				s.append(")");
				s.append(" ");
			}
		}

		// PubMed用edatクエリ
		if (s.length() > 0) { s.append(" AND "); }
		s.append(df.format(time));
		s.append(":");
		s.append(df.format(now));
		s.append("[edat]");

		if (IPapersPlugin.log.isDebugEnabled()) {
			IPapersPlugin.log.debug(s.toString());
		}

		this.query = s.toString();
	}

}
