/*
 * Converts between a free-text author list and namespaced author elements with preposition,
 * lastname, middlename and firstname children. addToElement splits the text on commas, passes each
 * name to parse and replaces any existing author elements. getViewForm joins the parts back into
 * text, getIndexes builds a search string per author, and getScheme describes the element layout.
 * For input "A B C, D" the stored authors are lastname "A B" with firstname "C", and lastname "D"
 * with an empty firstname; getViewForm renders them again as "A B C, D".
 */
package jp.quadevex.concierge.parser;

import java.util.ArrayList;
import java.util.Hashtable;

import jp.quadevex.concierge.util.DataDomImpl;
import jp.quadevex.concierge.util.DomImpl;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 著者を表現するクラス
 */
public class AuthorsParser implements ITypeParser {

	private static final String NAMESPACE = "http://concierge.quadevex.jp/ns/authors";
	private static final String PREFIX = "auth";
	private static final String TAGNAME = "author";

	/**
	 * Treats the last space-separated word as the first name and every earlier word, rejoined with
	 * single spaces, as the last name. A single word becomes the last name alone, and a blank name
	 * yields empty strings. Preposition and middle name are always empty. Repeated spaces give
	 * empty pieces from split, which are dropped, so "A  B" gives lastname "A" and firstname "B".
	 */
	private Hashtable parse(String name) {

		ArrayList vl = new ArrayList();
		String[] vals = name.split(" ");
		for (int i = 0; i < vals.length; i++) {
			String val = vals[i].trim();
			if (val.length() > 0) {
				vl.add(val);
			}
		}

		String lastname = "";
		if (vl.size() >= 2) {
			for (int i = 0; i < vl.size() - 1; i++) {
				if (i != 0) {
					lastname += " ";
				}
				lastname += (String) vl.get(i);
			}
		}
		else if (vl.size() == 1) {
			lastname = (String) vl.get(0);
		}

		Hashtable ht = new Hashtable();
		ht.put("lastname", lastname);
		ht.put("firstname", vl.size() > 1 ? vl.get(vl.size() - 1) : "");
		ht.put("preposition", "");
		ht.put("middlename", "");

		return ht;
	}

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
	 * @param elem 値
	 * @param type 値のデータタイプ(DTD)
	 * @return 変換後の表示用文字列。
	 */
	public String getViewForm(Element elem, Element type) {

		String str = "";
		ArrayList elems = DomImpl.getElements(elem, PREFIX + ":" + TAGNAME);
		for (int i = 0; i < elems.size(); i++) {

			Element e = (Element) elems.get(i);
			ArrayList fnl = DomImpl.getElements(e, "firstname", PREFIX);
			String firstname = fnl.size() > 0 ? DomImpl
					.getElementText((Element) fnl.get(0)) : "";

			ArrayList mnl = DomImpl.getElements(e, "middlename", PREFIX);
			String middlename = mnl.size() > 0 ? DomImpl
					.getElementText((Element) mnl.get(0)) : "";

			ArrayList lnl = DomImpl.getElements(e, "lastname", PREFIX);
			String lastname = lnl.size() > 0 ? DomImpl
					.getElementText((Element) lnl.get(0)) : "";

			ArrayList pnl = DomImpl.getElements(e, "preposition", PREFIX);
			String preposition = pnl.size() > 0 ? DomImpl
					.getElementText((Element) pnl.get(0)) : "";

			String name = "";
			// preposition lastname middlename firstname の順に空白区切りで連結する
			if (preposition.length() > 0) {
				name += preposition;
			}
			if (lastname.length() > 0) {
				if (name.length() > 0) {
					name += " ";
				}
				name += lastname;
			}
			if (middlename.length() > 0) {
				if (name.length() > 0) {
					name += " ";
				}
				name += middlename;
			}
			if (firstname.length() > 0) {
				if (name.length() > 0) {
					name += " ";
				}
				name += firstname;
			}
			// The separator is added only when both the text so far and this author's name are
			// non-empty, so authors with no parts leave no stray commas.
			if (str.length() > 0 && name.length() > 0) {
				str += ", ";
			}
			str += name;
		}
		return str;
	}

	/**
	 * 要素に変換後の文字列を追加する。
	 * @param elem 追加したい要素。
	 * @param telem 値のデータタイプ(DTD)
	 * @param str 変換後の文字列。
	 */
	public void addToElement(Element elem, Element telem, String str) {

		// Each comma-separated piece, including an empty one, becomes an author element, so an
		// empty string still writes one author whose parts are all empty.
		String[] vals = str.split(",");
		// elem.value(authors)のどの配下の要素も、まず一旦全部消去
		ArrayList elems = DataDomImpl.getElements(elem, TAGNAME, PREFIX);
		for (int i = 0; i < elems.size(); i++) {
			elem.removeChild((Element) elems.get(i));
		}

		// 改めて追加する
		for (int i = 0; i < vals.length; i++) {
			String val = vals[i].trim();

			Element e = DomImpl.appendElement(elem, TAGNAME, PREFIX);
			Hashtable ht = parse(val);
			Element fe = DomImpl.createElement(elem, "firstname", PREFIX);
			DomImpl.setElementText(fe, (String) ht.get("firstname"));
			Element me = DomImpl.createElement(elem, "middlename", PREFIX);
			DomImpl.setElementText(me, (String) ht.get("middlename"));
			Element pe = DomImpl.createElement(elem, "preposition", PREFIX);
			DomImpl.setElementText(pe, (String) ht.get("preposition"));
			Element le = DomImpl.createElement(elem, "lastname", PREFIX);
			DomImpl.setElementText(le, (String) ht.get("lastname"));

			// Children are appended in the same order that getScheme declares: preposition,
			// lastname, middlename, firstname.
			e.appendChild(pe);
			e.appendChild(le);
			e.appendChild(me);
			e.appendChild(fe);
		}
	}

	/**
	 * 要素の中の索引となる文字列を返す。
	 * @param elem 要素。
	 * @return 索引となる文字列のリスト。
	 */
	public ArrayList getIndexes(Element elem) {

		ArrayList al = new ArrayList();
		ArrayList elems = DataDomImpl.getElements(elem, TAGNAME, PREFIX);
		for (int i = 0; i < elems.size(); i++) {
			Element e = (Element) elems.get(i);
			ArrayList fnl = DomImpl.getElements(e, "firstname", PREFIX);
			String firstname = fnl.size() > 0 ? DomImpl
					.getElementText((Element) fnl.get(0)) : "";
			ArrayList lnl = DomImpl.getElements(e, "lastname", PREFIX);
			String lastname = lnl.size() > 0 ? DomImpl
					.getElementText((Element) lnl.get(0)) : "";
			// Puts the last name first and the first name after one space, so the author with
			// lastname "A B" and firstname "C" is indexed as "A B C".
			String item = lastname + " " + firstname;
			if (item.length() > 0) {
				al.add(item);
			}
		}
		return al;
	}

	/**
	 * 要素に追加すべき内容のスキーマを返す。
	 * @return 要素内に追加すべきコンテンツのスキーマ。
	 */
	public Document getScheme() {
		Document doc = DomImpl.createDocument("scheme", false);
		Element elem = DomImpl.appendElement(doc, TAGNAME, PREFIX);
		DomImpl.appendElement(elem, "preposition", PREFIX);
		DomImpl.appendElement(elem, "lastname", PREFIX);
		DomImpl.appendElement(elem, "middlename", PREFIX);
		DomImpl.appendElement(elem, "firstname", PREFIX);
		return doc;
	}
}
