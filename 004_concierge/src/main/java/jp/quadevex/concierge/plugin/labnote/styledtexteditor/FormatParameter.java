/*
 * Plain mutable holder for a font name, size, style and underline flag, plus foreground and
 * background RGB components that the constructor sets to 0.
 */
package jp.quadevex.concierge.plugin.labnote.styledtexteditor;

public class FormatParameter {
	public FormatParameter(String name, int size, int style, boolean underline) {
		this.name = name;
		this.size = size;
		this.style = style;
		this.underline = underline;
		forecolor_red = 0;
		forecolor_green = 0;
		forecolor_blue = 0;
		backcolor_red = 0;
		backcolor_green = 0;
		backcolor_blue = 0;
	}
	public String name;
	public int size;
	public int style;
	public boolean underline;
	public int forecolor_red;
	public int forecolor_green;
	public int forecolor_blue;
	public int backcolor_red;
	public int backcolor_green;
	public int backcolor_blue;
	
}
