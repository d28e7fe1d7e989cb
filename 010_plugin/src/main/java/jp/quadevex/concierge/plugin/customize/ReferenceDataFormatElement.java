package jp.quadevex.concierge.plugin.customize;

/**
 * A piece of a reference format that takes the value of the type element of this name, with bold,
 * italic and underline styles. toString is the element name.
 */
public class ReferenceDataFormatElement {
	private String name = null;
	private boolean bold = false;
	private boolean italic = false;
	private boolean underline = false;

	public ReferenceDataFormatElement(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/** The text shown for this piece in the format editor. */
	public String getViewString() {
		return name;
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

	public String toString() {
		return name;
	}
}
