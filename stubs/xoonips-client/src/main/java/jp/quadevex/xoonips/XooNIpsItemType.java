// Stand-in for the XooNIps client library: an item type of the site and its fields (name, shown
// name, type STRING/DATE/FILE, required, multiple, read-only, options).
package jp.quadevex.xoonips;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class XooNIpsItemType {

	private final XooNIpsSession session;
	private final Map<String, Object> map;
	private final Map<String, Map<String, Object>> fields = new LinkedHashMap<String, Map<String, Object>>();

	XooNIpsItemType(XooNIpsSession session, Map<String, Object> map) {
		this.session = session;
		this.map = map;
		for (Object f : (Object[]) map.get("fields")) {
			Map<String, Object> field = XooNIpsSession.asMap(f);
			fields.put((String) field.get("name"), field);
		}
	}

	XooNIpsSession getSession() {
		return session;
	}

	public String getTypeName() {
		return (String) map.get("name");
	}

	public String getTitle() {
		return (String) map.get("title");
	}

	/** A new, empty item of this type, to be filled and sent. */
	public XooNIpsItem getInstance() {
		return new XooNIpsItem(session, this, null);
	}

	public String[] getFieldNames() {
		return fields.keySet().toArray(new String[0]);
	}

	public boolean isDefinedField(String name) {
		return fields.containsKey(name);
	}

	private Map<String, Object> field(String name) throws XooNIpsException {
		Map<String, Object> field = fields.get(name);
		if (field == null) {
			throw new XooNIpsException("no field " + name + " in " + getTypeName());
		}
		return field;
	}

	/** The field's name as shown, the name itself where the type lacks it. */
	public String getDisplayName(String name) {
		Map<String, Object> field = fields.get(name);
		return field == null ? name : (String) field.get("displayName");
	}

	public String getFieldType(String name) throws XooNIpsException {
		return (String) field(name).get("type");
	}

	public boolean isRequired(String name) throws XooNIpsException {
		return Boolean.TRUE.equals(field(name).get("required"));
	}

	public boolean isMultiple(String name) throws XooNIpsException {
		return Boolean.TRUE.equals(field(name).get("multiple"));
	}

	public boolean isReadOnly(String name) throws XooNIpsException {
		return Boolean.TRUE.equals(field(name).get("readOnly"));
	}

	public boolean hasOptions(String name) throws XooNIpsException {
		return field(name).get("options") != null;
	}

	public String[] getOptionNames(String name) throws XooNIpsException {
		return options(name, "name");
	}

	public String[] getOptionDisplayNames(String name) throws XooNIpsException {
		return options(name, "displayName");
	}

	private String[] options(String name, String key) throws XooNIpsException {
		Object[] options = (Object[]) field(name).get("options");
		String[] out = new String[options == null ? 0 : options.length];
		for (int i = 0; i < out.length; i++) {
			out[i] = (String) XooNIpsSession.asMap(options[i]).get(key);
		}
		return out;
	}

	public String[] getRequiredFields() {
		List<String> out = new ArrayList<String>();
		for (Map.Entry<String, Map<String, Object>> e : fields.entrySet()) {
			if (Boolean.TRUE.equals(e.getValue().get("required"))) {
				out.add(e.getKey());
			}
		}
		return out.toArray(new String[0]);
	}

	/** The field that holds the item's main file, "" where there is none. */
	public String getMainFileField() {
		String main = (String) map.get("mainFileField");
		return main == null ? "" : main;
	}
}
