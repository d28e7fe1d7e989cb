/*
 * Maps destination field names to source element names of a type document. setDstType with a type
 * document asks getDstElementNames for the destination names, which this class returns as null and
 * subclasses override, then pairs each with the first source element whose name matches ignoring
 * case, leaving the source empty when none matches. getFields returns the live list.
 */
package jp.quadevex.concierge.plugin;

import java.util.ArrayList;

import jp.quadevex.concierge.mdocument.TypeDomImpl;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MappingData {
	//マッピングデータ名
	protected String dataName = null;
	protected String dstTypeName = null;
	protected ArrayList<MappingField> fieldsAL = null;
	
	public MappingData() {}
	
	public MappingData(String dataName,String dstTypeName,Document typedoc){
		this.dataName = dataName;
		setDstType(dstTypeName,typedoc);
	}

	public MappingData(String dataName,String dstTypeName,ArrayList<MappingField> fieldsAL){
		this.dataName = dataName;
		setDstType(dstTypeName,fieldsAL);
	}

	protected void defaultMappingData(){
		dataName = "default";
		return;
	}

	public void setDataName(String dataName){
		this.dataName = dataName;
	}
	
	public String getDataName(){
		return this.dataName;
	}
	
	public String getDstTypeName(){
		return this.dstTypeName;
	}
	
	public ArrayList<MappingField> getFields(){
		return fieldsAL;
	}
	
	protected void setDstType(String dstTypeName,ArrayList<MappingField> fieldsAL){
		this.dstTypeName = dstTypeName;
		
		// The old list is cleared in place, so a list obtained earlier from getFields becomes
		// empty.
		if(this.fieldsAL != null){
			this.fieldsAL.clear();
			this.fieldsAL = null;
		}
		
		if(fieldsAL != null){
			this.fieldsAL = fieldsAL;
		}
	}
	
	protected void setDstType(String dstTypeName,Document typedoc){
		this.dstTypeName = dstTypeName;
		
		if(fieldsAL != null){
			fieldsAL.clear();
			fieldsAL = null;
		}

		fieldsAL = new ArrayList<MappingField>();
		
		ArrayList<Element> srcTypeElems = TypeDomImpl.getAllElements(typedoc);
		String[] srcNames = new String[srcTypeElems.size()];
		for(int j=0;j<srcTypeElems.size();j++){
			Element typeelem = srcTypeElems.get(j);
			srcNames[j] = TypeDomImpl.getElementName(typeelem);
		}
		
		String[] dstNames = getDstElementNames(dstTypeName);
		// With no destination names the field list stays empty, not null.
		if(dstNames == null) return;
		for(int i=0;i<dstNames.length;i++){
			MappingField mappingField = new MappingField(dstNames[i],new String());
			for(int j=0;j<srcNames.length;j++){
				// Example: destination "Title" with source elements "author" and "title" maps to
				// "title"; a destination "note" with no match keeps an empty source.
				if(dstNames[i].toLowerCase().equalsIgnoreCase(srcNames[j])){
					mappingField.setSrc(srcNames[j]);
					break;
				}
			}
			fieldsAL.add(mappingField);
		}
	}
	
	protected String[] getDstElementNames(String entryType){
		return null;
	}
}
