package jp.quadevex.concierge.plugin.ipapers.download;

import java.io.InputStream;

/**
 * Builds the PDF link for PubMed Central pages from the picrender link.
 */
public class PubMedCentral extends JournalSite implements JournalPDFSite {
	public PubMedCentral(String host) {
		hostname = host;
	}
	public String PDFlinkOfFile(InputStream is) {
		inputStream = is;
		// The pattern expects the HTML-escaped &amp; exactly as it appears in the page source.
		String PDFpath = findPDFpath("picrender.fcgi\\?artid=\\d+&amp;blobtype=pdf");
		if(PDFpath != null)
			return new StringBuffer("http://").append(hostname).append(PDFpath).toString();
		else
			return null;
	}
}
