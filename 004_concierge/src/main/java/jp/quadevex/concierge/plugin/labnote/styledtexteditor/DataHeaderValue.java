/*
 * Holds one header name/value pair and a title flag; Marge joins the name, separator and value,
 * treating null parts as empty, so (null, "x") with ":" gives ":x".
 */
package jp.quadevex.concierge.plugin.labnote.styledtexteditor;

public class DataHeaderValue {

	public String name;

	public String value;

	public boolean title;

	public DataHeaderValue(String name, String value, boolean title) {
		this.name = name;
		this.value = value;
		this.title = title;
	}

	public String Marge(String separator) {
		String rn = this.name;
		String vn = this.value;
		if (rn == null) rn = "";
		if (vn == null) vn = "";
		return rn + separator + vn;
	}
}
