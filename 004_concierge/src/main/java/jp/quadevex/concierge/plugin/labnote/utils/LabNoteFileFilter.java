/*
 * Accepts only names whose extension is exactly lowercase "html", ignoring the directory, so
 * "HTML" or extensionless names are rejected.
 */
package jp.quadevex.concierge.plugin.labnote.utils;

import java.io.File;
import java.io.FilenameFilter;

import org.apache.commons.io.FilenameUtils;

/**
 * ラボノート用のフィルタ．
 * HTMLのみを認識する．
 *
 */
public class LabNoteFileFilter implements FilenameFilter{
	public boolean accept(File dir, String name) {
		String ext = FilenameUtils.getExtension(name);
		return ext.equals("html");
	}
}
