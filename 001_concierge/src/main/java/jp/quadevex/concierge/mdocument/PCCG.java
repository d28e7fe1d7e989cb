/*
 * Holds the shared string constants for the package: root element names, the attribute names that
 * the DOM helpers read and write, and folder names. The ID, create, lastmod and version names are
 * the ones DomImpl_internal puts on every document root it creates. ATTR_TYPENAME and
 * ATTR_ELEMENTNAME share the value "name"; one applies to a type document root and the other to
 * its element entries. TypeDomImpl.isInstance compares a root element name with TYPEDOCUMENTNAME.
 */
package jp.quadevex.concierge.mdocument;

public class PCCG {
	public static final String VERSION = "beta 3.0";
	
	public static final String DEFAULTNS = "http://docs.example/ns/ccg";
	
	
	public static final String TYPEDOCUMENTNAME = "type";
	public static final String DATADOCUMENTROOT = "mdata";
	public static final String DATADOCUMENTNAME = "data";

	public static final String TYPEELEMENTNAME = "element";
	
	/**
	 * Every helper that stamps a new document writes this attribute together with ATTR_CREATEDATE
	 * and ATTR_LASTMOD.
	 */
	public static final String ID = "id";
	public static final String ATTR_CREATEDATE = "create";
	public static final String ATTR_LASTMOD = "lastmod";
	public static final String ATTR_TYPENAME = "name";
	public static final String ATTR_FILEPATH = "filepath";
	public static final String ATTR_FILENAME = "filename";
	public static final String ATTR_FILEBASE = "filebase";
	
	public static final String ATTR_PARSER = "parser";
	public static final String ATTR_IMAGE = "image";
	public static final String ATTR_COPY = "copy";
	public static final String ATTR_RENAME = "rename";
	
	
	public static final String ATTR_ELEMENTNAME = "name";
	public static final String ATTR_VISIBLE = "visible";
	public static final String ATTR_EDITABLE = "editable";
	public static final String ATTR_INDEX = "index";
	
	public static final String ATTR_COLORDER = "colOrder";
	public static final String ATTR_COLWIDTH= "colWidth";
	public static final String ATTR_PARSERNS = "parserns";
	public static final String ATTR_PARSERNSPREFIX = "parsernsprefix";
	public static final String ATTR_TYPEID = "tid";
	public static final String ATTR_PLUGINID = "pluginid";
	public static final String ATTR_VERSION = "version";
	
	//システム用フォルダ定数
	public static final String UserFileDirectory=".concierge";
	public static  final String RenamedUserFileDirectory = "ccgfiledir";
	public static final String SystemFileDirectory=".import";
	
}
