package jp.quadevex.concierge.plugin.ipapers.download;

import java.io.InputStream;

/**
 * Builds the PDF link for Oxford journal pages from a host-relative reprint path.
 */
public class Oxford extends JournalSite implements JournalPDFSite {
	public Oxford(String host) {
		hostname = host;
	}
	public String PDFlinkOfFile(InputStream is) {
		inputStream = is;
		// \S+ in the middle can span several slashes, so deeper paths also match.
		String PDFpath = findPDFpath("/cgi/reprint/\\d+/\\S+/\\w+\\.pdf");
		if(PDFpath != null)
			return new StringBuffer("http://").append(hostname).append(PDFpath).toString();
		else
			return null;
	}
}
