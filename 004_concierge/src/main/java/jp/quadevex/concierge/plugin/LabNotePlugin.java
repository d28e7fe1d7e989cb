/*
 * Plugin activator and shared helpers for lab notes. The constructor sets the singleton and stop
 * clears it; start initializes a CategoryManager and creates the lab-note source and image
 * directories under the framework's local database directory if they are absent. Static helpers
 * copy images into the image directory and delete them from it, query Note documents through
 * FrameworkPlugin and send add, update and delete requests for the "data" collection. The
 * configuration and category-manager helpers read the singleton, so they need a constructed, not
 * yet stopped plugin.
 */
package jp.quadevex.concierge.plugin;

import java.io.File;
import java.util.ArrayList;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import jp.quadevex.concierge.framework.AbstractDocumentUIPlugin;
import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.framework.Request;
import jp.quadevex.concierge.mdocument.DomImpl;
import jp.quadevex.concierge.plugin.labnote.CategoryManager;
import jp.quadevex.concierge.plugin.labnote.LabNoteDocumentImpl;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.widgets.Shell;
import org.osgi.framework.BundleContext;
import org.w3c.dom.Document;

/**
 * The main plugin class to be used in the desktop.
 */
public class LabNotePlugin extends AbstractDocumentUIPlugin {
	private final static String BUNDLE_NAME = "jp.quadevex.concierge.plugin.labnote.messages";//$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
			.getBundle(BUNDLE_NAME);

