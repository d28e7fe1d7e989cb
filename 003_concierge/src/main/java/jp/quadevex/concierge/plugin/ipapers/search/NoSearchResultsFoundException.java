package jp.quadevex.concierge.plugin.ipapers.search;

/** 
 * Exception thrown when no search result is found 
 */

public class NoSearchResultsFoundException extends Exception {
	private static final long serialVersionUID = 2L;

	/**
	 * The message reads "No result is found in " followed by source, for example "PubMed".
	 */
	public NoSearchResultsFoundException(String source){
		super(new StringBuffer("No result is found in ").append(source).toString());
	}
}
