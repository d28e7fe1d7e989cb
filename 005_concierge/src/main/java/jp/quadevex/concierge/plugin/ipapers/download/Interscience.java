package jp.quadevex.concierge.plugin.ipapers.download;

import java.io.InputStream;

/**
 * Builds the PDF link for Interscience pages from the PDFSTART entry path.
 */
public class Interscience extends JournalSite implements JournalPDFSite {
	public Interscience(String host) {
		hostname = host;
	}
	public String PDFlinkOfFile(InputStream is) {
		inputStream = is;
		// The id segment must be word characters only, e.g. /cgi-bin/fulltext/112345/PDFSTART.
		String PDFpath = findPDFpath("/cgi-bin/fulltext/\\w+/PDFSTART");

		if(PDFpath != null)
			return new StringBuffer("http://").append(hostname).append(PDFpath).toString();
		else
			return null;
	}
}
