/*
 * Distinct single-bit flags that can be combined with OR and tested with AND to select style
 * attributes.
 */
package jp.quadevex.concierge.plugin.labnote.styledtexteditor;

public class StyleConstant {
	public static final int FOREGROUND = 1 << 0;
	public static final int BACKGROUND = 1 << 1;
	public static final int STYLE = 1 << 2;
	public static final int FONT = 1 << 3;
	public static final int RIZE = 1 << 4;
	public static final int UNDERLINE = 1 << 5;
	public static final int STRIKEOUT = 1 << 6;
	public static final int METRICS = 1 << 7;
}
