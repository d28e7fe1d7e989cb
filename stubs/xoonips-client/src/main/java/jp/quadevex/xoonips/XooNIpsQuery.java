// Stand-in for the XooNIps client library: a search by keywords or by index, with its sort order.
package jp.quadevex.xoonips;

public class XooNIpsQuery {

	final String kind;
	final String param;
	final String sortField;
	final String sortDirection;
	private final String text;

	XooNIpsQuery(String kind, String param, String text, String sortField, String sortDirection) {
		this.kind = kind;
		this.param = param;
		this.text = text;
		this.sortField = sortField == null ? "" : sortField;
		this.sortDirection = sortDirection == null ? "" : sortDirection;
	}

	public String getQueryText() {
		return text;
	}
}
