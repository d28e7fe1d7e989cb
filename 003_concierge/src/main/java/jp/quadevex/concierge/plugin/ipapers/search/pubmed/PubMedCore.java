/*
 * Queries the NCBI E-utilities SOAP service. search turns a user query plus the language
 * preferences into a PubMed eSearch and returns the matching IDs. fetchInfo runs eFetch for one
 * record's ID and copies the citation fields into that record. titleOfTitleAbbreviation maps a
 * journal abbreviation to a journal title through a Journals search followed by eSummary. Each
 * call opens its own service stub, so the only state kept between calls is the last eSearch
 * result, which cancel clears.
 */
package jp.quadevex.concierge.plugin.ipapers.search.pubmed;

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
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.rpc.ServiceException;

import jp.quadevex.concierge.plugin.IPapersPlugin;
import jp.quadevex.concierge.plugin.ipapers.Paper;
import jp.quadevex.concierge.plugin.ipapers.search.NoSearchResultsFoundException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.preference.IPreferenceStore;

/** 
 * PubMed に検索をかけるクラス. 
 * 
 * @see jp.quadevex.concierge.plugin.ipapers.search.pubmed.PubMedCoreAdapter PubMedCoreAdapter 
 */
public class PubMedCore {
	public static final String IDTYPE = "PubMed";
	private ESearchResult searchResult = null;
	
	public ArrayList search(String query) throws Exception {
		try {
			final EUtilsServiceLocator service = new EUtilsServiceLocator();
			EUtilsServiceSoap utils = service.geteUtilsServiceSoap();
			final IPreferenceStore store = IPapersPlugin.getDefault().getPreferenceStore();
			ESearchRequest parameters = new ESearchRequest();
			StringBuffer searchquery = new StringBuffer(query);
			// Each checked language adds " OR X[language]" inside the parentheses. Example: query
			// p53 with English and Japanese on gives p53 AND ( OR English[language] OR
			// Japanese[language]), which the replacement below turns into p53 AND (
			// English[language] OR Japanese[language]).
			searchquery.append(" AND (");
			if(store.getBoolean("English")){
				searchquery.append(" OR English[language]");
			}
			if(store.getBoolean("French")){
				searchquery.append(" OR French[language]");
			}
			if(store.getBoolean("German")){
				searchquery.append(" OR German[language]");
			}
			if(store.getBoolean("Italian")){
				searchquery.append(" OR Italian[language]");
			}
			if(store.getBoolean("Japanese")){
				searchquery.append(" OR Japanese[language]");
			}
			if(store.getBoolean("Russian")){
				searchquery.append(" OR Russian[language]");
			}
			if(store.getBoolean("Spanish")){
				searchquery.append(" OR Spanish[language]");
			}
			searchquery.append(")");
			// drop the leading " OR" right after the opening parenthesis
			Pattern pattern = Pattern.compile(" AND [(] OR");
			Matcher match = pattern.matcher(searchquery.toString());
			// With no language checked, the buffer ends in " AND ()", so query keeps the user's
			// text as it was and no language filter is sent.
			if (!searchquery.toString().endsWith(" AND ()")) {
				query = match.replaceFirst(" AND (");
			}
			

			if (IPapersPlugin.log.isDebugEnabled()) {
				IPapersPlugin.log.debug(query);
			}
			parameters.setDb("pubmed");
			// The term is URL-encoded as UTF-8 before it goes into the SOAP request. retMax is the
			// text stored by the preference page's item-count field, passed as is.
			parameters.setTerm(URLEncoder.encode(query,"UTF-8"));
			parameters.setRetMax(store.getString("maximul retrieved"));
			searchResult = utils.run_eSearch(parameters);
		
			// A null ID array is read as no hits. Otherwise the IDs are copied in the order
			// eSearch returned them, so an empty array gives an empty list.
			if (searchResult.getIdList().getId() == null ) {
				throw new NoSearchResultsFoundException("PubMed");
			} else {
					final ArrayList result = new ArrayList();
					for (int i=0;i<searchResult.getIdList().getId().length;i++) {
						result.add(searchResult.getIdList().getId()[i]);
					}
					return result;
				}
		} catch (RemoteException e) {
			IPapersPlugin.log.error(e.getMessage());
			throw e;
		} catch (ServiceException e) {
			IPapersPlugin.log.error(e.getMessage());
			throw e;
		} 
	}
	/**
	 * A fetch that reads no article (a network error, an unknown ID, an empty article set) throws
	 * a CoreException. A later failure is only logged, so info keeps whatever fields were set
	 * before the error.
	 */
	public void fetchInfo(pubmedInfo info) throws CoreException {
		if (IPapersPlugin.log.isInfoEnabled()) {
			IPapersPlugin.log.debug("fetch from PubMed");
		}
		MedlineCitationType articleInfo = null;
		try {
			final EUtilsServiceLocator service = new EUtilsServiceLocator();
			EUtilsServiceSoap utils = service.geteUtilsServiceSoap();
			EFetchRequest parameters = new EFetchRequest();
			parameters.setDb("pubmed");
			parameters.setId(info.getID());
		
			EFetchResult res = utils.run_eFetch(parameters);
			// Only the first article of the set is used. Each field is copied only when the
			// service returned it, so absent fields keep info's earlier values.
			articleInfo = res.getPubmedArticleSet().getPubmedArticle()[0].getMedlineCitation();
			if (articleInfo.getArticle().getAuthorList() != null) {
				info.setAuthor(getAuthorString(articleInfo.getArticle().getAuthorList()));
			}
			if (articleInfo.getArticle().getArticleTitle() != null) {
				info.setTitle(articleInfo.getArticle().getArticleTitle());
			}
			if (articleInfo.getMedlineJournalInfo().getMedlineTA() != null) {
				info.setJournal(articleInfo.getMedlineJournalInfo().getMedlineTA());
			}
			if (articleInfo.getArticle().getJournal().getJournalIssue().getVolume() != null) {
				info.setVolume(articleInfo.getArticle().getJournal().getJournalIssue().getVolume());
			}
			if (articleInfo.getArticle().getJournal().getJournalIssue().getPubDate().getYear() != null) {
				info.setYear(articleInfo.getArticle().getJournal().getJournalIssue().getPubDate().getYear());
			}
			if (articleInfo.getArticle().getJournal().getJournalIssue().getIssue() != null) {
				info.setIssue(articleInfo.getArticle().getJournal().getJournalIssue().getIssue());
			}
			if (articleInfo.getArticle().getPagination().getMedlinePgn() != null) {
				info.setPages(articleInfo.getArticle().getPagination().getMedlinePgn());
			}
			
			// Every article ID in the record is added to info under the string form of its ID
			// type.
			final ArticleIdType_pubmed[] idlist = res.getPubmedArticleSet().getPubmedArticle()[0].getPubmedData().getArticleIdList().getArticleId();
			for (int i=0; i<idlist.length; i++) {
				info.putID(idlist[i].getIdType().toString(), idlist[i].get_value());
			}
			// These run only after the citation fields are copied, so an earlier failure skips
			// them as well as the abstract.
			info.setCount(1);
			info.setFlag(Paper.ARTICLE_UNREAD);
			if (articleInfo.getArticle().get_abstract() != null
					&& articleInfo.getArticle().get_abstract().getAbstractText() != null) {
				info.setAbstract(articleInfo.getArticle().get_abstract().getAbstractText());
			}
		} catch (Exception e) {
			IPapersPlugin.log.error(e.getMessage());
			if (articleInfo == null) {
				throw new CoreException(new Status(IStatus.ERROR, IPapersPlugin.class.getName(), IStatus.ERROR, "could not fetch " + info.getID(), e));
			}
		}
	}

