package jp.quadevex.concierge.parser;

import java.util.ArrayList;

import jp.quadevex.concierge.util.DomImpl;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * HTMLドキュメントを扱うパーサー
 */
public class HTMLDocumentParser implements ITypeParser {

	private static final String PARSERNS = "http://concierge.quadevex.jp/ns/htmldocument";
	private static final String PARSERNSPREFIX = "htdoc";
	private static final String HEADTAGNAME = "head";
	private static final String BODYTAGNAME = "body";

	/**
	 * パーサーの名前空間を返す。
	 * @return パーサーの名前空間URI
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
	 * @return body要素内の全テキスト
	 */
	public String getViewForm(Element data, Element dtd) {
		// The lookup uses the unprefixed name "body" and reads only the first match.
		ArrayList list = DomImpl.getElements(data, "body");
		if(list.size()==0){
			return "";
		}
		Element e=(Element)list.get(0);
		return DomImpl.getAllText(e);
	}

	/**
	 * Indexeに登録する文字列は持たない。
	 * @param data 値
	 * @return 常にnull
	 */
	public ArrayList getIndexes(Element data) {
		// This returns null, not an empty list, so callers must check for null.
		return null;
	}

	/**
	 * 文字列からの追加は行わない。
	 * @param data 値
	 * @param dtd 値のデータタイプ(DTD)
	 * @param str 追加したい文字列
	 */
	public void addToElement(Element data, Element dtd, String str) {
		// Content is only set through setHTMLNode. Strings are ignored.
		return;
	}

	/**
	 * 要素に追加すべき内容のスキーマを返す。
	 * @return head要素とbody要素を持つスキーマ
	 */
	public Document getScheme() {
		Document doc = DomImpl.createDocument("scheme", false);

		// head and body are unprefixed and sit under the document element, matching the names
		// setHTMLNode and getHTMLNode use.
		DomImpl.appendElement(doc.getDocumentElement(), HEADTAGNAME);
		DomImpl.appendElement(doc.getDocumentElement(), BODYTAGNAME);
		return doc;
	}

	/**
	 * headもしくはbodyを設定する
	 * @param data 値
	 * @param child 設定するheadまたはbody要素
	 */
	public void setHTMLNode(Element data, Element child) {
		String nodename = child.getNodeName();
		// Only head or body is accepted. Any other element is silently ignored.
		if (nodename.compareTo(HEADTAGNAME) != 0 && nodename.compareTo(BODYTAGNAME) != 0) {
			return;
		}
		ArrayList elems = DomImpl.getElements(data, nodename);
		// 既存の同名要素を削除
		for (int i = 0; i < elems.size(); i++) {
			data.removeChild((Element) elems.get(i));
		}
		// 新しい要素を取り込んで追加
		data.appendChild(data.getOwnerDocument().importNode(child, true));
	}

	/**
	 * headもしくはbodyを取得する
	 * @param data 値
	 * @param nodename 取得する要素名
	 */
	public Element getHTMLNode(Element data, String nodename) {
		// Returns null for any other name, and also when the element is absent.
		if (nodename.compareTo(HEADTAGNAME) != 0 && nodename.compareTo(BODYTAGNAME) != 0) {
			return null;
		}
		ArrayList elems = DomImpl.getElements(data, nodename);
		if (elems.size() > 0) {
			return (Element) elems.get(0);
		}
		return null;
	}
}
