/*
 * Provides XML DB adapters backed by an embedded Apache Xindice database as an Eclipse UI plug-in.
 * A property table holds the settings, and its "Database Directory" entry chooses the database
 * home. Setting that entry, or calling getInstance while no database is registered, registers a
 * Xindice Database with the XML:DB DatabaseManager; if one was already registered, every cached
 * adapter is closed and dropped first. getInstance asks the user for a directory when none is
 * usable, then returns one cached XindiceAdapter per directory-and-collection pair, creating the
 * collection on first use. stop closes the adapters under a progress dialog and deregisters the
 * database.
 */
package jp.quadevex.concierge.database;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import jp.quadevex.concierge.database.xindice.XindiceAdapter;

import org.apache.xindice.client.xmldb.services.CollectionManager;
import org.apache.xindice.xml.dom.DOMParser;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;
import org.xmldb.api.DatabaseManager;
import org.xmldb.api.base.Collection;
import org.xmldb.api.base.Database;

/**
 * 
 * The activator class controls the plug-in life cycle
 */
public class XindicePlugin extends AbstractUIPlugin implements IDatabasePlugin {
	
	/**
	 * The shared instance
	 */
	private static XindicePlugin plugin;
	/**
	 * Display name returned by getDatabaseName.
	 */
	private static String XINDICE = "XML DB (Apache Xindice)";
	private static String XINDICE_EMBEDDED_URI = "xmldb:xindice-embed:///db/";

	/**
	 * Plugin settings; only "Database Directory" changes behaviour, through setProperty and
	 * getInstance.
	 */
	private Hashtable<String, String> properties = new Hashtable<String, String>();
	/**
	 * Keyed by directory + "-" + collection, so one collection name under two directories gets two
	 * adapters.
	 */
	private Hashtable<String, XindiceAdapter> adapters = new Hashtable<String, XindiceAdapter>();
    /**
     * Null until registerDatabase succeeds, and reset to null when registration fails.
     */
    private Database database = null;


	/**
	 * The constructor
	 */
	public XindicePlugin() {
		plugin = this;
		// The empty value keeps the key listed by getProperties, and getInstance treats it as "not
		// set yet".
		properties.put("Database Directory", "");
	}

	public String getDatabaseName() {
		return XINDICE;
	}

	/**
	 * An unchanged value is ignored. The value must be non-null, since Hashtable rejects null.
	 * Only a new "Database Directory" triggers registration, replacing any database registered
	 * before.
	 */
	public void setProperty(String property, String value) {
		String oldp = properties.get(property);
		if (oldp != null)
			if (oldp.compareTo(value) == 0)
				return;
		
		properties.put(property, value);
		if (property.compareTo("Database Directory") == 0)
			registerDatabase(properties.get("Database Directory"));
	}
	
	public String getProperty(String property) {
		return properties.get(property);
	}
	
	public String getLocalDatabaseDirectory() {
		// With the directory "/data" and a "/" separator, this gives "/data/db".
		return properties.get("Database Directory") + System.getProperty("file.separator") + "db";
	}

	public String getLocalDatabaseDirectory(String parentdir) {
		return parentdir + System.getProperty("file.separator") + "db";
	}

	/**
	 * The key order follows Hashtable enumeration, not insertion order.
	 */
	public ArrayList<String> getProperties() {
		ArrayList<String> props = new ArrayList<String>();
		
		Enumeration<String> e = properties.keys();
		while (e.hasMoreElements())
			props.add(e.nextElement());
		
		return props;
	}

	/**
	 * Creates a compressed collection with a HashFiler through the root collection's
	 * CollectionManager service, returning the new collection or null on any failure; the name is
	 * inserted into the XML descriptor unescaped.
	 */
	private Collection addCollection(String collectionname) {
		Collection col = null;
		try {
			// Any failure here yields null, and getCollection then throws to its caller.
			col = DatabaseManager.getCollection(XINDICE_EMBEDDED_URI);
			CollectionManager service = (CollectionManager) col.getService("CollectionManager", "1.0");
			String colstr = "<collection compressed=\"true\" name=\"" + collectionname + "\">"
						+ "   <filer class=\"org.apache.xindice.core.filer.HashFiler\"/>"
						+ "</collection>";
			return service.createCollection(collectionname, DOMParser.toDocument(colstr));
		} catch (Exception e) {
		} finally {
			// The root collection is closed whether or not creation succeeded.
			if (col != null)
				try { col.close(); } catch (Exception e) {}
		}
		
		return null;
	}
	
	/**
	 * The XML:DB DatabaseManager returns null for a collection that does not exist, which triggers
	 * creation; the method throws only when creation also fails.
	 */
	private Collection getCollection(String collectionname) throws Exception {
		String uri = XINDICE_EMBEDDED_URI + collectionname;
		Collection col = DatabaseManager.getCollection(uri);
		if (col == null) {
			col = addCollection(collectionname);
			if (col == null)
				throw new Exception("Collection could not be created: " + collectionname);
		}

		return col;
	}

