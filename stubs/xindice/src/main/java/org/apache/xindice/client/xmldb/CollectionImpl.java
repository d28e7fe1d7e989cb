/*
 * Stand-in for the embedded Apache Xindice XML database, which is not served. One collection: a
 * folder holding each document as <id>.xml and the collection's configuration, with the indexers
 * created on it, as collection.cfg. Parsed documents are kept softly in memory and read again
 * from their files when dropped. All access to a collection is serialized on it.
 */
package org.apache.xindice.client.xmldb;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.lang.ref.SoftReference;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;

import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.xindice.client.xmldb.services.CollectionManager;
import org.apache.xindice.client.xmldb.services.DatabaseInstanceManager;
import org.apache.xindice.client.xmldb.services.XPathQueryServiceImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xmldb.api.base.Collection;
import org.xmldb.api.base.ErrorCodes;
import org.xmldb.api.base.Resource;
import org.xmldb.api.base.Service;
import org.xmldb.api.base.XMLDBException;
import org.xmldb.api.modules.XMLResource;

public class CollectionImpl implements Collection {
	private static final String CONFIG = "collection.cfg";
	private static final XPathFactory XPATHS = XPathFactory.newInstance();

	private final CollectionImpl parent;
	private final String name;
	private final File dir;
	private final Properties properties = new Properties();
	private final HashMap<String, CollectionImpl> children = new HashMap<String, CollectionImpl>();
	/** Document id to its parsed content, in id order; null until first used. */
	private TreeMap<String, SoftReference<Document>> documents = null;
	private long nextId = System.currentTimeMillis();
	private boolean open = true;

	CollectionImpl(CollectionImpl parent, String name, File dir) {
		this.parent = parent;
		this.name = name;
		this.dir = dir;
	}

	public String getName() {
		return name;
	}

	public Service[] getServices() {
		return new Service[] { getService("XPathQueryService", "1.0"), getService("CollectionManager", "1.0"),
				getService("DatabaseInstanceManager", "1.0") };
	}

	public Service getService(String service, String version) {
		if (service.equals("XPathQueryService"))
			return new XPathQueryServiceImpl(this);
		if (service.equals("CollectionManager"))
			return new CollectionManager(this);
		if (service.equals("DatabaseInstanceManager"))
			return new DatabaseInstanceManager(this);
		return null;
	}

	public Collection getParentCollection() {
		return parent;
	}

	public int getChildCollectionCount() {
		return listChildCollections().length;
	}

	/** Sub-folders holding a configuration; other folders are not collections. */
	public synchronized String[] listChildCollections() {
		ArrayList<String> names = new ArrayList<String>();
		File[] subs = dir.listFiles();
		if (subs != null)
			for (File sub : subs)
				if (new File(sub, CONFIG).isFile())
					names.add(sub.getName());
		Collections.sort(names);
		return names.toArray(new String[0]);
	}

	public synchronized Collection getChildCollection(String cname) {
		CollectionImpl child = children.get(cname);
		if (child == null && new File(new File(dir, cname), CONFIG).isFile()) {
			child = new CollectionImpl(this, cname, new File(dir, cname));
			children.put(cname, child);
		}
		return child;
	}

	public synchronized int getResourceCount() {
		return documents().size();
	}

	public synchronized String[] listResources() {
		return documents().keySet().toArray(new String[0]);
	}

	/** The resource gets its id, when id is null, at storeResource. */
	public Resource createResource(String id, String type) throws XMLDBException {
		if (!XMLResource.RESOURCE_TYPE.equals(type))
			throw new XMLDBException(ErrorCodes.UNKNOWN_RESOURCE_TYPE, type);
		return new XMLResourceImpl(this, id, null);
	}

	public synchronized void removeResource(Resource res) throws XMLDBException {
		if (res == null || res.getId() == null || !documents().containsKey(res.getId()))
			throw new XMLDBException(ErrorCodes.NO_SUCH_RESOURCE);
		File f = file(res.getId());
		if (!f.delete() && f.exists())
			throw new XMLDBException(ErrorCodes.VENDOR_ERROR, "cannot delete " + f);
		documents.remove(res.getId());
	}

	public synchronized void storeResource(Resource res) throws XMLDBException {
		if (!(res instanceof XMLResourceImpl) || res.getContent() == null)
			throw new XMLDBException(ErrorCodes.INVALID_RESOURCE);
		String xml = (String) res.getContent();
		Document doc = XMLResourceImpl.parse(() -> new InputSource(new StringReader(xml)));
		String id = res.getId() != null ? res.getId() : createId();
		write(file(id), xml);
		documents().put(id, new SoftReference<Document>(doc));
		((XMLResourceImpl) res).setId(id);
	}

	/** Returns null when there is no document of that id. */
	public synchronized Resource getResource(String id) throws XMLDBException {
		Document doc = document(id);
		return doc == null ? null : new XMLResourceImpl(this, id, doc);
	}

	/** A new id, in the order of creation, that no document of this collection has. */
	public synchronized String createId() {
		String id;
		do {
			id = Long.toHexString(nextId++);
		} while (documents().containsKey(id) || file(id).exists());
		return id;
	}

	public boolean isOpen() {
		return open;
	}

	public void close() {
		open = false;
	}

	public String getProperty(String pname) {
		return properties.getProperty(pname);
	}

	public void setProperty(String pname, String value) {
		properties.setProperty(pname, value);
	}

