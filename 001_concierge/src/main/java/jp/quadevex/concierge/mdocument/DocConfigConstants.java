package jp.quadevex.concierge.mdocument;

/**
 * 設定ドキュメントの定数定義クラス.
 */
public class DocConfigConstants {
	/**
	 * ELEMENT_ROOT: ルートエレメント
	 */
	public static final String ELEMENT_ROOT = "ccgconfig";
}
