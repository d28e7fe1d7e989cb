/*
 * Keeps two lists of XooNIps files, an old set and a new set, filled through addOld and addNew;
 * findOld looks a file up in the old set by its file ID, and delete drops a file from both sets.
 */
package jp.quadevex.concierge.plugin;

import java.util.ArrayList;

import jp.quadevex.xoonips.XooNIpsFile;

/**
 * XooNIpsファイルのデータ保持用ヘルパークラス<br>
 * 
 */
public class XnpFileData {

	/** 旧ファイルデータ */
	public ArrayList<XooNIpsFile> oldFiles = null;

	/** 新ファイルデータ */
	public ArrayList<XooNIpsFile> newFiles = null;

	/**
	 * コンストラクタ
	 */
	public XnpFileData() {
		// Both lists are created here, so the add, find and delete methods never work on a null
		// list.
		newFiles = new ArrayList<XooNIpsFile>();
		oldFiles = new ArrayList<XooNIpsFile>();
	}

	/**
	 * 旧ファイルを追加する
	 * 
	 * @param file
	 */
	public void addOld(XooNIpsFile file) {
		oldFiles.add(file);
	}

	/**
	 * 新ファイルを追加する
	 * 
	 * @param file
	 */
	public void addNew(XooNIpsFile file) {
		newFiles.add(file);
	}

	/**
	 * 旧ファイル配列内のファイルを検索する
	 * 
	 * @param file
	 * @return
	 */
	public boolean findOld(XooNIpsFile file) {
		boolean rc = false;

		if (oldFiles.equals(file) == true) {
			return true;
		}
		// A file counts as found when its file ID matches an entry's ID, even if the two are
		// different objects; an empty old list gives false.
		for (int i = 0; i < oldFiles.size(); i++) {
			XooNIpsFile xnpFile = oldFiles.get(i);
			if (xnpFile.getFileID() == file.getFileID()) {
				return true;
			}
		}
		return rc;
	}

	/**
	 * ファイル配列からファイルを削除する
	 * 
	 * @param file
	 */
	public void delete(XooNIpsFile file) {
		oldFiles.remove(file);
		newFiles.remove(file);

	}

}
