// Stand-in for the generated E-utilities SOAP client (called members only); see EUtilsServiceSoapStub.
package gov.nih.nlm.ncbi.www.soap.eutils.efetch;

import static gov.nih.nlm.ncbi.www.soap.eutils.EUtilsServiceSoapStub.*;

import org.w3c.dom.Element;

public class JournalIssueType {
	private final Element e;

	public JournalIssueType(Element e) {
		this.e = e;
	}

	public String getVolume() {
		return text(e, "Volume");
	}

	public String getIssue() {
		return text(e, "Issue");
	}

	public PubDateType getPubDate() {
		return child(e, "PubDate") == null ? null : new PubDateType(child(e, "PubDate"));
	}
}
