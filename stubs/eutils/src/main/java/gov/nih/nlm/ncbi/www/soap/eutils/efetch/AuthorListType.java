// Stand-in for the generated E-utilities SOAP client (called members only); see EUtilsServiceSoapStub.
package gov.nih.nlm.ncbi.www.soap.eutils.efetch;

import static gov.nih.nlm.ncbi.www.soap.eutils.EUtilsServiceSoapStub.*;

import org.w3c.dom.Element;

public class AuthorListType {
	private final Element e;

	public AuthorListType(Element e) {
		this.e = e;
	}

	public AuthorType_nlmc[] getAuthor() {
		return children(e, "Author").stream().map(AuthorType_nlmc::new).toArray(AuthorType_nlmc[]::new);
	}
}
