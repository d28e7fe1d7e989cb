/*
 * Watches external directories with Commons VFS and hands file events, as absolute paths, to a
 * FileMonitorListener. Each watched path maps in dirmonitors to a DirMonitor, which pairs a
 * DefaultFileMonitor with an ExternalDirListener. That listener filters events to the directory
 * before calling the callback. manageExternalDirectory replaces any earlier watch on the same path
 * string. unmanageExternalDirectory and resetDirectoryManager stop monitors and detach callbacks,
 * and stop() runs the reset when the bundle shuts down.
 */
package jp.quadevex.concierge.plugin;

import java.io.File;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.vfs.FileChangeEvent;
import org.apache.commons.vfs.FileListener;
import org.apache.commons.vfs.FileObject;
import org.apache.commons.vfs.FileSystemManager;
import org.apache.commons.vfs.VFS;
import org.apache.commons.vfs.impl.DefaultFileMonitor;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class FileMonitorPlugin extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "jp.quadevex.concierge.plugin.filemanager";

	/**
	 * Holds the last constructed instance, which getDefault returns.
	 */
	private static FileMonitorPlugin plugin;
	
	private class DirMonitor
	{
		public DefaultFileMonitor monitor;
		public ExternalDirListener listener;
		
		public DirMonitor(boolean recursive, String path) {
			listener = new ExternalDirListener(recursive, path);
			monitor = new DefaultFileMonitor(listener);
		}
	}
	/**
	 * Keyed by the exact path string, so two spellings of one directory get separate monitors.
	 */
	private Hashtable<String, DirMonitor> dirmonitors = new Hashtable<String, DirMonitor>();

	/**
	 * The callback is null until setListener and again after reset, so events in those windows are
	 * dropped.
	 */
	private class ExternalDirListener implements FileListener
	{
		private FileMonitorListener listener;
		private boolean recursive;
		private String dirpath;
		
		// true if the url lies under the watched directory; when not recursive, only direct members count
		private boolean shouldNotify(URL url) {
			try
			{
				// Backslashes become slashes so a path like C:\data matches the URL text
				// file:/C:/data/x.txt.
				if(!url.toExternalForm().contains(dirpath.replaceAll("\\\\", "/")))
				{
					return false;
				}
				if(recursive)
				{
					return true;
				}
				
				// getFullPath keeps the text through the last slash, so file:/C:/data/x.txt gives
				// file:/C:/data/. sameFile compares that with the directory's URL, which ends in a
				// slash when the directory exists.
				String p = FilenameUtils.getFullPath(url.toExternalForm());
				File dirf = new File(dirpath);
				if(dirf.toURL().sameFile(new URL(p))) {
					return true;
				}
				return false;
			}
			catch(Exception e)
			{
				// A malformed URL counts as outside the directory.
				return false;
			}
		}
		
		public ExternalDirListener(boolean rec, String path) {
			dirpath = path;
			recursive = rec;
		}
		
		/**
		 * The create and delete handlers work the same way. FileUtils.toFile returns null for a
		 * non-file URL, and the exception that follows is swallowed along with the event.
		 */
		public void fileChanged(FileChangeEvent ev) {
			try
			{
				URL url = ev.getFile().getURL();
				if(listener != null && shouldNotify(url))
				{
					listener.fileChanged(FileUtils.toFile(url).getAbsolutePath());
				}
			}
			catch(Exception e)
			{
			}
		}
		public void fileDeleted(FileChangeEvent ev) {
			try
			{
				URL url = ev.getFile().getURL();
				if(listener != null && shouldNotify(url))
				{
					listener.fileDeleted(FileUtils.toFile(url).getAbsolutePath());
				}
			}
			catch(Exception e)
			{
			}
		}
		
		public void fileCreated(FileChangeEvent ev) {
			try
			{
				URL url = ev.getFile().getURL();
				if(listener != null && shouldNotify(url))
				{
					listener.fileCreated(FileUtils.toFile(url).getAbsolutePath());
				}
			}
			catch(Exception e)
			{
				/* ignored */
			}
		}
		public void setListener(FileObject fo, final FileMonitorListener listener) {
			this.listener = listener;
		}
		public void removeListener(FileObject fo) {
			this.listener = null;
		}
		public void reset() {
			listener = null;
		}
	}

	public FileMonitorPlugin() {
		plugin = this;
	}

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		resetDirectoryManager();
		super.stop(context);
	}

	public void manageExternalDirectory(String path, boolean recursive, FileMonitorListener listener){
		try
		{
			FileSystemManager fsManager = VFS.getManager();
			// Resolving first means a bad path throws before the existing monitor is touched.
			FileObject pathobj = fsManager.resolveFile(path);

			// Ensures only one running DirMonitor per key.
			unmanageExternalDirectory(path);
			DirMonitor dirmon = new DirMonitor(recursive, path);
			dirmonitors.put(path, dirmon);

			dirmon.listener.setListener(pathobj, listener);
			dirmon.monitor.addFile(pathobj);
			dirmon.monitor.setRecursive(recursive);
			dirmon.monitor.start();
			
			System.err.println("monitoring " + path + " recursive:" + dirmon.monitor.isRecursive());
		}
		catch(Exception e){}
	}

	public void unmanageExternalDirectory(String path) {
		DirMonitor dirmon = dirmonitors.get(path);
		if(dirmon == null) return;
		dirmon.monitor.stop();
		// Clearing the callback after stop means an event that arrives late finds no listener.
		dirmon.listener.reset();
		dirmonitors.remove(path);
	}

	/**
	 * Called from stop, so no monitor outlives the bundle.
	 */
	public void resetDirectoryManager() {
		Enumeration<DirMonitor> dirmons = dirmonitors.elements();
		DirMonitor dm;
		while(dirmons.hasMoreElements())
		{
			dm = dirmons.nextElement();
			dm.monitor.stop();
			dm.listener.reset();
		}
		dirmonitors.clear();
	}
	
	public static FileMonitorPlugin getDefault() {
		return plugin;
	}

	/**
	 * Paths are relative to this bundle's root.
	 */
	public static ImageDescriptor getImageDescriptor(String path) {
		return imageDescriptorFromPlugin(PLUGIN_ID, path);
	}

}
