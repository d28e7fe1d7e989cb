package jp.quadevex.concierge.plugin.ipapers.download;

import java.io.InputStream;

/**
 * Builds the PDF link for Science pages, e.g. from /cgi/reprint/314/5801/1234.pdf.
 */
public class Science extends JournalSite implements JournalPDFSite {
	public Science(String host) {
		hostname = host;
	}
	public String PDFlinkOfFile(InputStream is) {
		inputStream = is;
		String PDFpath = findPDFpath("/cgi/reprint/\\d+/\\d+/\\d+\\.pdf");
		if(PDFpath != null)
			return new StringBuffer("http://").append(hostname).append(PDFpath).toString();
		else
			return null;
	}
}
