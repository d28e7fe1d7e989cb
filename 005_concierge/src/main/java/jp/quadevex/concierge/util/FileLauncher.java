/*
 * Opens files, application bundles and URLs with the desktop's associated programs through SWT
 * Program. isDirectory and LaunchFile(File) share one rule on macOS: names ending in .app, .wdgt
 * or .pkg count as launchable files even though they are folders. LaunchFile(Document) resolves a
 * path from the document, falls back to a lookup by its ID, and then hands off to
 * LaunchFile(File).
 */
package jp.quadevex.concierge.util;

import java.io.File;
import java.io.IOException;

import jp.quadevex.concierge.framework.FrameworkPlugin;

import org.eclipse.swt.program.Program;
import org.w3c.dom.Document;

public class FileLauncher {

	/**
	 * Whether the file is a folder; on Mac OS, .app, .wdgt and .pkg bundles count as files
	 */
	public static boolean isDirectory(File file) {

		boolean isDirectory = file.isDirectory();

		String osname = System.getProperty("os.name");
		// The extension is taken from the last dot and compared case-sensitively, so Foo.App stays
		// a folder.
		if (osname.startsWith("Mac OS")) {
			int dot = file.getName().lastIndexOf('.');
			if (dot != -1) {
				String extention = file.getName().substring(dot);
				if (extention.equals(".app") ||
					extention.equals(".wdgt") ||
					extention.equals(".pkg")) {
					isDirectory = false;
				}
			}
		}

		return isDirectory;
	}

	public static boolean isDirectory(String filepath) {
		return isDirectory(new File(filepath));
	}

	public static void LaunchBrowser(String url){
		if(url != null){
			// Uses the program registered for the html extension; if none is found, it falls back
			// to rundll32 with url.dll, which exists only on Windows.
			Program program = Program.findProgram("html");
			System.out.println((new StringBuffer()).append("Open URL:").append(url).toString());
			if(program != null){
				program.execute(url);
			} else {
				try {
					java.lang.Runtime.getRuntime().exec(new String[]{"rundll32.exe","url.dll,FileProtocolHandler",url});
				} catch (IOException e) {
					System.out.println("not found browser");
				}
			}
		}
	}
	
	public static void LaunchFile(Document doc){

		String path = DataDomImpl.getFilePath(doc);
		// An empty stored path falls back to the path FrameworkPlugin maps to the document's ID;
		// if that is also empty, nothing is launched.
		if(path.length()==0){
			path = FrameworkPlugin.getPathFromID(jp.quadevex.concierge.util.DomImpl.getID(doc));
			if(path==null||path.length()==0){
				return;
				}
		}
		LaunchFile(new File(path));
	}
	
	public static void LaunchFile(File file){

		if(file.isFile()){
			Program.launch(file.getAbsolutePath());
		} else {
			String osname = System.getProperty("os.name");
			if (osname.startsWith("Mac OS")) {
				int dot = file.getName().lastIndexOf('.');
				if (dot != -1) {
					String extention = file.getName().substring(dot);
					if (extention.equals(".app") ||
						extention.equals(".wdgt") ||
						extention.equals(".pkg")) {
						Program.launch(file.getAbsolutePath());
					}
				}
			}
		}
	}
}
