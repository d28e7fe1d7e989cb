/*
 * Holds one type document together with an ordered list of ReferenceFormatNameData entries and a
 * selected index into that list. newFormatName adds every element name of the type, in the order
 * TypeDomImpl.getAllElements returns them, before calling initializeFormatString.
 */
package jp.quadevex.concierge.util;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ReferenceFormatData {
	private Document typedoc = null;
	private ArrayList formatNameList = null;
	private int formatNameListIndex = 0;
	
	public ReferenceFormatData(Document type){
		this.typedoc = type;
		this.formatNameList = new ArrayList();
	}
	
	public long getID(){
		return DomImpl.getID(this.typedoc);
	}
	
	public String getTypeName(){
		return TypeDomImpl.getTypeName(this.typedoc);
	}
	
	/**
	 * Returns the live list, so changes made by the caller alter this object.
	 */
	public ArrayList getFormatNameList(){
		return this.formatNameList;
	}
	
	public ReferenceFormatNameData newFormatName(String formatname){
		ReferenceFormatNameData rfnd = new ReferenceFormatNameData(formatname);
		this.formatNameList.add(rfnd);
		ArrayList typeelems = TypeDomImpl.getAllElements(this.typedoc);
		for(int i=0;i<typeelems.size();i++){
			Element typeelem = (Element)(typeelems.get(i));
			String itemname = TypeDomImpl.getElementName(typeelem);
			rfnd.addTypeItem(itemname);
		}
		rfnd.initializeFormatString();
		
		return rfnd;
	}
	
	public void removeFormatName(ReferenceFormatNameData rfnd){
		if(rfnd==null){
			return;
		}
		
		this.formatNameList.remove(rfnd);
	}
	
	public int getFormatNameListIndex(){
		return this.formatNameListIndex;
	}
	
	/**
	 * The index is stored unchecked, and removeFormatName does not adjust it.
	 */
	public void setFormatNameListIndex(int index){
		this.formatNameListIndex = index;
	}
}
