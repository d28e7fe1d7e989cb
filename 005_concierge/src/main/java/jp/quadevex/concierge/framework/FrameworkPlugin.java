package jp.quadevex.concierge.framework;

import java.io.File;
import java.util.ArrayList;

import jp.quadevex.concierge.database.IDatabaseAdapter;
import jp.quadevex.concierge.database.IDatabasePlugin;
import jp.quadevex.concierge.parser.IParserPlugin;
import jp.quadevex.concierge.util.DataDomImpl;
import jp.quadevex.concierge.util.DomImpl;
import jp.quadevex.concierge.util.ReferenceFormatDomImpl;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.w3c.dom.Document;

/**
 * The main plugin class to be used in the desktop.
 */
public class FrameworkPlugin extends AbstractUIPlugin {
	

	/**
	 * Default database
	 */
	private static final String DEFAULTDB="Xindice Embedded with cache";
	
	public final static String TYPECOLLECTIONNAME="type";
	public final static String DATACOLLECTIONNAME="data";
	
	/**
	 * Configuration collection name
	 */
	public final static String CONFCOLLECTIONNAME="ccgconfig";
	
	/**
	 * The shared instance.
	 */
	private static FrameworkPlugin plugin;

	/**
	 * Kept from start so that activateAllPlugins can read the bundle list later.
	 */
	BundleContext bundlecontext;
	
	/**
	 * Parser keeper
	 */
	private ParserKeeper parsers;

	/**
	 * Database keeper
	 */
	private DatabaseKeeper databases;

	/**
	 * The current database
	 */
	private IDatabasePlugin currentdb;


	/**
	 * Update all the views of Concierge.
	 * @param requests Database operations requested
	 * @param sender Object that send the request
	 */	
	private void updateViews(ArrayList requests,Object sender) {
		// Every registered view is called, the sender included; the sender is passed on unchanged.
		ArrayList views=ConciergeViewPart.getViews();
		for(int i=0;i<views.size();i++) {
			ConciergeViewPart vp=(ConciergeViewPart)views.get(i);
			vp.Update(requests,sender);
		}
		
 
	}
	
	/**
	 * The constructor.
	 */
	public FrameworkPlugin() {
		
		super();
		// The shared instance is set before start runs, so the static helpers below use this
		// object from construction until stop clears it.
		plugin = this;
		parsers=new ParserKeeper();
		databases=new DatabaseKeeper();
		currentdb=null;
	}

	/** {@inheritDoc} */
	public void start(BundleContext context) throws Exception {	
		
		super.start(context);

		bundlecontext=context;
		
		Bundle[] bundles=context.getBundles();
		
		// Parsers load before databases; each is loaded in its own try, so an exception from the
		// parsers does not skip database loading. Only the message is printed and start carries on.
		try {
			parsers.initialize(bundles);
		}
		catch (Exception e) {
			if (e!=null)
				System.err.println(e.getMessage());
			
		}
		try {
			databases.initialize(bundles);
		}
		catch (Exception e) {
			if (e!=null)
				System.err.println(e.getMessage());
			
		}
		
		//Find default database
		String dbname=getPreferenceStore().getString("CCGDatabaseName");
		// An empty preference means no database name was saved, so the default name is used.
		if (dbname.length()==0)
			dbname=DEFAULTDB;	

		//Database
		currentdb=databases.getDatabasePlugin(dbname);
		if (currentdb==null)
			currentdb=databases.getDatabasePlugin(DEFAULTDB);
		
		//set preference 
		ArrayList props=currentdb.getProperties();
		// Only non-empty stored values override the database's own property values.
		for(int i=0;i<props.size();i++) {		
			String p=getPreferenceStore().getString((String)props.get(i));
			if (p.length()>0)
			   currentdb.setProperty((String)props.get(i),p);
		}
		
		// Both the type and data collections must be available; without either, every bundle is
		// stopped and the process exits.
		if (currentdb.getInstance(TYPECOLLECTIONNAME)==null|| currentdb.getInstance(DATACOLLECTIONNAME)==null) {
		
			PluginKeeper.stopPlugins(bundles);
			//Desktop fails. must exit
			System.err.println("Quit concierge");
			System.exit(0);
		}
		
		// Reached only after both collections were found.
		initializePreferences();
				
	}

	/** {@inheritDoc} */
	public void stop(BundleContext context) throws Exception {
		
		// The database name and each of its properties are written back so the next start restores
		// them; this happens before super.stop.
		getDefault().getPreferenceStore().setValue("CCGDatabaseName",currentdb.getDatabaseName());
		
		ArrayList properties=currentdb.getProperties();
		for(int i=0;i<properties.size();i++) {
			String p=(String)properties.get(i);
			getDefault().getPreferenceStore().setValue(p,currentdb.getProperty(p));			
		}

		super.stop(context);
		// After this, getDefault returns null.
		plugin = null;
	}

