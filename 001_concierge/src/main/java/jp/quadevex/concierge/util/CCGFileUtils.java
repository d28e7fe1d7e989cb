/*
 * File helpers built on Apache Commons IO for a directory of imported files. Each import is stored
 * under a numeric ID, either as a file named ID plus an extension or as a file or directory named
 * just ID. importFile copies into that directory through copy, and deleteFile removes both name
 * forms through delete. getPathFromID looks up the extension form with findFile before falling
 * back to the bare ID. isImage and isHtml classify a name by its extension only.
 */
package jp.quadevex.concierge.util;

import java.io.File;
import java.io.FileFilter;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.filefilter.WildcardFilter;

/**
 * ファイルユーティリティクラス
 * 
 *
 */
public class CCGFileUtils {
  /**
   * ファイルコピーを行う
   * @param f1 コピー元ファイル
   * @param f2 コピー先ファイル
   * @return true=成功/false=失敗
   */
  public static boolean copy(File f1, File f2) {
    //コピー元とコピー先が同じ場合、コピーしない
    if (f1.equals(f2)) {
      // File.equals compares abstract pathnames, so only the same path spelling counts as the same
      // file here.
      return true;
    }

    try {
      if (f1.isDirectory() == true) {
        //コピー元がディレクトリの場合、ディレクトリ毎コピーする
        FileUtils.copyDirectory(f1, f2, true);
      } else {
        //コピー先がディレクトリの場合、その中にコピー元と同じ名前でコピーする
        if (f2.isDirectory() == true) {
          //コピー先ファイルを組み立てる
          File nf2 = new File(f2.getAbsolutePath() + File.separator + f1.getName());
          // The third argument true keeps the source's last-modified date on the copy.
          FileUtils.copyFile(f1, nf2, true);
        } else {
          FileUtils.copyFile(f1, f2, true);
        }
      }
    } catch (Exception ex) {
      // Any exception, including IOException from Commons IO, becomes false, so callers learn only
      // success or failure.
      return false;
    }

    return true;
  }

  /**
   * ファイル削除を行う
   * @param f ファイル
   * @return true=成功/false=失敗
   */
  public static boolean delete(File f) {
    try {
      if (f.isDirectory() == true) {
        FileUtils.deleteDirectory(f);
      } else {
        f.delete();
      }
    } catch (Exception ex) {
      return false;
    }

    return true;
  }

  /**
   * ファイルインポートを行う
   * @param originalfile 元ファイル名
   * @param importdir インポートファイル格納ディレクトリ
   * @param importname インポートファイル名
   * @return true=成功/false=失敗
   */
  public static boolean importFile(String originalfile, String importdir,
      String importname) {
    File f1 = new File(originalfile);
    // If the joined path is an existing directory, copy places the file inside it under its
    // original name instead of overwriting it.
    File f2 = new File(importdir + File.separator + importname);

    return copy(f1, f2);
  }

  /**
   * ファイル削除を行う
   * @param importdir インポートファイル格納ディレクトリ
   * @param id ID
   * @return true=成功/false=失敗
   */
  public static boolean deleteFile(String importdir, long id) {
    File dir = new File(importdir);
    if (dir.exists() == false) {
      return true;
    }

    // For ID 42 the wildcard matches names such as '42.png' or '42.txt'; the bare name '42' has no
    // dot and is handled below.
    FileFilter fileFilter = new WildcardFilter(Long.toString(id) + ".*");
    File[] files = dir.listFiles(fileFilter);

    for (int i = 0; i < files.length; i++) {
      // Each match goes through delete, so a matching directory is removed together with its
      // contents.
      delete(files[i]);
    }

    //ID.???だけでなく、IDという名前のファイル/ディレクトリも削除する
    String path = importdir + File.separator + Long.toString(id);
    File f = new File(path);
    if (f.exists() == true) {
      delete(f);
    }

    return true;
  }

  /**
   * ファイル検索を行う
   * @param finddir インポートファイル格納ディレクトリ
   * @param pattern パターン
   * @return ファイル名
   */
  public static String findFile(String finddir, String pattern) {
    File dir = new File(finddir);

    FileFilter fileFilter = new WildcardFilter(pattern);
    File[] files = dir.listFiles(fileFilter);

    // listFiles gives null when the path is not a readable directory, so a missing directory gives
    // null, as no match does.
    if (files == null || files.length == 0) {
      return null;
    }

    // When several names match, the first in listFiles order is returned; that order is not
    // sorted.
    return files[0].getAbsolutePath();
  }

  /**
   * ID→ファイル名を検索する
   * @param importdir インポートファイル格納ディレクトリ
   * @param id ID
   * @return ファイル名
   */
  public static String getPathFromID(String importdir, long id) {
    //ID.???のファイルを検索
    String s = findFile(importdir, id + ".*");
    if (s != null) {
      return s;
    }

    //ID.???のファイルが無い場合、/ID/が存在すればそれを返却
    String path = importdir + File.separator + Long.toString(id);
    File f = new File(path);
    if (f.exists() == true) {
      return path;
    }

    return null;
  }

  /**
   * イメージ情報か判定する
   * @param filename ファイル名
   * @return true=イメージ情報/false=その他
   */
  public static boolean isImage(String filename) {
    //拡張子で判定する
    String ext = FilenameUtils.getExtension(filename);
    // getExtension gives the text after the last dot, or an empty string when there is none, so
    // 'photo' gives false and 'a.JPG' gives true because case is ignored.
    if ((ext.compareToIgnoreCase("gif") == 0) ||
        (ext.compareToIgnoreCase("jpg") == 0) ||
        (ext.compareToIgnoreCase("jpeg") == 0) ||
        (ext.compareToIgnoreCase("png") == 0) ||
        (ext.compareToIgnoreCase("bmp") == 0) ||
        (ext.compareToIgnoreCase("tif") == 0) ||
        (ext.compareToIgnoreCase("tiff") == 0)) {
      return true;
    }

    return false;
  }

  /**
   * HTML情報か判定する
   * @param filename ファイル名
   * @return true=HTML情報/false=その他
   */
  public static boolean isHtml(String filename) {
    //拡張子で判定する
    String ext = FilenameUtils.getExtension(filename);
    // The same extension rule as isImage applies, so 'index.HTML' counts as HTML and 'index' does
    // not.
    if ((ext.compareToIgnoreCase("htm") == 0) ||
        (ext.compareToIgnoreCase("html") == 0) ||
        (ext.compareToIgnoreCase("xhtm") == 0) ||
        (ext.compareToIgnoreCase("xhtml") == 0)) {
      return true;
    }

    return false;
  }
}
