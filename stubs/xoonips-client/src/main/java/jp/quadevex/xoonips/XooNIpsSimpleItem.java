// Stand-in for the XooNIps client library: an item's summary as a search lists it.
package jp.quadevex.xoonips;

import java.util.Calendar;
import java.util.Map;

public class XooNIpsSimpleItem {

	private final XooNIpsSession session;
	private final Map<String, Object> map;
	private final XooNIpsItemType type;

	XooNIpsSimpleItem(XooNIpsSession session, Map<String, Object> map) throws XooNIpsException {
		this.session = session;
		this.map = map;
		type = session.getItemType((String) map.get("itemtype"));
	}

	public int getItemID() {
		return (Integer) map.get("id");
	}

	public XooNIpsItemType getItemType() {
		return type;
	}

	public String getTitle() {
		return (String) map.get("title");
	}

	public String getUsername() {
		return (String) map.get("username");
	}

	public String getText() {
		return (String) map.get("text");
	}

	public Calendar getRegistrationDate() {
		return XooNIpsItem.calendar((String) map.get("registration_date"));
	}

	public Calendar getLastUpdatedDate() {
		return XooNIpsItem.calendar((String) map.get("last_update_date"));
	}

	/** The whole item. */
	public XooNIpsItem getDetail() throws Exception {
		return session.getXooNIpsItem(getItemID());
	}
}
