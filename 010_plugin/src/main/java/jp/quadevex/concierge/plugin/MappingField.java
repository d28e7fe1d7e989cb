package jp.quadevex.concierge.plugin;

/**
 * One row of a mapping: the export field (dst, a BibTeX field or Refer/BibIX tag) and the
 * Concierge element it takes its value from (src, "" for none).
 */
public class MappingField {
	private String dst = null;
	private String src = null;

	public MappingField(String dst, String src) {
		this.dst = dst;
		this.src = src;
	}

	public String getDst() {
		return dst;
	}

	public String getSrc() {
		return src;
	}

	public void setSrc(String src) {
		this.src = src;
	}
}
