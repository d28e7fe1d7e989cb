/*
 * Eclipse UI plug-in activator that chooses a database plugin on start, from stored preferences or
 * a dialog, and then serves the rest of the program through static helpers. Start syncs
 * preferences with the database's properties, registers indexes and a delete listener, opens a
 * text cache and converts an older on-disk layout when the marker file is absent. Later, queries
 * and add/delete/update requests go through the chosen database plugin. The text cache, the
 * last-update time and the per-document files (imports, thumbnails) are kept in step with each
 * successful write. The static helpers read the shared instance set in the constructor, and most
 * of them use the database chosen in start, so start must have run first.
 */
package jp.quadevex.concierge.framework;

import java.io.File;
import java.util.ArrayList;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import jp.quadevex.concierge.contentassist.WordList;
import jp.quadevex.concierge.database.DatabaseManager;
import jp.quadevex.concierge.database.IDatabaseAdapter;
import jp.quadevex.concierge.database.IDatabasePlugin;
import jp.quadevex.concierge.database.cache.ContentCache;
import jp.quadevex.concierge.event.CCGUpdateEvent;
import jp.quadevex.concierge.event.CCGUpdateType;
import jp.quadevex.concierge.event.ICCGUpdateListener;
import jp.quadevex.concierge.mdocument.DataDomImpl;
import jp.quadevex.concierge.mdocument.DataSchemaConverter;
import jp.quadevex.concierge.mdocument.DomImpl;
import jp.quadevex.concierge.mdocument.TypeManager;
import jp.quadevex.concierge.parser.ITypeParser;
import jp.quadevex.concierge.parser.ParserManager;
import jp.quadevex.concierge.util.CCGFileUtils;
import jp.quadevex.concierge.util.GraphicUtil;
import jp.quadevex.concierge.util.XPathString;

import org.apache.commons.io.FilenameUtils;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.eclipse.update.core.SiteManager;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.w3c.dom.Document;

/**
 * The main plugin class to be used in the desktop.
 */
public class FrameworkPlugin extends AbstractDocumentUIPlugin {
	//The shared instance.
	private static FrameworkPlugin plugin;
	BundleContext bundlecontext;
	/**
	 * Created in start under the ".textcache" directory; the add, delete and update paths keep it
	 * in step with stored documents, and the word search reads it.
	 */
	private ContentCache tcmanager; //text cache index manager
	public static final String TYPECOLLECTIONNAME = "type";
	public static final String DATACOLLECTIONNAME = "data";
	public static final String CONFCOLLECTIONNAME = "ccgconfig";
	/**
	 * Finds the database plugins among the bundles passed to its initialize call in start.
	 */
	private DatabaseManager databases;
	/**
	 * Null until start picks a database; getLocalDatabaseDirectory checks for this.
	 */
	private IDatabasePlugin currentdb;
	/**
	 * Time of the last successful write; starts at 0, so databaseUpdatedSince(t) returns false for
	 * any t >= 0 until something is written.
	 */
	private long lastupdtime = 0;
	//Resource bundle.
	static final String BUNDLE_NAME = "jp.quadevex.concierge.framework.messages";
	/**
	 * Loaded when the class initializes; if the bundle cannot be found, getBundle throws
	 * MissingResourceException and class initialization fails.
	 */
	static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
			.getBundle(BUNDLE_NAME);

	//新しいデータベースの場合のラベルファイルを生成
	private void createDBLabel(String dbpath) {
		try {
			// The presence of this marker file in the database directory tells start that the data
			// is already in the current schema.
			File dblabel = new File(dbpath + File.separator + ".db.v2.0");
			if(dblabel.exists() == true) return;
			dblabel.createNewFile();
		} catch(Throwable e) {}
		return;
	}
	
	//新しいデータベースの場合のラベルファイルが存在するか確認する
	private boolean isDBLabelExists(String dbpath) {
		File dblabel = new File(dbpath + File.separator + ".db.v2.0");
		return dblabel.exists();
	}

