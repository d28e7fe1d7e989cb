/*
 * Registers the bundle and gives other code static lookups of data documents. The constructor
 * stores the instance in a static field and stop clears it, so getDefault returns null outside
 * that span. Both filtered lists rerun the same XPath query and then split its result on whether
 * the framework returns a path for each document's ID.
 */
package jp.quadevex.concierge.plugin;

import java.util.ArrayList;

import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.framework.Request;
import jp.quadevex.concierge.mdocument.DomImpl;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;
import org.w3c.dom.Document;

public class BackupManagerPlugin extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "jp.quadevex.concierge.plugin.backupmanager";

	/**
	 * Shared instance. It is reset to null before the superclass stop runs.
	 */
	private static BackupManagerPlugin plugin;

	public BackupManagerPlugin() {
		super();
		plugin = this;
	}

	public void start(BundleContext context) throws Exception {
		super.start(context);
	}

	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	public static BackupManagerPlugin getDefault() {
		return plugin;
	}

	public static ImageDescriptor getImageDescriptor(String path) {
		return imageDescriptorFromPlugin(PLUGIN_ID, path);
	}
	
	public static ArrayList<Document> getAllFileDocuments() {
		// Selects only mdata roots whose filepath attribute is non-empty, so documents without a
		// linked file are never returned.
		String xpath = "/mdata[string-length(@filepath)>0]";
		Request req = new Request(Request.CMD_XPATHQUERY, xpath, "data");
		return FrameworkPlugin.getDocumentsOfQuery(req);
	}
	
	public static ArrayList<Document> getNotBackupedDocuments() {
		ArrayList<Document> docs = getAllFileDocuments();
		ArrayList<Document> ndocs = new ArrayList<Document>();
		for (int i = 0; i < docs.size(); i++) {
			// A null path for the ID puts the document in this list. The query order is kept.
			String bkpath = FrameworkPlugin.getPathFromID(DomImpl.getID(docs.get(i)));
			if (bkpath == null) {
				ndocs.add(docs.get(i));
			}
		}
		return ndocs;
	}
	
	public static ArrayList<Document> getBackupedDocuments() {
		ArrayList<Document> docs = getAllFileDocuments();
		ArrayList<Document> ndocs = new ArrayList<Document>();
		for (int i = 0; i < docs.size(); i++) {
			String bkpath = FrameworkPlugin.getPathFromID(DomImpl.getID(docs.get(i)));
			if (bkpath != null) {
				ndocs.add(docs.get(i));
			}
		}
		return ndocs;
	}
	
}
