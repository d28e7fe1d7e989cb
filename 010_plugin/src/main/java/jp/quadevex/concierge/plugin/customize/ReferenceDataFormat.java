package jp.quadevex.concierge.plugin.customize;

import java.util.ArrayList;

import jp.quadevex.concierge.util.SystemUtil;

/**
 * One named reference format of a type: a font, a size and the ordered pieces it is built from.
 * A piece is a literal String, a ReferenceDataFormatElement (or its authors/identifiers kinds) or a
 * ReferenceDataFormatEscapeSequenceElement.
 */
public class ReferenceDataFormat {
	private String name = null;
	private String fontname = getDefaultFontName();
	private int fontsize = 10;
	private ArrayList<Object> elementList = new ArrayList<Object>();

	public ReferenceDataFormat(String name) {
		this.name = name;
	}

	/**
	 * The font used where a format names none: Arial on Windows and Mac OS X, Sans elsewhere.
	 */
	public static String getDefaultFontName() {
		int os = SystemUtil.GetOSType();
		if (os == SystemUtil.WINDOWS || os == SystemUtil.MACOSX) {
			return "Arial";
		}
		return "Sans";
	}

	public String getName() {
		return name;
	}

	public String getFontname() {
		return fontname;
	}

	public void setFontname(String fontname) {
		this.fontname = fontname;
	}

	public int getFontSize() {
		return fontsize;
	}

	public void setFontSize(int fontsize) {
		this.fontsize = fontsize;
	}

	/** The live list: callers reorder, insert and remove pieces in it. */
	public ArrayList<Object> getElementList() {
		return elementList;
	}

	public void addElement(Object element) {
		elementList.add(element);
	}

	public String toString() {
		return name;
	}
}
