package jp.quadevex.concierge.parser;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * タイプ用のパーサーを定義する。
 */
public interface ITypeParser {

	/**
	 * パーサーの名前空間を返す。
	 * @return パーサーの名前空間URI。
	 */
	public String getParserNS();

	/**
	 * パーサーの名前空間のプレフィックスを返す。
	 * @return パーサーの名前空間プレフィックス
	 */
	public String getParserNSPrefix();

	/**
	 * 表示用に変換する
	 * @param data 値
	 * @param dtd 値のデータタイプ(DTD)
	 * @return 変換後の表示用文字列。
	 */
	public String getViewForm(Element data, Element dtd);

	/**
	 * Indexeに登録する変換後の文字列を返す。
	 * @param data 値
	 * @return ColumnList
	 */
	public ArrayList getIndexes(Element data);

	/**
	 * 現在配置されている値を枠に、目的のデータを含む要素を追加する。
	 * @param data 値
	 * @param dtd 値のデータタイプ(DTD)
	 * @param str 追加したい文字列
	 */
	public void addToElement(Element data, Element dtd, String str);

	/**
	 * 要素に追加すべき内容のスキーマをDOM形式で返す。
	 * 
	 * <pre>
	 * 以下のような Document オブジェクトを返す。
	 * &lt;scheme&gt;
	 *  &lt;train.ex:location xmlns:train.ex=&quot;http://train.example.org/ns/location&quot;&gt;
	 *   &lt;train.ex:station&gt;&lt;/train.ex:station&gt;
	 *   &lt;train.ex:line&gt;&lt;/train.ex:line&gt;
	 *  &lt;/train.ex:location&gt;
	 * &lt;/scheme&gt;
	 * </pre>
	 * @return 要素内に追加するコンテンツのスキーマ。
	 */
	public Document getScheme();

}
