/*
 * Stand-in for the embedded Apache Xindice XML database, which is not served. A document of a
 * collection, or one node matched by a query with the id of its document. Its content is never
 * changed: set content is copied in, and getContentAsDOM hands out a new copy each time.
 */
package org.apache.xindice.client.xmldb;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.function.Supplier;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotSupportedException;
import org.xmldb.api.base.Collection;
import org.xmldb.api.base.ErrorCodes;
import org.xmldb.api.base.XMLDBException;
import org.xmldb.api.modules.XMLResource;

public class XMLResourceImpl implements XMLResource {
	private static final DocumentBuilderFactory BUILDERS = DocumentBuilderFactory.newInstance();
	private static final DocumentBuilderFactory NS_BUILDERS = DocumentBuilderFactory.newInstance();
	static {
		NS_BUILDERS.setNamespaceAware(true);
	}
	private static final TransformerFactory TRANSFORMERS = TransformerFactory.newInstance();

	private final CollectionImpl collection;
	private String id;
	/** A Document or Element copied in, or a node of a stored document read under the collection's lock. */
	private Node content;

	XMLResourceImpl(CollectionImpl collection, String id, Node content) {
		this.collection = collection;
		this.id = id;
		this.content = content;
	}

	public Collection getParentCollection() {
		return collection;
	}

	public String getId() {
		return id;
	}

	public String getDocumentId() {
		return id;
	}

	void setId(String id) {
		this.id = id;
	}

	public String getResourceType() {
		return RESOURCE_TYPE;
	}

	/** The content as XML text; a matched attribute or text node gives its value. */
	public Object getContent() throws XMLDBException {
		synchronized (collection) {
			if (content == null)
				return null;
			if (content instanceof Document || content instanceof Element)
				return toXml(content);
			return content.getNodeValue();
		}
	}

	public void setContent(Object value) throws XMLDBException {
		if (value instanceof Node)
			setContentAsDOM((Node) value);
		else if (value instanceof String)
			content = parse(() -> new InputSource(new StringReader((String) value)));
		else
			throw new XMLDBException(ErrorCodes.WRONG_CONTENT_TYPE);
	}

	/** A new Document holding a copy of the content, free for the caller to change. */
	public Node getContentAsDOM() throws XMLDBException {
		synchronized (collection) {
			if (content == null)
				return null;
			if (!(content instanceof Document || content instanceof Element))
				throw new XMLDBException(ErrorCodes.WRONG_CONTENT_TYPE);
			return copy(content);
		}
	}

	public void setContentAsDOM(Node node) throws XMLDBException {
		if (!(node instanceof Document || node instanceof Element))
			throw new XMLDBException(ErrorCodes.WRONG_CONTENT_TYPE);
		content = copy(node);
	}

	public void getContentAsSAX(ContentHandler handler) throws XMLDBException {
		throw new XMLDBException(ErrorCodes.NOT_IMPLEMENTED);
	}

	public ContentHandler setContentAsSAX() throws XMLDBException {
		throw new XMLDBException(ErrorCodes.NOT_IMPLEMENTED);
	}

	public void setSAXFeature(String feature, boolean value) throws SAXNotSupportedException {
		throw new SAXNotSupportedException(feature);
	}

	public boolean getSAXFeature(String feature) throws SAXNotSupportedException {
		throw new SAXNotSupportedException(feature);
	}

	/**
	 * Namespace-aware, so that queries can name elements by their declared prefixes; XML whose
	 * prefixes are not all declared is read without namespaces.
	 */
	static Document parse(Supplier<InputSource> in) throws XMLDBException {
		try {
			synchronized (BUILDERS) {
				try {
					return NS_BUILDERS.newDocumentBuilder().parse(in.get());
				} catch (SAXException e) {
					return BUILDERS.newDocumentBuilder().parse(in.get());
				}
			}
		} catch (ParserConfigurationException | SAXException | IOException e) {
			String name = in.get().getSystemId();
			throw new XMLDBException(ErrorCodes.VENDOR_ERROR, "cannot parse " + (name != null ? name : "XML") + ": " + e.getMessage(), e);
		}
	}

	static String toXml(Node node) throws XMLDBException {
		try {
			Transformer t;
			synchronized (TRANSFORMERS) {
				t = TRANSFORMERS.newTransformer();
			}
			t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			StringWriter out = new StringWriter();
			t.transform(new DOMSource(node), new StreamResult(out));
			return out.toString();
		} catch (TransformerException e) {
			throw new XMLDBException(ErrorCodes.VENDOR_ERROR, e.getMessage(), e);
		}
	}

	private static Document copy(Node node) throws XMLDBException {
		Document doc;
		try {
			synchronized (BUILDERS) {
				doc = BUILDERS.newDocumentBuilder().newDocument();
			}
		} catch (ParserConfigurationException e) {
			throw new XMLDBException(ErrorCodes.VENDOR_ERROR, e.getMessage(), e);
		}
		if (node instanceof Document) {
			NodeList kids = node.getChildNodes();
			for (int i = 0; i < kids.getLength(); i++)
				if (kids.item(i).getNodeType() != Node.DOCUMENT_TYPE_NODE)
					doc.appendChild(doc.importNode(kids.item(i), true));
		} else {
			doc.appendChild(doc.importNode(node, true));
		}
		return doc;
	}
}
