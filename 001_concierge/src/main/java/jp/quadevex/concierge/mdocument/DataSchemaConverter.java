/*
 * Migrates every stored document matching the XPath query "/data" into a new document built by
 * DataDomImpl, then swaps the old documents for the new ones through FrameworkPlugin. Before any
 * per-document work, the directory ".concierge" under dbpath is renamed to "ccgfiledir" and an
 * empty ".concierge" is recreated, so file lookups and renames happen in the new directory. Each
 * new document keeps the old id and last-modified time. A "Misc" document contributes only its
 * Title, Keywords and Comment text, while other types carry the whole old root across. Finally the
 * first "Misc" type document is deleted.
 */
package jp.quadevex.concierge.mdocument;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.framework.Request;
import jp.quadevex.concierge.parser.ITypeParser;
import jp.quadevex.concierge.parser.ParserManager;

import org.apache.commons.io.FilenameUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * データファイルをMDDataにコンバートするためのクラス.
 */
public class DataSchemaConverter {
	private static String getFilePath(Document odoc) {
		return DomImpl.getAttribute(odoc.getDocumentElement(), "filename");
	}

	/**
	 * Long.parseLong throws NumberFormatException when the "lastmod" text is not a decimal number,
	 * and that stops the whole conversion; getID below behaves the same way.
	 */
	private static long getLastModDate(Document odoc) {
		return Long.parseLong(DomImpl.getAttribute(odoc.getDocumentElement(), "lastmod"));
	}

	private static long getID(Document odoc) {
		return Long.parseLong(DomImpl.getAttribute(odoc.getDocumentElement(), "id"));
	}

	/**
	 * The imported old root loses these bookkeeping attributes because the new document receives
	 * its id, time and file path through its own setters in convertDataToMData.
	 */
	private static void removeAttributes(Element oelem) {
		oelem.removeAttribute("id");
		oelem.removeAttribute("filebase");
		oelem.removeAttribute("filename");
		oelem.removeAttribute("filepath");
		oelem.removeAttribute("lastmod");
		oelem.removeAttribute("tid");
	}

	/**
	 * The element's "parser" attribute selects the ITypeParser that extracts its single text
	 * value.
	 */
	private static String getOldText(Element oelem) {
		String pname = DomImpl.getAttribute(oelem, "parser");
		ITypeParser parser = ParserManager.getInstance(pname);
		return parser.getSingleText(oelem);
	}

	/**
	 * Keeps the name if it is free; otherwise a counter goes between the base name and the
	 * extension, so if "memo.txt" exists the result is "memo0.txt", then "memo1.txt", and so on.
	 */
	private static String getNewFileName(String dir, String name) {
		File nf = new File(dir + File.separator + name);
		if (nf.exists() == false) return name;

		String bname = FilenameUtils.getBaseName(name);
		String ext   = FilenameUtils.getExtension(name);
		for (int i = 0; i < 1000000; i++) {
			File cf = new File(dir + File.separator + bname + i + "." + ext);

			if (cf.exists() == false) return bname + i + "." + ext;
		}

		assert false;
		return null;
	}

	/**
	 * Finds a file in nfdir whose base name is the id (id 42 matches "42.pdf") and renames it to a
	 * free name derived from the original file name. The path returned is built whether or not a
	 * match was found.
	 */
	private static String getRenamedFile(String nfdir, String name, final long id) {
		File df = new File(nfdir);
		File[] off = df.listFiles(
			new FilenameFilter() {
				public boolean accept(File dir, String name) {
					// Here name is the candidate file in dir, and it shadows the outer name
					// parameter.
					String bname = FilenameUtils.getBaseName(name);
					return bname.equals(String.valueOf(id));
				}
			}
		);

		String newfname = nfdir + File.separator + getNewFileName(nfdir, name);
		if (off != null && off.length > 0){
			// Only the first match is renamed, and File.listFiles gives its results in no
			// particular order.
			off[0].renameTo(new File(newfname));
		}

		return newfname;
	}

	/**
	 * True whenever the path has a directory part: "docs/a.txt" gives true and "a.txt" gives
	 * false. For "", getName returns "", so the result is false.
	 */
	private static boolean isAbsolutePath(String path) {
		return !FilenameUtils.getName(path).equals(path);
	}

