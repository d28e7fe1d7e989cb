package jp.quadevex.concierge.plugin.ipapers.download;

import java.io.InputStream;

/**
 * Builds the PDF link for Blackwell Synergy pages from a host-relative DOI path.
 */
public class BlackwellSynergy extends JournalSite implements JournalPDFSite {
	public BlackwellSynergy(String host) {
		hostname = host;
	}
	public String PDFlinkOfFile(InputStream is) {
		inputStream = is;
		// Matches paths like /doi/pdf/10.1111/j.1460-9568.2006.04789.x. The unescaped dot before x
		// matches any character.
		String PDFpath = findPDFpath("/doi/pdf/\\S+\\.\\S+/j\\.\\S+-\\S+\\.\\S+\\.\\S+.x"); 
		if(PDFpath != null)
			return new StringBuffer("http://").append(hostname).append(PDFpath).toString();
		else
			return null;
	}
}
