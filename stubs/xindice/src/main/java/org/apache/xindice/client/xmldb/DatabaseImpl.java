/*
 * Stand-in for the embedded Apache Xindice XML database, which is not served. This is the XML:DB
 * driver for URIs "xmldb:xindice-embed:///db/<collection>": with property "db-home" set it keeps
 * the database in the folder <db-home>/db (made on first use), each collection a sub-folder of
 * it holding one XML file per document.
 */
package org.apache.xindice.client.xmldb;

import java.io.File;
import java.util.Properties;

import org.xmldb.api.base.Collection;
import org.xmldb.api.base.Database;
import org.xmldb.api.base.ErrorCodes;
import org.xmldb.api.base.XMLDBException;

public class DatabaseImpl implements Database {
	private static final String NAME = "xindice-embed";
	private static final String PREFIX = NAME + "://";

	private final Properties properties = new Properties();
	private CollectionImpl root = null;

	public String getName() {
		return NAME;
	}

	/**
	 * uri is "xindice-embed:///db[/<collection>...]" (DatabaseManager has cut "xmldb:" off).
	 * Returns null when a named collection does not exist.
	 */
	public synchronized Collection getCollection(String uri, String user, String password) throws XMLDBException {
		if (!acceptsURI(uri) || !uri.startsWith("/", PREFIX.length()))
			throw new XMLDBException(ErrorCodes.INVALID_URI, uri);
		String[] path = uri.substring(PREFIX.length() + 1).split("/");
		if (path.length == 0 || !path[0].equals("db"))
			return null;
		if (root == null) {
			String home = properties.getProperty("db-home");
			if (home == null)
				throw new XMLDBException(ErrorCodes.INVALID_DATABASE, "db-home is not set");
			File dbdir = new File(home, "db");
			if (!dbdir.isDirectory() && !dbdir.mkdirs())
				throw new XMLDBException(ErrorCodes.INVALID_DATABASE, "cannot create " + dbdir);
			root = new CollectionImpl(null, "db", dbdir);
		}
		Collection col = root;
		for (int i = 1; i < path.length && col != null; i++)
			if (path[i].length() > 0)
				col = col.getChildCollection(path[i]);
		return col;
	}

	public boolean acceptsURI(String uri) {
		return uri != null && uri.startsWith(PREFIX);
	}

	public String getConformanceLevel() {
		return "0";
	}

	public String getProperty(String name) {
		return properties.getProperty(name);
	}

	/** A new "db-home" takes effect at the next getCollection. */
	public synchronized void setProperty(String name, String value) {
		properties.setProperty(name, value);
		if (name.equals("db-home"))
			root = null;
	}
}
