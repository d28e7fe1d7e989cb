// Stand-in for the generated E-utilities SOAP client (called members only); see EUtilsServiceSoapStub.
package gov.nih.nlm.ncbi.www.soap.eutils.efetch;

import static gov.nih.nlm.ncbi.www.soap.eutils.EUtilsServiceSoapStub.*;

import org.w3c.dom.Element;

public class ArticleIdListType {
	private final Element e;

	public ArticleIdListType(Element e) {
		this.e = e;
	}

	public ArticleIdType_pubmed[] getArticleId() {
		return children(e, "ArticleId").stream().map(ArticleIdType_pubmed::new).toArray(ArticleIdType_pubmed[]::new);
	}
}
