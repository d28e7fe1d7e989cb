// Stand-in for the generated E-utilities SOAP client (called members only); see EUtilsServiceSoapStub.
package gov.nih.nlm.ncbi.www.soap.eutils.efetch;

import static gov.nih.nlm.ncbi.www.soap.eutils.EUtilsServiceSoapStub.*;

import org.w3c.dom.Element;

public class AuthorType_nlmc {
	private final Element e;

	public AuthorType_nlmc(Element e) {
		this.e = e;
	}

	public String getLastName() {
		return text(e, "LastName");
	}

	public String getInitials() {
		return text(e, "Initials");
	}
}
