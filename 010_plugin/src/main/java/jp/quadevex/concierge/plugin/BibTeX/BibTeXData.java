/*
 * Holds one record's BibTeX text: createContent resolves the type name, derives the citation key
 * from the data document, then builds the entry string with that key, so the key must be computed
 * first.
 */
package jp.quadevex.concierge.plugin.BibTeX;

import jp.quadevex.concierge.mdocument.DataDomImpl;
import jp.quadevex.concierge.plugin.ReferenceData;

import org.w3c.dom.Document;

public class BibTeXData extends ReferenceData {
	private String typename = null;	//マッピング対象のタイプ名
	//BibTeXDom用
    private String citationkey = null;	//Citation Key
    
	public BibTeXData(Document datadoc) {
		super(datadoc);
	}

	public String getCitationkey(){
		return citationkey;
	}
				
	public void createContent(){
		// A type name left by an earlier createContent(String) call is reused; only a null one
		// falls back to the data's default type.
		if(typename == null){
			typename = DataDomImpl.getDefaultType(datadoc);
		}

		citationkey = BibTeXMappingDataDomImpl.createCitationKey(datadoc,typename);
		content = BibTeXMappingDataDomImpl.createString(datadoc,typename,citationkey);
	}
	
	public void createContent(String typename){
		this.typename = typename;
		
		if(this.typename == null){
			this.typename = DataDomImpl.getDefaultType(datadoc);
		}

		citationkey = BibTeXMappingDataDomImpl.createCitationKey(datadoc,this.typename);
		content = BibTeXMappingDataDomImpl.createString(datadoc,this.typename,citationkey);
	}
}
