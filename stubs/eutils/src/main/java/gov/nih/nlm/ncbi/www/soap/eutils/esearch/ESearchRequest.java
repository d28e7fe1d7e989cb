// Stand-in for the generated E-utilities SOAP client (called members only); see EUtilsServiceSoapStub.
package gov.nih.nlm.ncbi.www.soap.eutils.esearch;

import java.util.LinkedHashMap;
import java.util.Map;

public class ESearchRequest {
	private final Map<String, String> fields = new LinkedHashMap<>();

	public void setDb(String value) {
		fields.put("Db", value);
	}

	public void setTerm(String value) {
		fields.put("Term", value);
	}

	public void setRetMax(String value) {
		fields.put("RetMax", value);
	}

	public Map<String, String> fields() {
		return fields;
	}
}
