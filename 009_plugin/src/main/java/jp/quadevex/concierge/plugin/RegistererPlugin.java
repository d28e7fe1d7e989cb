/*
 * Eclipse plug-in that watches the directories listed in the Registerer preferences and adds each
 * new file there to the "data" collection as a typed document. start() registers one DirListener
 * per monitored entry and schedules the Initializer job for files already present; stop() drops
 * the watchers and the console. The single instance is kept in a static field for getDefault, and
 * messages go to a console created at start.
 */
package jp.quadevex.concierge.plugin;

import java.io.File;
import java.util.ArrayList;

import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.framework.Request;
import jp.quadevex.concierge.mdocument.DataDomImpl;
import jp.quadevex.concierge.mdocument.TypeManager;
import jp.quadevex.concierge.plugin.registerer.Initializer;
import jp.quadevex.concierge.plugin.registerer.preferences.RegistererPreferencePage;
import jp.quadevex.concierge.plugin.registerer.preferences.internal.DirEntry;

import org.apache.commons.io.FilenameUtils;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleConstants;
import org.eclipse.ui.console.IConsoleView;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.console.MessageConsoleStream;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;
import org.w3c.dom.Document;

public class RegistererPlugin extends AbstractUIPlugin {

    // The plug-in ID
    public static final String PLUGIN_ID = "jp.quadevex.concierge.plugin.registerer";

    // The shared instance
    private static RegistererPlugin plugin;
	/**
	 * Created in start() and removed in stop(); setConsoleMessage writes to it through
	 * messagestream.
	 */
	private MessageConsole messageconsole;
	private MessageConsoleStream messagestream;
	
	private Initializer initializer = new Initializer(); 
	/**
     * The constructor
     */
    public RegistererPlugin() {
        // Set here and cleared in stop(), so getDefault returns null before construction and after
        // stop.
        plugin = this;
    }

    @Override
    public void start(BundleContext context) throws Exception {
        super.start(context);
        monitoringDirectory();
        
        messageconsole = new MessageConsole("", null);
        ConsolePlugin.getDefault().getConsoleManager().addConsoles(new IConsole[]{ messageconsole });
        messagestream = messageconsole.newMessageStream();
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        unmonitoringDirectory();
        ConsolePlugin.getDefault().getConsoleManager().removeConsoles(new IConsole[]{ messageconsole });
        plugin = null;
        super.stop(context);
    }

    /**
     * Returns the shared instance
     * 
     * @return the shared instance
     */
    public static RegistererPlugin getDefault() {
        return plugin;
    }

    /**
     * Returns an image descriptor for the image file at the given plug-in
     * relative path
     * 
     * @param path
     *            the path
     * @return the image descriptor
     */
    public static ImageDescriptor getImageDescriptor(String path) {
        return imageDescriptorFromPlugin("jp.quadevex.concierge.plugin.registerer", path);
    }
	
    /**
     * Receives file events for the monitored directories; only creation does any work, while
     * deletes and changes are ignored.
     */
    private class DirListener extends FileMonitorListener{
    	public DirListener(){
    		
    	}
    	/**
    	 * Each filter below returns early, so a file is added only if it is not dot-named, is not
    	 * a directory, is not under the local database directory, has a type from the preference
    	 * entries and has a path that is not yet documented.
    	 */
    	public void fileCreated(String path){
    		File f = new File(path);
    		String file = f.getAbsolutePath();
    		if (FilenameUtils.getName(file).startsWith(".")){  // hidden file
    			return;
    		}
    		if (f.isDirectory()) // Do not monitor a directory creation
    			return;

    		// Databaseディレクトリ内にあるファイルは無視
    		String dbdir = FrameworkPlugin.getLocalDatabaseDirectory();
    		if (file.startsWith(dbdir)) return;
    		
    		// Preference 上に設定がなければ無視
    		ArrayList<DirEntry> de = RegistererPreferencePage.getMonitoringList();
    		String ftype = RegistererPreferencePage.getType(de, FilenameUtils.getFullPathNoEndSeparator(file), file);
    		if (ftype == null)
    			return;

    		// ファイルのPathが使われていたら無視
    		if (FrameworkPlugin.isDocumentedByOriginalPath(file))
    			return;
    		
    		System.err.println(file + "=" + ftype);    		
    		
    		// The new document is built from the type's template and given the type, the file path
    		// and the file information before it is queued as one add request.
    		Document typedoc = TypeManager.getTypeDocument(ftype);
    		Document ndoc = DataDomImpl.createDocument(typedoc);
    		DataDomImpl.setDefaultType(ndoc, ftype);
    		DataDomImpl.setFilePath(ndoc, file);
    		DataDomImpl.filloutFileInformation(ndoc);
    		
    		ArrayList<Request> reqs = new ArrayList<Request>();
    		Request req = createRequest(ndoc);
    		reqs.add(req);
    		FrameworkPlugin.updateDocuments(reqs, PLUGIN_ID);
    	}
    	
    	public void fileDeleted(String path){
    		return;
    	}
    	
    	public void fileChanged(String path){
    		return;
    	}
    }
    /**
     * Wraps one document in an add request for the "data" collection with options 0.
     */
    private Request createRequest(Document doc){
    	Request req = new Request();
    	req.collection = "data";
    	req.command = Request.CMD_ADDDOCUMENT;
    	req.data = doc;
    	req.options = 0;
    	return req;
    }
	
    
    public void monitoringDirectory(){
    	// 既に実行しているときは無視する
    	if (initializer.getState() == Job.RUNNING)
    		return;
    	
    	// Clears every existing watcher first, so calling this again replaces listeners rather
    	// than adding duplicates.
    	FileMonitorPlugin.getDefault().resetDirectoryManager();
    	
    	// Manageしているディレクトリ内の修正、追加等を管理する
		ArrayList<DirEntry> entry = RegistererPreferencePage.getMonitoringList();
		for (int i = 0; i < entry.size(); i++){
			DirEntry de = entry.get(i);
			// Entries with monitor off are still scanned by the Initializer job; only live
			// watching is skipped for them.
			if (de.monitor == true){
				FileMonitorPlugin.getDefault().manageExternalDirectory(de.dirname, de.subdir, new DirListener());
			}
		}
		
    	// 登録されていなかったファイルをDBに入れる動作をする
    	// Scheduled once this thread has loaded the classes the job uses: called from start(), a job
    	// that loaded them first would wait for the bundle's start while holding them, and start() for it.
    	initializer.schedule();
    }

    /**
     * Removes all watchers through the same reset that monitoringDirectory uses.
     */
    public void unmonitoringDirectory(){
    	FileMonitorPlugin.getDefault().resetDirectoryManager();
    }

    /**
     * Prints only when the Console view is open in the active page, otherwise the message is
     * dropped; when it does print, the console is brought to the front.
     */
    public void setConsoleMessage(String message){
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		
		IConsoleView cv = (IConsoleView)page.findView(IConsoleConstants.ID_CONSOLE_VIEW);
		
		if (cv == null)
			return;
		
		messagestream.println(message);
		cv.display(messageconsole);		
    }
}
