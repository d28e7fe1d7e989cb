package jp.quadevex.concierge.plugin.ipapers.download;

import java.io.InputStream;

/**
 * Builds the PDF link for MIT Press journal pages from a DOI path.
 */
public class MitPressJournals extends JournalSite implements JournalPDFSite {
	public MitPressJournals(String host) {
		hostname = host;
	}
	public String PDFlinkOfFile(InputStream is) {
		inputStream = is;
		// The suffix after the slash must be all digits; DOIs with letters there won't match.
		String PDFpath = findPDFpath("/doi/pdf/\\d+\\.\\d+/\\d+");
		if(PDFpath != null)
			return new StringBuffer("http://").append(hostname).append(PDFpath).toString();
		else
			return null;
	}
}
