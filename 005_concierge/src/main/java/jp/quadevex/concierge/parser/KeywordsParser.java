/*
 * Stores a comma-separated keyword list as one namespaced word element per keyword. addToElement
 * replaces all child elements with the trimmed, non-empty words. getViewForm joins them back with
 * ", ", and getIndexes returns each word's text as an index entry.
 */
package jp.quadevex.concierge.parser;

import java.util.ArrayList;

import jp.quadevex.concierge.util.DataDomImpl;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class KeywordsParser implements ITypeParser {

	private static String NAMESPACE = "http://concierge.quadevex.jp/ns/keywords";
	private static String PREFIX = "kwd";
	private static String TAGNAME = "word";
	private static String DELIMITER = ",";

	/**
	 * パーサーの名前空間を返す。
	 * @return パーサーの名前空間URI。
	 */
	public String getParserNS() {
		return NAMESPACE;
	}

	/**
	 * パーサーの名前空間のプレフィックスを返す。
	 * @return パーサーの名前空間プレフィックス
	 */
	public String getParserNSPrefix() {
		return PREFIX;
	}

	/**
	 * 表示用に変換する
	 * @param data 値
	 * @param dtd 値のデータタイプ(DTD)
	 * @return 変換後の表示用文字列。
	 */
	public String getViewForm(Element data, Element dtd) {
		ArrayList in = DataDomImpl.getElements(data, TAGNAME, PREFIX);
		String out = "";
		for (int i = 0; i < in.size(); i++) {
			Element e = (Element) in.get(i);
			if (i == 0) {
				out = DataDomImpl.getElementText(e);
			}
			else {
				out += ", " + DataDomImpl.getElementText(e);
			}
		}
		return out;
	}

	/**
	 * Indexeに登録する変換後の文字列を返す。
	 * @param data 値
	 * @return ColumnList
	 */
	public ArrayList getIndexes(Element data) {
		ArrayList in = DataDomImpl.getElements(data, TAGNAME, PREFIX);
		ArrayList out = new ArrayList();
		for (int i = 0; i < in.size(); i++) {
			Element e = (Element) in.get(i);
			// Every word text is added, including empty ones already in the stored data, because
			// no length check is made here.
			out.add(DataDomImpl.getElementText(e));
		}
		return out;
	}

	/**
	 * 現在配置されている値を枠に、目的のデータを含む要素を追加する。
	 * @param data 値
	 * @param dtd 値のデータタイプ(DTD)
	 * @param str 追加したい文字列
	 */
	public void addToElement(Element data, Element dtd, String str) {
		if (str != null) {
			String[] words = str.split(DELIMITER);
			// Children are cleared before the loop, so a string of only commas or blanks empties
			// the value. For example, "a, ,b" stores the words "a" and "b", which are shown as "a,
			// b".
			DataDomImpl.removeChildElements(data);
			for (int i = 0; i < words.length; i++) {
				if (words[i].trim().length() > 0) {
					Element e = DataDomImpl.appendElement(data, TAGNAME,
						PREFIX);
					DataDomImpl.setElementText(e, words[i].trim());
				}
			}
		}
	}

	/**
	 * 要素に追加すべき内容のスキーマを返す。
	 * @return 要素内に追加するコンテンツのスキーマ。
	 */
	public Document getScheme() {
		Document doc = DataDomImpl.createDocument("scheme", false);
		DataDomImpl.appendElement(doc, TAGNAME, PREFIX);
		return doc;
	}

}
