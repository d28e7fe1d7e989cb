/*
 * BibTeX field mapping whose entry types and per-type field lists come from a resource bundle,
 * loaded lazily into static fields shared by all instances. Each bundle value is split on comma
 * plus space, so "article, book" yields two entries. A mapping also carries a citation key
 * pattern, "%author%%year%" by default.
 */
package jp.quadevex.concierge.plugin.BibTeX;

import java.util.ArrayList;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import jp.quadevex.concierge.plugin.MappingData;
import jp.quadevex.concierge.plugin.MappingField;

import org.w3c.dom.Document;

public class BibTeXMappingData extends MappingData {
	private String citationKey = null;
	//国際化対応
	private static final String BIBTEX_BUNDLE_NAME = "jp.quadevex.concierge.plugin.BibTeX.bibtex";	//$NON-NLS-1$
	private static ResourceBundle BIBTEX_BUNDLE = null;
	
	private static String[] EntryTypes = null;	
	
	public static String[] getEntryTypes(){
		try{
			if(BIBTEX_BUNDLE == null){
				BIBTEX_BUNDLE = ResourceBundle.getBundle(BIBTEX_BUNDLE_NAME);
			}
			if(EntryTypes == null){
				EntryTypes = BIBTEX_BUNDLE.getString("EntryTypes").split(", ");	//$NON-NLS-1$	//$NON-NLS-2$
			}
		}catch(MissingResourceException e){
			e.getStackTrace();
		}

		return EntryTypes;
	}
	
	public static String getEntryType(int index){
		String[] entrytypes = getEntryTypes();
		// Out-of-range indexes, such as -1, give an empty string rather than an exception.
		if(index >= 0 && index < entrytypes.length){
			return entrytypes[index];
		}
		return "";	//$NON-NLS-1$
	}
		
	public BibTeXMappingData(Document typedoc){
		defaultMappingData(typedoc);
	}
	
	public BibTeXMappingData(String dataName,String dstTypeName,Document typedoc) {
		// The super constructor calls getDstElementNames while this object is still being built;
		// that works here because the override reads only the static bundle.
		super(dataName,dstTypeName,typedoc);
		citationKey = "%author%%year%";	//$NON-NLS-1$
	}

	public BibTeXMappingData(String dataName,String dstTypeName,String citationKey,ArrayList<MappingField> fieldsAL) {
		super(dataName,dstTypeName,fieldsAL);
		this.citationKey = citationKey;
	}

	protected void defaultMappingData(Document typedoc){
		super.defaultMappingData();
		setDstType(getEntryType(0), typedoc);
		citationKey = "%author%%year%";	//$NON-NLS-1$
	}
		
	@Override
	protected String[] getDstElementNames(String entryType){
		try{
			if(BIBTEX_BUNDLE == null){
				BIBTEX_BUNDLE = ResourceBundle.getBundle(BIBTEX_BUNDLE_NAME);
			}
			// The entry type name itself is the bundle key; a missing key yields null, which
			// leaves the mapping with no fields.
			return BIBTEX_BUNDLE.getString(entryType).split(", ");	//$NON-NLS-1$
		}catch(MissingResourceException e){
			e.getStackTrace();
		}

		return null;
	}

	public String getCitationKey(){
		return citationKey;
	}
				
	public void setCitationKey(String citationKey){
		this.citationKey = citationKey;
	}
}