	/**
	 * Returns the instance of the plugin.
	 * @return The instance of the plugin
	 */
	public static FrameworkPlugin getDefault() {
		return plugin;
	}

	/**
	 * Activate all the plugins
	 */
	public void activateAllPlugins() {
		PluginKeeper.initialize(bundlecontext.getBundles());
	}

	/**
	 * Returns a document defined in the indicated collection.
	 * @param collectionname Collection name
	 * @param id Document ID
	 * @return The document
	 */	
	public Document getDocumentByID(String collectionname,long id) {

		// Matches a root element whose id attribute equals the number, e.g. id 42 gives
		// /child::*[@id='42'].
		String xpath="/child::*[@id='"+String.valueOf(id)+"']";
		ArrayList docs=currentdb.getInstance(collectionname).query(xpath);
		// No hit gives null; with several hits only the first is returned.
		if (docs==null||docs.size()==0)
			return null;
		else
			return (Document)docs.get(0);		
		
	}

	/**
	 * Returns a parser having the indicated name.
	 * @param typename parser name
	 * @return a parser (null will be returned if there is no such parser)
	 */
	public static IParserPlugin getParserPlugin(String typename) {
		
		return plugin.parsers.getParserPlugin(typename);
	}

	/**
	 * Returns a dialog plugin having the indicated name.
	 * @param pluginid dialog plugin name
	 * @return a dialog plugin (null will be returned if there is no such plugin)
	 */	
	public static IConciergeDialog getDialogPlugin(String pluginid) {
		
		AbstractUIPlugin p=PluginKeeper.getPlugin(pluginid);
		// Unknown ids and plugins that are not an IConciergeDialog both give null.
		if (p instanceof IConciergeDialog) {
			return (IConciergeDialog)p;
		}
		else
			return null;
		
	}	
	
	/**
	 * Returns a plugin having the indicated plugin id.
	 * @param pluginid plugin id
	 * @return a plugin (null will be returned if there is no such plugin) 
	 */	
	public static AbstractUIPlugin getPlugin(String pluginid) {
		return PluginKeeper.getPlugin(pluginid);
	}	
	
	/**
	 * Returns a list of names of all the parsers available at the system. 
	 * @return list of parser names
	 */
	public static ArrayList getAllParserTypes() {
		
		return plugin.parsers.getAllParserTypes();
	}


	/**
	 * Returns a database having the indicated name.
	 * @param dbname database name
	 * @return a database (null will be returned if there is no such database)
	 */
	public static IDatabasePlugin getDatabasePlugin(String dbname) {
		
		return plugin.databases.getDatabasePlugin(dbname);
	}

	/**
	 * Returns a list of names of all the databases available at the system. 
	 * @return list of database names
	 */
	public static ArrayList getAllDatabases() {
		
		return plugin.databases.getAllDatabases();
	}


	/**
	 * Returns an image descriptor for the image file at the given
	 * plug-in relative path.
	 *
	 * @param path the path
	 * @return the image descriptor
	 */
	public static ImageDescriptor getImageDescriptor(String path) {
		// The id must match this bundle's symbolic name for the image lookup to resolve.
		return AbstractUIPlugin.imageDescriptorFromPlugin("jp.quadevex.concierge.framework", path);
	}


	/**
	 * For a request of collection name and xpath query, returns the list of hit documents.
	 * @param req Request
	 * @return list of Document
	 */
	public ArrayList getDocumentsOfQuery(Request req) {
		// Here req.data holds the XPath string, while updateDocuments reads it as a Document.
		return currentdb.getInstance(req.collection).query((String)req.data);		
	}

	/**
	 * Returns the full path of a directory under the local database directory,
	 * creating it if it does not exist.
	 * @param path Name of the directory
	 * @return Full path of the directory.
	 */
	private String getDatabaseDir(String path) {
		
		String dbdir = currentdb.getLocalDatabaseDirectory();
		// Without a local database directory, the user's home directory is the base.
		if (dbdir == null) 
			dbdir = System.getProperty("user.home");
		
		// e.g. base /home/u and ".concierge" give /home/u/.concierge.
		dbdir += (File.separator+path);

		File f = new File(dbdir);
		// Only the last directory level is created; the path is returned whether or not creation
		// succeeded.
		if (!f.exists())
			f.mkdir();
		
		return dbdir;
	}
	/**
	 * Returns the full path of the alias directory.
	 * @return the full path of the alias directory.
	 */
	private String getAliasDir(){
		
		return getDatabaseDir(".concierge");		
		
	}	

	/**
	 * Returns the full path of the import directory.
	 * @return the full path of the import directory.
	 */
	private String getImportDir(){
		
		return getDatabaseDir(".import");		
		
	}	