	public static final String PLUGIN_ID = "jp.quadevex.concierge.plugin.labnote";
	public static final String TYPE_NAME = "Note";
	
	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// A missing key yields the key between exclamation marks instead of an exception, e.g.
			// "title" gives "!title!".
			return '!' + key + '!';
		}
	}

    /**
     * Set by the constructor and cleared in stop. getDefault, the sender fallback and the
     * preference and category helpers all read it.
     */
    private static LabNotePlugin plugin;//Singleton
    
    private CategoryManager cmanager = new CategoryManager();
    
	public static String getLabNoteSrcDirectory () {
		return FrameworkPlugin.getLocalDatabaseDirectory() + File.separator + PLUGIN_ID;
	}
	
	public static String getLabNoteImageDirectory () {
		// The image directory lies inside the source directory, so start creates the source
		// directory first; mkdir creates only one level.
		return FrameworkPlugin.getLocalDatabaseDirectory() + File.separator + PLUGIN_ID + File.separator + "Images";
	}
	
	public LabNotePlugin() {
		super();
		plugin = this;
	}

    /**
     * This method is called upon plug-in activation
     */
	public void start(BundleContext context) throws Exception {
		super.start(context);
		
		cmanager.initialize();
		
		String labsrcdir = getLabNoteSrcDirectory ();		
		File ld = new File (labsrcdir);
		if (!ld.exists()) ld.mkdir();
		
		String labimgdir = getLabNoteImageDirectory ();
		File lid = new File (labimgdir);
		if (!lid.exists()) lid.mkdir();
	}

    /**
     * This method is called when the plug-in is stopped
     */
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

    /**
     * Returns the shared instance.
     */
	public static LabNotePlugin getDefault() {
		return plugin;
	}

    public static ImageDescriptor getImageDescriptor(final String path) {
        return imageDescriptorFromPlugin(PLUGIN_ID, path);
    }
    
    /**
     * Copies the file into the LabNote images directory.
     * @param srcfile absolute path
     */
    public static String importImageFile (String srcfile, long id) {
    	try {
	    	File sf = new File (srcfile);
	    	File idir = new File (LabNotePlugin.getLabNoteImageDirectory());
	    	// A file already in the image directory is returned as it is. Otherwise the copy is
	    	// named doc<id>.<ext> for a positive id (e.g. id 42 and a.png give doc42.png) or
	    	// nodoc<unique id>.<ext> otherwise, and an existing file of that name is overwritten.
	    	// Any exception, including a source with no parent directory, returns null.
	    	if (sf.getParentFile().equals(idir)) return srcfile;
	    	
	    	String ext = FilenameUtils.getExtension(srcfile);
	    	String dstfile = null;
	    	if (id > 0)
	    		dstfile = LabNotePlugin.getLabNoteImageDirectory() + File.separator + "doc" +  String.valueOf(id) + "." + ext;
	    	else
	    		dstfile = LabNotePlugin.getLabNoteImageDirectory() + File.separator + "nodoc" +  String.valueOf(DomImpl.getUniqueID()) + "." + ext;
	    	File df = new File (dstfile);
	    	FileUtils.copyFile(sf, df, true);
	    	return dstfile;
    	} catch (Exception e) {
    		return null;
    	}
    }
    
    public static void removeImageFile (long id) {
    	File imdir = new File (LabNotePlugin.getLabNoteImageDirectory());
    	File[] files = imdir.listFiles();
    	// Deletes every file named doc<id>.<any extension>, the names importImageFile gives a
    	// document. The dot keeps id 4 from matching doc42.png.
    	for (int i = 0; i < files.length; i++) {
    		if (files[i].getName().startsWith("doc" + String.valueOf(id) + "."))
    			files[i].delete();
    	}
    }

   public static void removeImageFile (String file) {
	   File f = new File (file);
	   File idir = new File (LabNotePlugin.getLabNoteImageDirectory());
	   // Files outside the image directory are left untouched, so only imported copies are
	   // deleted.
	   if (!f.getParentFile().equals(idir)) return;
	   
	   f.delete();
   }
    
    public static void removeImageFiles(ArrayList<String> files) {
    	for (int i = 0; i < files.size(); i++) {
    		removeImageFile (files.get(i));
    	}
    }

	public void updateDocumentsUpdatingCategory(String oldcat, String newcat) {
		// do nothing
	}

	public void updateDocumentsDeletingCategory(String category) {
		// do nothing
	}

	private static ArrayList<Document> getLabNoteDocuments () {
		// XPath over the data collection that selects every Note data element under an mdata root.
		String xpath = "/mdata/data[@name='" + TYPE_NAME + "']";
		Request r = new Request (Request.CMD_XPATHQUERY, xpath, "data");
		return FrameworkPlugin.getDocumentsOfQuery (r);
	}

	private void sendDocumentRequest (Document doc, String col, int type, Object sender) {
		ArrayList<Request> reqs = new ArrayList<Request> ();
		Request req = new Request (type, doc, col);
		reqs.add(req);
		FrameworkPlugin.updateDocuments(reqs, sender);
	}

	public void addDocument(Document doc, boolean dbupdate, Object sender) {
		// A null sender becomes this bundle's symbolic name. With dbupdate false, add and delete
		// send nothing.
		if (sender == null)
			sender = plugin.getBundle().getSymbolicName();
		if (dbupdate)
			sendDocumentRequest (doc, "data", Request.CMD_ADDDOCUMENT, sender);
	}

	public void updateDocument(Document doc, Object sender) {
		if (sender == null)
			sender = plugin.getBundle().getSymbolicName();
		sendDocumentRequest (doc, "data", Request.CMD_UPDDOCUMENT, sender);
	}

	public void deleteDocument(Document doc, boolean dbupdate, Object sender) {
		if (sender == null)
			sender = plugin.getBundle().getSymbolicName();
		if (dbupdate)
			sendDocumentRequest (doc, "data", Request.CMD_DELDOCUMENT, sender);
	}
	
	public static void setLocalConfiguration(String key, String val) {
		plugin.getPreferenceStore().setValue(key, val);
	}
	
	public static String getLocalConfiguration(String key) {
		return plugin.getPreferenceStore().getString(key);
	}
	
	public static void showMessage (Shell parent, String message) {
		MessageDialog.openInformation(parent, "LabNote", message); 
	}
	
	public static boolean showConfirm (Shell parent, String message) {
		return MessageDialog.openConfirm(parent, "LabNote", message); 
	}
	
	public static String getXPath (int year, int month, int day) {
		String dateval = String.format("%04d-%02d-%02d", year, month, day);
		return "/mdata/data[@name='" + TYPE_NAME + "' and Date='" + dateval + "']";
	}
	
	public static ArrayList<Document> getDocuments (int year, int month, int day) {
		ArrayList<Document> rdocs = new ArrayList<Document> ();
		// Filters in memory rather than by query, comparing each document's date with the same
		// zero-padded year-month-day form that getXPath builds.
		String dateval = String.format("%04d-%02d-%02d", year, month, day);
		ArrayList<Document> docs = getLabNoteDocuments ();
		for (int i = 0; i < docs.size(); i++) {
			String dv = LabNoteDocumentImpl.getDate(docs.get(i));
			if (dv.equals(dateval)) {
				rdocs.add(docs.get(i));
			}
		}
		return rdocs;
	}
	
	public static ArrayList<Document> updateLabNoteDocuments(String oldname,
			String newname) {
		ArrayList<Document> docs = getLabNoteDocuments ();
		ArrayList<Document> upddocs = new ArrayList<Document> ();
		for (int i = 0; i < docs.size(); i++) {
			Document doc = docs.get(i);
			String cat = LabNoteDocumentImpl.getCategory(doc);
			// Documents in oldname move to newname, or to "<Unknown>" when newname is null. All
			// changes are sent in one update request, and null is returned if the framework
			// reports failure.
			if (cat.equals(oldname)) {
				if (newname == null)
					LabNoteDocumentImpl.setCategory(doc, "<Unknown>");
				else
					LabNoteDocumentImpl.setCategory(doc, newname);
				upddocs.add(doc);
			}
		}

		Request nr = new Request (Request.CMD_UPDDOCUMENT, upddocs, "data");
		ArrayList<Request> nrl = new ArrayList<Request> ();
		nrl.add(nr);
		if (FrameworkPlugin.updateDocuments(nrl, LabNotePlugin.PLUGIN_ID))
			return upddocs;
		return null;
	}
	
	public static CategoryManager getCategoryManager () {
		return plugin.cmanager;
	}
}
