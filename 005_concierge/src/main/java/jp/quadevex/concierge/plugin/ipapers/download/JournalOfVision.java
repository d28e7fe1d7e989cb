package jp.quadevex.concierge.plugin.ipapers.download;

import java.io.InputStream;

/**
 * Builds the PDF link for Journal of Vision pages from a host-relative path.
 */
public class JournalOfVision extends JournalSite implements JournalPDFSite {
	public JournalOfVision(String host) {
		hostname = host;
	}
	public String PDFlinkOfFile(InputStream is) {
		inputStream = is;
		// The third segment is exactly one digit, e.g. /6/4/2/x.pdf; /6/4/12/x.pdf won't match.
		String PDFpath = findPDFpath("/\\d+/\\d+/\\d/\\S+\\.pdf");
		if(PDFpath != null)
			return new StringBuffer("http://").append(hostname).append(PDFpath).toString();
		else
			return null;

	}
}
