// Stand-in for one XooNIps repository site: its users, item types, index tree, items and files,
// and the XML-RPC API methods (XooNIps.<method>) the client library calls. Starts from a small
// data set and keeps what is put, changed and removed while the server runs.
package standin.xoonips;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.apache.xmlrpc.XmlRpcException;

public class Repository {

	static final int FORBIDDEN = 103, INCOMPLETE = 105, NO_ITEM = 104, LOGIN_FAILED = 101, NO_SESSION = 102;

	private final String base;
	private final Map<String, String> passwords = new HashMap<String, String>();
	private final Map<String, String> sessions = new HashMap<String, String>();
	private final List<Map<String, Object>> types = new ArrayList<Map<String, Object>>();
	private final Map<Integer, Object[]> indexes = new LinkedHashMap<Integer, Object[]>(); // id -> {parent, title, level, owner}
	private final Map<Integer, Item> items = new LinkedHashMap<Integer, Item>();
	private final Map<Integer, Object[]> files = new HashMap<Integer, Object[]>(); // id -> {item, meta map, data}
	private int nextItem = 1, nextFile = 1;

	static class Item {
		int id;
		String type, owner;
		List<Integer> indexes = new ArrayList<Integer>();
		Map<String, List<String>> values = new LinkedHashMap<String, List<String>>();
		Map<String, List<Integer>> files = new LinkedHashMap<String, List<Integer>>();

		String first(String name) {
			List<String> v = values.get(name);
			return v == null || v.isEmpty() ? "" : v.get(0);
		}
	}

	Repository(String base) {
		this.base = base;
		// Only these two accounts exist, each with a fixed password; a real XooNIps site checks a
		// login against the user accounts it holds.
		passwords.put("alice", "alice-pass");
		passwords.put("bob", "bob-pass");
		type("xnppaper", "Paper", "detail_field.paper_pdf_reprint",
				"detail_field.author|Author|STRING|m", "detail_field.journal|Journal|STRING|",
				"detail_field.volume|Volume|STRING|", "detail_field.page|Page|STRING|",
				"detail_field.paper_pdf_reprint|PDF Reprint|FILE|");
		type("xnpbook", "Book", "detail_field.book_pdf", "detail_field.author|Author|STRING|rm",
				"detail_field.publisher|Publisher|STRING|", "detail_field.isbn|ISBN|STRING|",
				"detail_field.book_pdf|PDF|FILE|", "detail_field.rights|Rights|STRING|", "detail_field.use_cc|Use CC|STRING|",
				"detail_field.cc_commercial_use|Commercial use|STRING|",
				"detail_field.cc_modification|Modification|STRING|", "detail_field.readme|Readme|STRING|");
		type("xnpfiles", "Files", "detail_field.files_file", "detail_field.data_file_filetype|File Type|STRING|r",
				"detail_field.files_file|Data File|FILE|r", "detail_field.preview|Preview|FILE|m",
				"detail_field.rights|Rights|STRING|", "detail_field.use_cc|Use CC|STRING|",
				"detail_field.cc_commercial_use|Commercial use|STRING|",
				"detail_field.cc_modification|Modification|STRING|");
		indexes.put(1, new Object[] { -1, "Public", "public", "" });
		indexes.put(2, new Object[] { 1, "Neuroscience", "public", "" });
		indexes.put(3, new Object[] { 1, "Vision", "public", "" });
		indexes.put(10, new Object[] { -1, "Private", "private", "alice" });
		indexes.put(11, new Object[] { 10, "Drafts", "private", "alice" });
		indexes.put(20, new Object[] { -1, "Private", "private", "bob" });
		item("alice", "xnppaper", new int[] { 2, 10 }, "Spike timing in cortical neurons", "spike,cortex",
				"Timing of spikes in layer 5.", "detail_field.author", "A. Smith", "detail_field.journal",
				"J. Neurosci. Methods", "detail_field.paper_pdf_reprint", "spike-timing.pdf");
		item("alice", "xnpbook", new int[] { 3 }, "Models of the visual system", "vision,model",
				"A book on models of vision.", "detail_field.author", "B. Jones", "detail_field.publisher",
				"Stand-in Press", "detail_field.rights", "Use for research only. Do not redistribute.", "detail_field.use_cc", "0");
		item("bob", "xnpfiles", new int[] { 2 }, "Recorded membrane potentials", "membrane,recording",
				"Whole-cell recordings.", "detail_field.data_file_filetype", "csv", "detail_field.files_file",
				"potentials.csv", "detail_field.preview", "trace.png", "detail_field.use_cc", "0");
		for (int n = 1; n <= 11; n++) {
			item("bob", "xnppaper", new int[] { 2 }, "Synaptic plasticity note " + n, "synapse,plasticity",
					"Note " + n + " on synaptic plasticity.", "detail_field.author", "C. Brown",
					"detail_field.journal", "Stand-in Notes");
		}
	}

