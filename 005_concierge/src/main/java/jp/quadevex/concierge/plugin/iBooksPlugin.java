package jp.quadevex.concierge.plugin;

import jp.quadevex.concierge.framework.AbstractDocumentUIPlugin;
import jp.quadevex.concierge.framework.ConciergeDialog;
import jp.quadevex.concierge.framework.IConciergeDialog;
import jp.quadevex.concierge.plugin.ibooks.ConciergeAdapter;
import jp.quadevex.concierge.plugin.ibooks.MetadataDialog;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The main plug-in class to be used in the desktop.
 */
public class iBooksPlugin extends AbstractDocumentUIPlugin implements IConciergeDialog {
		
	//The shared instance.
	private static iBooksPlugin plugin;
	

	/**
	 * The constructor.
	 */
	public iBooksPlugin() {
		// getDefault() returns null before construction and after stop.
		plugin = this;
	}

	public void start(BundleContext context) throws Exception {
		super.start(context);
		// getDefault() is this instance here because the constructor has already run. A failed
		// readiness check only prints a warning, and the plug-in still starts.
		if(!ConciergeAdapter.isReady(getDefault().getBundle().getSymbolicName())){
			System.out.println("Your Concierge is inappropriate for using iBooks.");
			System.out.println("Please read the required configuration in manual.");
		}
	} 
	
	/**
	 * This method is called when the plug-in is stopped
	 */
	public void stop(BundleContext context) throws Exception {
		super.stop(context);
		// Cleared after super.stop, so getDefault() stays valid while the superclass shuts down.
		plugin = null;
	}

	/**
	 * Returns the shared instance.
	 */
	public static iBooksPlugin getDefault() {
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
		return AbstractUIPlugin.imageDescriptorFromPlugin("jp.quadevex.concierge.plugin.ibooks", path);
	}
	
	static public String getPluginFilePath(String path){
		// Uses the shared instance, so a call before construction or after stop throws
		// NullPointerException.
		return plugin.getFilePath(path);
	}
	

	public ConciergeDialog getDialog(Shell shell, int style) {
		return new MetadataDialog(shell,style);
	}
}
