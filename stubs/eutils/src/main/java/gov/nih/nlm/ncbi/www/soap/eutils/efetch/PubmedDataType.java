// Stand-in for the generated E-utilities SOAP client (called members only); see EUtilsServiceSoapStub.
package gov.nih.nlm.ncbi.www.soap.eutils.efetch;

import static gov.nih.nlm.ncbi.www.soap.eutils.EUtilsServiceSoapStub.*;

import org.w3c.dom.Element;

public class PubmedDataType {
	private final Element e;

	public PubmedDataType(Element e) {
		this.e = e;
	}

	public ArticleIdListType getArticleIdList() {
		return child(e, "ArticleIdList") == null ? null : new ArticleIdListType(child(e, "ArticleIdList"));
	}
}
