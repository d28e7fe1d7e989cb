/*
 * Talks to the PubMed E-utilities SOAP service to search for articles, fetch article details and
 * look up journal titles, and uses a cache reached through IPapersPlugin.cache(). search() builds
 * a query narrowed by the language preferences, runs eSearch and records the time. fetchInfo()
 * then serves each ID from the cache or, on a miss, runs eFetch, fills a pubmedInfo and stores it
 * in the cache stamped with that search time. The last search result and time are instance state
 * that cancel() clears, so a search should come before fetches whose cache entries need a time
 * stamp.
 */
package jp.quadevex.concierge.plugin.ipapers;

import gov.nih.nlm.ncbi.www.soap.eutils.EUtilsServiceLocator;
import gov.nih.nlm.ncbi.www.soap.eutils.EUtilsServiceSoap;
import gov.nih.nlm.ncbi.www.soap.eutils.efetch.ArticleIdType_pubmed;
import gov.nih.nlm.ncbi.www.soap.eutils.efetch.AuthorListType;
import gov.nih.nlm.ncbi.www.soap.eutils.efetch.AuthorType_nlmc;
import gov.nih.nlm.ncbi.www.soap.eutils.efetch.EFetchRequest;
import gov.nih.nlm.ncbi.www.soap.eutils.efetch.EFetchResult;
import gov.nih.nlm.ncbi.www.soap.eutils.efetch.MedlineCitationType;
import gov.nih.nlm.ncbi.www.soap.eutils.esearch.ESearchRequest;
import gov.nih.nlm.ncbi.www.soap.eutils.esearch.ESearchResult;
import gov.nih.nlm.ncbi.www.soap.eutils.esummary.ESummaryRequest;
import gov.nih.nlm.ncbi.www.soap.eutils.esummary.ESummaryResult;

import java.net.URLEncoder;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.rpc.ServiceException;

import jp.quadevex.concierge.plugin.IPapersPlugin;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * core communication class to PubMed server
 * 
 */
public class PubMedCore {
	/**
	 * Time taken just after the last eSearch result arrived; fetchInfoFromPubMed() stores it with
	 * each cached article, and it is null before any search and after cancel().
	 */
	private Timestamp searchTime = null;

	private ESearchResult searchResult = null;

	/**
	 * Return codes of fetchInfo() telling whether the article data came from the cache or from the
	 * server.
	 */
	public static final int FROM_CACHE = 0;

	public static final int FROM_PUBMED = 1;

	/**
	 * get the time stamp issued at last search
	 * 
	 * @return Timestamp time stamp issued at last search
	 */
	public Timestamp getSearchTime() {
		return searchTime;
	}

	/**
	 * search query against PubMed server.
	 * 
	 * @param query
	 *            search query
	 * @return search result
	 * @throws Exception
	 */
	public ArrayList search(String query) throws Exception {
		try {
			EUtilsServiceLocator service = new EUtilsServiceLocator();
			EUtilsServiceSoap utils = service.geteUtilsServiceSoap();
			IPreferenceStore store = IPapersPlugin.getDefault()
					.getPreferenceStore();
			ESearchRequest parameters = new ESearchRequest();

			StringBuffer searchquery = new StringBuffer(query);

			// The language clause is built as " AND (" followed by " OR X[language]" for each
			// selected language and a closing parenthesis; the stray leading OR and an empty
			// clause are removed below.
			searchquery.append(" AND (");

			if (store.getBoolean("English")) {
				searchquery.append(" OR English[language]");
			}
			if (store.getBoolean("French")) {
				searchquery.append(" OR French[language]");
			}
			if (store.getBoolean("German")) {
				searchquery.append(" OR German[language]");
			}
			if (store.getBoolean("Italian")) {
				searchquery.append(" OR Italian[language]");
			}
			if (store.getBoolean("Japanese")) {
				searchquery.append(" OR Japanese[language]");
			}
			if (store.getBoolean("Russian")) {
				searchquery.append(" OR Russian[language]");
			}
			if (store.getBoolean("Spanish")) {
				searchquery.append(" OR Spanish[language]");
			}

			searchquery.append(")");

			// drop the clause entirely when no language is selected
			if (searchquery.toString().endsWith(" AND ()")) {
				// Example: query "cancer" with no language selected becomes "cancer AND ()" and is
				// cut back to "cancer".
				searchquery.setLength(searchquery.length() - " AND ()".length());
			}

			// drop the leading " OR" inside the language clause
			Pattern pattern = Pattern.compile(" AND [(] OR");

			Matcher matcher = pattern.matcher(searchquery.toString());

			// Example: with English and French selected, "cancer AND ( OR English[language] OR
			// French[language])" becomes "cancer AND ( English[language] OR French[language])";
			// only the first match is replaced.
			query = matcher.replaceFirst(" AND (");

			if (IPapersPlugin.log.isDebugEnabled())
				IPapersPlugin.log.debug(query);

			parameters.setDb("pubmed");
			// The term is URL-encoded as UTF-8 before it is sent, and the retrieval limit is
			// passed as the stored string.
			parameters.setTerm(URLEncoder.encode(query, "UTF-8"));
			parameters.setRetMax(store
					.getString("maximul retrieved"));
			// searchResult keeps the raw response until the next search or cancel().
			searchResult = utils.run_eSearch(parameters);

			// get the time stamp just after get the search result
			Date date = new Date();
			searchTime = new Timestamp(date.getTime());

			// The returned IDs are copied into a list in server order; when the ID list holds no
			// array, null is returned rather than an empty list, so callers must check for null.
			if (searchResult.getIdList().getId() != null) {
				ArrayList result = new ArrayList();
				for (int i = 0; i < searchResult.getIdList().getId().length; i++) {
					result.add(searchResult.getIdList().getId()[i]);
				}
				return result;
			} else {
				if (IPapersPlugin.log.isInfoEnabled())
					IPapersPlugin.log.info("no result is found");
				return null;
			}
		} catch (RemoteException e) {
			// SOAP and service-locator failures are logged and rethrown unchanged; any other
			// exception propagates without being logged here.
			IPapersPlugin.log.error(e.getMessage());
			throw e;
		} catch (ServiceException e) {
			IPapersPlugin.log.error(e.getMessage());
			throw e;
		}
	}

