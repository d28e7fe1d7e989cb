// Stand-in for the generated E-utilities SOAP client (called members only); see EUtilsServiceSoapStub.
package gov.nih.nlm.ncbi.www.soap.eutils.efetch;

import static gov.nih.nlm.ncbi.www.soap.eutils.EUtilsServiceSoapStub.*;

import org.w3c.dom.Element;

/**
 * Each getter rereads the DOM and returns a fresh wrapper, not a stored bean field.
 */
public class ArticleType {
	private final Element e;

	public ArticleType(Element e) {
		this.e = e;
	}

	public AuthorListType getAuthorList() {
		return child(e, "AuthorList") == null ? null : new AuthorListType(child(e, "AuthorList"));
	}

	public String getArticleTitle() {
		return text(e, "ArticleTitle");
	}

	public JournalType getJournal() {
		return child(e, "Journal") == null ? null : new JournalType(child(e, "Journal"));
	}

	public PaginationType getPagination() {
		return child(e, "Pagination") == null ? null : new PaginationType(child(e, "Pagination"));
	}

	public AbstractType get_abstract() {
		return child(e, "Abstract") == null ? null : new AbstractType(child(e, "Abstract"));
	}
}
