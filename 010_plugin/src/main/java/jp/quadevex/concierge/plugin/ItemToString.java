/*
 * Turns a data document into reference text in the format chosen by the plugin's "ReferenceType"
 * preference. The public methods reduce the type document to its type name, or null when none is
 * given, then dispatch to the bibtex, referbibix or customize formatter.
 */
package jp.quadevex.concierge.plugin;

import jp.quadevex.concierge.mdocument.TypeDomImpl;
import jp.quadevex.concierge.plugin.BibTeX.BibTeXMappingDataDomImpl;
import jp.quadevex.concierge.plugin.ReferBibIX.ReferBibIXMappingDataDomImpl;
import jp.quadevex.concierge.plugin.customize.ReferenceDataFormatDomImpl;
import jp.quadevex.concierge.util.IItemToString;

import org.w3c.dom.Document;

public class ItemToString implements IItemToString {

	public ItemToString() {
	}

	public String toString(Document datadoc,Document typedoc) {
		String typename = null;
		if(typedoc != null){
			typename = TypeDomImpl.getTypeName(typedoc);
		}
		return toString(datadoc,typename);
	}

	public String toRTFString(Document datadoc, Document typedoc) {
		String typename = null;
		if(typedoc != null){
			typename = TypeDomImpl.getTypeName(typedoc);
		}
		return toRTFString(datadoc,typename);
	}
	
	private String toString(Document datadoc,String typename) {
		// Needs the plugin to be started, since getDefault returns null otherwise; an unrecognized
		// or unset preference falls through to datadoc.toString().
		String type = ExportReferencePlugin.getDefault().getPreferenceStore().getString("ReferenceType");

		if(type.equals("bibtex")){
			return BibTeXMappingDataDomImpl.createString(datadoc,typename);
		}
		
		if(type.equals("referbibix")){
			return ReferBibIXMappingDataDomImpl.createString(datadoc,typename);
		}
		
		if(type.equals("customize")){
			return ReferenceDataFormatDomImpl.createPlainText(datadoc, typename);
		}
		
		return datadoc.toString();
	}

	private String toRTFString(Document datadoc, String typename) {
		String type = ExportReferencePlugin.getDefault().getPreferenceStore().getString("ReferenceType");

		// Only the customize format has an RTF variant; bibtex and referbibix return the same
		// plain string as toString.
		if(type.equals("bibtex")){
			return BibTeXMappingDataDomImpl.createString(datadoc,typename);
		}
		
		if(type.equals("referbibix")){
			return ReferBibIXMappingDataDomImpl.createString(datadoc,typename);
		}
		
		if(type.equals("customize")){
			return ReferenceDataFormatDomImpl.createRTFText(datadoc, typename);
		}
		
		return datadoc.toString();
	}
}
