// Stand-in for the XooNIps client library: the ids a search found; their items are fetched by page.
package jp.quadevex.xoonips;

public class XooNIpsSearchResult {

	private final XooNIpsSession session;
	private final int[] ids;

	XooNIpsSearchResult(XooNIpsSession session, int[] ids) {
		this.session = session;
		this.ids = ids;
	}

	public int getCount() {
		return ids.length;
	}

	public XooNIpsSimpleItem getXooNIpsSimpleItem(int n) throws XooNIpsException {
		return getXooNIpsSimpleItem(n, 1)[0];
	}

	/** count items from the n-th on (fewer at the end). */
	public XooNIpsSimpleItem[] getXooNIpsSimpleItem(int n, int count) throws XooNIpsException {
		int[] page = new int[Math.max(0, Math.min(count, ids.length - n))];
		System.arraycopy(ids, n, page, 0, page.length);
		return session.getXooNIpsSimpleItems(page, page.length);
	}
}