	/**
	 * Insert a document to the database.
	 * @param adapter Database adapter
	 * @param doc Document to be inserted
	 */
	private void adddocument(IDatabaseAdapter adapter,Document doc) {

		ArrayList list=new ArrayList();

		// The file path is read first and then removed from the document, so the stored copy does
		// not carry it.
		String path=DataDomImpl.getFilePath(doc);
		
		if (path!=null&&path.length()>0)
			DataDomImpl.removeFilePath(doc);
		
		list.add(doc);
		// If the append fails, no file is copied.
		if (!adapter.append(list))
			return;
		
		if (path==null||path.length()==0)
			return;
		
		// The alias name is the document id plus the original extension: id 42 and "paper.pdf"
		// give "42.pdf", and a path with no dot gives "42".
		int exti=path.lastIndexOf(".");
		
		String ext="";
		
		if (exti>path.lastIndexOf(File.separator)&&exti!=path.length())
			 ext=(path.substring(exti+1));
		
		String aliaspath=String.valueOf(DomImpl.getID(doc))+(ext.length()>0?".":"")+ext;
		FileImporter.importFile(path,getAliasDir(),aliaspath);
			
	
		
	}	
	
	/**
	 * Delete a document from the database.
	 * @param adapter Database adapter
	 * @param doc Document to be deleted
	 */
	private void deldocument(IDatabaseAdapter adapter,Document doc) {

		ArrayList list=new ArrayList();
		list.add(doc);
		
		// The alias file is removed only when the deletion succeeded and the adapter is for the
		// data collection.
		if (adapter.delete(list)&&(adapter.getCollectionName().compareTo(DATACOLLECTIONNAME)==0)) 
			FileImporter.deleteFile(getAliasDir(),String.valueOf(DomImpl.getID(doc)));
		
		

	}		
	

	/**
	 * Update the document on the database.
	 * @param adapter Database adapter
	 * @param doc Document to be updated
	 */
	private void upddocument(IDatabaseAdapter adapter,Document doc) {
		
		String path=DataDomImpl.getFilePath(doc);
		
		if (path!=null&&path.length()>0)
			DataDomImpl.removeFilePath(doc);
		
		ArrayList list=new ArrayList();
		// The timestamp is set before the update so the stored copy carries it.
		DomImpl.setLastModifiedTime(doc,System.currentTimeMillis());

		list.add(doc);
		adapter.update(list);
		
		if (path==null||path.length()==0)
			return;
		
		String id=String.valueOf(DomImpl.getID(doc));	
	
		// The previous alias for this id is deleted before the new file is copied in.
		FileImporter.deleteFile(getAliasDir(),id);
		
		int exti=path.lastIndexOf(".");
		
		String ext="";
		
		if (exti>path.lastIndexOf(File.separator)&&exti!=path.length())
			 ext=(path.substring(exti+1));
		
		// Same naming as adddocument: id 42 and "x.tar.gz" give "42.gz".
		String aliaspath=id+(ext.length()>0?".":"")+ext;
		FileImporter.importFile(path,getAliasDir(),aliaspath);
				
	}
	
	/**
	 * Perform the indicated operation on each document on the database.
	 * @param requests  Database operations requested 
	 * @param sender Object that send the request
	 */		
	public boolean updateDocuments(ArrayList requests,Object sender) {
		
		// Requests run in list order; the views are updated once, after all of them.
		for(int i=0;i<requests.size();i++) {
			Request req=(Request)requests.get(i);
			IDatabaseAdapter dba=currentdb.getInstance(req.collection);
			Document doc=(Document)req.data;
			long id=DomImpl.getID(doc);
			// 2: delete, 1 and 3: update if the document exists, append otherwise
			switch(req.command) {
				// Any other command value is skipped.
				case 2:
					deldocument(dba,doc);
				break;
				
				case 1:
				case 3:

					// Existence is checked by the document's id, so a document carrying a stored
					// id replaces that document.
					if (dba.documentExists(id))
						upddocument(dba,doc);
					else
						adddocument(dba,doc);
					break;

			}			

		}


		updateViews(requests,sender);
		// Always returns true.
		return true;


	}

	/**
	 * Import a file with its absolute path originalfile into the import directory.
	 * @param originalfile Full path of the file to be imported.
	 * @param filename File name  to be assigned for the imported file.
	 * @return true if importing file was successful, false otherwise.	
	 */
	public static boolean importFile(String originalfile,String filename) {
		
		return FileImporter.importFile(originalfile,plugin.getImportDir(),filename);
			
	}

	/**
	 * Returns the full path of the imported file.
	 * @param filename File name imported.
	 * @return Full path of the file.	
	 */	
	public static String findImportedFile(String filename) {
		
		// An empty name gives null without looking in the import directory.
		if (filename.length()==0)
			return null;
		return FileImporter.findFile(plugin.getImportDir(),filename);
		
	}

