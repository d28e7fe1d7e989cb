/*
 * Builds XML documents, XUpdate modification scripts and XPath query strings from nested
 * Hashtables and token lists, and unescapes XML text. Input tables map an element name to an inner
 * Hashtable of index attribute to text value. Element text goes through ToXMLString, and XPath
 * string values go through toXPathLiteral. Iteration follows Hashtable key order, so the order of
 * output elements is unspecified.
 */
package jp.quadevex.concierge.util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;

public class XMLString {
	
	/**
	 * Returns the text between the first '>' and the next '<', so "<a>x</a>" gives "x". Without
	 * any '>' it returns "", and a '>' with no later '<' returns the rest of the string.
	 */
	public static String getValueFromElement(String element) {
		// Element : <name>value</name>
		// return value
		int s = 0, e = 0;
		int cnt = element.length();
		while(s < cnt && element.charAt(s) != '>') s++;
		e = s;
		while(e < cnt && element.charAt(e) != '<') e++;
		if (s == e) return "";
		return element.substring(s+1, e);
	}
	
	public static String getDocumentString(Hashtable hash, String root) {
		String result = new String();
		
		Object key[] = hash.keySet().toArray();
		// The current time in milliseconds becomes the root's _ni_id attribute, so two calls give
		// different ids unless they fall in the same millisecond.
		String id = String.valueOf(Calendar.getInstance().getTimeInMillis());
		result += "<?xml version='1.0'?>";
		result += "<" + root + " _ni_id='" + id + "'>";
		int cnt = key.length;
		for(int i = 0; i < cnt; i++) {
			// キーとなるエレメント名ごとに
			Hashtable h = (Hashtable)hash.get(key[i].toString());
			Object hk[] = h.keySet().toArray();
			for(int j = 0; j < hk.length; j++) {
				result += "<" + key[i].toString() + " index='" + hk[j].toString() + "'>";
				// エレメントの値をエンコードする
				result += ToXMLString((String)h.get(hk[j].toString()));
				result += "</" + key[i].toString() + ">";
			}
		}
		result += "</" + root + ">";
		
		return result;
	}
	/**
	 * Each value becomes its own xupdate:append, added as the last child of every element matched
	 * by //root.
	 */
	public static String getAddElementString(Hashtable hash, String root) {
		// rootの直接の子要素を追加する場合
		String result = new String();
		
		Object key[] = hash.keySet().toArray();
		result += "<?xml version='1.0'?>";
		result += "<xupdate:modifications version='1.0' xmlns:xupdate='http://www.xmldb.org/xupdate'>";
		int cnt = key.length;
		for(int i = 0; i < cnt; i++) {
			// An "ID" entry is skipped, so it never becomes a child element.
			if (key[i].toString().compareTo("ID") == 0) continue;
			// キーとなるエレメント名ごとに
			Hashtable h = (Hashtable)hash.get(key[i].toString());
			Object hk[] = h.keySet().toArray();
			for(int j = 0; j < hk.length; j++) {
				result += "<xupdate:append select='//" + root + "' child='last()'>";
				result += "<" + key[i].toString() + " index='" + hk[j].toString() + "'>";
				// エレメントの値をエンコードする
				result += ToXMLString((String)h.get(hk[j].toString()));
				result += "</" + key[i].toString() + ">";
				result += "</xupdate:append>";
			}
		}
		result += "</xupdate:modifications>";
		
		return result;
	}
	public static String getUpdateString(Hashtable hash, String root) {
		String result = new String();
		
		Object key[] = hash.keySet().toArray();
		result += "<?xml version='1.0'?>";
		result += "<xupdate:modifications version='1.0' xmlns:xupdate='http://www.xmldb.org/xupdate'>";
		int cnt = key.length;
		for(int i = 0; i < cnt; i++) {
			if (key[i].toString().compareTo("ID") == 0) continue;
			// キーとなるエレメント名ごとに
			Hashtable h = (Hashtable)hash.get(key[i].toString());
			Object hk[] = h.keySet().toArray();
			for(int j = 0; j < hk.length; j++) {
				// Index "0" also matches elements with no index attribute.
				if (hk[j].toString().compareTo("0") == 0)
					result += "<xupdate:update select=\"//" + root + "/" + key[i].toString() + "[@index=" + ToXMLString(toXPathLiteral(hk[j].toString())) + " or not(@index)]\">";
				else
					result += "<xupdate:update select=\"//" + root + "/" + key[i].toString() + "[@index=" + ToXMLString(toXPathLiteral(hk[j].toString())) + "]\">";
				// エレメントの値をエンコードする
				result += ToXMLString((String)h.get(hk[j].toString()));
				
				result += "</xupdate:update>";
			}
		}
		result += "</xupdate:modifications>";
		
		return result;
	}
	public static String getQueryString(ArrayList list, String root) {
		String result = new String();
		
		int cnt = list.size();
		// "//"+root でパスを選ぶ、それ以下に"//*" (任意の階層の要素ノード)が存在する
		result += "//";
		result += root;
		result += "[//*";
		if(cnt == 0) {
			result += "]";
			return result;
		}
		result += "[";
		// Set when an ID condition had no connector before it to remove, so that the connector
		// after it is dropped instead.
		boolean skipConn = false;
		
		for(int i = 0; i < cnt; i++) {
			Object o = list.get(i);
			// AND、OR
			if (o instanceof String) {
				String s = (String)o;
				if((s.compareTo("&") == 0 || s.compareTo("|") == 0) && skipConn) skipConn = false;
				else if(s.compareTo("&") == 0) result += " and ";
				else if(s.compareTo("|") == 0) result += " or ";
				else if(s.compareTo("(") == 0 || s.compareTo(")") == 0) result += s;
			} else {
				Hashtable a = (Hashtable)list.get(i);
				String key = (String)a.get("attr");
				String val = (String)a.get("value");
				val = XPathString.foldAscii(val);
				char vs = val.length() > 0 ? val.charAt(0) : ' ';
				char ve = val.length() > 0 ? val.charAt(val.length()-1) : ' ';
				// key が ID の場合は条件とその接続子を出力しない
				if (key.compareTo("ID") == 0) {
					if (result.endsWith(" and ")) result = result.substring(0, result.length() - 5);
					else if (result.endsWith(" or ")) result = result.substring(0, result.length() - 4);
					else skipConn = true;
					continue;
				}
				// key が * を指す場合は . と置き換える
				key = (key.compareTo("*") == 0) ? "." : key;
				// A value wrapped in '*' is a substring match, a leading '*' is a suffix match,
				// and a trailing '*' is a prefix match. A lone "*" falls here and becomes contains
				// with ''.
				if(vs == '*' && ve == '*') {
					val = val.length() > 1 ? val.substring(1, val.length() - 1) : "";
					result += "contains(translate(" + key + ",'" + UPPERCASE + "', '" + LOWERCASE + "'), " + toXPathLiteral(val) + ")";
				} else if (vs == '*' && ve != '*') {
					val = val.substring(1, val.length());
					int len = val.length();
					// XPath substring is 1-based. For a 10-character node and "abc", the start is
					// 10-2=8, which covers characters 8 to 10, the last three.
					result += "translate(substring(" + key + ",string-length"
							  + "(" + key + ")-"+new Integer(len-1).toString() + ",string-length(" + key + ")), '"
							  + UPPERCASE + "', '" + LOWERCASE + "')=" + toXPathLiteral(val);
				} else if (vs != '*' && ve == '*') {
					val = val.substring(0, val.length() - 1);
					result += "starts-with(translate(" + key + ",'" + UPPERCASE + "', '" + LOWERCASE + "')," + toXPathLiteral(val) + ")";
				} else {
					result += "translate(" + key + ", '" + UPPERCASE + "', '" + LOWERCASE + "')=" + toXPathLiteral(val);
				}
			}
		}
		
		result += "]]";
		// Each built query is also printed to standard output.
		System.out.println(result);
		return result;
	}
	public static String getElementQueryString(String elem, String root) {
		return "//" + root + "/" + elem;
	}
	public static String getElementQueryString(String elem, String value, String root) {
		return "//" + root + "[translate(" + elem + ", '" + UPPERCASE + "', '" + LOWERCASE + "')=" + toXPathLiteral(value) + "]";
	}
	public static String getElementQueryStringByFullPath(String elem, String fullpath) {
		return "/" + fullpath + "/" + elem;
	}
	public static String getElementQueryStringByFullPath(String elem, String value, String fullpath) {
		return "/" + fullpath + "[translate(" + elem + ", '" + UPPERCASE + "', '" + LOWERCASE + "')=" + toXPathLiteral(value) + "]";
	}
	public static String getUpdateString(String elem, String oldvalue, String newvalue, String root) {
		String result = new String();
		
		result += "<?xml version='1.0'?>";
		result += "<xupdate:modifications version='1.0' xmlns:xupdate='http://www.xmldb.org/xupdate'>";
		
		// Selects the elem child of every root element whose elem equals oldvalue, ignoring ASCII
		// case, and replaces its text with newvalue.
		result += "<xupdate:update select=\"//" + root + "[translate(" + elem + ", '" + UPPERCASE + "', '" + LOWERCASE + "')=" + ToXMLString(toXPathLiteral(XPathString.foldAscii(oldvalue))) + "]/"+ elem + "\">";
		result += ToXMLString(newvalue);
		result += "</xupdate:update>";
			
		result += "</xupdate:modifications>";
		
		return result;
	}
	/**
	 * Collects the values of the inner "path" table in key order; the other entries of hash are
	 * not read.
	 */
	public static ArrayList getDeleteString(Hashtable hash) {
		ArrayList result = new ArrayList();
		Hashtable h = (Hashtable)hash.get("path");
		Object hk[] = h.keySet().toArray();
		int cnt = hk.length;
		for(int i = 0; i < cnt; i++) {
			result.add((String)h.get(hk[i]));
		}
		
		return result;
	}
	public static String FromXMLString(String str) {
		String resstr = str.replaceAll("&gt;", ">");
		resstr = resstr.replaceAll("&lt;", "<");
		resstr = resstr.replaceAll("&quot;", "\"");
		resstr = resstr.replaceAll("&apos;", "'");
		// "&amp;" is decoded last, so "&amp;lt;" becomes "&lt;" rather than "<".
		resstr = resstr.replaceAll("&amp;", "&");
		return resstr;
	}
	public static String ToXMLString(String str) {
		// '&' is escaped first so that the entities added in the following steps are not escaped
		// twice.
		String resstr = str.replaceAll("&", "&amp;");
		resstr = resstr.replaceAll(">", "&gt;");
		resstr = resstr.replaceAll("<", "&lt;");
		resstr = resstr.replaceAll("\"", "&quot;");
		resstr = resstr.replaceAll("'", "&apos;");
		return resstr;
	}
	/**
	 * XPath 1.0 literals have no escape character. A string holding both quote kinds is split on '
	 * and joined with concat: a'b"c becomes concat('a', "'", 'b"c').
	 */
	private static String toXPathLiteral(String s) {
		if (s.indexOf('\'') < 0) return "'" + s + "'";
		if (s.indexOf('"') < 0) return "\"" + s + "\"";
		StringBuffer sb = new StringBuffer("concat(");
		// The limit -1 keeps trailing empty parts, so "x'" still ends with "'" in the concat.
		String[] parts = s.split("'", -1);
		for (int i = 0; i < parts.length; i++) {
			if (i > 0) sb.append(", \"'\", ");
			sb.append("'").append(parts[i]).append("'");
		}
		sb.append(")");
		return sb.toString();
	}
	/**
	 * translate maps only these ASCII letters, so other characters keep their case in comparisons.
	 */
	private static final String UPPERCASE = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	private static final String LOWERCASE = "abcdefghijklmnopqrstuvwxyz";
}
