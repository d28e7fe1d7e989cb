// Stand-in for the XooNIps client library: a file of an item, either on the site (fetched on
// demand) or a local file to be sent with the item.
package jp.quadevex.xoonips;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class XooNIpsFile {

	private XooNIpsSession session;
	private Map<String, Object> map = new HashMap<String, Object>();
	private File local;

	/** A local file, sent under the given name. */
	public XooNIpsFile(File file, String name) {
		local = file;
		map.put("id", 0);
		map.put("name", name);
		map.put("size", (int) file.length());
		map.put("mime", guessMime(name));
		map.put("caption", name);
		map.put("last_update_date", XooNIpsItem.format(Calendar.getInstance()));
	}

	XooNIpsFile(XooNIpsSession session, Map<String, Object> map) {
		this.session = session;
		this.map = map;
	}

	private static String guessMime(String name) {
		String type = java.net.URLConnection.guessContentTypeFromName(name);
		return type == null ? "application/octet-stream" : type;
	}

	public int getFileID() {
		return (Integer) map.get("id");
	}

	public String getFileName() throws XooNIpsException {
		return (String) map.get("name");
	}

	public int getFileSize() throws XooNIpsException {
		return (Integer) map.get("size");
	}

	public String getMimeType() throws XooNIpsException {
		return (String) map.get("mime");
	}

	public String getCaption() {
		return (String) map.get("caption");
	}

	public Calendar getLastUpdateDate() throws XooNIpsException {
		return XooNIpsItem.calendar((String) map.get("last_update_date"));
	}

	/** Writes the file's contents to path and returns it. */
	public File getFile(String path) throws XooNIpsException, IOException {
		return write(path, "XooNIps.getFile");
	}

	/** Writes the file's thumbnail (an image) to path and returns it. */
	public File getThumbnail(String path) throws XooNIpsException, IOException {
		return write(path, "XooNIps.getThumbnail");
	}

	private File write(String path, String method) throws XooNIpsException, IOException {
		File out = new File(path);
		byte[] data = local != null ? Files.readAllBytes(local.toPath())
				: (byte[]) session.fetch(method, getFileID());
		Files.write(out.toPath(), data);
		return out;
	}

	/** What putItem sends: an old file by its id, a new one with its contents. */
	Map<String, Object> toMap() throws XooNIpsException {
		Map<String, Object> out = new HashMap<String, Object>(map);
		if (local != null) {
			try {
				out.put("data", Files.readAllBytes(local.toPath()));
			} catch (IOException e) {
				throw new XooNIpsException(e.getMessage());
			}
		}
		return out;
	}
}
