package jp.quadevex.concierge.mdocument;

/**
 * タイプ定義ドキュメントの定数定義クラス.
 */
public class DocTypeConstants {
	/**
	 * ELEMENT_ROOT: ルートエレメント名
	 */
	public static final String ELEMENT_ROOT			= "type";
	/**
	 * ELEMENT_ITEM: Itemエレメント
	 */
	public static final String ELEMENT_ITEM			= "element";
	/**
	 * ATTR_NAME: タイプ名
	 */
	public static final String ATTR_NAME			= "name";
	/**
	 * ATTR_IMAGE: イメージアイコンのファイルパス
	 */
	public static final String ATTR_IMAGE			= "image";
	/**
	 * ATTR_COPY: コピーされるタイプ名
	 */
	public static final String ATTR_COPY			= "copy";
	/**
	 * ATTR_RENAME: リネームされるタイプ名
	 */
	public static final String ATTR_RENAME			= "rename";

	/**
	 * ATTR_ITEMNAME: Itemエレメントの名前属性
	 */
	public static final String ATTR_ITEMNAME		= "name";
	/**
	 * ATTR_VISIBLE: Itemエレメントのビジブル属性
	 */
	public static final String ATTR_VISIBLE			= "visible";
	/**
	 * ATTR_EDITABLE: Itemエレメントのエディタブル属性
	 */
	public static final String ATTR_EDITABLE		= "editable";
	/**
	 * ATTR_INDEX: Itemエレメントのインデックス属性
	 */
	public static final String ATTR_INDEX			= "index";
	/**
	 * ATTR_COLORDER: リストアイテムのカラム順序属性
	 */
	public static final String ATTR_COLORDER		= "colOrder";
	/**
	 * ATTR_COLWIDTH: リストアイテムのカラム幅属性
	 */
	public static final String ATTR_COLWIDTH		= "colWidth";
	/**
	 * ATTR_PARSERNAME: アイテムエレメントのパーサ名属性
	 */
	public static final String ATTR_PARSERNAME		= "parser";
	/**
	 * ATTR_PARSERNS: アイテムエレメントの名前空間
	 */
	public static final String ATTR_PARSERNS		= "parserns";
	/**
	 * ATTR_PARSERNSPREFIX: アイテムエレメントの名前空間プレフィックス
	 */
	public static final String ATTR_PARSERNSPREFIX	= "parsernsprefix";
	/**
	 * ATTR_PLUGINID: アイテムエレメントのプラグインID
	 */
	public static final String ATTR_PLUGINID		= "pluginid";
	/**
	 * ATTR_DIALOGMODE: アイテムエレメントのダイアログモード属性
	 */
	public static final String ATTR_DIALOGMODE		= "dialogmode";
	/**
	 * ATTR_FOLDER: アイテムエレメントのフォルダ文字列属性
	 */
	public static final String ATTR_FOLDER			= "folder";

	/**
	 * UNCLASSIFIEDTYPE: 未分類タイプ
	 */
	public static final String UNCLASSIFIEDTYPE		= "Unclassified";
}
