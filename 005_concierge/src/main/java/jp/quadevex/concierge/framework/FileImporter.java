/*
 * Copies files or directories into an import directory, and finds or deletes them there by ID,
 * where the entry for ID n is any name matching n.*.
 */
package jp.quadevex.concierge.framework;

import java.io.File;
import java.io.FileFilter;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.WildcardFilter;

public class FileImporter {

	/**
	 * The target is importdir/importfile, and copying preserves file dates. Copying onto itself
	 * returns true at once, while copy errors are printed and give false.
	 */
	public static boolean importFile(String originalfile, String importdir, String importfile) {
		File f1 = new File(originalfile);
		File f2 = new File( new StringBuffer(String.valueOf(importdir)).append(File.separator).append(importfile).toString() );
		if (f1.equals(f2)) return true;
		try {
			if (f1.isDirectory())
				FileUtils.copyDirectory(f1, f2, true);
			else
				FileUtils.copyFile(f1, f2, true);
			return true;
		} catch (Exception e) {
			String msg = e.getMessage();
			System.err.println(msg);
		}
		return false;
	}
	
	/**
	 * For id 42 the pattern 42.* matches 42.txt but not 420.txt. Returns false if the directory
	 * cannot be listed or at the first failed delete, leaving earlier deletions in place.
	 */
	public static boolean deleteFile(String importdir, String id) {
		File dir = new File(importdir);
		FileFilter fileFilter = new WildcardFilter(new StringBuffer(String.valueOf(id)).append(".*").toString());
		File[] files = dir.listFiles(fileFilter);
		if (files == null) return false;
		for (int i = 0; i < files.length; i++) {
			File f = files[i];
			if (f.isDirectory()) {
				try {
					FileUtils.deleteDirectory(f);
				} catch (Exception e) {
					String msg = e.getMessage();
					System.err.println(msg);
					return false;
				}
			} else if (!f.delete())
				return false;
		}
		return true;
	}
	
	/**
	 * Returns the first match in listFiles order, which is not specified, or null when nothing
	 * matches.
	 */
	public static String findFile(String finddir, String pattern) {
		File dir = new File(finddir);
		FileFilter fileFilter = new WildcardFilter(pattern);
		File[] files = dir.listFiles(fileFilter);
		if (files == null || files.length == 0) return null;
		return files[0].getAbsolutePath();
	}
	
	public static String getPathFromID(String importdir, long id) {
		return findFile(importdir, new StringBuffer(String.valueOf(id)).append(".*").toString());
	}
	
	public static long getIDFromPath(String importdir, String path) {
		return -1L;
	}
	
}
