/*
 * Returns null for every page and never reads the given stream.
 */
package jp.quadevex.concierge.plugin.ipapers.download;

import java.io.InputStream;

public class Springer extends JournalSite implements JournalPDFSite {
	public Springer(String host) {
		hostname = host;
	}
	public String PDFlinkOfFile(InputStream is) {
		return null;
	}
}
