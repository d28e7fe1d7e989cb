/*
 * Keeps a history of comments, each stored as a namespaced comment element holding a date and a
 * body child. addToElement splits the text on DELIMITER and uses parse to take a leading bracketed
 * date off each entry. getViewForm renders every comment as "[date](body)" joined by " / ", and
 * getScheme declares the same layout. No index strings are produced.
 */
package jp.quadevex.concierge.parser;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Hashtable;

import jp.quadevex.concierge.util.DataDomImpl;
import jp.quadevex.concierge.util.DomImpl;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 履歴管理
 */
public class LogParser implements ITypeParser {

	private static final String PARSERNS = "http://concierge.quadevex.jp/ns/log";
	private static final String PARSERNSPREFIX = "log";
	private static final String ELEMENTTAGNAME = "comment";
	private static final String DATETAGNAME = "date";
	private static final String BODYTAGNAME = "body";

	/**
	 * Separator between history entries in the text passed to addToElement: a newline, four tabs
	 * and another newline.
	 */
	public static final String DELIMITER = "\n\t\t\t\t\n";
	public static final String LS = "\r";

	/**
	 * Accepts a date only when the trimmed entry starts with "[" and the first "]" holds six or
	 * more characters, and DateFormat.getInstance() in the default locale can parse that text. The
	 * date is kept exactly as written, and the untrimmed remainder after "]" becomes the body.
	 * Otherwise the whole entry is the body with an empty date, so "[x]hi" stays one body.
	 */
	private Hashtable parse(String str) {
		Hashtable vals = new Hashtable();

		str = str.trim();

		// 先頭の [日付] と、それに続く本文に分ける
		int fbpos = str.indexOf("[");
		int lbpos = str.indexOf("]");
		if (fbpos == 0 && lbpos - fbpos >= 7) {

			try {
				String datestr = str.substring(fbpos + 1, lbpos);
				DateFormat df = DateFormat.getInstance();
				df.parse(datestr);
				vals.put(DATETAGNAME, datestr);
				vals.put(BODYTAGNAME, lbpos + 1 == str.length() ? ""
						: str.substring(lbpos + 1));

			} catch (Exception e) {
				vals.put(DATETAGNAME, "");
				vals.put(BODYTAGNAME, str);
			}
			return vals;
		}
		vals.put(DATETAGNAME, "");
		vals.put(BODYTAGNAME, str);

		return vals;
	}

	/**
	 * パーサーの名前空間を返す。
	 * @return パーサーの名前空間URI。
	 */
	public String getParserNS() {
		return PARSERNS;
	}

	/**
	 * パーサーの名前空間のプレフィックスを返す。
	 * @return パーサーの名前空間プレフィックス
	 */
	public String getParserNSPrefix() {
		return PARSERNSPREFIX;
	}

	/**
	 * 表示用に変換する
	 * @param data 値
	 * @param dtd 値のデータタイプ(DTD)
	 * @return 変換後の表示用文字列。
	 */
	public String getViewForm(Element data, Element dtd) {
		String str = "";

		ArrayList elems = DomImpl.getElements(data, ELEMENTTAGNAME, PARSERNSPREFIX);
		for (int i = 0; i < elems.size(); i++) {
			Element e = (Element) elems.get(i);
			if(str.length()>0){
				str+=" / ";
			}

			ArrayList dates=DataDomImpl.getElements(e, DATETAGNAME, PARSERNSPREFIX);
			if(dates.size()>0){
				str += "[" + DataDomImpl.getElementText((Element) dates.get(0)) + "]";
			}else{
				// A comment without a date element is shown with this placeholder, whereas an
				// empty date element shows "[]".
				str += "[unknown date]";
			}
			ArrayList comments=DataDomImpl.getElements(e, BODYTAGNAME, PARSERNSPREFIX);
			if(comments.size()>0){
				str += "(" + DataDomImpl.getElementText((Element) comments.get(0)) + ")";
			}
		}

		return str;
	}

	/**
	 * Indexeに登録する文字列は持たない。
	 * @param data 値
	 * @return 常にnull
	 */
	public ArrayList getIndexes(Element data) {
		return null;
	}

	/**
	 * 現在配置されている値を枠に、目的のデータを含む要素を追加する。
	 * @param data 値
	 * @param dtd 値のデータタイプ(DTD)
	 * @param str 追加したい文字列
	 */
	public void addToElement(Element elem, Element dtd, String str) {
		if (str == null || str.length() == 0) {
			return;
		}
		// Any non-empty input replaces all existing comments, and every entry gets both children
		// even when its date is empty.
		DomImpl.removeChildElements(elem);
		String[] comments = str.split(DELIMITER);
		for (int i = 0; i < comments.length; i++) {
			Hashtable v = parse(comments[i]);
			Element e = DomImpl.appendElement(elem, ELEMENTTAGNAME, PARSERNSPREFIX);
			Element de = DomImpl.appendElement(e, DATETAGNAME, PARSERNSPREFIX);
			DomImpl.setElementText(de, (String) v.get(DATETAGNAME));
			Element ce = DomImpl.appendElement(e, BODYTAGNAME, PARSERNSPREFIX);
			DomImpl.setElementText(ce, (String) v.get(BODYTAGNAME));
		}
	}

	/**
	 * 要素に追加すべき内容のスキーマを返す。
	 * @return 要素内に追加するコンテンツのスキーマ。
	 */
	public Document getScheme() {
		Document doc = DomImpl.createDocument("scheme", false);
		Element e = DomImpl.appendElement(doc, ELEMENTTAGNAME, PARSERNSPREFIX);
		DomImpl.appendElement(e, DATETAGNAME, PARSERNSPREFIX);
		DomImpl.appendElement(e, BODYTAGNAME, PARSERNSPREFIX);
		return doc;
	}
}
