package jp.quadevex.concierge.framework;

/**
 * Names shared by the XML type and data documents. ATTR_TYPENAME and ATTR_ELEMENTNAME are both
 * "name" and are told apart only by the element they sit on. Changing a value breaks reading of
 * documents already stored.
 */
public class CCG {
	/** The default namespace for all the XML documents */
	public static final String DEFAULTNS = "http://concierge.quadevex.jp/ns/ccg";
	/** The name for the type document */
	public static final String TYPEDOCUMENTNAME = "type";
	/** The name for the data document */
	public static final String DATADOCUMENTNAME = "data";
	/** The element name of a type model */
	public static final String TYPEELEMENTNAME = "element";
	
	/** ID of the type model */
	public static final String ID = "id";
	/** Last modified date */
	public static final String ATTR_LASTMOD = "lastmod";
	
	/** Measurement type name */
	public static final String ATTR_TYPENAME = "name";	
	/** Actual measurement file */
	public static final String ATTR_FILEPATH = "filepath";
	/** ID of the plug-in to parse this measurement file */
	public static final String ATTR_PARSER = "parser";	
	/** (Flower) image that represent the type */
	public static final String ATTR_IMAGE = "image";
    
	/** Element name of the element model */
	public static final String ATTR_ELEMENTNAME = "name";
	/** True if this element is visible as a column, or false if not. */
	public static final String ATTR_VISIBLE = "visible";	
	/** True if this element is editable, or false if not. */
	public static final String ATTR_EDITABLE = "editable";
	/** The order of this element in the table */
	public static final String ATTR_INDEX = "index";
	/** The order of columns last used. */
	public static final String ATTR_COLORDER = "colOrder";	
	/** The width of columns last used. */
	public static final String ATTR_COLWIDTH = "colWidth";
    /** The namespace for unknown tags used in a parser plugin. */
    public static final String ATTR_PARSERNS = "parserns";
    /** The namespace prefix for unknown tags used in a parser plugin. */
    public static final String ATTR_PARSERNSPREFIX = "parsernsprefix";

    /** Attribute for measurement elements to associate with type id for grouping. */
    public static final String ATTR_TYPEID = "tid";
    /** Parser plugin id corresponding to a file type. */
    public static final String ATTR_PLUGINID = "pluginid";
}
