/*
 * Parses an XML file into a DOM document once, at construction, with external entity and external
 * DTD loading switched off wherever the parser allows it, and returns the document's text from
 * getText by walking the element tree. The image, thumbnail, close and named-data methods do
 * nothing or return null, so getText is the only way to get data out of this filter.
 */
package jp.quadevex.concierge.plugin.filters;

import org.apache.xerces.dom.DOMImplementationImpl;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import jp.quadevex.concierge.plugin.IFileFilter;

import org.eclipse.swt.graphics.Image;
import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSParser;

public class XmlFilter implements IFileFilter {
	/**
	 * Set by the constructor and read by getText.
	 */
	Document document = null;

	public XmlFilter(String file) throws IOException {
		DOMImplementationLS dimpl = new DOMImplementationImpl();
		try {
			FileInputStream fin = new FileInputStream(file);
			LSInput lsin = dimpl.createLSInput();
			lsin.setByteStream(fin);
			LSParser parser = dimpl.createLSParser(DOMImplementationLS.MODE_SYNCHRONOUS, null);
			// do not resolve external entities or DTDs
			DOMConfiguration config = parser.getDomConfig();
			String[] features = {
					"http://xml.org/sax/features/external-general-entities",
					"http://xml.org/sax/features/external-parameter-entities",
					"http://apache.org/xml/features/nonvalidating/load-external-dtd" };
			for (String feature : features) {
				// The check comes first because setParameter throws a DOMException for a name or
				// value the configuration does not support.
				if (config.canSetParameter(feature, Boolean.FALSE))
					config.setParameter(feature, Boolean.FALSE);
			}
			document = parser.parse(lsin);
		} catch (Exception e) {
			// Any failure, from opening the file or from parsing, is reported as an IOException.
			document = null;
			throw new IOException(e);
		}
	}

	/**
	 * Joins text children in document order and recurses into child elements, adding one space
	 * before an element's text once something has been gathered; for example, <a>x<b>y</b></a>
	 * gives "x y". CDATA and other node types are skipped, and any error gives "".
	 */
	private String getAllText(Element elem) {
		try {
			String str = "";
			NodeList nl = elem.getChildNodes();
			for (int i = 0; i < nl.getLength(); i++) {
				short type = nl.item(i).getNodeType();
				if (type == Node.ELEMENT_NODE) {
					if (str.length() > 0)
						str += " ";
					str += getAllText((Element) nl.item(i));
				} else if (type == Node.TEXT_NODE)
					str += ((Text) nl.item(i)).getNodeValue();
			}
			return str;
		} catch (Throwable e) {
			return "";
		}
	}

	@Override
	public void close() {

	}

	@Override
	public String getData(String name) {
		return null;
	}

	@Override
	public String[] getDataNames() {
		return null;
	}

	@Override
	public ArrayList<Image> getImages() {

		return null;
	}

	@Override
	public void setThumbnail(Image img) {

	}

	@Override
	public String getText() {
		// The walk starts at the root element.
		return getAllText(document.getDocumentElement());
	}

}
