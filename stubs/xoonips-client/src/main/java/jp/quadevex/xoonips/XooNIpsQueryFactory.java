// Stand-in for the XooNIps client library: makes the queries XooNIpsSession.search runs.
package jp.quadevex.xoonips;

public class XooNIpsQueryFactory {

	public static XooNIpsQuery createSimpleQuery(String keywords, String sortField, String sortDirection)
			throws XooNIpsException {
		return new XooNIpsQuery("keyword", keywords, keywords, sortField, sortDirection);
	}

	public static XooNIpsQuery createIndexQuery(XooNIpsIndex index, String sortField, String sortDirection)
			throws XooNIpsException {
		return new XooNIpsQuery("index", String.valueOf(index.getIndexNo()), index.getIndexString(), sortField,
				sortDirection);
	}
}
