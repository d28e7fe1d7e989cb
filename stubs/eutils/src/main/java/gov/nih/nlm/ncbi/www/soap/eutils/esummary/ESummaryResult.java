// Stand-in for the generated E-utilities SOAP client (called members only); see EUtilsServiceSoapStub.
package gov.nih.nlm.ncbi.www.soap.eutils.esummary;

import static gov.nih.nlm.ncbi.www.soap.eutils.EUtilsServiceSoapStub.*;

import org.w3c.dom.Element;

public class ESummaryResult {
	private final Element e;

	public ESummaryResult(Element e) {
		this.e = e;
	}

	public DocSumType[] getDocSum() {
		return children(e, "DocSum").stream().map(DocSumType::new).toArray(DocSumType[]::new);
	}
}