	/**
	 * Asks the user for a database and a directory, and stores both in the preference store for
	 * start to read back. The JVM exits with status 0 when no database plugin is registered, the
	 * dialog is cancelled, or either value is null.
	 */
	private void configureDatabase() {
		ArrayList<String> dbnames = databases.getAllDatabases();
		if(dbnames.size() == 0) { //no databases found
			System.err.println("No database found. Abort!!");
			System.exit(0);
		}
		// A display is created here because start runs before any workbench window exists.
		Display disp = PlatformUI.createDisplay();
		Shell shell = new Shell(disp);
		DatabaseConfigDialog dcd = new DatabaseConfigDialog(shell, dbnames, CCG.isConciergeRCP());
		if(dcd.open() == Window.CANCEL) {
			shell.dispose();
			System.err.println("No database specified. Abort!!");
			System.exit(0);
		}
		String dbname = dcd.getDatabaseName();
		String dbpath = dcd.getDatabaseDirectory();
		shell.dispose();
		if(dbname == null || dbpath == null) {
			System.err.println("No database specified. Abort!!");
			System.exit(0);
		}
		getPreferenceStore().setValue("CCGDatabaseName", dbname);
		getPreferenceStore().setValue("Database Directory", dbpath);
	}

	/**
	 * The constructor.
	 */
	public FrameworkPlugin() {
		// The static instance is set at construction so the static helpers can reach it, but
		// currentdb stays null until start picks a database.
		plugin = this;
		databases = new DatabaseManager();
		currentdb = null;
	}

	/**
	 * This method is called upon plug-in activation
	 */
	public void start(BundleContext context) throws Exception {
		super.start(context);
		bundlecontext = context;
		Bundle[] bundles = context.getBundles();
		boolean newdb = false;
		try {
			// Failures are only printed; start carries on with whatever databases the manager
			// registered.
			databases.initialize(bundles);
		} catch(Exception e) {
			if(e != null) System.err.println(e.getMessage());
		}
		
		String dbname = getPreferenceStore().getString("CCGDatabaseName");
		// An empty stored name means no database has been chosen yet, so the user is asked.
		if(dbname.length() == 0) {
			configureDatabase();
			dbname = getPreferenceStore().getString("CCGDatabaseName");
			currentdb = databases.getDatabasePlugin(dbname);
			newdb = true;
		} else {
			currentdb = databases.getDatabasePlugin(dbname);
			// The stored directory is resolved by the plugin; if that location no longer exists,
			// the user is asked again and the database is treated as new.
			String dbhome = currentdb.getLocalDatabaseDirectory(getPreferenceStore().getString("Database Directory"));
			File dbf = new File(dbhome);
			if(dbf.exists() == false) {
				configureDatabase();
				dbname = getPreferenceStore().getString("CCGDatabaseName");
				currentdb = databases.getDatabasePlugin(dbname);
				newdb = true;
			}
		}
		
		// For each database property, a non-empty stored preference overrides the database value;
		// otherwise the database value is saved as the preference. For example, a property with an
		// empty preference takes the database's value.
		ArrayList<String> props = currentdb.getProperties();
		for(int i = 0 ; i < props.size() ; i++) {
			String p = getPreferenceStore().getString(props.get(i));
			if(p.length() > 0) {
				currentdb.setProperty(props.get(i), p);
			} else {
				getPreferenceStore().setValue(props.get(i), currentdb.getProperty(props.get(i)));
			}
		}
		// Both the type and data collections are required; without them the bundles are stopped
		// and the JVM exits.
		if(currentdb.getInstance(FrameworkPlugin.TYPECOLLECTIONNAME) == null
				|| currentdb.getInstance(FrameworkPlugin.DATACOLLECTIONNAME) == null) {
			PluginManager.stopPlugins(bundles);
			System.err.println("Quit concierge");
			System.exit(0);
		}
		// Adds named indexes: file path and id of mdata documents, id of config documents, and the
		// name of data documents.
		currentdb.getInstance(FrameworkPlugin.DATACOLLECTIONNAME).addIndex("filepath", "mdata@filepath");
		currentdb.getInstance(FrameworkPlugin.DATACOLLECTIONNAME).addIndex("did", "mdata@id");
		currentdb.getInstance(FrameworkPlugin.CONFCOLLECTIONNAME).addIndex("cid", "ccgconfig@id");
		currentdb.getInstance(FrameworkPlugin.DATACOLLECTIONNAME).addIndex("doctypelist", "data@name");
		// When data documents are deleted successfully, their thumbnails are removed too, so
		// thumbnail files don't outlive their documents.
		currentdb.getInstance(FrameworkPlugin.DATACOLLECTIONNAME).addListener(new ICCGUpdateListener() {
			public void updated(CCGUpdateEvent ev) {
				if(ev.success == false) return;
				if(ev.collection.equals(FrameworkPlugin.DATACOLLECTIONNAME) == false) return;
				if(ev.type != CCGUpdateType.DEL_DOCUMENT) return;
				for(int i = 0 ; i < ev.documents.size() ; i++) {
					removeThumbnailImage(DomImpl.getID(ev.documents.get(i)));
				}
			}
		});
		initializePreferences();
		
		File tcachedir = new File(getTextCacheDir());
		if(tcachedir.exists() == false) tcachedir.mkdir();
		tcmanager = new ContentCache(tcachedir.getAbsolutePath());

		// Records the name the chosen plugin reports for itself.
		getDefault().getPreferenceStore().setValue("CCGDatabaseName", currentdb.getDatabaseName());
		
		//Properties Setting
		ArrayList<String> properties = currentdb.getProperties();
		// Copies every property back after the sync above, so the preferences show the values the
		// database now uses.
		for(int i = 0 ; i < properties.size() ; i++) {
			String p = properties.get(i);
			getDefault().getPreferenceStore().setValue(p, currentdb.getProperty(p));
		}
		TypeManager.initializeTypeXML();
		String dbhome = currentdb.getLocalDatabaseDirectory();
		// A database created in this session gets the marker at once, so it is never put through
		// the conversion below.
		if(newdb == true) {
			createDBLabel(dbhome);
		}
		//DB Structure Conversion
		if(isDBLabelExists(dbhome) == false) {
			DataSchemaConverter.convertDataToMData(dbhome);
			createDBLabel(dbhome);
		}
		TypeManager.updateDatabase();
		// Saves the database name, directory and properties gathered above.
		plugin.savePluginPreferences();
		WordList.load();
	}

