package jp.quadevex.concierge.plugin.ipapers.download;

import java.io.InputStream;

/**
 * Builds the PDF link for sites recognised by their Highwire address range.
 */
public class Highwire extends JournalSite implements JournalPDFSite {
	public Highwire(String host) {
		hostname = host;
	}
	public String PDFlinkOfFile(InputStream is) {
		inputStream = is;
		// The reprint path has no extension, so ".pdf" is appended when the link is built.
		String PDFpath = findPDFpath("/cgi/reprint/\\d+/\\d+/\\w+"); 
		if(PDFpath != null)
			return new StringBuffer("http://").append(hostname).append(PDFpath).append(".pdf").toString();
		else
			return null;
	}
}
