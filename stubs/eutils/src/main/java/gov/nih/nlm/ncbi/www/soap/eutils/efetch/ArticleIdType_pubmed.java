// Stand-in for the generated E-utilities SOAP client (called members only); see EUtilsServiceSoapStub.
package gov.nih.nlm.ncbi.www.soap.eutils.efetch;

import static gov.nih.nlm.ncbi.www.soap.eutils.EUtilsServiceSoapStub.*;

import org.w3c.dom.Element;

public class ArticleIdType_pubmed {
	private final Element e;

	public ArticleIdType_pubmed(Element e) {
		this.e = e;
	}

	public String getIdType() {
		return e.getAttribute("IdType");
	}

	public String get_value() {
		return e.getTextContent();
	}
}