	/**
	 * Returns null when the user cancels, and getInstance turns that into a null adapter.
	 */
	private String openDialog() {
		Display disp = PlatformUI.createDisplay();
		Shell shell = new Shell(disp);
		DirectoryDialog ddlg = new DirectoryDialog(shell);
		ddlg.setText(getString("XindicePlugin.8"));
		ddlg.setMessage(getString("XindicePlugin.9"));
			
		String path = ddlg.open();
		shell.dispose();
		
		return path;
	}

	/**
	 * When the path is not an existing directory, this returns without doing anything and any
	 * earlier database stays registered.
	 */
	private void registerDatabase(String dbhome) {
		File f = new File(dbhome);
		
		if (!f.exists() || !f.isDirectory())
			return;
			
		String driver = "org.apache.xindice.client.xmldb.DatabaseImpl";
		Class c;
		try {
			c = Class.forName(driver);
			// The cached adapters hold collections of the old database, so they are closed and
			// discarded before it is deregistered; the next getInstance builds new ones.
			if (database != null) {
				Enumeration en = adapters.elements();
				while (en.hasMoreElements()) {
					XindiceAdapter xa = (XindiceAdapter)en.nextElement();
					xa.close();
				}
				adapters.clear();
				DatabaseManager.deregisterDatabase(database);
			}
			
			database = (Database) c.newInstance();
			database.setProperty("db-home", dbhome);
			DatabaseManager.registerDatabase(database);
		} catch (Exception e) {
			// With database null, the next getInstance tries registration again.
			database = null;
			System.err.println(e.getMessage());
		}
	}

	public IDatabaseAdapter getInstance(String collection) {
		String dbhome = properties.get("Database Directory");
		if (dbhome == null || dbhome.length() == 0) {
			String path = openDialog();
			if (path == null) return null;
			
			// This put bypasses setProperty, so no registration happens here; the check below does
			// it.
			properties.put("Database Directory", path);
		} else {
			File dbf = new File(dbhome);
			
			if (!dbf.isDirectory()) {
				String path = openDialog();
				if (path == null) return null;
					
				properties.put("Database Directory", path);
				
			}
		}

		// Registers when nothing is registered or the directory was replaced in this call; for
		// example, dbhome "" and a chosen "/x" differ, so "/x" is registered.
		if (database == null || !properties.get("Database Directory").equals(dbhome))
			registerDatabase(properties.get("Database Directory"));
		
		try {
			dbhome = properties.get("Database Directory");
			// Example key: directory "/x" and collection "items" give "/x-items".
			String akey = dbhome + "-" + collection;
			
			XindiceAdapter adapter = adapters.get(akey);
			if (adapter == null) {
				// getCollection throws when the collection cannot be created, so the catch below
				// returns null and nothing is cached.
				adapter = new XindiceAdapter(getCollection(collection));
				
				adapters.put(akey, adapter);
			}
			return adapter;
		} catch (Exception e) {
			System.err.println("Instance could not be created.");
			return null;
		}
	}

	public String getPropertyDescription(String property) {
		return null;
	}

	public Byte getPropertyType(String property) {
		if (property.compareTo("Database Directory") == 0)
			return IDatabasePlugin.PROP_TYPE_PATH;
		return IDatabasePlugin.PROP_TYPE_STRING;
	}

	public void start(BundleContext context) throws Exception {
		super.start(context);
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) throws Exception {
        // run(true, false, ...) runs the work in a separate thread without a cancel button; any
        // failure is swallowed so shutdown continues.
        ProgressMonitorDialog dialog = new ProgressMonitorDialog(null);
        try {
	        dialog.run(true, false, new IRunnableWithProgress(){
	            public void run(IProgressMonitor monitor) 
	                    throws InvocationTargetException, InterruptedException  {
	            	// One unit of work per cached adapter.
	            	monitor.beginTask(getString("XindicePlugin.7"), adapters.size());
					Enumeration<XindiceAdapter> e = adapters.elements();
					while (e.hasMoreElements()) {
						XindiceAdapter adp = e.nextElement();
						adp.close();
						monitor.worked(1);
					}
	            }
	        });
        } catch (Exception e) {}
        // Deregistration comes after the adapters are closed, because they still use the database.
        if (database != null)
        	DatabaseManager.deregisterDatabase(database);
		super.stop(context);
		plugin = null;
	}

	/**
	 * Returns the shared instance
	 */
	public static XindicePlugin getDefault() {
		return plugin;
	}

	/**
	 * Returns an image descriptor for the image file at the given
	 * plug-in relative path
	 *
	 * @param path the path
	 * @return the image descriptor
	 */
	public static ImageDescriptor getImageDescriptor(String path) {
		return AbstractUIPlugin.imageDescriptorFromPlugin("jp.quadevex.concierge.database.xindice", path);
	}
	static final String BUNDLE_NAME = "jp.quadevex.concierge.database.xindice.messages";
	/**
	 * Loaded when the class is initialised; ResourceBundle.getBundle throws
	 * MissingResourceException if the bundle is absent.
	 */
	static final ResourceBundle RESOURCE_BUNDLE =
		ResourceBundle.getBundle(BUNDLE_NAME);

	/**
	 * Returns the string from the plugin's resource bundle,
	 * or '!key!' if not found.
	 */
	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// A missing key "X" comes back as "!X!", so the gap is visible in the UI.
			return '!' + key + '!';
		}
	}
}
