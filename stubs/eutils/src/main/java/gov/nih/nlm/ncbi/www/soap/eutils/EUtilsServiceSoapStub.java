// Stand-in for the generated E-utilities SOAP client: each call posts a SOAP envelope holding the
// request's fields to the service address (reached through the program's HTTP proxy setting) and
// reads the result element of the answer into the result beans.
package gov.nih.nlm.ncbi.www.soap.eutils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import gov.nih.nlm.ncbi.www.soap.eutils.efetch.EFetchRequest;
import gov.nih.nlm.ncbi.www.soap.eutils.efetch.EFetchResult;
import gov.nih.nlm.ncbi.www.soap.eutils.esearch.ESearchRequest;
import gov.nih.nlm.ncbi.www.soap.eutils.esearch.ESearchResult;
import gov.nih.nlm.ncbi.www.soap.eutils.esummary.ESummaryRequest;
import gov.nih.nlm.ncbi.www.soap.eutils.esummary.ESummaryResult;

/**
 * Unlike the Axis-generated stub, answers are not bound to beans on arrival: each result bean
 * keeps the parsed DOM element and reads it again on every getter call.
 */
public class EUtilsServiceSoapStub implements EUtilsServiceSoap {
	private final String address;

	public EUtilsServiceSoapStub(String address) {
		this.address = address;
	}

	public ESearchResult run_eSearch(ESearchRequest p) throws RemoteException {
		return new ESearchResult(call("eSearchRequest", p.fields(), "eSearchResult"));
	}

	public EFetchResult run_eFetch(EFetchRequest p) throws RemoteException {
		return new EFetchResult(call("eFetchRequest", p.fields(), "PubmedArticleSet"));
	}

	public ESummaryResult run_eSummary(ESummaryRequest p) throws RemoteException {
		return new ESummaryResult(call("eSummaryRequest", p.fields(), "eSummaryResult"));
	}

	private Element call(String request, Map<String, String> fields, String result) throws RemoteException {
		StringBuilder body = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><" + request + ">");
		for (Map.Entry<String, String> f : fields.entrySet())
			if (f.getValue() != null) body.append('<').append(f.getKey()).append('>').append(escape(f.getValue())).append("</").append(f.getKey()).append('>');
		body.append("</").append(request).append("></soap:Body></soap:Envelope>");
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(address).openConnection();
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			c.setRequestProperty("SOAPAction", request.replace("Request", ""));
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.toString().getBytes(StandardCharsets.UTF_8));
			}
			if (c.getResponseCode() != 200) throw new RemoteException("HTTP " + c.getResponseCode() + " from " + address);
			try (InputStream in = c.getInputStream()) {
				DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
				Element e = (Element) f.newDocumentBuilder().parse(in).getElementsByTagName(result).item(0);
				if (e == null) throw new RemoteException("no " + result + " in the answer");
				return e;
			}
		} catch (RemoteException e) {
			throw e;
		} catch (Exception e) {
			throw new RemoteException(e.toString(), e);
		}
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** The text of the first child element named name, or null. */
	public static String text(Element e, String name) {
		Element c = child(e, name);
		return c == null ? null : c.getTextContent();
	}

	public static Element child(Element e, String name) {
		List<Element> l = children(e, name);
		return l.isEmpty() ? null : l.get(0);
	}

	/**
	 * These public static helpers are absent from the generated client; a null element gives an
	 * empty list, so lookups on a missing part yield null.
	 */
	public static List<Element> children(Element e, String name) {
		List<Element> out = new ArrayList<>();
		if (e == null) return out;
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && ((Element) n).getTagName().equals(name)) out.add((Element) n);
		return out;
	}
}
