// Stand-in for the generated E-utilities SOAP client (called members only); see EUtilsServiceSoapStub.
package gov.nih.nlm.ncbi.www.soap.eutils.esummary;

import org.apache.axis.message.MessageElement;
import org.w3c.dom.Element;

public class ItemType {
	private final Element e;

	public ItemType(Element e) {
		this.e = e;
	}

	/** The item's content, as one element holding its text. */
	public MessageElement[] get_any() {
		MessageElement m = new MessageElement("", e.getAttribute("Name"));
		try {
			m.addTextNode(e.getTextContent());
		} catch (javax.xml.soap.SOAPException x) {
			throw new IllegalStateException(x);
		}
		return new MessageElement[] { m };
	}
}
