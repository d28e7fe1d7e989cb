/*
 * Holds the element and attribute names used in file-management documents: the "mdata" root and
 * "data" element, file path and name attributes, the "deftype" attribute with its "none" value,
 * the parser attribute, and the names of the "fileinfo" child elements such as title, keywords,
 * comment, author and dates.
 */
package jp.quadevex.concierge.mdocument;

/**
 * ファイル管理ドキュメントの定数定義クラス.
 */
public class DocDataConstants {
	public static final String ELEMENT_ROOT			= "mdata";
	public static final String ELEMENT_DATA			= "data";
	public static final String ATTR_TYPENAME		= "name";
	public static final String ATTR_FILEPATH		= "filepath";
	public static final String ATTR_FILENAME		= "filename";
	public static final String ATTR_DEFTYPE			= "deftype";
	public static final String VALUE_DEFTYPE		= "none";

	public static final String ATTR_PARSER			= "parser";

	public static final String ELEMENT_FINFOROOT	= "fileinfo";

	public static final String ELEMENT_TITLE		= "title";
	public static final String ELEMENT_KEYWORDS		= "keywords";
	public static final String ELEMENT_COMMENT		= "comment";
	public static final String ELEMENT_AUTHOR		= "author";
	public static final String ELEMENT_CREATOR		= "creator";
	public static final String ELEMENT_CREATIONDATE	= "creationdate";
	public static final String ELEMENT_LASTMODDATE	= "lastmoddate";
	public static final String ELEMENT_RELATED		= "relatedID";
}