	/**
	 * This method is called when the plug-in is stopped
	 */
	public void stop(BundleContext context) throws Exception {
		super.stop(context);
		plugin = null;
	}

	/**
	 * Returns the shared instance.
	 */
	public static FrameworkPlugin getDefault() {
		return plugin;
	}

	public static Document getDocumentByID(String collection, long id) {
		// Matches any root element by its id attribute; for id 42 the query is
		// "/child::*[@id='42']". Returns the first match, or null if there is none.
		String xpath = "/child::*[@id='" + String.valueOf(id) + "']";
		ArrayList<Document> docs = plugin.currentdb.getInstance(collection).query(xpath);
		return (docs == null || docs.size() == 0) ? null : docs.get(0);
	}
	
	public static Document getDocumentByFilePath(String path) {
		// The path is put into the predicate by XPathString, not pasted in by hand.
		String xpath = "/mdata[" + XPathString.getAttributeEqualsPredicate("filepath", path) + "]";
		ArrayList<Document> docs = plugin.currentdb.getInstance(FrameworkPlugin.DATACOLLECTIONNAME)
		.query(xpath);
		return (docs == null || docs.size() == 0) ? null : docs.get(0);
	}

	public static boolean isInstalledPlugin(String pluginid) {
		if(Platform.getBundle(pluginid) != null) return true;
		return false;
	}

	public static String[] getAllParserTypes() {
		return ParserManager.getAllParserTypes();
	}

	public static ITypeParser getParser(String parser) {
		return ParserManager.getInstance(parser);
	}

	public static boolean containsParser(String parser) {
		return ParserManager.contains(parser);
	}
	
	public static IDatabasePlugin getDatabasePlugin(String dbname) {
		return plugin.databases.getDatabasePlugin(dbname);
	}
	
	public static ArrayList<String> getAllDatabases() {
		return plugin.databases.getAllDatabases();
	}

	/**
	 * Returns an image descriptor for the image file at the given
	 * plug-in relative path
	 *
	 * @param path the path
	 * @return the image descriptor
	 */
	public static ImageDescriptor getImageDescriptor(String path) {
		return imageDescriptorFromPlugin("jp.quadevex.concierge.framework", path);
	}

