// Stand-in for the generated E-utilities SOAP client (called members only); see EUtilsServiceSoapStub.
package gov.nih.nlm.ncbi.www.soap.eutils.esearch;

import static gov.nih.nlm.ncbi.www.soap.eutils.EUtilsServiceSoapStub.*;

import org.w3c.dom.Element;

public class ESearchResult {
	private final Element e;

	public ESearchResult(Element e) {
		this.e = e;
	}

	public IdListType getIdList() {
		return child(e, "IdList") == null ? null : new IdListType(child(e, "IdList"));
	}
}
