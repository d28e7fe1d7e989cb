/*
 * Holds one mapping from a data type's elements to reference tags; the reference types, tag names
 * and captions come lazily from the referbibix resource bundle. The bundle and the split type list
 * are cached in static fields shared by all instances. A missing bundle or key is caught and leads
 * to a null result.
 */
package jp.quadevex.concierge.plugin.ReferBibIX;

import java.util.ArrayList;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import jp.quadevex.concierge.plugin.MappingData;
import jp.quadevex.concierge.plugin.MappingField;

import org.w3c.dom.Document;

public class ReferBibIXMappingData extends MappingData
{
	//
	// Message Resource Bundle Constants 
	//
	private static final String REFERBIBIX_BUNDLE_NAME = "jp.quadevex.concierge.plugin.ReferBibIX.referbibix";

	private static ResourceBundle REFERBIBIX_BUNDLE = null;
	private static String[] ReferenceTypes = null;

	public static String[] getReferenceTypes()
	{
		try {
			if (REFERBIBIX_BUNDLE == null) {
				REFERBIBIX_BUNDLE = ResourceBundle.getBundle(REFERBIBIX_BUNDLE_NAME);
			}
			if (ReferenceTypes == null) {
				// The bundle value is split on comma followed by a space, so the list must use
				// exactly that separator.
				ReferenceTypes = REFERBIBIX_BUNDLE.getString("ReferenceTypes").split(", ");
			}
		}
		catch (MissingResourceException e) {
			e.getStackTrace();
		}
		return ReferenceTypes;
	}
	/**
	 * Returns an empty string for an index outside the list.
	 */
	public static String getReferenceType(int index)
	{
		String[] referenceTypes = getReferenceTypes();
		if (index >= 0 && index < referenceTypes.length) {
			return referenceTypes[index];
		}
		return "";
	}
	/**
	 * Builds the key from the reference type with spaces turned into dots, plus a dot and the tag,
	 * so Journal Article with %A reads Journal.Article.%A; returns null when the key is missing.
	 */
	public static String getCaption(String referenceType, String tag)
	{
		try {
			if (REFERBIBIX_BUNDLE == null) {
				REFERBIBIX_BUNDLE = ResourceBundle.getBundle(REFERBIBIX_BUNDLE_NAME);
			}
			return REFERBIBIX_BUNDLE.getString(referenceType.replace(" ", ".") + "." + tag);
		}
		catch (MissingResourceException e) {
			e.getStackTrace();
		}
		return null;
	}

	public ReferBibIXMappingData(Document typedoc)
	{
		super();
		defaultMappingData(typedoc);
	}
	public ReferBibIXMappingData(String dataName, String dstTypeName, Document typedoc)
	{
		super(dataName, dstTypeName, typedoc);
	}
	public ReferBibIXMappingData(String dataName, String dstType, ArrayList<MappingField> fieldsAL)
	{
		super(dataName, dstType, fieldsAL);
	}
	/**
	 * Starts from the base defaults, then makes the first listed reference type the destination
	 * type.
	 */
	protected void defaultMappingData(Document typedoc)
	{
		super.defaultMappingData();
		setDstType(getReferenceType(0), typedoc);
	}
	/**
	 * Reads the tag names for a reference type from the key built as in getCaption but without a
	 * tag, split on comma and space.
	 */
	@Override
	protected String[] getDstElementNames(String referenceType)
	{
		try {
			if (REFERBIBIX_BUNDLE == null) {
				REFERBIBIX_BUNDLE = ResourceBundle.getBundle(REFERBIBIX_BUNDLE_NAME);
			}
			return REFERBIBIX_BUNDLE.getString(referenceType.replace(" ", ".")).split(", ");
		}
		catch (MissingResourceException e) {
			e.getStackTrace();
		}
		return null;
	}
}