	public static ArrayList<Document> getAllTypeDocuments() {
		Request r = new Request(
				Request.CMD_XPATHQUERY,
				"/" + FrameworkPlugin.TYPECOLLECTIONNAME,
				FrameworkPlugin.TYPECOLLECTIONNAME);
		return getDocumentsOfQuery(r);
	}
	
	public static Document getTypeDocument(String type) {
		Request r = new Request(
				Request.CMD_XPATHQUERY,
				"/" + FrameworkPlugin.TYPECOLLECTIONNAME + "["
						+ XPathString.getAttributeEqualsPredicate("name", type) + "]",
				FrameworkPlugin.TYPECOLLECTIONNAME);
		ArrayList<Document> docs = getDocumentsOfQuery(r);
		if(docs == null || docs.size() == 0) return null;
		return docs.get(0);
	}
	
	/**
	 * req.data must hold the XPath string; the result is whatever the collection's query returns,
	 * which callers check for null.
	 */
	public static ArrayList<Document> getDocumentsOfQuery(Request req) {
		ArrayList<Document> alldocs =
			plugin.currentdb.getInstance(req.collection)
			.query((String)req.data);
		return alldocs;
	}
	
	/**
	 * Filters documents in memory: each is kept when the expression, converted to boolean, is true
	 * (a non-empty node set counts as true). On any failure, such as a bad expression, the input
	 * list is returned unfiltered.
	 */
	public static ArrayList<Document> getDocumentsOfQuery(ArrayList<Document> docs, String xpath) {
		try {
			ArrayList<Document> rdocs = new ArrayList<Document>();
			XPathFactory factory = XPathFactory.newInstance();
			XPath xp = factory.newXPath();
			XPathExpression expr = xp.compile(xpath);
			for(int i = 0 ; i < docs.size() ; i++) {
				Document doc = docs.get(i);
				if(((Boolean)expr.evaluate(doc, XPathConstants.BOOLEAN)) == true)
					rdocs.add(doc);
			}
			return rdocs;
		} catch(Exception e) { return docs; }
	}
	
	/**
	 * Full-text search: the cache returns file names whose base name is a document id, e.g.
	 * "123.txt" gives 123. The base name must be numeric for parseLong, and ids whose document is
	 * no longer found are skipped.
	 */
	public static ArrayList<Document> getDocumentsOfQuery(String words) {
		ArrayList<Document> docs = new ArrayList<Document>();
		ArrayList<String> files = plugin.tcmanager.search(words);
		if(files == null) return docs;
		for(int i = 0 ; i < files.size() ; i++) {
			String idstr = FilenameUtils.getBaseName(files.get(i));
			Document doc = getDocumentByID(FrameworkPlugin.DATACOLLECTIONNAME, Long.parseLong(idstr));
			if(doc != null) docs.add(doc);
		}
		return docs;
	}

	
	/**
	 * Resolves a subdirectory of the local database directory, or of the user's home directory
	 * when that is null, and creates it if it is missing. mkdir makes only the last level.
	 */
	private String getDatabaseDir(String path) {
		String dbdir = currentdb.getLocalDatabaseDirectory();
		if(dbdir == null) dbdir = System.getProperty("user.home");
		dbdir += File.separator + path;
		File f = new File(dbdir);
		if(!f.exists()) f.mkdir();
		return dbdir;
	}

	private String getTextCacheDir() {
		return getDatabaseDir(".textcache");
	}

	private String getSystemFileDir() {
		return getDatabaseDir(".import");
	}

	private void adddocument(IDatabaseAdapter adapter, ArrayList<Document> docs, boolean syncmode, Object sender) {
		// Nothing else happens unless the adapter accepted the append.
		if(adapter.append(docs, syncmode, sender) == false) return;
		lastupdtime = System.currentTimeMillis();
		// Only data-collection documents with a non-empty file path are added to the text cache,
		// indexed by document id.
		if(adapter.getCollectionName().compareTo(FrameworkPlugin.DATACOLLECTIONNAME) != 0) return;
		try {
			for(int i = 0 ; i < docs.size() ; i++) {
				String path = DataDomImpl.getFilePath(docs.get(i));
				if(path == null || path.length() == 0) continue;
				tcmanager.add(path, DomImpl.getID(docs.get(i)));
			}
		} catch(Exception e) {
			System.err.println(e.getMessage());
		}
	}
	