	private void type(String name, String title, String mainFile, String... detail) {
		List<Object> fields = new ArrayList<Object>();
		for (String f : new String[] { "item_id|ID|STRING|o", "itemtype|Item Type|STRING|o", "username|User|STRING|o",
				"titles|Title|STRING|rm", "keywords|Keywords|STRING|m", "comment|Comment|STRING|",
				"lang|Language|STRING|", "contributor|Contributor|STRING|o", "ext_id|Extra ID|STRING|",
				"creation_year|Creation Year|STRING|", "creation_month|Creation Month|STRING|",
				"creation_mday|Creation Day|STRING|", "registration_date|Registered|DATE|o",
				"last_update_date|Last Updated|DATE|o", "indexes|Indexes|STRING|mo", "related_to|Related To|STRING|m" }) {
			fields.add(field(f));
		}
		for (String f : detail) {
			fields.add(field(f));
		}
		Map<String, Object> type = new HashMap<String, Object>();
		type.put("name", name);
		type.put("title", title);
		type.put("mainFileField", mainFile);
		type.put("fields", fields.toArray());
		types.add(type);
	}

	private static Map<String, Object> field(String spec) {
		String[] p = spec.split("\\|", -1);
		Map<String, Object> f = new HashMap<String, Object>();
		f.put("name", p[0]);
		f.put("displayName", p[1]);
		f.put("type", p[2]);
		f.put("required", p[3].contains("r"));
		f.put("multiple", p[3].contains("m"));
		f.put("readOnly", p[3].contains("o"));
		if (p[0].equals("lang")) {
			f.put("options", new Object[] { option("eng", "English"), option("jpn", "Japanese") });
		}
		return f;
	}

	private static Map<String, Object> option(String name, String shown) {
		Map<String, Object> o = new HashMap<String, Object>();
		o.put("name", name);
		o.put("displayName", shown);
		return o;
	}

	/** A data-set item: values as name, value pairs; a FILE field's value is a file name. */
	private void item(String owner, String type, int[] ix, String title, String keywords, String comment,
			String... values) {
		Item item = new Item();
		item.id = nextItem++;
		item.type = type;
		item.owner = owner;
		for (int i : ix) {
			item.indexes.add(i);
		}
		item.values.put("titles", new ArrayList<String>(Arrays.asList(title)));
		item.values.put("keywords", new ArrayList<String>(Arrays.asList(keywords.split(","))));
		item.values.put("comment", new ArrayList<String>(Arrays.asList(comment)));
		item.values.put("lang", new ArrayList<String>(Arrays.asList("eng")));
		item.values.put("creation_year", new ArrayList<String>(Arrays.asList("2008")));
		item.values.put("creation_month", new ArrayList<String>(Arrays.asList("4")));
		item.values.put("creation_mday", new ArrayList<String>(Arrays.asList("1")));
		for (int i = 0; i < values.length; i += 2) {
			if ("FILE".equals(fieldOf(type, values[i]).get("type"))) {
				String name = values[i + 1];
				byte[] data = name.endsWith(".png") ? image(name)
						: (title + "\n" + comment + "\n").getBytes(StandardCharsets.UTF_8);
				addFile(item, values[i], name, data);
			} else {
				item.values.computeIfAbsent(values[i], k -> new ArrayList<String>()).add(values[i + 1]);
			}
		}
		stamp(item, true);
		items.put(item.id, item);
	}

