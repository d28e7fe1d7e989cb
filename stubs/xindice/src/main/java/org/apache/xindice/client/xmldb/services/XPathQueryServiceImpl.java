/*
 * Stand-in for the embedded Apache Xindice XML database, which is not served. Service
 * "XPathQueryService": XPath 1.0 queries (javax.xml.xpath) over the documents of a collection,
 * one result per matched node; an invalid XPath throws XMLDBException.
 */
package org.apache.xindice.client.xmldb.services;

import org.apache.xindice.client.xmldb.CollectionImpl;
import org.xmldb.api.base.ErrorCodes;
import org.xmldb.api.base.ResourceSet;
import org.xmldb.api.base.XMLDBException;
import org.xmldb.api.modules.XPathQueryService;

public class XPathQueryServiceImpl extends ServiceImpl implements XPathQueryService {
	public XPathQueryServiceImpl(CollectionImpl collection) {
		super("XPathQueryService", collection);
	}

	public ResourceSet query(String xpath) throws XMLDBException {
		return collection.query(xpath, null);
	}

	public ResourceSet queryResource(String id, String xpath) throws XMLDBException {
		return collection.query(xpath, id);
	}

	public void setNamespace(String prefix, String uri) throws XMLDBException {
		throw new XMLDBException(ErrorCodes.NOT_IMPLEMENTED);
	}

	public String getNamespace(String prefix) throws XMLDBException {
		throw new XMLDBException(ErrorCodes.NOT_IMPLEMENTED);
	}

	public void removeNamespace(String prefix) throws XMLDBException {
		throw new XMLDBException(ErrorCodes.NOT_IMPLEMENTED);
	}

	public void clearNamespaces() throws XMLDBException {
		throw new XMLDBException(ErrorCodes.NOT_IMPLEMENTED);
	}
}
