/*
 * Copies a file or directory into an import directory, and later finds or deletes it by an ID,
 * matched as a name of the form ID.* through a wildcard filter. Errors are printed to standard
 * error and returned as false or null rather than thrown.
 */
package jp.quadevex.concierge.framework;

import java.io.File;
import java.io.FileFilter;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.WildcardFilter;

public class FileImporter {
	public static boolean importFile(String originalfile, String importdir, String importfile) {
		File original = new File(originalfile);
		File importedfile = new File(importdir + File.separator + importfile);
		
		// Copying a file onto itself is skipped and counts as success.
		if (original.equals(importedfile)) return true;
		
		try {
			if (original.isDirectory()) {
				// The true flag keeps the source's last-modified date on the copy.
				FileUtils.copyDirectory(original, importedfile, true);
			} else {
				FileUtils.copyFile(original, importedfile, true);
			}
			
		} catch (Exception e) {
			String msg = e.getMessage();
			System.err.println(msg);
			return false;
		}
		
		return true;
	}

	public static boolean deleteFile(String importdir, String id) {
		File dir = new File(importdir);
		FileFilter fileFilter = new WildcardFilter(id + ".*");
		File[] files = dir.listFiles(fileFilter);
		// listFiles gives null when the directory is missing or cannot be read; an existing
		// directory with no matches returns true.
		if (files == null) return false;
		
		for (int i = 0; i < files.length; i++) {
			File file = files[i];
			if (file.isDirectory()) {
				try {
					FileUtils.deleteDirectory(file);
				} catch (Exception e) {
					String msg = e.getMessage();
					System.err.println(msg);
					return false;
				}
			} else {
				// The loop stops at the first failure, and matches deleted before it stay deleted.
				if (!file.delete()) return false;
			}
		}
		return true;
	}
	
	public static String findFile(String finddir, String pattern) {
		File dir = new File(finddir);
		FileFilter fileFilter = new WildcardFilter(pattern);
		File[] files = dir.listFiles(fileFilter);
		
		if (files == null || files.length == 0) return null;
		// With several matches the listFiles order is not specified, so which path comes back can
		// vary.
		return files[0].getAbsolutePath();
	}
	
	public static String getPathFromID(String importdir, long id) {

		String found = findFile(importdir, id + ".*");
		if (found != null) return found;
		
		// Not found in Pattern Match ( for Directory )
		String path = importdir + File.separator + String.valueOf(id);
		File file = new File(path);
		if (file.exists()) return path;
		
		return null;
	}
	
	public static long getIDFromPath(String importdir, String path) {
		return -1;
	}
}