	/**
	 * Import a related file with its absolute path originalfile.
	 * @param originalfile Full path of the file to be imported.
	 * @param filename File name  to be assigned for the imported file.
	 * @return true if importing file was successful, false otherwise.	
	 */
	public static boolean importRelatedFile(String originalfile,String filename) {
		
		return FileImporter.importFile(originalfile,plugin.getAliasDir(),filename);
			
	}	

	/**
	 * Returns the full path of the imported file.
	 * @param filename File name imported.
	 * @return Full path of the file.	
	 */	
	public static String findRelatedFile(String filename) {
		return FileImporter.findFile(plugin.getAliasDir(),filename);
		
	}

	/**
	 * Delete a related file linked to the docid.
	 * @param docid Document ID linked to the file.
	 * @return true if deletion was successful, false otherwise.	
	 */	
	public static boolean deleteFile(long docid) {
		return FileImporter.deleteFile(plugin.getAliasDir(),String.valueOf(docid));	
		
	}

	/**
	 * Returns the full path of the related file linked to the docid.
	 * @param docid Document ID linked to the file.
	 * @return full path of the related file.	
	 */	
	public static String getPathFromID(long docid) {
		return FileImporter.getPathFromID(plugin.getAliasDir(),docid);
		
	}
	
	/**
	 * Return the document ID that is linked to the document file.
	 * @param filename Document filename.
	 * @return Document ID.	
	 */	
	public static long getIDFromPath(String filename) {
		return FileImporter.getIDFromPath(plugin.getAliasDir(),filename);
		
	}
	
	/**
	 * Return the document in the data collection that is linked to the document file.
	 * @param filename Document filename.
	 * @return Document linked to the filename, or null if none.	
	 */		
	public static Document getDocumentFromPath(String filename) {
		// A negative id means no document is linked to the file.
		long id=Alias.getIDFromPath(plugin.getAliasDir(),filename);
		return  (id<0)?null:plugin.getDocumentByID(DATACOLLECTIONNAME,id);
		
	}

	/**
	 * Return a list of documents linked to the files contained in this dir.
	 * @param dir The directory that contains document files.
	 * @return List of documents.	
	 */			
	public static ArrayList getDocumentsFromPath(String dir) {
		
		File f=new File(dir);
		
		File[] children=f.listFiles();
	  
		// listFiles gives null when dir is not a readable directory, and that null is returned.
		// Subdirectories are skipped, and files with no linked document are left out.
		if (children == null) 
			return null;
		
		ArrayList docs=new ArrayList();
			
		for(int i=0;i<children.length;i++) {	
			if (!children[i].isDirectory()) {	
				  Document doc=getDocumentFromPath(children[i].getAbsolutePath());
				  if (doc!=null)
					  docs.add(doc);
			}
		}
		
		return docs;
		
	}

	/**
	 * Return the full path of the local database directory,
	 * @return Full path of the local database directory.	
	 */
	public static String  getLocalDatabaseDirectory() {
		// Returns null until start has chosen a database.
		if (plugin.currentdb==null)
			return null;
			
		return plugin.currentdb.getLocalDatabaseDirectory();
		
	}
	
	/**
	 * Called at the end of start, after the database check.
	 */
	private void initializePreferences() {
		this.setHttpProxy();
		this.setReferenceFormat();
	}
	/**
	 * Set the http.proxyHost and http.proxyPort in the current session.
	 *
	 */
	private void setHttpProxy() {
		// Empty preference values leave any existing system property untouched.
		String proxyHost = getDefault().GetHttpProxyHost();
		String proxyPort = getDefault().GetHttpProxyPort();
		System.out.println("Http Proxy Host = " + proxyHost +", Port = " + proxyPort);
		if (proxyHost != null && proxyHost.length() > 0) {
			// These system properties apply to the whole JVM.
			System.setProperty("http.proxyHost", proxyHost);
		}
		if (proxyPort != null && proxyPort.length() > 0) {
			System.setProperty("http.proxyPort", proxyPort);			
		}
	}
	/**
	 * Retreive http proxy host name from Perference database.
	 * @return http proxy host name.
	 */
	public String GetHttpProxyHost() {
		return getDefault().getPreferenceStore().getString("HTTPproxyHostPreference");
	}
	/**
	 * Retreive http proxy port number from Perference database.
	 * @return http proxy port number.
	 */
	public String GetHttpProxyPort() {
		return getDefault().getPreferenceStore().getString("HTTPproxyPortPreference");
	}	
	
	public void setReferenceFormat() {
		try {
			// Any exception while building the table is discarded, so start still completes.
			ReferenceFormatDomImpl.initializeReferenceFormatTable();
		}
		catch (Exception e) {}		
	}

}
