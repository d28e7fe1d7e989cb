// Stand-in for the generated E-utilities SOAP client (called members only); see EUtilsServiceSoapStub.
package gov.nih.nlm.ncbi.www.soap.eutils.efetch;

import static gov.nih.nlm.ncbi.www.soap.eutils.EUtilsServiceSoapStub.*;

import org.w3c.dom.Element;

public class PubDateType {
	private final Element e;

	public PubDateType(Element e) {
		this.e = e;
	}

	public String getYear() {
		return text(e, "Year");
	}
}
