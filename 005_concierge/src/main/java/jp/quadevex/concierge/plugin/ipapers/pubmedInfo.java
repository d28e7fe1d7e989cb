/*
 * Article record keyed by a PubMed ID that builds an E-utilities elink address for it and formats
 * an efetch author list.
 */
package jp.quadevex.concierge.plugin.ipapers;

import gov.nih.nlm.ncbi.www.soap.eutils.efetch.AuthorListType;
import gov.nih.nlm.ncbi.www.soap.eutils.efetch.AuthorType_nlmc;

import org.eclipse.core.runtime.CoreException;

public class pubmedInfo extends ArticleInfo {

	private final AuthorListType authors = null;

	public pubmedInfo(String _pmid) throws CoreException {
		id = _pmid;
		idtype = "PubMed";
	}

	public String getAuthorString(AuthorListType authors) {
		// Needs at least one author, because the last entry is appended after the loop without a
		// separator. For example, two authors give 'Last1 I1, Last2 I2'.
		AuthorType_nlmc[] a = authors.getAuthor();
		
		StringBuffer authorString = new StringBuffer();
		int i = 0;
		for (i = 0; i < a.length - 1; i++) {
			authorString.append(a[i].getLastName() + " " + a[i].getInitials());
			authorString.append(", ");
		}
		authorString.append(a[i].getLastName() + " " + a[i].getInitials());
		return authorString.toString();
	}

	public String getAuthorString() {
		// authors is a final field set to null, so this overload always returns an empty string.
		if (authors == null) {
			return "";
		}
		return getAuthorString(authors);
	}

	public String getURL() {
		
		// cmd=prlinks with retmode=ref asks elink to redirect to the provider's full-text page for
		// this PMID.
		return "http://eutils.ncbi.nlm.nih.gov/entrez/eutils/elink.fcgi?dbfrom=pubmed&id="
				+ id + "&retmode=ref&cmd=prlinks";
	}

	public double getScore() {

		return 0;
	}

	public void classifiedTo(String category) {

	}

}
