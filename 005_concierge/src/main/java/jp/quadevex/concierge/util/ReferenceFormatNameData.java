/*
 * Holds one reference format: its name, the ordered list of item data whose tags it uses, the
 * format string holding those tags, and a font choice with a point size. ReferenceFormatDomImpl
 * fills it from a referenceformat document or as a default, reorders the list from getTypeItemList
 * in place, and reads it when rendering.
 */
package jp.quadevex.concierge.util;

import java.util.ArrayList;

public class ReferenceFormatNameData {
    /**
     * Font names addressed by fontitemindex; the RTF output maps indexes 0, 1 and 2 to its own
     * font table entries.
     */
    public  static  final   String[]	fontitems = {
            "Helvetica","Times","Courier"
    };
    private String  formatname = null;
    private ArrayList typeItemList = null;
    private String  formatString = null;
	//	Font output
	private	int		fontitemindex = -1;
    /**
     * Point size, which the RTF output doubles.
     */
    private int		fontsize = 0;

    public ReferenceFormatNameData( String  formatname ){
        this.formatname = formatname;
        typeItemList = new ArrayList();
        formatString = null;
        //	Font output
        fontitemindex = 0;
        // A new format uses the first font at size 12 and has no format string until one is set or
        // built.
        fontsize = 12;
    }
    
    public String getName(){
        return formatname;
    }
    
    public void setName(String name ){
        formatname = name;
    }
    
    //  List of ReferenceFormatTypeItemData
    public ArrayList getTypeItemList(){
        return typeItemList;
    }
    
    //  Adds one item
    public void addTypeItem(String  itemname ){
        ReferenceFormatTypeItemData rftid = new ReferenceFormatTypeItemData(itemname);
        typeItemList.add(rftid);
    }
    
    //	Sets the font by name
    public void setFontname(String fontname ){
        for(int i = 0; i < fontitems.length; i++ ){
            // Matching ignores case; a name that matches no entry leaves the current index
            // unchanged.
            if( fontitems[i].equalsIgnoreCase(fontname) ){
                setFontItemIndex(i);
                break;
            }
        }
    }
    
    //	Returns the font name
    public String getFontname(){
        // An index of -1 or out of range reports the first font name.
        if( fontitemindex >= 0 && fontitemindex < fontitems.length )
            return fontitems[fontitemindex];
        else
            return fontitems[0];
    }
    
    //	Returns the font index
    public int getFontItemIndex(){
        return fontitemindex;
    }
    
    //	Sets the font index
    public void setFontItemIndex( int index ){
        // An out-of-range index stores -1, which makes the RTF output write no font words.
        if( index >= 0 && index < fontitems.length )
            fontitemindex = index;
        else
            fontitemindex = -1;
    }
    
    //	Font size
    public int getFontSize(){
        return fontsize;
    }
    public void setFontSize(int fontsize ){
        this.fontsize = fontsize;
    }
    
    //  Sets the tag text
    public void setFormatString(String formatString ){
        this.formatString = formatString;
    }
    
    // Gets the tag text
    public String  getFormatString(){
        return formatString;
    }
    
    //  FormatString
    public void initializeFormatString(){
        StringBuffer    strBuf = new StringBuffer();
        for(int i = 0; i < typeItemList.size(); i++ ){
            ReferenceFormatTypeItemData rftid = (ReferenceFormatTypeItemData)typeItemList.get(i);
            // Only checked items contribute, joined by commas, so with a and c checked the result
            // is a's tag, a comma, then c's tag; with none checked it is empty.
            if( rftid.getCheck() ){
                if( strBuf.length() > 0 )
                    strBuf.append(",");
                strBuf.append(rftid.getTag());
            }
        }
        formatString = strBuf.toString();
    }
}