	private void deldocument(IDatabaseAdapter adapter, ArrayList<Document> docs, boolean syncmode, Object sender) {
		// On a successful delete of data documents, each imported copy under ".concierge" and each
		// text-cache entry is removed by id.
		if(adapter.delete(docs, syncmode, sender) == false) return;
		if(adapter.getCollectionName().compareTo(FrameworkPlugin.DATACOLLECTIONNAME) == 0) {
			String importdir = currentdb.getLocalDatabaseDirectory() + File.separator + ".concierge";
			for(int i = 0 ; i < docs.size() ; i++) {
				CCGFileUtils.deleteFile(importdir, DomImpl.getID(docs.get(i)));
				tcmanager.delete(DomImpl.getID(docs.get(i)));
			}
		}
		lastupdtime = System.currentTimeMillis();
	}
	
	private void upddocument(IDatabaseAdapter adapter, ArrayList<Document> docs, boolean syncmode, Object sender) {
		// Each document gets its modified time before the update, so the stored copy carries it.
		for(int i = 0 ; i < docs.size() ; i++) {
			DomImpl.setLastModifiedTime(docs.get(i), System.currentTimeMillis());
		}
		if(adapter.update(docs, syncmode, sender) == false) return;
		try {
			for(int i = 0 ; i < docs.size() ; i++) {
				String path = DataDomImpl.getFilePath(docs.get(i));
				if(path == null || path.length() == 0) continue;
				long id = DomImpl.getID(docs.get(i));
				// The cache entry is replaced by deleting and re-adding it, so text from the old
				// file is not kept.
				tcmanager.delete(id);
				tcmanager.add(path, id);
			}
		} catch(Exception e) {
			System.err.println(e.getMessage());
		}
		lastupdtime = System.currentTimeMillis();
	}

	/**
	 * Processes the requests in order. data may be one Document or an ArrayList of them; anything
	 * else gives an empty list. Commands other than add, delete and update are ignored. The result
	 * is true whatever the adapters report.
	 */
	public static boolean updateDocuments(ArrayList<Request> requests, boolean syncmode, Object sender) {
		for(int i = 0 ; i < requests.size() ; i++) {
			Request req = requests.get(i);
			IDatabaseAdapter dba = plugin.currentdb.getInstance(req.collection);
			ArrayList<Document> docs = new ArrayList<Document>();
			if(req.data instanceof Document) {
				docs.add((Document)req.data);
			} else if(req.data instanceof ArrayList) {
				docs.addAll((ArrayList<Document>)req.data);
			}
			switch(req.command) {
			case Request.CMD_ADDDOCUMENT:
				plugin.adddocument(dba, docs, syncmode, sender);
				break;
			case Request.CMD_DELDOCUMENT:
				plugin.deldocument(dba, docs, syncmode, sender);
				break;
			case Request.CMD_UPDDOCUMENT:
				plugin.upddocument(dba, docs, syncmode, sender);
				break;
			}
		}
		return true;
	}
	
	/**
	 * Uses syncmode false.
	 */
	public static boolean updateDocuments(ArrayList<Request> requests, Object sender) {
		return updateDocuments(requests, false, sender);
	}
	
	public static boolean updateDocuments(Request request, Object sender) {
		ArrayList<Request> reqs = new ArrayList<Request>();
		reqs.add(request);
		return updateDocuments(reqs, false, sender);
	}
	
	public static boolean updateDocuments(Request request, boolean syncmode, Object sender) {
		ArrayList<Request> reqs = new ArrayList<Request>();
		reqs.add(request);
		return updateDocuments(reqs, syncmode, sender);
	}
	
	public static boolean databaseUpdatedSince(long t) {
		// Strictly greater: a write in the same millisecond as t does not count.
		if(plugin.lastupdtime > t) return true;
		return false;
	}

	public static void addDatabaseListener(String collection, ICCGUpdateListener listener) {
		plugin.currentdb.getInstance(collection).addListener(listener);
	}

