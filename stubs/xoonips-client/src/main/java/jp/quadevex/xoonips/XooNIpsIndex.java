// Stand-in for the XooNIps client library: one index (a folder of items) of the site's tree.
package jp.quadevex.xoonips;

import java.util.Map;

public class XooNIpsIndex {

	private final int indexNo;
	private final int parent;
	private final String title;
	private final String openLevel;

	XooNIpsIndex(Map<String, Object> map) {
		indexNo = (Integer) map.get("id");
		parent = (Integer) map.get("parent");
		title = (String) map.get("title");
		openLevel = (String) map.get("openLevel");
	}

	public int getIndexNo() {
		return indexNo;
	}

	/** The parent's number, -1 for a root. */
	public int getParentIndex() {
		return parent;
	}

	public String getIndexString() {
		return title;
	}

	/** "public", "group" or "private". */
	public String getOpenLevel() {
		return openLevel;
	}
}
