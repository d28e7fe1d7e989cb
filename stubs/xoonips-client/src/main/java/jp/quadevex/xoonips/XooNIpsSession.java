// Stand-in for the XooNIps client library (jp.quadevex.xoonips), written from part 023's calls:
// a session with a XooNIps site over XML-RPC (<site>/modules/xoonips/xoonipsapi.php), through the
// served Apache XML-RPC client (it honours the program's http.proxyHost setting).
package jp.quadevex.xoonips;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

public class XooNIpsSession {

	private final XmlRpcClient client = new XmlRpcClient();
	private final String sessionID;
	private XooNIpsItemType[] itemTypes;

	/** Logs in as guest. */
	public XooNIpsSession(URL site) throws XooNIpsException, XmlRpcException, MalformedURLException {
		this(site, "", "");
	}

	public XooNIpsSession(URL site, String userID, String password)
			throws XooNIpsException, XmlRpcException, MalformedURLException {
		XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
		config.setServerURL(site);
		config.setEnabledForExtensions(false);
		client.setConfig(config);
		sessionID = (String) call("XooNIps.login", userID == null ? "" : userID, password == null ? "" : password);
	}

	/** One call of the site's API; a fault becomes a XooNIpsException with its code. */
	Object call(String method, Object... params) throws XooNIpsException, XmlRpcException {
		Object[] args = params;
		if (sessionID != null) {
			args = new Object[params.length + 1];
			args[0] = sessionID;
			System.arraycopy(params, 0, args, 1, params.length);
		}
		try {
			return client.execute(method, args);
		} catch (XmlRpcException e) {
			if (e.code == 0) {
				throw e;
			}
			XooNIpsException x = new XooNIpsException("Error Server Returns Fault");
			x.add(e.code, e.getMessage());
			throw x;
		}
	}

	/** call(), with transport failures as XooNIpsException too. */
	Object fetch(String method, Object... params) throws XooNIpsException {
		try {
			return call(method, params);
		} catch (XmlRpcException e) {
			throw new XooNIpsException(e.getMessage());
		}
	}

	public void close() throws IOException {
		try {
			call("XooNIps.logout");
		} catch (Exception e) {
			throw new IOException(e.getMessage());
		}
	}

	/** The item types the site defines. */
	public XooNIpsItemType[] getItemTypeList() throws XooNIpsException {
		if (itemTypes == null) {
			Object[] list = (Object[]) fetch("XooNIps.getItemTypes");
			itemTypes = new XooNIpsItemType[list.length];
			for (int i = 0; i < list.length; i++) {
				itemTypes[i] = new XooNIpsItemType(this, asMap(list[i]));
			}
		}
		return itemTypes;
	}

	XooNIpsItemType getItemType(String name) throws XooNIpsException {
		for (XooNIpsItemType type : getItemTypeList()) {
			if (type.getTypeName().equals(name)) {
				return type;
			}
		}
		throw new XooNIpsException("unknown item type " + name);
	}

	/** The root index of "Public" or "Private". */
	public XooNIpsIndex getRootIndex(String openLevel) throws XooNIpsException {
		return new XooNIpsIndex(asMap(fetch("XooNIps.getRootIndex", openLevel)));
	}

	public XooNIpsIndex getIndex(int indexNo) throws XooNIpsException {
		return new XooNIpsIndex(asMap(fetch("XooNIps.getIndex", indexNo)));
	}

	public XooNIpsIndex[] getSubIndex(XooNIpsIndex index) throws XooNIpsException {
		Object[] list = (Object[]) fetch("XooNIps.getChildIndexes", index.getIndexNo());
		XooNIpsIndex[] out = new XooNIpsIndex[list.length];
		for (int i = 0; i < list.length; i++) {
			out[i] = new XooNIpsIndex(asMap(list[i]));
		}
		return out;
	}

	public XooNIpsSearchResult search(XooNIpsQuery query) throws XooNIpsException, IOException, XmlRpcException {
		Object[] ids = (Object[]) call("XooNIps.searchItem", query.kind, query.param, query.sortField, query.sortDirection);
		int[] out = new int[ids.length];
		for (int i = 0; i < ids.length; i++) {
			out[i] = (Integer) ids[i];
		}
		return new XooNIpsSearchResult(this, out);
	}

	public XooNIpsSimpleItem[] getXooNIpsSimpleItems(int[] ids, int count) throws XooNIpsException {
		Object[] param = new Object[Math.min(count, ids.length)];
		for (int i = 0; i < param.length; i++) {
			param[i] = ids[i];
		}
		Object[] list = (Object[]) fetch("XooNIps.getSimpleItems", (Object) param);
		XooNIpsSimpleItem[] out = new XooNIpsSimpleItem[list.length];
		for (int i = 0; i < list.length; i++) {
			out[i] = new XooNIpsSimpleItem(this, asMap(list[i]));
		}
		return out;
	}

	public XooNIpsItem getXooNIpsItem(int itemID) throws XooNIpsException, IOException, XmlRpcException {
		Map<String, Object> map = asMap(call("XooNIps.getItem", itemID));
		return new XooNIpsItem(this, getItemType((String) map.get("itemtype")), map);
	}

	public XooNIpsItemPermission getItemPermission(int itemID) throws XooNIpsException, IOException, XmlRpcException {
		return new XooNIpsItemPermission(asMap(call("XooNIps.getItemPermission", itemID)));
	}

	/** Sends a new item (update false) or the changes of an item (update true). */
	public void putXooNIpsItem(XooNIpsItem item, boolean update) throws XooNIpsException, IOException, XmlRpcException {
		int id = (Integer) call(update ? "XooNIps.updateItem" : "XooNIps.putItem", item.toMap());
		item.sent(id);
	}

	public void removeXooNIpsItem(int itemID) throws XooNIpsException, IOException, XmlRpcException {
		call("XooNIps.removeItem", itemID);
	}

	/** The largest file the site accepts, in kilobytes. */
	public long getMaximumFileSize() throws XooNIpsException {
		return ((Integer) fetch("XooNIps.getMaximumFileSize")).longValue();
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> asMap(Object o) {
		return (Map<String, Object>) o;
	}

	static List<String> strings(Object o) {
		List<String> out = new ArrayList<String>();
		if (o instanceof Object[]) {
			for (Object s : (Object[]) o) {
				out.add(String.valueOf(s));
			}
		}
		return out;
	}
}
