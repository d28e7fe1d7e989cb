/*
 * Plugin object for the iPapers part of Concierge. It keeps the running instance in a static field
 * from construction until stop, registers three icon images, and on start checks the Concierge
 * setup and schedules a background PubMed job. On stop it shuts down the search cache and history
 * before the superclass stops. It also acts as the dialog factory, returning a metadata dialog for
 * every request.
 */
package jp.quadevex.concierge.plugin;

import java.net.URL;

import jp.quadevex.concierge.framework.AbstractDocumentUIPlugin;
import jp.quadevex.concierge.framework.ConciergeDialog;
import jp.quadevex.concierge.framework.IConciergeDialog;
import jp.quadevex.concierge.plugin.ipapers.ConciergeAdapter;
import jp.quadevex.concierge.plugin.ipapers.MetadataDialog;
import jp.quadevex.concierge.plugin.ipapers.search.pubmed.PubMedCore;
import jp.quadevex.concierge.plugin.ipapers.search.smart.CacheDB;
import jp.quadevex.concierge.plugin.ipapers.search.smart.SearchHistoryList;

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

public class IPapersPlugin extends AbstractDocumentUIPlugin implements IConciergeDialog {

	public static final Log log = LogFactory.getLog("IPapersPlugin");

	public static final String IMG_UNREAD = "unread";
	public static final String IMG_CONCIERGE = "concierge";
	public static final String IMG_PDF = "icon_pdf16";

	/**
	 * Set by the constructor and cleared by stop, so getDefault returns null before construction
	 * and after stop.
	 */
	private static IPapersPlugin plugin;

	public static final String P_IPAPERS_DB_FOLDER = "ipapers";
	public static final String P_IPAPERS_RETMAX_FROM_PUBMED = "maximul retrieved";
	public static final String P_IPAPERS_VIEW_ORIENTATION_HORIZONTAL = "orientation horizontal";
	public static final String P_IPAPERS_SUPPRESS_PROGRESS_DIALOG = "suppres dialog";
	public static final String P_IPAPERS_LANGUAGE_PUBMED = "language";
	public static final String P_IPAPERS_LANGUAGE_ENGLISH_PUBMED = "English";
	public static final String P_IPAPERS_LANGUAGE_FRENCH_PUBMED = "French";
	public static final String P_IPAPERS_LANGUAGE_GERMAN_PUBMED = "German";
	public static final String P_IPAPERS_LANGUAGE_LTALIAN_PUBMED = "Italian";
	public static final String P_IPAPERS_LANGUAGE_JAPANESE_PUBMED = "Japanese";
	public static final String P_IPAPERS_LANGUAGE_RUSSIAN_PUBMED = "Russian";
	public static final String P_IPAPERS_LANGUAGE_SPANISH_PUBMED = "Spanish";


	public IPapersPlugin() throws Exception {
		super();
		plugin = this;
	}

	protected void initializeImageRegistry( ImageRegistry registry ) {
		registerImage(registry, IMG_UNREAD, "unread.png");
		registerImage(registry, IMG_CONCIERGE, "concierge.png");
		registerImage(registry, IMG_PDF, "icon_pdf16.gif");
	}

	private void registerImage( ImageRegistry registry, String key, String fileName) {
		try {
			// Builds icons/<fileName> with the platform's file separator and looks it up in this
			// plugin; a missing file gives a null URL, and the key stays unregistered.
			IPath path = new Path("icons" +
					System.getProperty("file.separator") +
					fileName);
			URL url = find(path);
			if (url != null) {
				ImageDescriptor desc = ImageDescriptor.createFromURL(url);
				registry.put(key, desc);
			}
		} catch (Exception e) {
			// Failures are logged by message only; the other images still register, because each
			// call has its own try block.
			log.error(e.getMessage());
		}
	}

	public void start(BundleContext context) throws Exception {
		super.start(context);


		// An unready setup is only logged; startup continues and the job below is still scheduled.
		if ( ! ConciergeAdapter.isReady( this )) {
			log.fatal( "Your Concierge is inappropriate for using iPapers." );
			log.fatal( "Please read the required configuration in manual." );
		}


		// Runs an empty PubMed search in the background at startup
		Job job = new Job("PubMed Search ") {

			PubMedCore pubmedSearch = new PubMedCore();

			protected IStatus run(IProgressMonitor monitor) {
				try {
					pubmedSearch.search("");
				} catch (Exception e) {
					// Any exception becomes CANCEL_STATUS, so the done listener prints nothing for
					// that run.
					return Status.CANCEL_STATUS;
				}
				return Status.OK_STATUS;

			}
		};
		job.addJobChangeListener(new JobChangeAdapter() {
			public void done(IJobChangeEvent event) {
				if (event.getResult().isOK())
				{
					System.out.println( "PubMed Search done" );
				}
			}
		});
		// Marks the job as user-initiated, so the platform may show it with a progress dialog.
		job.setUser(true);
		job.schedule();

	}

	public void stop(BundleContext context) throws Exception {
		// the search cache and history are HSQLDB file databases: shut down, they keep the last writes
		CacheDB.getInstance().stop(context);
		SearchHistoryList.getInstance().shutdown();
		super.stop(context);
		// Cleared last, after the superclass stops, so getDefault still answers during shutdown.
		plugin = null;
	}

	public static IPapersPlugin getDefault() {
		return plugin;
	}

	public static ImageDescriptor getImageDescriptor(String path) {
		// Looks up the descriptor by a fixed bundle id string rather than through this instance,
		// so it works even while plugin is null.
		return AbstractUIPlugin.imageDescriptorFromPlugin( "jp.quadevex.concierge.plugin.ipapers", path);
	}

    public static String getPluginFilePath( String fileName ) {
    	// Needs a started plugin: before construction or after stop, plugin is null and this
    	// throws NullPointerException.
    	return plugin.getFilePath( fileName );
    }

	public ConciergeDialog getDialog(Shell shell, int type)
	{
			// The type is passed to the dialog as given; every type gets a new MetadataDialog.
			return new MetadataDialog(shell, type);
	}

}
