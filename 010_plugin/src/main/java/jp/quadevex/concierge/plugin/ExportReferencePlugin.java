package jp.quadevex.concierge.plugin;

import jp.quadevex.concierge.plugin.BibTeX.BibTeXMappingDataDomImpl;
import jp.quadevex.concierge.plugin.ReferBibIX.ReferBibIXMappingDataDomImpl;
import jp.quadevex.concierge.plugin.customize.ReferenceDataFormatDomImpl;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The main plugin class to be used in the desktop.
 */
public class ExportReferencePlugin extends AbstractUIPlugin {
	public static final String PLUGIN_ID = "jp.quadevex.concierge.plugin.exportreference";
	//The shared instance.
	private static ExportReferencePlugin plugin;
	
	/**
	 * The constructor.
	 */
	public ExportReferencePlugin() {
		super();
		// Eclipse makes one activator instance, and getDefault returns it until stop clears it.
		plugin = this;
	}
	
	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);

		// The mapping and format lists are read only after super.start, so they are loaded before
		// any formatting call needs them.
		BibTeXMappingDataDomImpl.readCurrentMappingDataList();
		ReferBibIXMappingDataDomImpl.readCurrentMappingDataList();
		ReferenceDataFormatDomImpl.readFormatList();
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		// After stop, getDefault returns null, so ItemToString must not run from then on.
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance.
	 */
	public static ExportReferencePlugin getDefault() {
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
		return imageDescriptorFromPlugin(PLUGIN_ID, path);
	}

}
