// Stand-in for the XooNIps client library: one item with its values (every field a list of
// strings; dates as yyyy-MM-dd'T'HH:mm:ss), files and indexes, as the site sends and takes it.
package jp.quadevex.xoonips;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class XooNIpsItem {

	private static final String DATE = "yyyy-MM-dd'T'HH:mm:ss";

	private final XooNIpsItemType type;
	private int itemID;
	private String url;
	private int[] indexes = new int[0];
	private final Map<String, List<String>> values = new LinkedHashMap<String, List<String>>();
	private final Map<String, List<XooNIpsFile>> files = new LinkedHashMap<String, List<XooNIpsFile>>();

	XooNIpsItem(XooNIpsSession session, XooNIpsItemType type, Map<String, Object> map) {
		this.type = type;
		if (map == null) {
			return;
		}
		itemID = (Integer) map.get("id");
		url = (String) map.get("url");
		Object[] ix = (Object[]) map.get("indexes");
		indexes = new int[ix.length];
		for (int i = 0; i < ix.length; i++) {
			indexes[i] = (Integer) ix[i];
		}
		Map<String, Object> v = XooNIpsSession.asMap(map.get("values"));
		for (String name : v.keySet()) {
			values.put(name, XooNIpsSession.strings(v.get(name)));
		}
		Map<String, Object> f = XooNIpsSession.asMap(map.get("files"));
		for (String name : f.keySet()) {
			List<XooNIpsFile> list = new ArrayList<XooNIpsFile>();
			for (Object one : (Object[]) f.get(name)) {
				list.add(new XooNIpsFile(session, XooNIpsSession.asMap(one)));
			}
			files.put(name, list);
		}
	}

	static Calendar calendar(String value) {
		if (value == null || value.length() == 0) {
			return null;
		}
		try {
			Calendar cal = Calendar.getInstance();
			cal.setTime(new SimpleDateFormat(DATE).parse(value));
			return cal;
		} catch (ParseException e) {
			return null;
		}
	}

	static String format(Calendar cal) {
		return new SimpleDateFormat(DATE).format(cal.getTime());
	}

	/** What the site answered to putItem/updateItem. */
	void sent(int id) {
		itemID = id;
	}

	Map<String, Object> toMap() throws XooNIpsException {
		Map<String, Object> out = new HashMap<String, Object>();
		out.put("id", itemID);
		out.put("itemtype", type.getTypeName());
		Object[] ix = new Object[indexes.length];
		for (int i = 0; i < ix.length; i++) {
			ix[i] = indexes[i];
		}
		out.put("indexes", ix);
		Map<String, Object> v = new HashMap<String, Object>();
		for (Map.Entry<String, List<String>> e : values.entrySet()) {
			v.put(e.getKey(), e.getValue().toArray());
		}
		out.put("values", v);
		Map<String, Object> f = new HashMap<String, Object>();
		for (Map.Entry<String, List<XooNIpsFile>> e : files.entrySet()) {
			Object[] list = new Object[e.getValue().size()];
			for (int i = 0; i < list.length; i++) {
				list[i] = e.getValue().get(i).toMap();
			}
			f.put(e.getKey(), list);
		}
		out.put("files", f);
		return out;
	}

	public int getItemID() {
		return itemID;
	}

	public XooNIpsItemType getItemType() {
		return type;
	}

	/** The item's page on the site. */
	public String getUrl() {
		return url;
	}

	public int[] getIndexes() {
		return indexes;
	}

	public void setIndexes(int[] indexes) {
		this.indexes = indexes;
	}

	public String[] getFieldNames() {
		return type.getFieldNames();
	}

	public boolean isDefinedField(String name) {
		return type.isDefinedField(name);
	}

	public String getFieldType(String name) throws XooNIpsException {
		return type.getFieldType(name);
	}

	public boolean isRequired(String name) throws XooNIpsException {
		return type.isRequired(name);
	}

	public boolean isMultiple(String name) throws XooNIpsException {
		return type.isMultiple(name);
	}

	public boolean isReadOnly(String name) throws XooNIpsException {
		return type.isReadOnly(name);
	}

	private List<String> list(String name) throws XooNIpsException {
		type.getFieldType(name);
		List<String> list = values.get(name);
		if (list == null) {
			values.put(name, list = new ArrayList<String>());
		}
		return list;
	}

	private List<XooNIpsFile> fileList(String name) throws XooNIpsException {
		type.getFieldType(name);
		List<XooNIpsFile> list = files.get(name);
		if (list == null) {
			files.put(name, list = new ArrayList<XooNIpsFile>());
		}
		return list;
	}

	/** The number of values, or of files for a FILE field. */
	public int getCount(String name) throws XooNIpsException {
		return "FILE".equals(type.getFieldType(name)) ? fileList(name).size() : list(name).size();
	}

	/** The first value, "" where there is none. */
	public String getValue(String name) throws XooNIpsException {
		List<String> list = list(name);
		return list.isEmpty() ? "" : list.get(0);
	}

	public String getValue(String name, int n) throws XooNIpsException {
		return list(name).get(n);
	}

	public String[] getValues(String name) throws XooNIpsException {
		return list(name).toArray(new String[0]);
	}

	public Calendar getDateValue(String name) throws XooNIpsException {
		return calendar(getValue(name));
	}

	public void putDateValue(String name, Calendar cal) throws XooNIpsException {
		putValue(name, format(cal));
	}

	/** Sets the field to this one value. */
	public void putValue(String name, String value) throws XooNIpsException {
		List<String> list = list(name);
		list.clear();
		list.add(value);
	}

	public void addValue(String name, String value) throws XooNIpsException {
		list(name).add(value);
	}

	public void removeValue(String name, int n) throws XooNIpsException {
		list(name).remove(n);
	}

	public void replaceValue(String name, int n, String value) throws XooNIpsException {
		list(name).set(n, value);
	}

	public XooNIpsFile getFile(String name, int n) throws XooNIpsException {
		return fileList(name).get(n);
	}

	public void addFile(String name, XooNIpsFile file) throws XooNIpsException {
		fileList(name).add(file);
	}

	public void removeFile(String name, int n) throws XooNIpsException {
		fileList(name).remove(n);
	}

	public String getMainFileField() {
		return type.getMainFileField();
	}

	public boolean hasMainFile() throws XooNIpsException {
		String main = getMainFileField();
		return main.length() > 0 && fileList(main).size() > 0;
	}

	/** True when every required field holds a value or file. */
	public boolean isReadyToSend() throws XooNIpsException {
		for (String name : type.getRequiredFields()) {
			if (type.isReadOnly(name)) {
				continue;
			}
			if (getCount(name) == 0) {
				return false;
			}
		}
		return true;
	}

	/** The values of a field every type has (none where it lacks it). */
	private String[] named(String name) {
		List<String> list = values.get(name);
		return list == null ? new String[0] : list.toArray(new String[0]);
	}

	private String first(String name) {
		String[] list = named(name);
		return list.length == 0 ? null : list[0];
	}

	public String[] getTitles() {
		return named("titles");
	}

	public String[] getKeywords() {
		return named("keywords");
	}

	public String getComment() {
		return first("comment");
	}

	public String getContributor() {
		return first("contributor");
	}

	public String getLang() {
		return first("lang");
	}

	public String getExt_id() {
		return first("ext_id");
	}

	/** year-month-day of creation, from creation_year/month/mday. */
	public String getCreationDate() {
		return first("creation_year") + "-" + first("creation_month") + "-" + first("creation_mday");
	}

	public Calendar getRegistrationDate() {
		return calendar(first("registration_date"));
	}

	public Calendar getLastUpdateDate() {
		return calendar(first("last_update_date"));
	}

	public int[] getRelatedTos() {
		String[] ids = named("related_to");
		int[] out = new int[ids.length];
		for (int i = 0; i < ids.length; i++) {
			out[i] = Integer.parseInt(ids[i]);
		}
		return out;
	}
}