	/**
	 * store or fetch articles data
	 * 
	 * @param pmid
	 *            PubMed ID
	 * @throws Exception
	 *             error
	 */
	public pubmedInfo storeFechingArticlesTo(Object pmid) throws Exception {
		// The argument must be a String or the cast throws ClassCastException; fetchInfo() fills
		// the new object from the cache or from PubMed.
		pubmedInfo info = new pubmedInfo((String) pmid);
		fetchInfo(info);
		return info;
	}

	/**
	 * fetch information of article from PubMed server.
	 * 
	 * @param info
	 *            stored fetched information
	 * @throws CoreException
	 *             no article is read (a network error, an unknown ID, an empty article set)
	 */
	private void fetchInfoFromPubMed(pubmedInfo info) throws CoreException {

		if (IPapersPlugin.log.isInfoEnabled())
			IPapersPlugin.log.debug("fetch from PubMed");

		MedlineCitationType articleInfo = null;
		try {

			EUtilsServiceLocator service = new EUtilsServiceLocator();
			EUtilsServiceSoap utils = service.geteUtilsServiceSoap();
			EFetchRequest parameters = new EFetchRequest();

			parameters.setDb("pubmed");
			parameters.setId(info.getID());

			// Only the first article of the returned set is read, since a single ID is requested.
			EFetchResult res = utils.run_eFetch(parameters);
			articleInfo = res.getPubmedArticleSet()
					.getPubmedArticle()[0].getMedlineCitation();

			// Each optional field is copied only when the record has it, so absent fields keep
			// whatever the new pubmedInfo holds.
			if (articleInfo.getArticle().getAuthorList() != null)
				info.setAuthor(getAuthorString(articleInfo.getArticle()
						.getAuthorList()));

			if (articleInfo.getArticle().getArticleTitle() != null)
				info.setTitle(articleInfo.getArticle().getArticleTitle());

			if (articleInfo.getMedlineJournalInfo().getMedlineTA() != null)
				info.setJournal(articleInfo.getMedlineJournalInfo()
						.getMedlineTA());

			if (articleInfo.getArticle().getJournal().getJournalIssue()
					.getVolume() != null)
				info.setVolume(articleInfo.getArticle().getJournal()
						.getJournalIssue().getVolume());

			if (articleInfo.getArticle().getJournal().getJournalIssue()
					.getPubDate().getYear() != null)
				info.setYear(articleInfo.getArticle().getJournal()
						.getJournalIssue().getPubDate().getYear());

			if (articleInfo.getArticle().getJournal().getJournalIssue()
					.getIssue() != null)
				info.setIssue(articleInfo.getArticle().getJournal()
						.getJournalIssue().getIssue());

			if (articleInfo.getArticle().getPagination().getMedlinePgn() != null)
				info.setPages(articleInfo.getArticle().getPagination()
						.getMedlinePgn());

			ArticleIdType_pubmed[] idlist = res.getPubmedArticleSet()
					.getPubmedArticle()[0].getPubmedData().getArticleIdList()
					.getArticleId();

			// Each article identifier is stored under the text form of its ID type.
			for (int i = 0; i < idlist.length; i++) {
				info.putID(idlist[i].getIdType().toString(), idlist[i]
						.get_value());
			}

			// A freshly fetched article starts with count 1 and flag 0; on later cache hits
			// fetchInfo() calls the cache's incrementCount().
			info.setCount(1);
			info.setFlag(0);

			if (articleInfo.getArticle().get_abstract() != null
					&& articleInfo.getArticle().get_abstract()
							.getAbstractText() != null) {
				info.setAbstract(articleInfo.getArticle().get_abstract()
						.getAbstractText());
			}

			// An error above is logged and nothing is cached. The caller gets an exception when no
			// article was read.
			IPapersPlugin.cache().storeInfoToCache(info, searchTime);

		} catch (Exception e) {
			IPapersPlugin.log.error(e.getMessage());
			// If the failure came after the citation was read, the exception is swallowed: info
			// keeps the fields set so far and fetchInfo() still returns FROM_PUBMED.
			if (articleInfo == null) {
				throw new CoreException(new Status(IStatus.ERROR, IPapersPlugin.class.getName(), IStatus.ERROR, "could not fetch " + info.getID(), e));
			}
		}
	}

