// Stand-in for the generated E-utilities SOAP client (called members only); see EUtilsServiceSoapStub.
package gov.nih.nlm.ncbi.www.soap.eutils.efetch;

import static gov.nih.nlm.ncbi.www.soap.eutils.EUtilsServiceSoapStub.*;

import org.w3c.dom.Element;

/**
 * Each call builds a new wrapper, not a stored field.
 */
public class MedlineCitationType {
	private final Element e;

	public MedlineCitationType(Element e) {
		this.e = e;
	}

	public ArticleType getArticle() {
		return child(e, "Article") == null ? null : new ArticleType(child(e, "Article"));
	}

	public MedlineJournalInfoType getMedlineJournalInfo() {
		return child(e, "MedlineJournalInfo") == null ? null : new MedlineJournalInfoType(child(e, "MedlineJournalInfo"));
	}
}