	public static void convertDataToMData(String dbpath) {

		// ドキュメント変換 (旧data→新data)
		ArrayList<Document> newdocs = new ArrayList<Document>();
		Request r = new Request(
				Request.CMD_XPATHQUERY,
				"/data",
				"data");
		ArrayList<Document> olddocs = FrameworkPlugin.getDocumentsOfQuery(r);
		
		// fileinfoディレクトリをリネーム
		String oldfdir = dbpath + File.separator + ".concierge";
		String newfdir = dbpath + File.separator + "ccgfiledir";
		// The directory is renamed only when there are documents to convert. A fresh empty
		// ".concierge" is then created in place of the old one.
		if (olddocs.size() > 0) {
			File of = new File(oldfdir);
			if (of.exists()) {
				of.renameTo(new File(newfdir));
				new File(oldfdir).mkdir();
			}
		}

		for (int i = 0; i < olddocs.size(); i++) {
			Document odoc = olddocs.get(i);
			Document ndoc = DataDomImpl.createDocument();

			// ファイルパスのリネーム
			String opath = getFilePath(odoc);
			long oid = getID(odoc);
			// The explicit empty check is needed because isAbsolutePath("") is false. Without it,
			// an empty path would go to getRenamedFile.
			if (isAbsolutePath(opath) || opath.length() == 0) {
				// ファイル無し or 絶対パス
				DataDomImpl.setFilePath(ndoc, opath);
			}
			else {
				// ファイル有り
				DataDomImpl.setFilePath(ndoc, getRenamedFile(newfdir, opath, oid));
			}

			// IDを保持する
			DomImpl.setLastModifiedTime(ndoc, getLastModDate(odoc));
			DomImpl.setID(ndoc, oid);

			// タイプ判定
			String type = DomImpl.getAttribute(DomImpl.getRootElement(odoc), "name");
			if (type.equals("Misc") == true) {
				// Miscタイプはself type
				java.util.ArrayList<Element> elems = DomImpl.getElements(odoc, "Title");
				// These asserts run only with -ea. Without them, an empty list makes get(0) throw
				// IndexOutOfBoundsException.
				assert(elems.size() == 1);
				DataDomImpl.setTitle(ndoc, getOldText(elems.get(0)));
				elems = DomImpl.getElements(odoc, "Keywords");
				assert(elems.size() == 1);
				DataDomImpl.setKeywords(ndoc, getOldText(elems.get(0)));
				elems = DomImpl.getElements(odoc, "Comment");
				assert(elems.size() == 1);
				DataDomImpl.setComment(ndoc, getOldText(elems.get(0)));
				DataDomImpl.setDefaultType(ndoc, DocTypeConstants.UNCLASSIFIEDTYPE);
			}
			else {
				// インポートしてタイプを変更し、属性を削除する
				Element ielem = (Element)ndoc.importNode(odoc.getDocumentElement(), true);
				ndoc.getDocumentElement().appendChild(ielem);
				removeAttributes(ielem);
				DataDomImpl.setDefaultType(ndoc, type);
			}

			newdocs.add(ndoc);
		}

		// The old documents are deleted before the new ones, which reuse their ids, are added.
		if (newdocs.size() > 0) {
		// 旧ドキュメント削除
		r = new Request(Request.CMD_DELDOCUMENT, olddocs, "data");
		FrameworkPlugin.updateDocuments(r, true, null);

		// 新ドキュメント追加
		r = new Request(Request.CMD_ADDDOCUMENT, newdocs, "data");
		FrameworkPlugin.updateDocuments(r, true, null);
		}

		// Miscドキュメント削除
		r = new Request(Request.CMD_XPATHQUERY, "/type[@name='Misc']", "type");
		ArrayList<Document> docs = FrameworkPlugin.getDocumentsOfQuery(r);
		if (docs != null && docs.size() > 0) {
			r = new Request(Request.CMD_DELDOCUMENT, docs.get(0), "type");
			FrameworkPlugin.updateDocuments(r, true, null);
		}
	}
}
