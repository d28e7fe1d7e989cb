package jp.quadevex.concierge.database;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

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

public class XindicePlugin extends AbstractUIPlugin implements IDatabasePlugin 
{
	//The shared instance.
	private static XindicePlugin plugin;
	
	private static String XINDICE = "Xindice Embedded with cache";
	private static String XINDICE_EMBEDDED_URI = "xmldb:xindice-embed:///db/";

	private Hashtable<String, String> properties = new Hashtable<String, String>();
	/**
	 * Keyed by database home plus "-" plus collection name, so one adapter exists per collection
	 * and directory.
	 */
	private Hashtable<String, XindiceAdapter> adapters = new Hashtable<String, XindiceAdapter>();
	private Database database = null;
	
	/**
	 * コレクションを追加します。
	 *  這裡加入的集合初始采用BTree作為索引和查詢。
	 *  （尚無需要使用者選擇索引和查詢的架構。） 
	 * @param collectionname コレクション名
	 * @return Collection
	 */
	private Collection addCollection(String collectionname)
	{
		Collection col = null;
		try
		{
			col = DatabaseManager.getCollection(XINDICE_EMBEDDED_URI);
	        CollectionManager service = (CollectionManager) col.getService("CollectionManager", "1.0");
	        // Each new collection is compressed and stored in a BTree filer.
	        String colstr = "<collection compressed=\"true\" name=\"" + collectionname + "\">" + 
					"   <filer class=\"org.apache.xindice.core.filer.BTreeFiler\"/>" +
					"</collection>";
	        return service.createCollection(collectionname, DOMParser.toDocument(colstr));
		} catch (Exception e) { }
		finally
		{
			// The root collection is only needed to reach the manager service.
			try { if (col != null) col.close(); } catch (Exception e) { }
		}
		// Any failure gives null, and getCollection then throws to its caller.
		return null;
	}

	/**
	 * コレクションを取得します。
	 *  コレクションがなければ生成します。
	 * @param collectionname コレクション名
	 * @return Collection
	 * @throws Exception
	 */
	private Collection getCollection(String collectionname) throws Exception
	{
		String uri = XINDICE_EMBEDDED_URI + collectionname;
		Collection col = DatabaseManager.getCollection(uri);
		// DatabaseManager gives null for a collection that does not exist yet, so it is created on
		// first use.
		if (col == null)
		{
			col = addCollection(collectionname);
			if (col == null)	throw new Exception("Collection could not be created: " + collectionname);
		}
		return col;
	}
	
	/**
	 * 開くダイアログを取得します。
	 * @return 選択されたディレクトリのパス
	 */
	private String openDialog() {
		// Uses the thread's Display when there is one (the application's or the workbench's), else
		// its own Display that is disposed afterwards; a cancelled dialog returns null.
		boolean own = Display.getCurrent() == null;
		Display disp = own ? PlatformUI.createDisplay() : Display.getCurrent();
		Shell shell = new Shell(disp);
		DirectoryDialog ddlg = new DirectoryDialog(shell);
		ddlg.setText("Select your database directory"); 
		ddlg.setMessage("Please specify YOUR DATABASE DIRECTORY."); 
		String path = ddlg.open();
		shell.dispose();
		if (own)	disp.dispose();
        return path;
	}
	
	private void registerDatabase(String dbhome)
	{
		File f = new File(dbhome);
		// Does nothing unless dbhome is an existing directory; database then stays null, so the
		// next getInstance tries again.
		if (f.exists() == false || f.isDirectory() == false)	return;
    	String driver = "org.apache.xindice.client.xmldb.DatabaseImpl";
        try
        {
            Class c = Class.forName(driver);
			// Before switching databases, every open adapter is closed and dropped, since its
			// collection belongs to the old database.
			if (database != null)
			{
	            //コレクションを閉じる
				Enumeration en = adapters.elements();
				while (en.hasMoreElements())
				{
					XindiceAdapter xa = (XindiceAdapter)en.nextElement();
					xa.close();
				}
				adapters.clear();
			  	//データベースを解除します。
        		DatabaseManager.deregisterDatabase(database);
			}

        	database = (Database) c.newInstance();
        	database.setProperty( "db-home",  dbhome );
    		//データベースを登録します。
        	DatabaseManager.registerDatabase( database );
		} catch ( Exception e) {
			// Left null on failure so that setProperty or getInstance will try registering again.
			database = null;
			System.err.println(e.getMessage());
        }
	}
	
	/**
	 * The constructor.
	 */
	public XindicePlugin() {
		super();
		XindicePlugin.plugin = this;
		// An empty home makes the first getInstance ask for a directory with a dialog.
		properties.put(IDatabasePlugin.PROP_DB_HOME, "");
	}
	
	/* (非 Javadoc)
	 * @see jp.quadevex.concierge.database.IDatabasePlugin#getDatabaseName()
	 */
	public String getDatabaseName()
	{
		return XindicePlugin.XINDICE;
	}
	
