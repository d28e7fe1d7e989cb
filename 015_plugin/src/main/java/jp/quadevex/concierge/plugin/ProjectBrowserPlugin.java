/*
 * Activator for the project browser bundle. start stores the running instance where getDefault can
 * read it, and stop clears it before the superclass shuts down. The class also holds the plugin id
 * and the "Project" type name used to recognise project data, and it loads images from this
 * bundle. As an editor plugin, it offers a ProjectDialogArea but no editor delegate.
 */
package jp.quadevex.concierge.plugin;

import jp.quadevex.concierge.editor.EditorDelegate;
import jp.quadevex.concierge.editor.IConciergeDialogArea;
import jp.quadevex.concierge.editor.IEditorPlugin;
import jp.quadevex.concierge.framework.AbstractDocumentUIPlugin;
import jp.quadevex.concierge.plugin.projectbrowser.ProjectDialogArea;

import org.eclipse.jface.resource.ImageDescriptor;
import org.osgi.framework.BundleContext;

public class ProjectBrowserPlugin extends AbstractDocumentUIPlugin implements IEditorPlugin{
	public static final String PLUGIN_ID="jp.quadevex.concierge.plugin.projectbrowser";
	public static final String TYPENAME="Project";
	/**
	 * Null before start runs and after stop runs.
	 */
	private static ProjectBrowserPlugin plugin;

	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin=this;
	}
	public void stop(BundleContext context) throws Exception {
		plugin=null;
		super.stop(context);
	}
	public static ProjectBrowserPlugin getDefault(){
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
		return imageDescriptorFromPlugin(PLUGIN_ID, path);
	}
	public EditorDelegate getDelegate() {
		return null;
	}
	public IConciergeDialogArea getDialogArea() {
		return new ProjectDialogArea();
	}

	
}
