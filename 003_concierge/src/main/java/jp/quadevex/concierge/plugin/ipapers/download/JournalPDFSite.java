package jp.quadevex.concierge.plugin.ipapers.download;

import java.io.InputStream;

/** A publisher site: finds the address of the PDF in an article page. */
public interface JournalPDFSite {
	/** The PDF address in the page read from is, or null. */
	public String PDFlinkOfFile(InputStream is);
}