	/* (非 Javadoc)
	 * @see jp.quadevex.concierge.database.IDatabasePlugin#setProperty(java.lang.String, java.lang.String)
	 */
	public void setProperty(String property, String pvalue)
	{
		String oldp = properties.get(property);
		// An unchanged value is ignored, so setting the same directory again does not register
		// again.
		if (oldp != null && oldp.compareTo(pvalue) == 0)	return;
		properties.put(property, pvalue);
		// A new directory registers its database, replacing any database registered before.
		if (property.compareTo(PROP_DB_HOME) == 0)
		{
			registerDatabase(properties.get(PROP_DB_HOME));
		}
	}
	
	/* (非 Javadoc)
	 * @see jp.quadevex.concierge.database.IDatabasePlugin#getProperty(java.lang.String)
	 */
	public String getProperty(String property)
	{
		return properties.get(property);
	}
	
	/* (非 Javadoc)
	 * @see jp.quadevex.concierge.database.IDatabasePlugin#getLocalDatabaseDirectory()
	 */
	public String getLocalDatabaseDirectory()
	{
    	// For example, a home of /data gives /data/db on a system using "/" as separator.
    	return  properties.get(PROP_DB_HOME) + System.getProperty("file.separator") + "db";
	}

	/* (非 Javadoc)
	 * @see jp.quadevex.concierge.database.IDatabasePlugin#getProperties()
	 */
	public ArrayList getProperties()
	{
		ArrayList<String> props = new ArrayList<String>();
		Enumeration e = properties.keys();
		while (e.hasMoreElements())
		{
			props.add((String)e.nextElement());
		}
		return props;
	}
	
	/* (非 Javadoc)
	 * @see jp.quadevex.concierge.database.IDatabasePlugin#getInstance(java.lang.String)
	 */
	public IDatabaseAdapter getInstance(String collection)
	{
		String dbhome = properties.get(IDatabasePlugin.PROP_DB_HOME);
		if (dbhome == null || dbhome.length() == 0)
		{
        	String path = openDialog(); 
			// A cancelled dialog leaves the home empty and returns no adapter.
			if (path == null)	return null;
			properties.put(PROP_DB_HOME, path);
		}
		if (database == null)
		{
			registerDatabase(properties.get(PROP_DB_HOME));
		}

    	try
		{
    		dbhome = properties.get(IDatabasePlugin.PROP_DB_HOME);
    		// For example, home /data and collection notes give the key "/data-notes".
    		String akey = dbhome + "-" + collection;
    		XindiceAdapter adapter = adapters.get(akey);
    		if (adapter == null)
    		{
    			adapter = new XindiceAdapter(getCollection(collection));
    			adapters.put(akey, adapter);
    		}
			return adapter;
		} catch ( Exception e) {
			// Any failure while opening the collection returns null to the caller.
			System.err.println("Instance could not be created.");
		}
		return null;
	}
	
	/* (非 Javadoc)
	 * @see jp.quadevex.concierge.database.IDatabasePlugin#getPropertyDescription(java.lang.String)
	 */
	public String getPropertyDescription(String property)
	{
		// No property has a description.
		return null;
	}
	
	/* (非 Javadoc)
	 * @see jp.quadevex.concierge.database.IDatabasePlugin#getPropertyType(java.lang.String)
	 */
	public Byte getPropertyType(String property)
	{
		if (property.compareTo(PROP_DB_HOME) == 0)	return PROP_TYPE_PATH;
		return PROP_TYPE_STRING;
	}

	/**
	 * This method is called upon plug-in activation
	 */
	public void start(BundleContext context) throws Exception {
		super.start(context);
	}

	/**
	 * This method is called when the plug-in is stopped
	 */
	public void stop(BundleContext context) throws Exception {
	    ProgressMonitorDialog dialog =	new ProgressMonitorDialog(null);
        try
        {
            // fork=true runs the closing outside the UI thread, and cancel is disabled. Each close
            // waits for its writer thread to save the queued changes.
            dialog.run(true, false, new IRunnableWithProgress()
            {
                public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException 
                {
                	//  Collectionの管理権ではないので、クローズするだけ
					monitor.beginTask("Database is now closing. Please wait.", adapters.size());
					Enumeration e = adapters.elements();
					while (e.hasMoreElements())
					{
						XindiceAdapter adp = (XindiceAdapter)e.nextElement();
						adp.close();
						monitor.worked(1);
					}
				 }
            });
        }
        catch(Exception ex)
        {
        }
		// Exceptions from the dialog are ignored so the plug-in still stops.
		super.stop(context);
		plugin = null;
	}

	/**
	 * Returns the shared instance.
	 */
	public static XindicePlugin getDefault() {
		return plugin;
	}

	/**
	 * Returns an image descriptor for the image file at the given
	 * plug-in relative path.
	 *
	 * @param path the path
	 * @return the image descriptor
	 */
	public static ImageDescriptor getImageDescriptor(String path) {
		return AbstractUIPlugin.imageDescriptorFromPlugin("jp.quadevex.concierge.database.xindice", path);
	}
	

}
