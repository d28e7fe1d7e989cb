/*
 * Eclipse UI activator that records its running instance for getDefault and loads image
 * descriptors from its own bundle.
 */
package jp.quadevex.concierge.plugin;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * Bundle activator of the memo image view; its icons come from this bundle.
 */
public class MemoGraphPlugin extends AbstractUIPlugin {

  public static final String PLUGIN_ID = "jp.quadevex.concierge.plugin.memograph";
  private static MemoGraphPlugin plugin;

  public void start(BundleContext context) throws Exception {
    super.start(context);
    // Set after super.start, so getDefault gives null before start and again after stop.
    plugin = this;
  }

  public void stop(BundleContext context) throws Exception {
    plugin = null;
    super.stop(context);
  }

  public static MemoGraphPlugin getDefault() {
    return plugin;
  }

  public static ImageDescriptor getImageDescriptor(String path) {
    // path is relative to this bundle's root.
    return imageDescriptorFromPlugin(PLUGIN_ID, path);
  }
}
