/*
 * Stand-in for the embedded Apache Xindice XML database, which is not served. Service
 * "CollectionManager": makes sub-collections (folders) and records indexers in a collection's
 * configuration. Indexers are only recorded; queries do not use them.
 */
package org.apache.xindice.client.xmldb.services;

import org.apache.xindice.client.xmldb.CollectionImpl;
import org.w3c.dom.Document;
import org.xmldb.api.base.Collection;
import org.xmldb.api.base.XMLDBException;

public class CollectionManager extends ServiceImpl {
	public CollectionManager(CollectionImpl collection) {
		super("CollectionManager", collection);
	}

	/** configuration is a &lt;collection name=".."&gt; element; fails if the collection exists. */
	public Collection createCollection(String name, Document configuration) throws XMLDBException {
		return collection.createChild(name, configuration);
	}

	public String[] listIndexers() throws XMLDBException {
		return collection.listIndexers();
	}

	/** configuration is an &lt;index name=".." class=".." pattern=".."/&gt; element. */
	public void createIndexer(Document configuration) throws XMLDBException {
		collection.createIndexer(configuration);
	}
}
