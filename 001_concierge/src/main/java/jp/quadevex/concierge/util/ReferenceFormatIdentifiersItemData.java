/*
 * Holds an identifier kind, one of three names, as an index for a drop-down list. setItem maps a
 * name to that index and getItem maps it back.
 */
package jp.quadevex.concierge.util;

// identifiersの種類を定義するデータのクラス
public class ReferenceFormatIdentifiersItemData extends ReferenceFormatSampleData {
	public static final String[] items = {
											"pubmed",
											"doi",
											"pii"
										};
	protected int index = 0;
	
	public ReferenceFormatIdentifiersItemData(final String itemname){
		super(itemname);
	}
	public ReferenceFormatIdentifiersItemData(final String itemname, final boolean bold, final boolean italic, final boolean underline){
		super(itemname, bold, italic, underline);
	}
	
	public int getIndex(){
		return index;
	}
	public void setIndex(final int index){
		if(index < 0 || index >= items.length){
			this.index = 0;
		}else{
			this.index = index;
		}
	}
	/**
	 * Matching ignores case, so "DOI" selects index 1. A name with no match, including null,
	 * leaves the index as it was.
	 */
	public void setItem(final String name){
		for(int i = 0; i < items.length; i++){
			if(items[i].equalsIgnoreCase(name)){
				setIndex(i);
				break;
			}
		}
	}
	public String getItem(){
		// index is protected, so it is checked again here, and any out-of-range value yields the
		// first name.
		if(index < 0 || index >= items.length){
			return items[0];
		}else{
			return items[index];
		}
	}
}
