/*
 * Opens files, folders and URLs with the programs the desktop associates with them. isDirectory
 * adjusts File.isDirectory for macOS bundles, using SystemUtil to detect the OS. LaunchFile takes
 * the path stored in a document, or asks the framework for a path by the document's id when none
 * is stored, and skips files whose extension marks them as archives.
 */
package jp.quadevex.concierge.util;

import java.io.File;
import java.io.IOException;

import jp.quadevex.concierge.framework.FrameworkPlugin;

import org.apache.commons.io.FilenameUtils;
import org.eclipse.swt.program.Program;
import org.w3c.dom.Document;

public class FileLauncher {

	public static boolean isDirectory(File file) {
		// ディレクトリかどうかを取得
		boolean isDirectory = file.isDirectory();

		// OS毎に個別処理
		switch (SystemUtil.GetOSType()) {
		case SystemUtil.WINDOWS:
			break;

		case SystemUtil.MACOSX:
			// 拡張子を取得
			String extension = FilenameUtils.getExtension(file.getName());
			// 拡張子が.app, .wdgt, .pkgの時はアプリケーションとみなす
			if (extension.equals("app") || extension.equals("wdgt")
					|| extension.equals("pkg")) {
				// Bundles with these extensions are folders on disk but are reported as files
				// here; the match is case-sensitive, so "APP" is not caught.
				isDirectory = false;
			}

		// The macOS case falls through to here, which only leaves the switch.
		case SystemUtil.LINUX:
		case SystemUtil.OTHERS:
		default:
			break;
		}

		return isDirectory;
	}

	public static boolean isDirectory(String filepath) {
		final File f = new File(filepath);
		return isDirectory(f);
	}

	/**
	 * 外部のWWWブラウザを起動して入力されたURLを表示する
	 * 
	 * @param url
	 */
	public static void LaunchBrowser(String url) {
		if (url != null) {
			// Uses the program associated with html files; if there is none, it falls back to
			// rundll32.exe, a Windows command, so elsewhere the exec fails and only a message is
			// printed.
			Program pro = Program.findProgram("html");
			System.out.println("Open URL:" + url);
			if (pro != null) {
				pro.execute(url);
			} else {
				try {
					Runtime.getRuntime().exec(
							new String[] { "rundll32.exe", "url.dll,FileProtocolHandler",url });
				} catch (IOException e) {
					System.err.println("not found browser");
				}
			}
		}
	}

	/**
	 * ドキュメントに関連付けられたファイルを開く
	 * 
	 * @param doc
	 */
	public static void LaunchFile(Document doc) {
		String path = DataDomImpl.getFilePath(doc);
		
		// getFilePath must not return null here, since length() is called on its result.
		if (path.length() == 0){
			// File Pathが空の場合は、IDからパスを取得して開く。
			path = FrameworkPlugin.getPathFromID(DomImpl.getID(doc));
			if (path == null || path.length() == 0) return;
		}
		
		LaunchFile(new File(path));
	}

	/**
	 * ファイルパスのうしろにくる拡張子で判別し、圧縮ファイルではなければ, ファイルを開く。
	 * 
	 * @param file
	 */
	public static void LaunchFile(File file) {
		// ファイルだった場合は、Archive判定してから開く
		if (file.isFile()) {
			// An archive file is silently left unopened; a directory or a path that does not exist
			// goes to the else branch and is launched as is.
			if (!isArchive(file.getName())) {
				Program.launch(file.getAbsolutePath());
			}
		}
		// それ以外の場合は、ただ開く
		else {
			Program.launch(file.getAbsolutePath());
		}
	}

	/**
	 * ファイルパスのうしろにくる拡張子で判別し、圧縮ファイルかどうか返す
	 * 
	 * @param file
	 * @return 圧縮ファイルならtrue
	 */
	public static boolean isArchive(File file) {
		return isArchive(file.getName());
	}

	/**
	 * ファイルパスのうしろにくる拡張子で判別し、圧縮ファイルかどうか返す
	 * 
	 * @param filename
	 * @return 圧縮ファイルならtrue
	 */
	public static boolean isArchive(String filename) {
		// 拡張子を取得
		String extension = FilenameUtils.getExtension(filename);

		// 拡張子から判断したら設定する
		if (extension.equalsIgnoreCase("zip") ||
			extension.equalsIgnoreCase("gz") ||
			extension.equalsIgnoreCase("tgz") ||
			extension.equalsIgnoreCase("tar-gz") ||
			extension.equalsIgnoreCase("tar") ||
			extension.equalsIgnoreCase("gtar") ||
			extension.equalsIgnoreCase("gnutar") ||
			extension.equalsIgnoreCase("lha") ||
			extension.equalsIgnoreCase("lzh") ||
			extension.equalsIgnoreCase("sit") ||
			extension.equalsIgnoreCase("sitx")) {
			return true;
		} else {
			return false;
		}
	}

}
