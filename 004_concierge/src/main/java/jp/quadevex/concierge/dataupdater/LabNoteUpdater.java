/*
 * Migrates lab-note metadata documents to version 2, skipping those with no Note data element or a
 * version of 2 or higher. For an old document, convert trims the title and keywords. If no file
 * path is set, procTag first repairs the image links and extractHtml then writes the inline
 * Content HTML to a file. convert then rebuilds the related IDs from the content's links and
 * stamps version 2, so later runs skip the document.
 */
package jp.quadevex.concierge.dataupdater;

import java.io.File;
import java.util.ArrayList;

import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.mdocument.DataDomImpl;
import jp.quadevex.concierge.mdocument.DomImpl;
import jp.quadevex.concierge.plugin.LabNotePlugin;
import jp.quadevex.concierge.plugin.labnote.LabNoteDocumentImpl;
import jp.quadevex.concierge.plugin.labnote.styledtexteditor.HTMLWriter;
import jp.quadevex.concierge.util.CCGFileUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class LabNoteUpdater implements IDataUpdater {
	/**
	 * Element that holds inline note HTML in documents before version 2; extractHtml removes it
	 * once the HTML is written out.
	 */
	private final static String OLDCONTENTELEMENT = "Content";
	
	private static void procTag (Element lelem) {
		NodeList imgs = lelem.getElementsByTagName("img");
		for (int i = imgs.getLength() - 1; i >= 0; i--) {
			Element img = (Element) imgs.item(i);
			Element elema = (Element) img.getParentNode();
			
			// For an img not yet wrapped, a new a element takes its place, receives the img and
			// copies its alt. When that alt is the ID of a stored data document with a file path,
			// the a links to the file and the img shows an imported copy. Any failure, e.g. alt
			// "abc" failing parseLong, leaves only the bare wrapper.
			if (!(elema.getNodeName().equals("a"))) {
				Element parent = (Element) img.getParentNode();
				elema = lelem.getOwnerDocument().createElement("a");
				parent.replaceChild(elema, img);
				elema.appendChild(img);
				elema.setAttribute("alt", img.getAttribute("alt"));
				try {
					long id = Long.parseLong(img.getAttribute("alt"));
					Document idoc = FrameworkPlugin.getDocumentByID("data", id);
					if (idoc != null) {
						String path = DataDomImpl.getFilePath(idoc);
						if (path != null) {
							elema.setAttribute("href", path);
							img.setAttribute("src", LabNotePlugin.importImageFile(path, id));
							img.setAttribute("alt", ""); // overwrite !!!
						}
					}
				} catch (Throwable e) {
					// do nothing
				}
			} else { // aタグを持っている場合
					// For an img already wrapped, the ID is read from the a's alt. When isImage
					// rejects the path, the metadata icon is imported instead, e.g. as doc42.gif
					// for ID 42.
					try {
						// aタグのaltから元に戻す．画像ファイルを画像フォルダに取り込む
						long id = Long.parseLong(elema.getAttribute("alt"));
						Document adoc = FrameworkPlugin.getDocumentByID("data", id);
						if (adoc != null) {
							String path = DataDomImpl.getFilePath(adoc);
							if (path != null) {
								elema.setAttribute("href", path);
								String imgsrc = CCGFileUtils.isImage(path)? path : LabNotePlugin.getDefault().getFilePath("icons/metadata.gif");
								imgsrc = LabNotePlugin.importImageFile(imgsrc, id);
								img.setAttribute("src", imgsrc);
							}
						}
					} catch (Throwable e) {
						// do nothing
					}
			}
		}
	}
	
	/**
	 * labnote コンテント部をファイルに出力する
	 * @param lelem
	 */
	private static void extractHtml (Element lelem) {
		NodeList contnl = lelem.getElementsByTagName(OLDCONTENTELEMENT);
		// Only the first Content element is used; a missing head or body is passed to
		// convertToHtml as null.
		if (contnl == null || contnl.getLength() == 0) return;
		NodeList nl = ((Element)contnl.item(0)).getElementsByTagName("head");
		Element head = (nl == null || nl.getLength() == 0)? null : (Element)nl.item(0);
		nl = ((Element)contnl.item(0)).getElementsByTagName("body");
		Element body = (nl == null || nl.getLength() == 0)? null : (Element)nl.item(0);
		Document html = HTMLWriter.convertToHtml(head, body);
		Document doc = lelem.getOwnerDocument();
		// The file is named <date>-<id>.html in the source directory. Its path is stored before
		// Content is removed, so the document then points at the file instead of holding inline
		// HTML.
		String path = LabNotePlugin.getLabNoteSrcDirectory() + File.separator + LabNoteDocumentImpl.getDate(doc) +
			"-" + DomImpl.getID(doc) + ".html";
		DataDomImpl.setFilePath(doc, path);
		DomImpl.saveDocument(html, path);
		contnl.item(0).getParentNode().removeChild(contnl.item(0));
	}
	
	private static Document convert (Document doc) {
		Element lelem = DataDomImpl.getDataOfType(doc, LabNotePlugin.TYPE_NAME);
		if (lelem == null) return doc;
		
		String vstr = DomImpl.getAttribute(lelem, "version");
		try {
			// A missing or non-numeric version counts as old and falls through to the migration.
			int version = Integer.parseInt(vstr);
			if (version >= 2) return doc;
		} catch (Throwable e) {
			// do nothing
		}

		String title = LabNoteDocumentImpl.getTitle(doc);
		String keywd = LabNoteDocumentImpl.getKeywords(doc);
		if (title != null) {
			title = title.trim();
			DataDomImpl.setTitle(doc, title);
		}
		if (keywd != null) {
			keywd = keywd.trim();
			DataDomImpl.setKeywords(doc, keywd);
		}
		String fpath = DataDomImpl.getFilePath(doc);
		// procTag must run before extractHtml so that the repaired links end up in the written
		// HTML.
		if (fpath == null || fpath.length() == 0) {
			procTag (lelem);
			// oldcontentがあったらHTMLを出力
			extractHtml (lelem);
		}
		
		Document html = LabNoteDocumentImpl.getContent(doc);
		NodeList nl = html.getElementsByTagName("a");
		ArrayList<String> ids = new ArrayList<String> ();
		int nlsz = nl.getLength();
		for (int i = 0; i < nlsz; i++) {
			Element elem = (Element) nl.item(i);
			String aalt = elem.getAttribute("alt");
			// Only alt values that parse as a long are collected, e.g. "17" is kept and "photo" is
			// skipped; duplicates are kept as found.
			if (aalt != null && aalt.length() != 0) {
				try {
					Long.parseLong(aalt);
					ids.add(aalt);
				} catch (Throwable e) {
					// do nothing
				}
			}
		}
		DataDomImpl.setRelatedIDs(doc, ids);
		DomImpl.setAttribute(lelem, "version", String.valueOf(2));
		return doc;
	}

	/**
	 * 各メタデータ文書に対し変換処理をする．
	 * @param docs 変換するメタデータ文書
	 */
	public int update(ArrayList<Document> docs) {
		for (int i = 0; i < docs.size(); i++) {
			convert(docs.get(i));
		}
		// Always returns 0; convert changes each document in place.
		return 0;
	}
}
