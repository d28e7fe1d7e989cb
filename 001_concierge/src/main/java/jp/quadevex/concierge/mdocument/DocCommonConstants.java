package jp.quadevex.concierge.mdocument;

/**
 * 全ドキュメント共通の定数定義クラス.
 */
public class DocCommonConstants {
	/**
	 * namespace: ネームスペース
	 */
	public static final String DEFAULTNS = "http://concierge.quadevex.jp/ns/ccg";
	/**
	 * ID: ドキュメント毎に一意なID
	 */
	public static final String ID = "id";
	/**
	 * ATTR_CREATEDATE: 作成日時
	 */
	public static final String ATTR_CREATEDATE = "create";
	/**
	 * ATTR_LASTMODDATE: 最終修正日時
	 */
	public static final String ATTR_LASTMODDATE = "lastmod";
	/**
	 * ATTR_VERSION: データフォーマットバージョン
	 */
	public static final String ATTR_VERSION = "version";
	/**
	 * VERSION: パッケージ(JAR)のバージョン
	 */
	public static final String VERSION = "5.0";
}
