/*
 * Background job that registers files already present in the preference directories. For each
 * entry except "[MANUAL]" it collects undocumented files, asks the preference page for their types
 * and builds one typed document per typed file. It sends all of them as a single add request, then
 * waits for the last one to appear.
 */
package jp.quadevex.concierge.plugin.registerer;

import java.io.File;
import java.util.ArrayList;

import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.framework.Request;
import jp.quadevex.concierge.mdocument.DataDomImpl;
import jp.quadevex.concierge.mdocument.TypeManager;
import jp.quadevex.concierge.plugin.RegistererPlugin;
import jp.quadevex.concierge.plugin.registerer.preferences.RegistererPreferencePage;
import jp.quadevex.concierge.plugin.registerer.preferences.internal.DirEntry;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.w3c.dom.Document;

public class Initializer extends Job{

	public Initializer() {
		super("Registering files");
	}

	/**
	 * Recursive walk that skips dot-named and hidden entries and any path already documented.
	 * Example: "/d" holding "a.txt", ".x" and "sub/b.txt" yields "/d/a.txt", plus "/d/sub/b.txt"
	 * only when subdir is true. A non-directory or a path under the database directory yields an
	 * empty list.
	 */
	private ArrayList<String> getUndocumentedFiles(String dir, boolean subdir){
		ArrayList<String> flist = new ArrayList<String>();
		File dirf = new File(dir);
		if (!dirf.isDirectory())
			return flist;

		// Databaseディレクトリ内にあるファイルは無視
		String dbdir = FrameworkPlugin.getLocalDatabaseDirectory();
		if (dir.startsWith(dbdir))
			return flist;

		File files[] = dirf.listFiles();
		// listFiles() returns null when the directory cannot be read
		if (files == null)
			return flist;
		for (int i = 0; i < files.length; i++){
			String name = files[i].getName();
			if (name.startsWith("."))
				continue;
			String path = dir + File.separator + name;
			File pf = new File(path);
			if (pf.isHidden())
				continue;
			// A documented directory is skipped whole, without descending into it.
			if (FrameworkPlugin.isDocumentedByOriginalPath(path) == true)
				continue;
			if (pf.isDirectory()){
				if (subdir){
					flist.addAll(getUndocumentedFiles(path, subdir));
				}
			}
			else {
				flist.add(path);
			}
		}
		return flist;
	}

    /**
     * Unlike the plug-in's own createRequest, data here is the whole list, so one request adds
     * every document.
     */
    private Request createRequest(ArrayList<Document> docs){
    	Request req = new Request();
    	req.collection = "data";
    	req.command = Request.CMD_ADDDOCUMENT;
    	req.data = docs;
    	req.options = 0;
    	return req;
    }	
	
	private void initDirectory(IProgressMonitor monitor){
		ArrayList<DirEntry> entry = RegistererPreferencePage.getMonitoringList();
		ArrayList<Request> reqs = new ArrayList<Request>();
		ArrayList<Document> ndocs = new ArrayList<Document>();
		
		// One progress unit per preference entry, counted before the entry is processed, including
		// entries that are skipped.
		monitor.beginTask("Registering files in the monitoring directories...", entry.size());
		monitor.subTask("Registering files");
		
		for (int i = 0; i < entry.size(); i++){
			
			if ( monitor.isCanceled() )
				return;

			monitor.worked(1);
			
			DirEntry de = entry.get(i);
			if (de.dirname.equals("[MANUAL]"))
				continue;
			
			ArrayList<String> flist = getUndocumentedFiles(de.dirname, de.subdir);
			// types is read index for index against flist, so a null type at index j leaves
			// flist.get(j) unregistered.
			ArrayList<String> types = RegistererPreferencePage.getTypes(entry, de.dirname, flist);
			if (types == null)
				continue;
			
			for (int j = 0; j < types.size(); j++){
				String type = types.get(j);
				if (type == null)
					continue;
				Document tdoc = TypeManager.getTypeDocument(type);
				Document ndoc = DataDomImpl.createDocument(tdoc);
				DataDomImpl.setDefaultType(ndoc, type);
				DataDomImpl.setFilePath(ndoc, flist.get(j));
				DataDomImpl.filloutFileInformation(ndoc);

				ndocs.add(ndoc);
			}
			
		}

		if ( monitor.isCanceled() )
			return;
		
		if (ndocs.size() == 0)
			return;
		
		Request req = createRequest(ndocs);
		reqs.add(req);
		
		// The write is only queued for the database's writer thread: the job runs on until the last
		// document is stored, so monitoringDirectory starts no run that finds these files undocumented.
		String last = DataDomImpl.getFilePath(ndocs.get(ndocs.size() - 1));
		FrameworkPlugin.updateDocuments(reqs, RegistererPlugin.PLUGIN_ID);
		// Gives up after 100 polls of 100 ms, about 10 seconds, and ends normally either way.
		for (int i = 0; i < 100 && FrameworkPlugin.isDocumentedByOriginalPath(last) == false; i++)
			try { Thread.sleep(100); } catch (InterruptedException e) {}
		
		monitor.subTask("Registering done.");
	}
	
	@Override
	protected IStatus run(IProgressMonitor monitor) {
		
		// Returns OK status even after cancellation.
		initDirectory(monitor);

		monitor.done();

		return Status.OK_STATUS;
	}
	
}
