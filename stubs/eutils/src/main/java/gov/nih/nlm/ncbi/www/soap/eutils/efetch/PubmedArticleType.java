// Stand-in for the generated E-utilities SOAP client (called members only); see EUtilsServiceSoapStub.
package gov.nih.nlm.ncbi.www.soap.eutils.efetch;

import static gov.nih.nlm.ncbi.www.soap.eutils.EUtilsServiceSoapStub.*;

import org.w3c.dom.Element;

/**
 * Each call builds a new wrapper, not a stored field.
 */
public class PubmedArticleType {
	private final Element e;

	public PubmedArticleType(Element e) {
		this.e = e;
	}

	public MedlineCitationType getMedlineCitation() {
		return child(e, "MedlineCitation") == null ? null : new MedlineCitationType(child(e, "MedlineCitation"));
	}

	public PubmedDataType getPubmedData() {
		return child(e, "PubmedData") == null ? null : new PubmedDataType(child(e, "PubmedData"));
	}
}