	public static void removeDatabaseListener(String collection, ICCGUpdateListener listener) {
		plugin.currentdb.getInstance(collection).removeListener(listener);
	}
	
	public static void importSystemFile(String originalfile, String newfile) {
		// Copies the file into the ".import" directory under the given new name.
		CCGFileUtils.importFile(originalfile, plugin.getSystemFileDir(), newfile);
	}

	public static String findSystemFile(String file) {
		return CCGFileUtils.findFile(plugin.getSystemFileDir(), file);
	}

	/**
	 * Replaces a document's imported copy: the old file found for the id is deleted, then the new
	 * one is copied in as "<id>.<ext>". For example, id 7 with "a.pdf" gives "7.pdf".
	 */
	public static void importUserFile(String originalfile, long id) {
		String oldfile = getPathFromID(id);
		if(oldfile != null) {
			File of = new File(oldfile);
			of.delete();
		}
				
		String importdir = plugin.getDatabaseDir(".concierge");
		String importname = String.valueOf(id) + "." + FilenameUtils.getExtension(originalfile);
		CCGFileUtils.importFile(originalfile, importdir, importname);
	}

	/**
	 * Loads the first file matching "<id>.*" in ".thumbnail"; any failure is printed and null is
	 * returned.
	 */
	public static Image getThumbnailImage(long id){
		try {
			String thumbnail =
				CCGFileUtils.findFile(plugin.getDatabaseDir(".thumbnail"),
						String.valueOf(id) + ".*");
			if(thumbnail == null) return null;
			return GraphicUtil.loadImage(
					plugin.getWorkbench().getDisplay(),
					thumbnail);
		} catch(Throwable t) {
			System.err.println(t.getMessage());
			return null;
		}
	}

	public static void setThumbnailImage(Image img, long id){
		setThumbnailImage(img, id, SWT.IMAGE_BMP);
	}
	
	/**
	 * Deletes the file found for the id, then saves the image as "<id>.<ext>", with the extension
	 * taken from the SWT type. For example, SWT.IMAGE_PNG gives "<id>.png". Unknown types get the
	 * "bmp" extension but are saved with the given type. Errors are only printed.
	 */
	public static void setThumbnailImage(Image img, long id, int type){
		try {
			String thumbnail =
				CCGFileUtils.findFile(plugin.getDatabaseDir(".thumbnail"),
						String.valueOf(id));
			if(thumbnail != null) {
				File f = new File(thumbnail);
				if(f.exists()) f.delete();
			}
			String ext = "bmp";
			switch(type) {
				case SWT.IMAGE_BMP:
					ext = "bmp";
					break;
				case SWT.IMAGE_GIF:
					ext = "gif";
					break;
				case SWT.IMAGE_JPEG:
					ext = "jpg";
					break;
				case SWT.IMAGE_PNG:
					ext = "png";
					break;
				case SWT.IMAGE_TIFF:
					ext = "tif";
					break;
				default:
					ext = "bmp";
			}
			thumbnail =
				plugin.getDatabaseDir(".thumbnail") + File.separator +
				String.valueOf(id) + "." + ext;
			GraphicUtil.saveImage(img, thumbnail, type);
		} catch(Throwable t) {
			System.err.println(t.getMessage());
		}
	}

	/**
	 * Copies an existing image file in as the thumbnail, keeping the source file's extension.
	 */
	public static void setThumbnailImage(String src, long id) {
		try {
			String thumbnail = CCGFileUtils.findFile(plugin.getDatabaseDir(".thumbnail"), String.valueOf(id));
			if(thumbnail != null) {
				File f = new File(thumbnail);
				if(f.exists()) f.delete();
			}
			String ext = FilenameUtils.getExtension(src);
			CCGFileUtils.importFile(src,
									plugin.getDatabaseDir(".thumbnail"),
									String.valueOf(id) + "." + ext);
		} catch(Throwable t) {
			System.err.println(t.getMessage());
		}
	}

	/**
	 * Deletes the file matching "<id>.*", if any; errors are only printed.
	 */
	public static void removeThumbnailImage(long id){
		try {
			String thumbnail =
				CCGFileUtils.findFile(plugin.getDatabaseDir(".thumbnail"),
						String.valueOf(id) + ".*");
			if(thumbnail == null) return ;
			File f = new File(thumbnail);
			f.delete();
		} catch(Throwable t) {
			System.err.println(t.getMessage());
		}
	}
	
