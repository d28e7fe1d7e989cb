package jp.quadevex.concierge.plugin.ipapers;

/**
 * Gives the article page address of a paper of one id type.
 */
public abstract class URLInfoGetter {
	private final String idType;

	public URLInfoGetter(String idType) {
		this.idType = idType;
	}

	public String getIdType() {
		return idType;
	}

	public abstract String getURL(String id);
}
