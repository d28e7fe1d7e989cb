package jp.quadevex.concierge.plugin.xoonipslink2.preferences.exportpreference;

import java.util.ArrayList;
import java.util.Hashtable;

import jp.quadevex.concierge.mdocument.TypeDomImpl;
import jp.quadevex.concierge.plugin.xoonipslink2.preferences.MappingData;
import jp.quadevex.concierge.plugin.xoonipslink2.preferences.MappingField;
import jp.quadevex.xoonips.XooNIpsItemType;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * mapping data for export
 * 
 */
public class ExportMappingData extends MappingData {

	/**
	 * Must be non-null, because getDstTypeName and setDstType dereference it.
	 */
	protected XooNIpsItemType dstXnpItemType = null;

	/** The sources of each destination field, as read from the stored mapping. */
	protected Hashtable<String, ArrayList<String>> fieldsHT = null;


	/**
	 * constructor
	 * Set data name to "untitled" and build the field mapping from the type document.
	 * 
	 * @param dstXnpItemType
	 * @param typedoc
	 */
	public ExportMappingData(XooNIpsItemType dstXnpItemType, Document typedoc) {
		super();

		dataName = "untitled";
		setDstType(dstXnpItemType, typedoc);
	}

	/**
	 * constructor
	 * Set data name and build the element data ArrayList.
	 * 
	 * @param dataName
	 * @param dstXnpItemType
	 * @param typedoc
	 */
	public ExportMappingData(String dataName, XooNIpsItemType dstXnpItemType, Document typedoc) {
		super();

		this.dataName = dataName;
		setDstType(dstXnpItemType, typedoc);
	}

	/**
	 * constructor
	 * 
	 * @param dataName
	 * @param dstXnpItemType
	 * @param fieldsAL
	 */
	public ExportMappingData(String dataName, XooNIpsItemType dstXnpItemType, ArrayList<MappingField> fieldsAL) {
		super();

		this.dataName = dataName;
		setDstType(dstXnpItemType, fieldsAL);
	}

	/**
	 * constructor
	 * 
	 * @param dataName
	 * @param dstXnpItemType
	 * @param fieldsAL
	 * @param fieldsHT sources by destination field
	 */
	public ExportMappingData(String dataName, XooNIpsItemType dstXnpItemType, ArrayList<MappingField> fieldsAL,
			Hashtable<String, ArrayList<String>> fieldsHT) {
		this(dataName, dstXnpItemType, fieldsAL);
		this.fieldsHT = fieldsHT;
	}

	/**
	 * get destination XooNIpsItemType
	 * @return destination XooNIpsItemType
	 */
	public XooNIpsItemType getDstXooNIpsItemType() {
		return dstXnpItemType;
	}

	/**
	 * get destination item type name
	 *
	 * @return title of the destination item type
	 */
	public String getDstTypeName() {
		return dstXnpItemType.getTitle();
	}

	/**
	 * set destination item type by XooNIpsItemType(item type of the destination, in case of export to XooNIps).
	 * 
	 * @param dstXnpItemType XooNIpsItemType
	 * @param fieldsAL ArrayList<MappingField>
	 */
	private void setDstType(XooNIpsItemType dstXnpItemType, ArrayList<MappingField> fieldsAL) {
		this.dstXnpItemType = dstXnpItemType;

		// The old list is cleared before it is dropped, so any holder of it sees it emptied. The
		// new list is kept by reference, and null leaves fieldsAL null.
		if (this.fieldsAL != null) {
			this.fieldsAL.clear(); // clear
			this.fieldsAL = null;
		}
		if (fieldsAL != null) {
			this.fieldsAL = fieldsAL;
		}
	}

	/**
	 * set destination item type by XooNIpsItemType.
	 * 
	 * @param dstXnpItemType
	 * @param typedoc
	 */
	private void setDstType(XooNIpsItemType dstXnpItemType, Document typedoc) {
		this.dstXnpItemType = dstXnpItemType;

		// The previous list is cleared too, so any other holder of it sees it empty.
		if (fieldsAL != null) {
			fieldsAL.clear(); // clear
			fieldsAL = null;
		}
		fieldsAL = new ArrayList<MappingField>();

		ArrayList<Element> typeElems = TypeDomImpl.getAllElements(typedoc);

		String[] srcNames = new String[typeElems.size()];

		// list up source concierge item type
		for (int j = 0; j < typeElems.size(); j++) {
			Element typeelem = typeElems.get(j);
			srcNames[j] = TypeDomImpl.getElementName(typeelem);
		}

		// destination
		String[] dstNames = dstXnpItemType.getFieldNames();
		if (dstNames != null) {
			for (int i = 0; i < dstNames.length; i++) {
				MappingField mappingField = new MappingField(dstNames[i]);

				// Empty destination names are dropped and get no MappingField.
				if (dstNames[i].length() > 0) {
					// check name
					String value = null;

					// The prefix is stripped before matching, so "detail_field.title" is matched
					// as "title".
					if (dstNames[i].startsWith("detail_field.")) {
						value = dstNames[i].substring("detail_field.".length(), dstNames[i].length());
					}
					else {
						value = dstNames[i];
					}

					// Case-insensitive prefix match in either direction, where the shorter name
					// must start the longer one. For example, "Author" matches both "author" and
					// "authors", and src "auth" matches "author". A src element with an empty name
					// matches every field.
					for (int j = 0; j < srcNames.length; j++) {
						if (srcNames[j].length() <= value.length()) {
							if (value.toLowerCase().startsWith(srcNames[j].toLowerCase())) {
								mappingField.addSrc(srcNames[j]);
							}
						}
						else {
							if (srcNames[j].toLowerCase().startsWith(value.toLowerCase())) {
								mappingField.addSrc(srcNames[j]);
							}
						}
					}
					fieldsAL.add(mappingField);
				}
			}
		}
	}

	/**
	 * get field names of the destination item type
	 * 
	 * @param dstXnpItemType
	 * @return field names
	 */
	public String[] getDstElementNames(XooNIpsItemType dstXnpItemType) {
		return dstXnpItemType.getFieldNames();
	}

}
