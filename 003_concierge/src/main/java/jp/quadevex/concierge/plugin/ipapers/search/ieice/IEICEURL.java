package jp.quadevex.concierge.plugin.ipapers.search.ieice;

import jp.quadevex.concierge.plugin.ipapers.URLInfoGetter;

/**
 * A class for the URL of IEICE paper information page.
 * 
 *
 */
public class IEICEURL extends URLInfoGetter {
	
	/**
	 * constructor 
	 */
	public IEICEURL(){
		// Builds the summary page URL with the id appended as given; "lang=J" selects the Japanese
		// page.
		super("ieice");
	}


	/**
	 * @see URLInfoGetter#getURL(String)
	 */
	@Override
	public String getURL(String id) {
		StringBuilder sb = new StringBuilder ("http://search.ieice.org/bin/summary.php?id=");
		sb.append(id);
		sb.append("&lang=J");
		return sb.toString();
	}

}
