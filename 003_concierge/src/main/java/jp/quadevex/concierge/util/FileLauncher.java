/*
 * Opens files and URLs with the desktop's associated programs through SWT's Program. On macOS,
 * directory checks treat app, widget and package bundles as plain files. Launching a document uses
 * its stored file path, falling back to the path registered for its ID. Launching a file opens
 * directories and non-archive files but skips anything whose extension marks it as an archive.
 */
package jp.quadevex.concierge.util;

import java.io.File;
import java.io.IOException;

import jp.quadevex.concierge.framework.FrameworkPlugin;

import org.apache.commons.io.FilenameUtils;
import org.eclipse.swt.program.Program;
import org.w3c.dom.Document;

public class FileLauncher
{
	public static boolean isDirectory(File file)
	{
		boolean isDirectory = file.isDirectory();

		String osname = System.getProperty("os.name");
		// On macOS these bundles are folders on disk but are reported as non-directories; the
		// extension comparison is case-sensitive.
		if(osname.startsWith("Mac OS")){
			String extension = FilenameUtils.getExtension(file.getName());
			if(extension.equals("app")) isDirectory = false;
			else if(extension.equals("wdgt")) isDirectory = false;
			else if(extension.equals("pkg")) isDirectory = false;
		}

		return isDirectory;
	}

	public static boolean isDirectory(String filepath)
	{
		return isDirectory(new File(filepath));
	}

	public static void LaunchBrowser(final String url)
	{
		if(url != null){
			// Uses the program registered for html files; if none is found, falls back to the
			// Windows rundll32 URL handler, and failure to start it is only printed.
			org.eclipse.swt.program.Program program = org.eclipse.swt.program.Program.findProgram("html");
			System.out.println("Open URL:" + url);

			if(program != null) program.execute(url);
			else{
				try {
					Runtime.getRuntime()
					.exec(new String[]{"rundll32.exe", "url.dll,FileProtocolHandler", url});
				} catch (IOException e) {
					System.out.println("not found browser");
				} 
			}
		}
	}

	public static void LaunchFile(Document doc)
	{
		String path = DataDomImpl.getFilePath(doc);
		// When the stored file path is empty, the path is looked up by the document's ID instead,
		// and a null or empty result ends without launching.
		if(path.length() == 0){
			path = FrameworkPlugin.getPathFromID(DomImpl.getID(doc));
			if(path == null || path.length() == 0) return;
		}

		LaunchFile(new File(path));
	}

	public static void LaunchFile(final File file)
	{
		// Regular files are launched unless their extension marks an archive, in which case
		// nothing happens; anything that is not a regular file, including a directory, is passed
		// to Program.launch.
		if(file.isFile()){
			if(!isArchive(file.getName())){
				org.eclipse.swt.program.Program.launch(file.getAbsolutePath());
				return;
			}
		}
		else{
			org.eclipse.swt.program.Program.launch(file.getAbsolutePath());
			return;
		}
	}
	
	public static boolean isArchive(File file)
	{
		return isArchive(file.getName());
	}
	
	public static boolean isArchive(String filename)
	{
		String extension = FilenameUtils.getExtension(filename);

		// Matching ignores case, so "A.ZIP" counts, and only the text after the last dot is
		// checked, so "x.tar.gz" is tested as "gz".
		if(!extension.equalsIgnoreCase("zip") &&
				!extension.equalsIgnoreCase("gz") &&
				!extension.equalsIgnoreCase("tgz") &&
				!extension.equalsIgnoreCase("tar-gz") &&
				!extension.equalsIgnoreCase("tar") &&
				!extension.equalsIgnoreCase("gtar") &&
				!extension.equalsIgnoreCase("gnutar") &&
				!extension.equalsIgnoreCase("lha") &&
				!extension.equalsIgnoreCase("lzh") &&
				!extension.equalsIgnoreCase("sit") &&
				!extension.equalsIgnoreCase("sitx")) return false;
		return true;
	}
}
