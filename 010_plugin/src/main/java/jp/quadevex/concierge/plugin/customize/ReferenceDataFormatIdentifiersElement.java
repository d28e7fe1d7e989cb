package jp.quadevex.concierge.plugin.customize;

/**
 * An identifiers element: shows the first identifier of the chosen kind.
 */
public class ReferenceDataFormatIdentifiersElement extends ReferenceDataFormatElement {
	/** The identifier kinds that can be chosen. */
	public static final String[] identifiers = { "pubmed", "doi", "pii" };

	private String identifier = identifiers[0];

	public ReferenceDataFormatIdentifiersElement(String name) {
		super(name);
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public String getViewString() {
		return getName() + "(" + identifier + ")";
	}
}
