// Stand-in for the XooNIps client library: what the logged-in user may do with one item.
package jp.quadevex.xoonips;

import java.util.Map;

public class XooNIpsItemPermission {

	private final Map<String, Object> map;

	XooNIpsItemPermission(Map<String, Object> map) {
		this.map = map;
	}

	public boolean read() {
		return Boolean.TRUE.equals(map.get("read"));
	}

	public boolean write() {
		return Boolean.TRUE.equals(map.get("write"));
	}

	public boolean delete() {
		return Boolean.TRUE.equals(map.get("delete"));
	}
}
