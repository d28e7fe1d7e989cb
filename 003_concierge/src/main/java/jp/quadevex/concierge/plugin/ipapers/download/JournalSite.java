package jp.quadevex.concierge.plugin.ipapers.download;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base of the publisher site handlers: the host of the article page and the page itself.
 */
public abstract class JournalSite {
	protected String hostname;
	protected InputStream inputStream;

	/**
	 * The first match of regex in the page (read as ISO-8859-1, line by line), or null when no
	 * line matches or reading fails.
	 */
	protected String findPDFpath(String regex) {
		Pattern pattern = Pattern.compile(regex);
		try (BufferedReader br = new BufferedReader(new InputStreamReader(inputStream, "ISO-8859-1"))) {
			String line;
			while ((line = br.readLine()) != null) {
				Matcher m = pattern.matcher(line);
				if (m.find()) return m.group();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
}