	/**
	 * fetch information of article from the internal table and load into
	 * cache if necessary.
	 * 
	 * @param info
	 *            stored fetched information
	 */
	public int fetchInfo(pubmedInfo info) throws CoreException {
		// The cache is consulted first; a positive searchCount counts as a hit, which bumps the
		// stored count and loads the fields into info without a network call.
		int searchCount = IPapersPlugin.cache().searchCount(info);
		// found the PMID in the cache
		if (searchCount > 0) {
			IPapersPlugin.cache().incrementCount(info);
			IPapersPlugin.cache().fetchInfoFromCache(info);
			return FROM_CACHE;
		}
		// communicate to PubMed server and get article reference
		fetchInfoFromPubMed(info);
		return FROM_PUBMED;
	}

	/**
	 * cancel the current search by resetting the search result and time stamp
	 * data.
	 */
	public void cancel() {
		// After this, articles fetched before the next search() are handed to the cache with a
		// null time stamp.
		searchResult = null;
		searchTime = null;
	}

	public String getAuthorString(AuthorListType authors) {
		AuthorType_nlmc[] authorArray = authors.getAuthor();
		StringBuffer authorString = new StringBuffer();
		// An empty author array gives an empty string; otherwise names are joined as "LastName
		// Initials" with ", " between them, e.g. Smith J and Doe A give "Smith J, Doe A".
		if (authorArray.length == 0) {
			return authorString.toString();
		}
		int i = 0;
		for (i = 0; i < authorArray.length - 1; i++) {
			authorString.append(authorArray[i].getLastName() + ' '
					+ authorArray[i].getInitials());
			authorString.append(", ");
		}
		// After the loop i is the last index, so the final author is appended without a trailing
		// separator.
		authorString.append(authorArray[i].getLastName() + ' '
				+ authorArray[i].getInitials());

		return authorString.toString();
	}

	public String titleOfTitleAbbreviation(String TA) {
		String title = null;
		try {
			EUtilsServiceLocator service = new EUtilsServiceLocator();
			EUtilsServiceSoap utils = service.geteUtilsServiceSoap();
			ESearchRequest parameters = new ESearchRequest();
			ESearchResult searchRes = null;

			// Looks up the abbreviation as a [TA] term in the Journals database, then asks
			// eSummary for the first matching journal.
			parameters.setDb("Journals");
			parameters.setTerm(URLEncoder.encode(TA + "[TA]", "UTF-8"));

			searchRes = utils.run_eSearch(parameters);

			// When no journal matches or no summary comes back, the abbreviation itself is
			// returned.
			if (searchRes.getIdList() != null
					&& searchRes.getIdList().getId() != null
					&& searchRes.getIdList().getId().length > 0) {

				ESummaryRequest params = new ESummaryRequest();
				ESummaryResult res = null;

				params.setDb("journals");
				params
						.setId(searchRes.getIdList().getId()[0]);

				res = utils.run_eSummary(params);

				if (res.getDocSum() != null && res.getDocSum().length > 0) {
					// The title is taken from the first item of the first summary and then reduced
					// to its first run of word characters and spaces, e.g. "Nature medicine."
					// gives "Nature medicine".
					title = res.getDocSum()[0].getItem()[0].get_any()[0]
							.getValue();
					if (IPapersPlugin.log.isDebugEnabled())
						IPapersPlugin.log.debug(title);
					Pattern pattern = Pattern.compile("([\\w ]+)");

					Matcher m = pattern.matcher(title);

					m.find();
					title = m.group(0);
				} else
					title = TA;
			} else
				title = TA;
		} catch (Exception e) {
			// On any failure the error is logged and title is returned as it stood, which is null
			// if nothing was read yet.
			IPapersPlugin.log.error(e.getMessage());
		}
		return title;
	}

	public ArrayList getArticles(SearchHistory history) {
		// Listing articles for a history entry is left entirely to the cache; no server call is
		// made here.
		return IPapersPlugin.cache().getArticles(history);
	}
}
