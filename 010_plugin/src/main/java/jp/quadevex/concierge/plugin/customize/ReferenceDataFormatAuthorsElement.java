package jp.quadevex.concierge.plugin.customize;

/**
 * An authors element: patterns for the first, the middle ("second") and the last author, the
 * connector between authors and the one before the last author. In a pattern LAST/Last,
 * FIRST/First and MIDDLE/Middle stand for the name parts and L, F, M for their initials.
 */
public class ReferenceDataFormatAuthorsElement extends ReferenceDataFormatElement {
	private String firstAuthor = "Last, F.M.";
	private String connectionString = ", ";
	private String secondAuthor = "Last, F.M.";
	private String connectionLastString = " & ";
	private String lastAuthor = "Last, F.M.";

	public ReferenceDataFormatAuthorsElement(String name) {
		super(name);
	}

	public String getFirstAuthor() {
		return firstAuthor;
	}

	public void setFirstAuthor(String firstAuthor) {
		this.firstAuthor = firstAuthor;
	}

	public String getConnectionString() {
		return connectionString;
	}

	public void setConnectionString(String connectionString) {
		this.connectionString = connectionString;
	}

	public String getSecondAuthor() {
		return secondAuthor;
	}

	public void setSecondAuthor(String secondAuthor) {
		this.secondAuthor = secondAuthor;
	}

	public String getConnectionLastString() {
		return connectionLastString;
	}

	public void setConnectionLastString(String connectionLastString) {
		this.connectionLastString = connectionLastString;
	}

	public String getLastAuthor() {
		return lastAuthor;
	}

	public void setLastAuthor(String lastAuthor) {
		this.lastAuthor = lastAuthor;
	}
}
