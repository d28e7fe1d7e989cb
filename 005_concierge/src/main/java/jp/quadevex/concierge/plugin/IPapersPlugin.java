/*
 * Plugin singleton for the iPapers paper search. Its constructor opens the search cache, history
 * and smart-search lists and keeps them in static fields that the static accessors return. start
 * warns if the host is not set up for it, then schedules a background job that runs one PubMed
 * search. The class also registers its icons, supplies the metadata dialog, and defines the
 * preference-key strings.
 */
package jp.quadevex.concierge.plugin;

import java.net.URL;
import java.sql.SQLException;

import jp.quadevex.concierge.framework.AbstractDocumentUIPlugin;
import jp.quadevex.concierge.framework.ConciergeDialog;
import jp.quadevex.concierge.framework.IConciergeDialog;
import jp.quadevex.concierge.plugin.ipapers.CacheDB;
import jp.quadevex.concierge.plugin.ipapers.ConciergeAdapter;
import jp.quadevex.concierge.plugin.ipapers.MetadataDialog;
import jp.quadevex.concierge.plugin.ipapers.PubMedCore;
import jp.quadevex.concierge.plugin.ipapers.SearchHistoryList;
import jp.quadevex.concierge.plugin.ipapers.SmartSearchList;

import org.apache.axis.components.logger.LogFactory;
import org.apache.commons.logging.Log;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class IPapersPlugin extends AbstractDocumentUIPlugin implements
		IConciergeDialog {
	public static final Log log = LogFactory.getLog("IPapersPlugin");

	public final static String IMG_UNREAD = "unread";
	public final static String IMG_CONCIERGE = "concierge";
	public final static String IMG_PDF = "icon_pdf16";

	//The shared instance.
	private static IPapersPlugin plugin;

	/**
	 * Set only by the constructor; the accessors below return null until the plugin has been
	 * constructed.
	 */
	static CacheDB searchCache = null;
	static SearchHistoryList histories = null;
	static SmartSearchList smartSearches = null;

	/**
	 * Any failure while opening the three stores is logged and rethrown, so the plugin is not
	 * created with some stores missing. plugin is assigned before the stores are opened.
	 */
	public IPapersPlugin() throws Exception {
		super();
		plugin = this;

		try {
			searchCache = new CacheDB();
			histories = new SearchHistoryList();
			smartSearches = new SmartSearchList();

		} catch (ClassNotFoundException cnfe) {
			log.fatal(cnfe.getMessage());
			throw cnfe;
		} catch (SQLException se) {
			log.fatal(se.getMessage());
			throw se;
		} catch (Exception e) {
			log.error(e.getMessage());
			throw e;
		}
	}

	protected void initializeImageRegistry(ImageRegistry reg) {
		registerImage(reg, IMG_UNREAD, "unread.png");
		registerImage(reg, IMG_CONCIERGE, "concierge.png");
		registerImage(reg, IMG_PDF, "icon_pdf16.gif");
	}

	private void registerImage(ImageRegistry reg, String key, String filename) {
		try {
			// The path is built relative to the plugin's "icons" folder. If find returns null, the
			// image is skipped without a log entry, and later lookups of that key get no image.
			IPath path = new Path("icons"
					+ System.getProperty("file.separator") + filename);
			URL url = find(path);
			if (url != null) {
				ImageDescriptor desc = ImageDescriptor.createFromURL(url);
				reg.put(key, desc);
			}
		} catch (Exception e) {
			log.error(e.getMessage());
		}
	}

	public static CacheDB cache() {
		return IPapersPlugin.searchCache;
	}

	public static SearchHistoryList searchHistory() {
		return IPapersPlugin.histories;
	}

	public static SmartSearchList smartSearch() {
		return IPapersPlugin.smartSearches;
	}

	public void start(BundleContext context) throws Exception {
		super.start(context);
		// A failed readiness check only logs two messages; start still goes on and schedules the
		// search job.
		if (!ConciergeAdapter.isReady(this)) {
			log.fatal("Your Concierge is inappropriate for using iPapers.");
			log.fatal("Please read the required configuration in manual.");
		}

		// Runs a search with an empty query in the background. Any exception becomes
		// CANCEL_STATUS, so the listener below logs only on success.
		Job job = new Job("PubMed Search ") {
			PubMedCore pubmedSearch = new PubMedCore();

			protected IStatus run(IProgressMonitor monitor) {
				try {
					pubmedSearch.search("");
				} catch (Exception e) {
					return Status.CANCEL_STATUS;
				}
				return Status.OK_STATUS;
			}
		};
		job.addJobChangeListener(new JobChangeAdapter() {
			public void done(IJobChangeEvent event) {
				if (event.getResult().isOK()) {
					if (log.isInfoEnabled())
						log.info("load PubMedCore done");
				}
			}
		});
		// Marks the job as user-initiated, so the workbench shows its progress to the user.
		job.setUser(true);
		job.schedule();
	}

	public void stop(BundleContext context) throws Exception {
		super.stop(context);
		// Clearing the shared instance makes getDefault return null, and getPluginFilePath then
		// fails, until a new instance is constructed.
		plugin = null;
	}

	public static IPapersPlugin getDefault() {
		return plugin;
	}

	public static ImageDescriptor getImageDescriptor(String path) {
		return AbstractUIPlugin.imageDescriptorFromPlugin(
				"jp.quadevex.concierge.plugin.ipapers", path);
	}

	/**
	 * Delegates through the shared instance, so it needs the plugin to be constructed and not
	 * stopped.
	 */
	public static String getPluginFilePath(String filename) {
		return plugin.getFilePath(filename);
	}

	/**
	 * 設定値な文字列定数一覧です．
	 */
	// The following are Strings for PreferenceStore.
	public static final String P_IPAPERS_DB_FOLDER = "ipapers";
	/**
	 * These strings are used as keys in the preference store; changing one disconnects it from
	 * values already saved under the old key.
	 */
	public static final String P_IPAPERS_RETMAX_FROM_PUBMED = "maximul retrieved";

	public final static String P_IPAPERS_VIEW_ORIENTATION_HORIZONTAL = "orientation horizontal";
	public final static String P_IPAPERS_SUPPRESS_PROGRESS_DIALOG = "suppres dialog";

	public final static String P_IPAPERS_LANGUAGE_PUBMED = "language";
	public final static String P_IPAPERS_LANGUAGE_ENGLISH_PUBMED = "English";
	public final static String P_IPAPERS_LANGUAGE_FRENCH_PUBMED = "French";
	public final static String P_IPAPERS_LANGUAGE_GERMAN_PUBMED = "German";
	public final static String P_IPAPERS_LANGUAGE_LTALIAN_PUBMED = "Italian";
	public final static String P_IPAPERS_LANGUAGE_JAPANESE_PUBMED = "Japanese";
	public final static String P_IPAPERS_LANGUAGE_RUSSIAN_PUBMED = "Russian";
	public final static String P_IPAPERS_LANGUAGE_SPANISH_PUBMED = "Spanish";

	/**
	 * entrymode is passed unchanged to the dialog.
	 */
	public ConciergeDialog getDialog(Shell shell, int entrymode) {
		return new MetadataDialog(shell, entrymode);
	}

}
