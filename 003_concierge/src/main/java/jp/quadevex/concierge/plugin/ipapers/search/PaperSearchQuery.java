package jp.quadevex.concierge.plugin.ipapers.search;

/**
 * A query for one search engine: getType names the engine that PaperSearchFactory registered
 * (e.g. "PubMed", "Cache"), getQuery is the query string handed to it.
 */
public abstract class PaperSearchQuery {
	protected String query = "";
	private final String type;

	public PaperSearchQuery(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

	public String getQuery() {
		return query;
	}
}
