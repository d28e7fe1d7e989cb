/*
 * Holds one named item's display settings: whether it is checked and whether it is bold, italic or
 * underlined. The name is fixed at construction, and setters change the four flags.
 */
package jp.quadevex.concierge.util;

public class ReferenceFormatTypeItemData {
	private String itemname     = null;
	private boolean check       = true;
	private boolean bold        = false;
	private boolean italic      = false;
	private boolean underline   = false;

	/**
	 * Starts checked with no styling, the same values as the field initializers.
	 */
	public ReferenceFormatTypeItemData(String itemname) {
		this.itemname  = itemname;
		this.check     = true;
		this.bold      = false;
		this.italic    = false;
		this.underline = false;
	}
	public ReferenceFormatTypeItemData(String itemname, boolean check, boolean bold, 
	                                   boolean italic, boolean underline) {
		this.itemname  = itemname;
		this.check     = check;
		this.bold      = bold;
		this.italic    = italic;
		this.underline = underline;
	}
	/**
	 * String conversion gives only the bare item name, without the flags.
	 */
	public String toString() {
		return getItemName();
	}
	public String getItemName() {
		return itemname;
	}

	public boolean getCheck() {
		return check;
	}
	public void setCheck(boolean check) {
		this.check = check;
	}

	public boolean getBold() {
		return bold;
	}
	public void setBold(boolean bold) {
		this.bold = bold;
	}

	public boolean getItalic() {
		return italic;
	}
	public void setItalic(boolean italic) {
		this.italic = italic;
	}

	public boolean getUnderline() {
		return underline;
	}
	public void setUnderline(boolean underline) {
		this.underline = underline;
	}

	/**
	 * Wraps the name in angle brackets, so an item named title gives <title> and a null name gives
	 * <null>.
	 */
	public String getTag() {
		return "<" + getItemName() + ">";
	}
}
