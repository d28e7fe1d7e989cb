// Stand-in for the generated E-utilities SOAP client (called members only); see EUtilsServiceSoapStub.
package gov.nih.nlm.ncbi.www.soap.eutils.efetch;

import static gov.nih.nlm.ncbi.www.soap.eutils.EUtilsServiceSoapStub.*;

import org.w3c.dom.Element;

public class JournalType {
	private final Element e;

	public JournalType(Element e) {
		this.e = e;
	}

	public JournalIssueType getJournalIssue() {
		return child(e, "JournalIssue") == null ? null : new JournalIssueType(child(e, "JournalIssue"));
	}
}
