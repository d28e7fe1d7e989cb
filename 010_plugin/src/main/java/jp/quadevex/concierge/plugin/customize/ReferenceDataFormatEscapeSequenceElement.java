package jp.quadevex.concierge.plugin.customize;

/**
 * A line break (escapesequences[0]) or a tab (escapesequences[1]) in a reference format.
 */
public class ReferenceDataFormatEscapeSequenceElement {
	public static final String[] escapesequences = { "CR", "TAB" };

	private String escapesequence = null;

	public ReferenceDataFormatEscapeSequenceElement(String escapesequence) {
		this.escapesequence = escapesequence;
	}

	public String getEscapeSequence() {
		return escapesequence;
	}

	public void setEscapeSequence(String escapesequence) {
		this.escapesequence = escapesequence;
	}

	/** The text shown for this piece in the format editor. */
	public String getViewString() {
		return "<" + escapesequence + ">";
	}

	public String toString() {
		return escapesequence;
	}
}
