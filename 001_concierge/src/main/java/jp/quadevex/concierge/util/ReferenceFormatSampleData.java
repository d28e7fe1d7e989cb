package jp.quadevex.concierge.util;

/**
 * One item of a reference format: the type element name shown in that place and its bold, italic
 * and underline styles, which default to false.
 */
public class ReferenceFormatSampleData {
	private String itemname     = null;
	private boolean bold        = false;
	private boolean italic      = false;
	private boolean underline   = false;

	public ReferenceFormatSampleData(final String itemname) {
		this.itemname = itemname;
	}
	public ReferenceFormatSampleData(final String itemname, final boolean bold,
	                                 final boolean italic, final boolean underline) {
		this.itemname  = itemname;
		this.bold      = bold;
		this.italic    = italic;
		this.underline = underline;
	}
	/**
	 * The item name, which the renderers look up as the tag name in a data document.
	 */
	public String toString() {
		return itemname;
	}

	public boolean getBold() {
		return bold;
	}
	public void setBold(final boolean bold) {
		this.bold = bold;
	}

	public boolean getItalic() {
		return italic;
	}
	public void setItalic(final boolean italic) {
		this.italic = italic;
	}

	public boolean getUnderline() {
		return underline;
	}
	public void setUnderline(final boolean underline) {
		this.underline = underline;
	}
}
