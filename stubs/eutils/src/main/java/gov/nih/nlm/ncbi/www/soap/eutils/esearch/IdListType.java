// Stand-in for the generated E-utilities SOAP client (called members only); see EUtilsServiceSoapStub.
package gov.nih.nlm.ncbi.www.soap.eutils.esearch;

import static gov.nih.nlm.ncbi.www.soap.eutils.EUtilsServiceSoapStub.*;

import org.w3c.dom.Element;

public class IdListType {
	private final Element e;

	public IdListType(Element e) {
		this.e = e;
	}

	public String[] getId() {
		return children(e, "Id").isEmpty() ? null : children(e, "Id").stream().map(Element::getTextContent).toArray(String[]::new);
	}
}
