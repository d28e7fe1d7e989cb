// Stand-in for the generated E-utilities SOAP client (called members only); see EUtilsServiceSoapStub.
package gov.nih.nlm.ncbi.www.soap.eutils.efetch;

import static gov.nih.nlm.ncbi.www.soap.eutils.EUtilsServiceSoapStub.*;

import org.w3c.dom.Element;

public class PubmedArticleSetType {
	private final Element e;

	public PubmedArticleSetType(Element e) {
		this.e = e;
	}

	public PubmedArticleType[] getPubmedArticle() {
		return children(e, "PubmedArticle").stream().map(PubmedArticleType::new).toArray(PubmedArticleType[]::new);
	}
}
