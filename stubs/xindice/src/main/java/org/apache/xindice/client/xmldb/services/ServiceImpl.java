/*
 * Stand-in for the embedded Apache Xindice XML database, which is not served. What the services
 * of a collection share: their name, version "1.0", the collection and its properties.
 */
package org.apache.xindice.client.xmldb.services;

import java.util.Properties;

import org.apache.xindice.client.xmldb.CollectionImpl;
import org.xmldb.api.base.Collection;
import org.xmldb.api.base.Service;

public abstract class ServiceImpl implements Service {
	private final String name;
	private final Properties properties = new Properties();
	protected CollectionImpl collection;

	protected ServiceImpl(String name, CollectionImpl collection) {
		this.name = name;
		this.collection = collection;
	}

	public String getName() {
		return name;
	}

	public String getVersion() {
		return "1.0";
	}

	public void setCollection(Collection col) {
		collection = (CollectionImpl) col;
	}

	public String getProperty(String pname) {
		return properties.getProperty(pname);
	}

	public void setProperty(String pname, String value) {
		properties.setProperty(pname, value);
	}
}
