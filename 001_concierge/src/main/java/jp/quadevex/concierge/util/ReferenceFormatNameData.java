/*
 * Describes one named reference-list format: a font choice held as an index into fontitems, a font
 * size, a list of sample items, and a list of type items whose checked tags make up formatString.
 * setFontname and setFontItemIndex both go through the same range check, so getFontname returns
 * one of the three names. formatString is only built when initializeFormatString is called, so
 * later changes to the type items do not reach it until it is called again.
 */
package jp.quadevex.concierge.util;

import java.util.ArrayList;

public class ReferenceFormatNameData {
	public static final String[] fontitems = {
											"Helvetica",
											"Times",
											"Courier"
										};
	public static final int defaultFontSize = 12;
	
	private String formatname = null;	// 文献リストのフォーマット名
	private int fontitemindex = 0;		// フォントのドロップダウンリストの選択
	private int fontsize = 0;			// フォントサイズ
	/**
	 * Holds a mix of objects in display order. ReferenceFormatTypeData fills it with sample item
	 * objects separated by ", " strings, so readers must check each entry's type.
	 */
	private ArrayList<Object> itemlist = null;	// サンプルテキストデータを保存する
	/**
	 * Created with the object and only ever appended to; getTypeItemList hands out this same list,
	 * not a copy.
	 */
	private ArrayList<ReferenceFormatTypeItemData> typeItemList = new ArrayList<ReferenceFormatTypeItemData>();
	private String formatString = null;
	
	public ReferenceFormatNameData(final String formatname){
		this.formatname = formatname;
		fontitemindex = 0;
		fontsize = defaultFontSize;
		itemlist = new ArrayList<Object>();
	}
	
	public ArrayList<Object> getItemList(){
		return itemlist;
	}
	public void addItemList(final Object obj){
		itemlist.add(obj);
	}
	public String getName(){
		return formatname;
	}
	public void setName(final String name){
		formatname = name;
	}
	// フォント名から番号を求める
	// @param fontname フォント名
	public void setFontname(final String fontname){
		// Matching ignores case, so "times" selects index 1. An unknown or null name leaves the
		// current font unchanged.
		for(int i = 0; i < fontitems.length; i++){
			if(fontitems[i].equalsIgnoreCase(fontname)){
				setFontItemIndex(i);
				break;
			}
		}
	}
	// デフォルトのフォント名
	public static String getDefaultFontName(){
		return fontitems[0];
	}
	// フォント名を得る
	public String getFontname(){
		if(fontitemindex < 0 || fontitemindex >= fontitems.length){
			return getDefaultFontName();
		}else{
			return fontitems[fontitemindex];
		}
	}
	// フォントのドロップダウンリストの選択を得る
	public int getFontItemIndex(){
		return fontitemindex;
	}
	// フォントのドロップダウンリストの選択をセットする
	public void setFontItemIndex(final int index){
		if(index < 0 || index >= fontitems.length){
			fontitemindex = 0;
		}else{
			fontitemindex = index;
		}
	}
	public int getFontSize(){
		return fontsize;
	}
	public void setFontSize(final int fontsize){
		// Stored as given, with no range check; the constructor starts it at defaultFontSize.
		this.fontsize = fontsize;
	}
	/** The items of the format page, in display order; the live list. */
	public ArrayList<ReferenceFormatTypeItemData> getTypeItemList(){
		return typeItemList;
	}
	public void addTypeItem(final String itemname){
		typeItemList.add(new ReferenceFormatTypeItemData(itemname));
	}
	public void setFormatString(final String formatString){
		this.formatString = formatString;
	}
	public String getFormatString(){
		return formatString;
	}
	/** Joins the tags of the checked items with commas, in list order. */
	public void initializeFormatString(){
		StringBuffer strBuf = new StringBuffer();
		for(ReferenceFormatTypeItemData rftid : typeItemList){
			if(rftid.getCheck()){
				// A comma goes before every tag except the first. Checked tags "a" and "c" give
				// "a,c", and no checked item gives an empty string.
				if(strBuf.length() > 0) strBuf.append(",");
				strBuf.append(rftid.getTag());
			}
		}
		formatString = strBuf.toString();
	}
}
