/*
 * Opens files, folders and URLs with the desktop's registered programs. It treats some macOS
 * bundles as plain files and never launches files that look like archives.
 */
package jp.quadevex.concierge.util;

import java.io.File;
import java.io.IOException;

import jp.quadevex.concierge.mdocument.DataDomImpl;

import org.apache.commons.io.FilenameUtils;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.program.Program;
import org.w3c.dom.Document;

public class FileLauncher {
	public FileLauncher() {
	}
	/**
	 * On macOS, names ending in .app, .wdgt or .pkg are reported as not being directories even
	 * when the file system says they are. This match is case-sensitive.
	 */
	public static boolean isDirectory(File file){
		boolean isDir = file.isDirectory();
		// bundles on Mac OS X are treated as files
		if(SystemUtil.GetOSType() == SystemUtil.MACOSX){
			String extension = FilenameUtils.getExtension(file.getName());
			if(extension.equals("app") || extension.equals("wdgt") || extension.equals("pkg")){
				isDir = false;
			}
		}
		return isDir;
	}
	public static boolean isDirectory(String filepath){
		return isDirectory(new File(filepath));
	}
	/**
	 * A null URL does nothing. The program for the "html" extension is used first; when none is
	 * found, the Windows rundll32 URL handler is tried, and a failure to start it only prints a
	 * message.
	 */
	public static void LaunchBrowser(String url) {
	    if(url != null){
	        Program program = Program.findProgram("html");
	        System.out.println("Open URL:" + url);
	        if(program != null){
	            program.execute(url);
	        }else{
	            try{
			        Runtime.getRuntime().exec(new String[]{"rundll32.exe", "url.dll,FileProtocolHandler", url});
	            }catch(IOException exc){
	                System.err.println("not found browser");
	            }
	        }
	    }
	}
	/**
	 * A null, empty or nonexistent path from the document launches nothing.
	 */
	static public void LaunchFile(Document doc){
		String path = DataDomImpl.getFilePath(doc);
		if(path != null && 0 < path.length()){
			File file = new File(path);
			if(file.exists()){
				LaunchFile(file);
			}
		}
	}
	/**
	 * Archive files are skipped; folders and all other files go to Program.launch.
	 */
	static public void LaunchFile(File file){
		if(file.isFile()){
			if(FileLauncher.isArchive(file.getName())){
				return;
			}
			Program.launch(file.getAbsolutePath());
		}else{
			Program.launch(file.getAbsolutePath());
		}
	}
	
	static public boolean isArchive(File file){
		return isArchive(file.getName());
	}
	/**
	 * The extension is the text after the last dot and is compared without regard to case.
	 * "a.tar.gz" gives "gz" and matches, while a name with no dot gives "" and returns false.
	 */
	static public boolean isArchive(String filename){
		String extension = FilenameUtils.getExtension(filename);
		if(extension.equalsIgnoreCase("zip") || extension.equalsIgnoreCase("gz") ||
			extension.equalsIgnoreCase("tgz") || extension.equalsIgnoreCase("tar-gz") ||
			extension.equalsIgnoreCase("tar") || extension.equalsIgnoreCase("gtar") ||
			extension.equalsIgnoreCase("gnutar") || extension.equalsIgnoreCase("lha") ||
			extension.equalsIgnoreCase("lzh") || extension.equalsIgnoreCase("sit") ||
			extension.equalsIgnoreCase("sitx")){
			return true;
		}else{
			return false;
		}
	}
	/**
	 * Returns a new Image that the caller must dispose, or null when no program or icon is found.
	 */
	static public Image getFileIcon(String extension){
		Program program = Program.findProgram(extension);
		if(program != null){
			ImageData imagedata = program.getImageData();
			if(imagedata != null){
				return new Image(null, imagedata);
			}
		}
		return null;
	}
}
