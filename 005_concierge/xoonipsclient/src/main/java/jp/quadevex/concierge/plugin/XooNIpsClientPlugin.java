package jp.quadevex.concierge.plugin;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator of the XooNIps Client plug-in: its preference store holds the default platform.
 */
public class XooNIpsClientPlugin extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "jp.quadevex.concierge.plugin.xoonipsclient";

	private static XooNIpsClientPlugin plugin;

	public XooNIpsClientPlugin() {
		plugin = this;
	}

	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	public static XooNIpsClientPlugin getDefault() {
		return plugin;
	}
}
