package jp.quadevex.concierge.plugin.ipapers.download;

import java.io.InputStream;

/**
 * Builds the PDF link for ScienceDirect article pages from their /science/article/pii/.../pdf path.
 */
public class ScienceDirect extends JournalSite implements JournalPDFSite {
	public ScienceDirect(String host) {
		hostname = host;
	}

	public String PDFlinkOfFile(InputStream is) {
		inputStream = is;
		String PDFpath = findPDFpath("/science/article/pii/\\w+/pdf");
		return PDFpath == null ? null : new StringBuffer("http://").append(hostname).append(PDFpath).toString();
	}
}
