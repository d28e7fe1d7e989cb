package jp.quadevex.concierge.plugin.ipapers;

/**
 * Fetches the information of a paper from the resource of one id type; PaperInfoFactory keeps
 * one getter per id type.
 */
public abstract class PaperInfoGetter {
	private final String idType;

	public PaperInfoGetter(String idType) {
		this.idType = idType;
	}

	public String getIdType() {
		return idType;
	}

	public abstract PaperInfo fetchInfo(String id) throws CannotGetPaperInfoException;
}