	/**
	 * Also creates the directory if it is missing; returns null if that fails.
	 */
	public static String getThumbnailFileDirectory() {
		try {
			String thumbnailfiledir =
				plugin.getDatabaseDir(".thumbnail");
			return thumbnailfiledir;
		} catch(Throwable t) {
			System.err.println(t.getMessage());
			return null;
		}
	}

	/**
	 * Looks up a document's imported copy in ".concierge" by id.
	 */
	public static String getPathFromID(long id) {
		String finddir = plugin.getDatabaseDir(".concierge");
		return CCGFileUtils.getPathFromID(finddir, id);
	}

	/**
	 * Same query as getDocumentByFilePath, but returns every match rather than the first.
	 */
	public static ArrayList<Document> getDocumentsByOriginalPath(String path) {
		Request req = new Request();
		req.collection = FrameworkPlugin.DATACOLLECTIONNAME;
		req.command = Request.CMD_XPATHQUERY;
		req.data = "/mdata[" +
			XPathString.getAttributeEqualsPredicate("filepath", path) +
			"]";
		req.options = 0;
		return FrameworkPlugin.getDocumentsOfQuery(req);
	}

	public static boolean isDocumentedByOriginalPath(String path) {
		if(getDocumentsByOriginalPath(path).size() > 0)
			return true;
		else
			return false;
	}
	
	public static String getLocalDatabaseDirectory() {
		// Returns null before start has chosen a database.
		if(plugin.currentdb == null) return null;
		return plugin.currentdb.getLocalDatabaseDirectory();
	}

	private void initializePreferences() {
		initHttpProxy();
	}
	
	/**
	 * Prints the JVM proxy properties, then overwrites them from the Eclipse update proxy
	 * settings. http.proxySet is always written, but host and port only when non-empty. So with
	 * the proxy disabled, an existing host and port are left in place.
	 */
	private void initHttpProxy() {
		System.out.println("System Http Proxy Host = " + System.getProperty("http.proxyHost") 
				+ ", Port = " + System.getProperty("http.proxyPort") 
				+ ", Proxy = " + System.getProperty("http.proxySet"));
		
		//get proxy setting
		String proxyHost = FrameworkPlugin.getDefault().GetHttpProxyHost();
		String proxyPort = FrameworkPlugin.getDefault().GetHttpProxyPort();
		boolean proxySet = FrameworkPlugin.getDefault().IsHttpProxyEnable();
		
		System.out.println("Preference Http Proxy Host = " + proxyHost 
				+ ", Port = " + proxyPort 
				+ ", Proxy = " + proxySet);
		
		if(proxySet) {
			System.setProperty("http.proxySet", "true");
		}else{
			System.setProperty("http.proxySet", "false");
		}
		
		if(proxyHost!=null && proxyHost.length()>0) {
			System.setProperty("http.proxyHost", proxyHost);
		}
		if(proxyPort!=null && proxyPort.length()>0){
			System.setProperty("http.proxyPort", proxyPort);
		}
	}
	
	/**
	 * Returns the empty string when the proxy is disabled.
	 */
	public String GetHttpProxyHost(){
		if(IsHttpProxyEnable()){
			String proxyHost;
			//eclipseのメソッドを使用する
			proxyHost = SiteManager.getHttpProxyServer();
			return proxyHost;
		}else{
			return "";
		}
	}
	
	/**
	 * Returns the empty string when the proxy is disabled.
	 */
	public String GetHttpProxyPort() {
		if (IsHttpProxyEnable()) {
			String proxyPort;
			//eclipseのメソッドを使用する
			proxyPort = SiteManager.getHttpProxyPort();
			return proxyPort;
		} else {
			return "";
		}
	}
	
	public boolean IsHttpProxyEnable() {
		return SiteManager.isHttpProxyEnable();
	}

	/**
	 * Returns the string from the plugin's resource bundle,
	 * or '!key!' if not found.
	 */
	public static String getString(String key) {
		// For a missing key such as "title", "!title!" is returned instead of an exception.
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
}
