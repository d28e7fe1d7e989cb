package jp.quadevex.concierge.plugin.ipapers.download;

import java.io.InputStream;

/**
 * Builds the PDF link for BioMedCentral pages. The matched path is host-relative, so the scheme
 * and hostname are prefixed.
 */
public class BioMedCentral extends JournalSite implements JournalPDFSite {
	public BioMedCentral(String host) {
		hostname = host;
	}
	public String PDFlinkOfFile(InputStream is) {
		inputStream = is;
		// Returns null when no /content/pdf/... .pdf path appears on the page.
		String PDFpath = findPDFpath("/content/pdf/\\S+\\.pdf");  
		if(PDFpath != null)
			return new StringBuffer("http://").append(hostname).append(PDFpath).toString();
		else
			return null;
	}
}
