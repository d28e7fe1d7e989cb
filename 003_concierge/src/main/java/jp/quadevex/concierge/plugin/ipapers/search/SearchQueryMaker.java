package jp.quadevex.concierge.plugin.ipapers.search;

import jp.quadevex.concierge.plugin.ipapers.search.smart.SmartSearch;

/**
 * Builds the query string of its engine from the search forms: free text, text with a
 * publication date range, journal/volume/first page, or a smart search.
 */
public abstract class SearchQueryMaker extends PaperSearchQuery {

	public SearchQueryMaker(String type) {
		super(type);
	}

	public abstract void makeQuery(String query);

	public abstract void makeQuery(String text, String sYear, String sMonth, String sDay, String eYear, String eMonth, String eDay);

	public abstract void makeQuery(String journal, String volume, String firstpage);

	public abstract void makeQuery(SmartSearch query);

	public abstract void setPublicationType(String ptype);
}
