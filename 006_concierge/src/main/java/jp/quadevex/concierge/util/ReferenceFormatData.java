/*
 * Holds a named reference format: a font name and size, defaulting to Arial at 12, and an ordered
 * list of item objects and separator strings that makes up the format.
 */
package jp.quadevex.concierge.util;

import java.util.ArrayList;

public class ReferenceFormatData {
	public static final int defaultFontSize=12;
	public static final String defaultFontName="Arial";

	private String formatname = null;
	private String fontname = null;
	private int fontsize = 0;;
	private ArrayList<Object> taglist = null;
	
	public ReferenceFormatData(String formatname) {
		super();
		this.formatname = formatname;
		fontname = defaultFontName;
		fontsize = defaultFontSize;
		taglist = new ArrayList<Object>();
	}
	public ArrayList<Object> getTagList() {
		return taglist;
	}
	public void addTagList(Object obj) {
		taglist.add(obj);
	}
	public String getName() {
		return formatname;
	}
	public void setName(String name) {
		this.formatname = name;
	}
	public void setFontname(String fontname) {
		this.fontname = fontname;
	}
	public static String getDefaultFontName() {
		return defaultFontName;
	}
	public String getFontname() {
		// A font name cleared to null through setFontname falls back to the default.
		if (fontname != null) return fontname;
		else return getDefaultFontName();
	}
	public int getFontSize() {
		return fontsize;
	}
	public void setFontSize(int fontsize) {
		this.fontsize = fontsize;
	}
}
