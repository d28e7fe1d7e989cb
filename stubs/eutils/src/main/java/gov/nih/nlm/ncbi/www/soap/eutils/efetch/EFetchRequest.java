// Stand-in for the generated E-utilities SOAP client (called members only); see EUtilsServiceSoapStub.
package gov.nih.nlm.ncbi.www.soap.eutils.efetch;

import java.util.LinkedHashMap;
import java.util.Map;

public class EFetchRequest {
	private final Map<String, String> fields = new LinkedHashMap<>();

	public void setDb(String value) {
		fields.put("Db", value);
	}

	public void setId(String value) {
		fields.put("Id", value);
	}

	public Map<String, String> fields() {
		return fields;
	}
}