	/**
	 * For the services: evaluates a root-anchored XPath 1.0 node-set expression on each document
	 * (or only on document onlyId), one result per matched node, carrying its document id.
	 */
	public synchronized ResourceSetImpl query(String xpath, String onlyId) throws XMLDBException {
		ResourceSetImpl set = new ResourceSetImpl();
		try {
			XPathExpression expr = compile(xpath, null);
			List<String> ids = onlyId == null ? new ArrayList<String>(documents().keySet()) : Arrays.asList(onlyId);
			for (String id : ids) {
				Document doc = document(id);
				if (doc == null)
					continue;
				XPathExpression e = xpath.indexOf(':') < 0 ? expr : compile(xpath, doc.getDocumentElement());
				NodeList nodes = (NodeList) e.evaluate(doc, XPathConstants.NODESET);
				for (int i = 0; i < nodes.getLength(); i++)
					set.addResource(new XMLResourceImpl(this, id, nodes.item(i)));
			}
		} catch (XPathExpressionException e) {
			throw new XMLDBException(ErrorCodes.VENDOR_ERROR, "XPath " + xpath + ": " + e.getMessage(), e);
		}
		return set;
	}

	/**
	 * A prefix in the XPath names the namespace that the document declares for it on its root
	 * element; with no such declaration (or no document) it names none that elements have.
	 */
	private static XPathExpression compile(String xpath, final Element root) throws XPathExpressionException {
		XPath x;
		synchronized (XPATHS) {
			x = XPATHS.newXPath();
		}
		x.setNamespaceContext(new NamespaceContext() {
			public String getNamespaceURI(String prefix) {
				String uri = root == null ? null : root.lookupNamespaceURI(prefix);
				return uri != null ? uri : "undeclared:" + prefix;
			}

			public String getPrefix(String uri) {
				return null;
			}

			public Iterator<String> getPrefixes(String uri) {
				return null;
			}
		});
		return x.compile(xpath);
	}

	/** For the services: makes the sub-collection cname with the given configuration. */
	public synchronized Collection createChild(String cname, Document configuration) throws XMLDBException {
		File cdir = new File(dir, cname);
		if (new File(cdir, CONFIG).exists())
			throw new XMLDBException(ErrorCodes.VENDOR_ERROR, "collection " + cname + " exists");
		if (!cdir.isDirectory() && !cdir.mkdirs())
			throw new XMLDBException(ErrorCodes.VENDOR_ERROR, "cannot create " + cdir);
		String xml = configuration != null ? XMLResourceImpl.toXml(configuration) : "<collection name=\"" + cname + "\"/>";
		write(new File(cdir, CONFIG), xml);
		return getChildCollection(cname);
	}

	/** For the services: names of the indexers recorded in the configuration. */
	public synchronized String[] listIndexers() throws XMLDBException {
		NodeList indexes = config().getElementsByTagName("index");
		String[] names = new String[indexes.getLength()];
		for (int i = 0; i < names.length; i++)
			names[i] = ((Element) indexes.item(i)).getAttribute("name");
		return names;
	}

	/** For the services: records an indexer (&lt;index name=".." .../&gt;) in the configuration. */
	public synchronized void createIndexer(Document index) throws XMLDBException {
		String iname = index.getDocumentElement().getAttribute("name");
		if (Arrays.asList(listIndexers()).contains(iname))
			throw new XMLDBException(ErrorCodes.VENDOR_ERROR, "indexer " + iname + " exists");
		Document cfg = config();
		cfg.getDocumentElement().appendChild(cfg.importNode(index.getDocumentElement(), true));
		write(new File(dir, CONFIG), XMLResourceImpl.toXml(cfg));
	}

	/** For the services: drops the parsed documents held in memory here and below. */
	public synchronized void release() {
		documents = null;
		for (CollectionImpl child : children.values())
			child.release();
	}

	private Document config() throws XMLDBException {
		File f = new File(dir, CONFIG);
		if (f.isFile())
			return XMLResourceImpl.parse(() -> new InputSource(f.toURI().toString()));
		Document cfg = XMLResourceImpl.parse(() -> new InputSource(new StringReader("<collection/>")));
		cfg.getDocumentElement().setAttribute("name", name);
		return cfg;
	}

	private File file(String id) {
		return new File(dir, id + ".xml");
	}

	private TreeMap<String, SoftReference<Document>> documents() {
		if (documents == null) {
			documents = new TreeMap<String, SoftReference<Document>>();
			String[] files = dir.list();
			if (files != null)
				for (String f : files)
					if (f.endsWith(".xml"))
						documents.put(f.substring(0, f.length() - 4), new SoftReference<Document>(null));
		}
		return documents;
	}

	/** The stored document, never to be changed; null when absent or unreadable. */
	private Document document(String id) {
		SoftReference<Document> ref = documents().get(id);
		if (ref == null)
			return null;
		Document doc = ref.get();
		if (doc == null) {
			try {
				doc = XMLResourceImpl.parse(() -> new InputSource(file(id).toURI().toString()));
				documents.put(id, new SoftReference<Document>(doc));
			} catch (XMLDBException e) {
				System.err.println(e.getMessage());
			}
		}
		return doc;
	}

	/** Writes beside the file first, so a failed write leaves the old file whole. */
	private static void write(File f, String xml) throws XMLDBException {
		File tmp = new File(f.getPath() + ".tmp");
		try {
			Files.write(tmp.toPath(), xml.getBytes(StandardCharsets.UTF_8));
			Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new XMLDBException(ErrorCodes.VENDOR_ERROR, "cannot write " + f + ": " + e.getMessage(), e);
		}
	}
}