	private void addFile(Item item, String field, String name, byte[] data) {
		Map<String, Object> meta = new HashMap<String, Object>();
		int id = nextFile++;
		meta.put("id", id);
		meta.put("name", name);
		String mime = java.net.URLConnection.guessContentTypeFromName(name);
		meta.put("mime", mime == null ? (name.endsWith(".pdf") ? "application/pdf" : "text/plain") : mime);
		meta.put("size", data.length);
		meta.put("caption", name);
		meta.put("last_update_date", now());
		files.put(id, new Object[] { item.id, meta, data });
		item.files.computeIfAbsent(field, k -> new ArrayList<Integer>()).add(id);
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date());
	}

	private void stamp(Item item, boolean created) {
		item.values.put("item_id", new ArrayList<String>(Arrays.asList(String.valueOf(item.id))));
		item.values.put("itemtype", new ArrayList<String>(Arrays.asList(item.type)));
		item.values.put("username", new ArrayList<String>(Arrays.asList(item.owner)));
		item.values.put("contributor", new ArrayList<String>(Arrays.asList(item.owner)));
		if (created) {
			item.values.put("registration_date", new ArrayList<String>(Arrays.asList(now())));
		}
		item.values.put("last_update_date", new ArrayList<String>(Arrays.asList(now())));
	}

	private Map<String, Object> typeOf(String name) throws XmlRpcException {
		for (Map<String, Object> t : types) {
			if (t.get("name").equals(name)) {
				return t;
			}
		}
		throw new XmlRpcException(INCOMPLETE, "unknown item type " + name);
	}

	private Map<String, Object> fieldOf(String type, String name) {
		try {
			for (Object f : (Object[]) typeOf(type).get("fields")) {
				@SuppressWarnings("unchecked")
				Map<String, Object> field = (Map<String, Object>) f;
				if (field.get("name").equals(name)) {
					return field;
				}
			}
		} catch (XmlRpcException e) {
		}
		return new HashMap<String, Object>();
	}

	/** A small picture: the thumbnail of a file that is no image, and the data-set images. */
	private static byte[] image(String label) {
		BufferedImage img = new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(220, 230, 245));
		g.fillRect(0, 0, 80, 60);
		g.setColor(Color.DARK_GRAY);
		g.drawString(label.length() > 12 ? label.substring(0, 12) : label, 4, 34);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "png", out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}

	// --- the session ---

	private synchronized String user(String sid) throws XmlRpcException {
		String user = sessions.get(sid);
		if (user == null) {
			throw new XmlRpcException(NO_SESSION, "invalid session");
		}
		return user;
	}

	private boolean visible(Item item, String user) {
		if (item.owner.equals(user)) {
			return true;
		}
		for (int i : item.indexes) {
			Object[] ix = indexes.get(i);
			if (ix != null && ix[2].equals("public")) {
				return true;
			}
		}
		return false;
	}

	private Item readable(String sid, int id) throws XmlRpcException {
		Item item = items.get(id);
		if (item == null || !visible(item, user(sid))) {
			throw new XmlRpcException(NO_ITEM, "no item " + id);
		}
		return item;
	}

	private Item writable(String sid, int id) throws XmlRpcException {
		Item item = readable(sid, id);
		if (!item.owner.equals(user(sid))) {
			throw new XmlRpcException(FORBIDDEN, "access forbidden: item " + id + " is not yours");
		}
		return item;
	}

	// --- the API ---

	/** A session for the user, or for a guest where the user is empty. */
	public synchronized String login(String user, String password) throws XmlRpcException {
		if (user.length() > 0 && !password.equals(passwords.get(user))) {
			throw new XmlRpcException(LOGIN_FAILED, "login failed: wrong user name or password");
		}
		String sid = UUID.randomUUID().toString();
		sessions.put(sid, user);
		return sid;
	}

	public synchronized boolean logout(String sid) {
		return sessions.remove(sid) != null;
	}

	public synchronized Object[] getItemTypes(String sid) throws XmlRpcException {
		user(sid);
		return types.toArray();
	}

	public synchronized int getMaximumFileSize(String sid) throws XmlRpcException {
		user(sid);
		return 1024;
	}

	private Map<String, Object> index(int id) {
		Object[] ix = indexes.get(id);
		Map<String, Object> out = new HashMap<String, Object>();
		out.put("id", id);
		out.put("parent", ix[0]);
		out.put("title", ix[1]);
		out.put("openLevel", ix[2]);
		return out;
	}

	private boolean mayRead(int id, String user) {
		Object[] ix = indexes.get(id);
		return ix != null && (ix[2].equals("public") || ix[3].equals(user));
	}

	public synchronized Map<String, Object> getRootIndex(String sid, String level) throws XmlRpcException {
		String user = user(sid);
		for (Map.Entry<Integer, Object[]> e : indexes.entrySet()) {
			Object[] ix = e.getValue();
			if (ix[0].equals(-1) && ix[2].equals(level.toLowerCase()) && mayRead(e.getKey(), user)) {
				return index(e.getKey());
			}
		}
		throw new XmlRpcException(FORBIDDEN, "access forbidden: no " + level + " index");
	}

	public synchronized Map<String, Object> getIndex(String sid, int id) throws XmlRpcException {
		if (!mayRead(id, user(sid))) {
			throw new XmlRpcException(FORBIDDEN, "access forbidden: index " + id);
		}
		return index(id);
	}

	public synchronized Object[] getChildIndexes(String sid, int id) throws XmlRpcException {
		String user = user(sid);
		List<Object> out = new ArrayList<Object>();
		for (Map.Entry<Integer, Object[]> e : indexes.entrySet()) {
			if (e.getValue()[0].equals(id) && mayRead(e.getKey(), user)) {
				out.add(index(e.getKey()));
			}
		}
		return out.toArray();
	}

	/** Item ids for keywords (every word in some value) or an index number, sorted by title or id. */
	public synchronized Object[] searchItem(String sid, String kind, String param, String sortField, String direction)
			throws XmlRpcException {
		String user = user(sid);
		List<Item> found = new ArrayList<Item>();
		for (Item item : items.values()) {
			if (!visible(item, user)) {
				continue;
			}
			if (kind.equals("index")) {
				if (item.indexes.contains(Integer.parseInt(param))) {
					found.add(item);
				}
				continue;
			}
			String text = item.values.values().toString().toLowerCase();
			boolean all = param.trim().length() > 0;
			for (String word : param.toLowerCase().split("\\s+")) {
				all &= text.contains(word);
			}
			if (all) {
				found.add(item);
			}
		}
		found.sort((a, b) -> sortField.equals("title") ? a.first("titles").compareToIgnoreCase(b.first("titles"))
				: a.id - b.id);
		if (direction.equals("desc")) {
			java.util.Collections.reverse(found);
		}
		Object[] out = new Object[found.size()];
		for (int i = 0; i < out.length; i++) {
			out[i] = found.get(i).id;
		}
		return out;
	}

	public synchronized Object[] getSimpleItems(String sid, Object[] ids) throws XmlRpcException {
		Object[] out = new Object[ids.length];
		for (int i = 0; i < ids.length; i++) {
			Item item = readable(sid, (Integer) ids[i]);
			Map<String, Object> m = new HashMap<String, Object>();
			m.put("id", item.id);
			m.put("itemtype", item.type);
			m.put("title", item.first("titles"));
			m.put("username", item.owner);
			m.put("text", item.first("comment"));
			m.put("registration_date", item.first("registration_date"));
			m.put("last_update_date", item.first("last_update_date"));
			out[i] = m;
		}
		return out;
	}

	public synchronized Map<String, Object> getItem(String sid, int id) throws XmlRpcException {
		Item item = readable(sid, id);
		Map<String, Object> m = new HashMap<String, Object>();
		m.put("id", item.id);
		m.put("itemtype", item.type);
		m.put("url", base + "/modules/xoonips/detail.php?item_id=" + item.id);
		m.put("indexes", item.indexes.toArray());
		Map<String, Object> values = new HashMap<String, Object>();
		for (Map.Entry<String, List<String>> e : item.values.entrySet()) {
			values.put(e.getKey(), e.getValue().toArray());
		}
		m.put("values", values);
		Map<String, Object> f = new HashMap<String, Object>();
		for (Map.Entry<String, List<Integer>> e : item.files.entrySet()) {
			Object[] list = new Object[e.getValue().size()];
			for (int i = 0; i < list.length; i++) {
				list[i] = files.get(e.getValue().get(i))[1];
			}
			f.put(e.getKey(), list);
		}
		m.put("files", f);
		return m;
	}

	public synchronized Map<String, Object> getItemPermission(String sid, int id) throws XmlRpcException {
		Item item = readable(sid, id);
		boolean own = item.owner.equals(user(sid));
		Map<String, Object> m = new HashMap<String, Object>();
		m.put("read", true);
		m.put("write", own);
		m.put("delete", own);
		return m;
	}

	public synchronized byte[] getFile(String sid, int fileID) throws XmlRpcException {
		Object[] f = files.get(fileID);
		if (f == null) {
			throw new XmlRpcException(NO_ITEM, "no file " + fileID);
		}
		readable(sid, (Integer) f[0]);
		return (byte[]) f[2];
	}

	public synchronized byte[] getThumbnail(String sid, int fileID) throws XmlRpcException {
		byte[] data = getFile(sid, fileID);
		@SuppressWarnings("unchecked")
		Map<String, Object> meta = (Map<String, Object>) files.get(fileID)[1];
		return String.valueOf(meta.get("mime")).startsWith("image/") ? data : image((String) meta.get("name"));
	}

	/** A new item of the logged-in user; its indexes must be public or the user's own. */
	public synchronized int putItem(String sid, Map<String, Object> map) throws XmlRpcException {
		String user = user(sid);
		if (user.length() == 0) {
			throw new XmlRpcException(FORBIDDEN, "access forbidden: guests cannot register items");
		}
		Item item = new Item();
		item.type = (String) map.get("itemtype");
		typeOf(item.type);
		item.owner = user;
		fill(item, map, user);
		item.id = nextItem++;
		stamp(item, true);
		items.put(item.id, item);
		return item.id;
	}

	public synchronized int updateItem(String sid, Map<String, Object> map) throws XmlRpcException {
		Item old = writable(sid, (Integer) map.get("id"));
		Item item = new Item();
		item.id = old.id;
		item.type = old.type;
		item.owner = old.owner;
		item.values.put("registration_date", old.values.get("registration_date"));
		fill(item, map, user(sid));
		for (List<Integer> ids : old.files.values()) {
			for (int id : ids) {
				if (!item.files.values().stream().anyMatch(l -> l.contains(id))) {
					files.remove(id);
				}
			}
		}
		stamp(item, false);
		items.put(item.id, item);
		return item.id;
	}

	/** Values, indexes and files of an item sent; a missing required field is refused. */
	private void fill(Item item, Map<String, Object> map, String user) throws XmlRpcException {
		for (Object i : (Object[]) map.get("indexes")) {
			if (!mayRead((Integer) i, user)) {
				throw new XmlRpcException(FORBIDDEN, "access forbidden: index " + i);
			}
			item.indexes.add((Integer) i);
		}
		@SuppressWarnings("unchecked")
		Map<String, Object> values = (Map<String, Object>) map.get("values");
		for (Map.Entry<String, Object> e : values.entrySet()) {
			if (Boolean.TRUE.equals(fieldOf(item.type, e.getKey()).get("readOnly"))) {
				continue;
			}
			List<String> list = new ArrayList<String>();
			for (Object v : (Object[]) e.getValue()) {
				list.add(String.valueOf(v));
			}
			item.values.put(e.getKey(), list);
		}
		@SuppressWarnings("unchecked")
		Map<String, Object> sent = (Map<String, Object>) map.get("files");
		for (Map.Entry<String, Object> e : sent.entrySet()) {
			for (Object o : (Object[]) e.getValue()) {
				@SuppressWarnings("unchecked")
				Map<String, Object> f = (Map<String, Object>) o;
				int id = (Integer) f.get("id");
				if (id > 0 && files.containsKey(id)) {
					item.files.computeIfAbsent(e.getKey(), k -> new ArrayList<Integer>()).add(id);
				} else if (f.get("data") != null) {
					addFile(item, e.getKey(), (String) f.get("name"), (byte[]) f.get("data"));
				}
			}
		}
		StringBuilder missing = new StringBuilder();
		for (Object o : (Object[]) typeOf(item.type).get("fields")) {
			@SuppressWarnings("unchecked")
			Map<String, Object> f = (Map<String, Object>) o;
			String name = (String) f.get("name");
			boolean empty = "FILE".equals(f.get("type")) ? !item.files.containsKey(name)
					: item.first(name).length() == 0;
			if (Boolean.TRUE.equals(f.get("required")) && !Boolean.TRUE.equals(f.get("readOnly")) && empty) {
				missing.append(' ').append(name);
			}
		}
		if (item.indexes.isEmpty()) {
			missing.append(" indexes");
		}
		if (missing.length() > 0) {
			throw new XmlRpcException(INCOMPLETE, "incomplete parameters:" + missing);
		}
		for (List<Integer> ids : item.files.values()) {
			for (int id : ids) {
				files.get(id)[0] = item.id;
			}
		}
	}

	public synchronized boolean removeItem(String sid, int id) throws XmlRpcException {
		Item item = writable(sid, id);
		items.remove(id);
		for (List<Integer> ids : item.files.values()) {
			for (int f : ids) {
				files.remove(f);
			}
		}
		return true;
	}

	/** The item's page on the site (public items only). */
	synchronized String detailPage(int id) {
		Item item = items.get(id);
		if (item == null || !visible(item, "")) {
			return null;
		}
		return "<html><body><h1>" + item.first("titles").replace("<", "&lt;") + "</h1><p>"
				+ item.first("comment").replace("<", "&lt;") + "</p></body></html>";
	}
}
