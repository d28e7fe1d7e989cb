/*
 * Stand-in for the embedded Apache Xindice XML database, which is not served. Service
 * "DatabaseInstanceManager": shutdown. Documents are written to their files when stored, so
 * shutting down only drops the parsed documents the database holds in memory.
 */
package org.apache.xindice.client.xmldb.services;

import org.apache.xindice.client.xmldb.CollectionImpl;

public class DatabaseInstanceManager extends ServiceImpl {
	public DatabaseInstanceManager(CollectionImpl collection) {
		super("DatabaseInstanceManager", collection);
	}

	public void shutdown() {
		CollectionImpl root = collection;
		while (root.getParentCollection() != null)
			root = (CollectionImpl) root.getParentCollection();
		root.release();
	}
}