	public void cancel() {
		this.searchResult = null;
	}
	
	/**
	 * Formats each author as last name, space, initials, with ", " between them, e.g. Doe A, Roe
	 * BC. At least one author is needed: with none, the final append indexes element 0 and throws.
	 * A null name part prints as "null".
	 */
	public String getAuthorString(AuthorListType authors) {
		final AuthorType_nlmc[] authorArray = authors.getAuthor();
		final StringBuffer authorString = new StringBuffer();
		int i=0;
		for (i=0; i<authorArray.length-1; i++) {
			authorString.append(new StringBuffer(String.valueOf(authorArray[i].getLastName())).append(" ").append(authorArray[i].getInitials()).toString());
			authorString.append(", ");
		}
		authorString.append(new StringBuffer(String.valueOf(authorArray[i].getLastName())).append(" ").append(authorArray[i].getInitials()).toString());
		
		return authorString.toString();
	}
	
	/**
	 * Falls back to the abbreviation itself when the Journals search or the summary finds nothing.
	 * Returns null when an exception comes before any title is set.
	 */
	public String titleOfTitleAbbreviation(String TA) {
		String title = null;
		try {
			final EUtilsServiceLocator service = new EUtilsServiceLocator();
			EUtilsServiceSoap utils = service.geteUtilsServiceSoap();
			ESearchRequest parameters = new ESearchRequest();
			parameters.setDb("Journals");
			parameters.setTerm(URLEncoder.encode((new StringBuffer(String.valueOf(TA)).append("[TA]").toString()), "UTF-8"));
			ESearchResult searchRes = utils.run_eSearch(parameters);
			if (searchRes.getIdList() != null) {
				if (searchRes.getIdList().getId() != null && searchRes.getIdList().getId().length > 0) {
					ESummaryRequest params = new ESummaryRequest();
					params.setDb("journals");
					params.setId(searchRes.getIdList().getId()[0]);
					ESummaryResult res = utils.run_eSummary(params);
					if (res.getDocSum() != null && res.getDocSum().length > 0) {
						title = res.getDocSum()[0].getItem()[0].get_any()[0].getValue();
						if (IPapersPlugin.log.isDebugEnabled()) {
							IPapersPlugin.log.debug(title);
						}
						// Keeps the first run of word characters and spaces, e.g. "Journal of X.
						// Ser" gives "Journal of X". If nothing matches, group throws
						// IllegalStateException, which is caught below and leaves title as the
						// full summary value.
						Pattern pattern = Pattern.compile("([\\w ]+)");
						Matcher m = pattern.matcher(title);
						m.find();
						title = m.group(0);
					} else {
						title = TA;
					}
				} else {
					title = TA;
				}
			} else {
				title = TA;
			}
		} catch (Exception e) {
			IPapersPlugin.log.error(e.getMessage());
		}
		return title;
	}

}
