// Stand-in for the generated E-utilities SOAP client (called members only); see EUtilsServiceSoapStub.
package gov.nih.nlm.ncbi.www.soap.eutils;

import javax.xml.rpc.ServiceException;

public class EUtilsServiceLocator {
	public EUtilsServiceSoap geteUtilsServiceSoap() throws ServiceException {
		return new EUtilsServiceSoapStub("http://eutils.ncbi.nlm.nih.gov/soap/v2.0/soap_adapter_2_0.cgi");
	}
}
