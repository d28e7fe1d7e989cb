package jp.quadevex.concierge.plugin.ipapers;

/**
 * contains methods for query construction for PubMed server.
 * 
 */
public class PubMedQuery {

	/**
	 * create query-statement for the Eutils.
	 * 
	 * @param text
	 *            text query string.
	 * @param sYear
	 *            string of start year
	 * @param sMonth
	 *            string of start month
	 * @param sDay
	 *            string of start day
	 * @param eYear
	 *            string of end year
	 * @param eMonth
	 *            string of end month
	 * @param eDay
	 *            string of end day
	 * @return query-statement
	 */

	public String makeQuery(String text, String sYear, String sMonth,
			String sDay, String eYear, String eMonth, String eDay) {
		StringBuffer query = new StringBuffer();
		query.append(text);
		query.append(" ");
		// Yields a publication-date range such as "cancer 2000/01/01:2005/12/31[DP]". The parts
		// are joined as given, without checks.
		query.append(sYear + "/" + sMonth + "/" + sDay);
		query.append(":");
		query.append(eYear + "/" + eMonth + "/" + eDay);
		query.append("[DP]");
		return query.toString();
	}

	/**
	 * create search string from the text field in the dialog. Journal name,
	 * Volume,FirstPage are used as the text field.
	 * 
	 * @param journal
	 * @param volume
	 * @param firstpage
	 * @return query-statement
	 */
	public String makeQuery(String journal, String volume, String firstpage) {
		// Yields a query such as "Nature[TA] 410[VI] 1[PG]", tagging the journal abbreviation,
		// volume and first page.
		StringBuffer query = new StringBuffer();
		query.append(journal);
		query.append("[TA] ");
		query.append(volume);
		query.append("[VI] ");
		query.append(firstpage);
		query.append("[PG]");
		return query.toString();
	}

}
