// Stand-in for the generated E-utilities SOAP client (called members only); see EUtilsServiceSoapStub.
package gov.nih.nlm.ncbi.www.soap.eutils.efetch;

import static gov.nih.nlm.ncbi.www.soap.eutils.EUtilsServiceSoapStub.*;

import org.w3c.dom.Element;

public class PaginationType {
	private final Element e;

	public PaginationType(Element e) {
		this.e = e;
	}

	public String getMedlinePgn() {
		return text(e, "MedlinePgn");
	}
}
