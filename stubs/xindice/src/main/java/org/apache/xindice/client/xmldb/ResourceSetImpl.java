/*
 * Stand-in for the embedded Apache Xindice XML database, which is not served. The results of a
 * query, in document order; empty when nothing matched.
 */
package org.apache.xindice.client.xmldb;

import java.util.ArrayList;
import java.util.Iterator;

import org.xmldb.api.base.ErrorCodes;
import org.xmldb.api.base.Resource;
import org.xmldb.api.base.ResourceIterator;
import org.xmldb.api.base.ResourceSet;
import org.xmldb.api.base.XMLDBException;

public class ResourceSetImpl implements ResourceSet {
	private final ArrayList<Resource> resources = new ArrayList<Resource>();

	public Resource getResource(long index) throws XMLDBException {
		if (index < 0 || index >= resources.size())
			throw new XMLDBException(ErrorCodes.NO_SUCH_RESOURCE);
		return resources.get((int) index);
	}

	public void addResource(Resource res) {
		resources.add(res);
	}

	public void removeResource(long index) throws XMLDBException {
		if (index < 0 || index >= resources.size())
			throw new XMLDBException(ErrorCodes.NO_SUCH_RESOURCE);
		resources.remove((int) index);
	}

	public ResourceIterator getIterator() {
		final Iterator<Resource> it = new ArrayList<Resource>(resources).iterator();
		return new ResourceIterator() {
			public boolean hasMoreResources() {
				return it.hasNext();
			}

			public Resource nextResource() throws XMLDBException {
				if (!it.hasNext())
					throw new XMLDBException(ErrorCodes.NO_SUCH_RESOURCE);
				return it.next();
			}
		};
	}

	/**
	 * In this stub it always throws NOT_IMPLEMENTED, unlike Xindice, whose result set returns one
	 * XML resource that wraps all of its members.
	 */
	public Resource getMembersAsResource() throws XMLDBException {
		throw new XMLDBException(ErrorCodes.NOT_IMPLEMENTED);
	}

	public long getSize() {
		return resources.size();
	}

	public void clear() {
		resources.clear();
	}
}
