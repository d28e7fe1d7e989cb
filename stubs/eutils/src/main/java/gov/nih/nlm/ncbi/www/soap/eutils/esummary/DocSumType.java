// Stand-in for the generated E-utilities SOAP client (called members only); see EUtilsServiceSoapStub.
package gov.nih.nlm.ncbi.www.soap.eutils.esummary;

import static gov.nih.nlm.ncbi.www.soap.eutils.EUtilsServiceSoapStub.*;

import org.w3c.dom.Element;

public class DocSumType {
	private final Element e;

	public DocSumType(Element e) {
		this.e = e;
	}

	public ItemType[] getItem() {
		return children(e, "Item").stream().map(ItemType::new).toArray(ItemType[]::new);
	}
}
